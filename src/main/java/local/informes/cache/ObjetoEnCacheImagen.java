package local.informes.cache;

/**
 * Objetos de la caché con imágenes que pueden incluirse
 * dentro de informes.
 */

public final class ObjetoEnCacheImagen
    implements ObjetoEnCache
{
    /** Contenido de la imagen. */
    private byte[] imagen;

    public ObjetoEnCacheImagen(byte[] img) {
        // Copied so later changes to the caller's array don't reach the cache; null throws.
        imagen = new byte[img.length];
        System.arraycopy(img,0,imagen,0,img.length);
    }

    public byte[] getImagen() {
        // Returns the internal array; writing to it changes the cached image.
        return imagen;
    }

    public static String getRevision() {
        return "$Id: ObjetoEnCacheImagen.java,v 2.1 2004/11/17 20:29:34 usuario_a Exp $";
    }
}
