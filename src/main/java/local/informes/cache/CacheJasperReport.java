package local.informes.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Process-wide singleton over one Cache; every id is prefixed with rutaBase before reaching it.
 */
public final class CacheJasperReport
    implements DefCache,Serializable
{
    private static CacheJasperReport  instancia = null;
    /**
     * Static, so the inner cache and base path are shared by all callers and are not written when
     * this object itself is serialized.
     */
    private static Cache cache                  = null;
    private static String rutaBase              = null;

    private CacheJasperReport() {
        cache = new Cache();
    }

    public static synchronized CacheJasperReport getInstancia()
    {
        if (instancia == null) {
            instancia = new CacheJasperReport();
        }

        return instancia;
    }

    public static synchronized CacheJasperReport getInstancia(String ruta)
    {
        if (instancia == null) {
            instancia = new CacheJasperReport();
        }
        // Replaced on every call, even when the instance already exists; entries stored under an
        // earlier base remain cached but are no longer reachable through these methods.
        rutaBase = ruta;

        return instancia;
    }

    /**
     * Devuelve la ruta base de la cache de informes.
     */
    public synchronized String getRutaBase()
    {
        return rutaBase;
    }

    /**
     * Devuelve el número de objetos que hay depositados
     * en la caché.
     */
    @Override
    public synchronized int getNumeroObjetosEnCache()
    {
        return cache.getNumeroObjetosEnCache();
    }

    /**
     * Indica si se quiere que la caché se vuelque a disco
     * cuando se alcance la marca impuesta.
     */
    @Override
    public synchronized void setSerializacionAutomatica(boolean b)
    {
        cache.setSerializacionAutomatica(b);
    }
    @Override
    public synchronized boolean getSerializacionAutomatica()
    {
        return cache.getSerializacionAutomatica();
    }

    /**
     * Establece el número de objetos cacheados que tiene que haber para
     * que se realice la serialización automática, si así se desea.
     */
    @Override
    public synchronized void setMarcaSerializacionAutomatica(byte m)
    {
        cache.setMarcaSerializacionAutomatica(m);
    }
    @Override
    public synchronized int getMarcaSerializacionAutomatica()
    {
        return cache.getMarcaSerializacionAutomatica();
    }

    @Override
    public synchronized void setRutaSerializacionAutomatica(String r)
    {
        cache.setRutaSerializacionAutomatica(r);
    }
    @Override
    public synchronized String getRutaSerializacionAutomatica()
    {
        return cache.getRutaSerializacionAutomatica();
    }
    
    /**
     * Guarda el objeto identificado con la cadena id en la caché.
     */
    @Override
    public synchronized void setObjeto(String id,ObjetoEnCache obj)
    {
        // The key is rutaBase+id; base "/rep/" and id "ventas" give "/rep/ventas". If no base was
        // set the prefix is "null".
        cache.setObjeto(rutaBase+id,obj);
    }

    /**
     * Obtiene el objeto cacheado asociado a la cadena id.
     */
    @Override
    public synchronized ObjetoEnCache getObjeto(String id)
    {
        return cache.getObjeto(rutaBase+id);
    }

    /**
     * Elimina el objeto asociado al identificador <code>id</code>
     * y lo devuelve a cambio.
     */
    @Override
    public synchronized ObjetoEnCache eliminaObjeto(String id)
    {
        return cache.eliminaObjeto(rutaBase+id);
    }

    /**
     * Comprueba si un objeto se encuentra ya en la caché.
     */
    @Override
    public synchronized boolean objetoYaEnCache(String id)
    {
        return cache.objetoYaEnCache(rutaBase+id);
    }

    /**
     * Vuelca el contenido de la caché a disco, serializandola.
     */
    @Override
    public synchronized void serializaCache(String ruta)
        throws FileNotFoundException,IOException
    {      
        // Keys in the dump include the base path, so a restore is useful here only under the same
        // base.
        cache.serializaCache(ruta);
    }

    /**
     * Restaura un volcado de la caché, sustituyendo los
     * objetos existentes.
     */
    @Override
    public synchronized void deserializaCache(String ruta)
        throws FileNotFoundException,IOException,ClassNotFoundException
    {
        cache.deserializaCache(ruta);
    }

    /**
     * Devuelve un <code>String</code> con el contenido actual
     * de cada uno de los objetos cacheados.
     */
    @Override
    public synchronized String toString()
    {
        return "Caché de objetos JasperReport\n" + cache.toString();
    }

    public static String getRevision() {
        return "$Id: CacheJasperReport.java,v 3.1 2005/01/21 13:25:40 usuario_a Exp $";
    }

    /**
     * Eliminar todos los elementos de la caché.
     */
    public synchronized void cleanCache() {
        // Drops every entry and restores the default automatic-dump settings: off, mark 5, no
        // path.
        cache = new Cache();
    }

}
