package local.informes.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Extends Serializable, so every implementation is serializable even without declaring it, and
 * cached values must be too for a dump.
 */
public interface DefCache
    extends Serializable
{
    /**
     * Devuelve el número de objetos que hay depositados
     * en la caché.
     */
    public int getNumeroObjetosEnCache();

    /**
     * Indica si se quiere que la caché se vuelque a disco
     * cuando se alcance la marca impuesta.
     */
    public void setSerializacionAutomatica(boolean b);
    public boolean getSerializacionAutomatica();

    /**
     * Establece el número de objetos cacheados que tiene que haber para
     * que se realice la serialización automática, si así se desea.
     */
    public void setMarcaSerializacionAutomatica(byte m);
    /**
     * The setter takes a byte while this returns int, so values read back lie in -128..127.
     */
    public int getMarcaSerializacionAutomatica();

    /**
     * In Cache a path whose parent directory does not exist is rejected and the old value kept.
     */
    public void setRutaSerializacionAutomatica(String r);
    public String getRutaSerializacionAutomatica();
    
    /**
     * Guarda el objeto identificado con la cadena id en la caché.
     */
    public void setObjeto(String id,ObjetoEnCache obj);

    /**
     * Obtiene el objeto cacheado asociado a la cadena id.
     */
    public ObjetoEnCache getObjeto(String id);

    /**
     * Elimina el objeto asociado al identificador <code>id</code>
     * y lo devuelve a cambio.
     */
    public ObjetoEnCache eliminaObjeto(String id);

    /**
     * Comprueba si un objeto se encuentra ya en la caché.
     */
    public boolean objetoYaEnCache(String id);

    /**
     * Vuelca el contenido de la caché a disco, serializandola.
     */
    public void serializaCache(String ruta)
        throws FileNotFoundException,IOException;

    /**
     * Restaura un volcado de la caché, sustituyendo los
     * objetos existentes.
     */
    public void deserializaCache(String ruta)
        throws FileNotFoundException,IOException,ClassNotFoundException;
}
