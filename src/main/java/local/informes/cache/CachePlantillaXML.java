package local.informes.cache;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serializable through DefCache even without declaring it. Singleton over one Cache, with every id
 * prefixed by rutaBase.
 */
public final class CachePlantillaXML
    implements DefCache
{
    private static CachePlantillaXML instancia = null;

    /**
     * Static, so the inner cache and base path are shared process-wide and are not written when
     * this object is serialized.
     */
    private static Cache cache                 = null;

    private static volatile String rutaBase    = null;

    private CachePlantillaXML() {
        cache = new Cache();
    }

    public static synchronized CachePlantillaXML getInstancia()
    {
        if (instancia == null) {
            instancia = new CachePlantillaXML();
        }

        return instancia;
    }

    public static synchronized CachePlantillaXML getInstancia(String ruta)
    {
        if (instancia == null) {
            instancia = new CachePlantillaXML();
        }
        // Set on every call, even for an existing instance; entries stored under a previous base
        // stay in the cache but become unreachable here.
        rutaBase = ruta;

        return instancia;
    }

    /**
     * Devuelve la ruta base de la cache de plantillas.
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
        // The key is rutaBase+id; base "/tpl/" and id "a.xml" give "/tpl/a.xml". A base never set
        // adds the prefix "null".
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
        // The dump keeps the prefixed keys, so restored entries match only under the same base
        // path.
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
        return "Caché de plantillas parseadas\n" + cache.toString();
    }

    public static String getRevision()
    {
        return "$Id: CachePlantillaXML.java,v 3.2 2005/02/15 14:38:21 usuario_b Exp $";
    }

    /**
     * Eliminar todos los elementos de la caché.
     */
    public synchronized void cleanCache() {
        // Empties the cache and returns the automatic-dump settings to their defaults: off, mark
        // 5, no path.
        cache = new Cache();
    }
}
