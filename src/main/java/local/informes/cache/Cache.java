package local.informes.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Keyed store of ObjetoEnCache values in a Hashtable, every method synchronized on the instance,
 * with an optional dump to disk after a set number of new insertions.
 */
public class Cache
    implements DefCache, Serializable
{
    /**
     * Static, so it is not part of the serialized state.
     */
    static Logger logger = Logger.getLogger(Cache.class);

    /** Tabla hash de los elementos guardados en cache. */
    private Hashtable tablaCache    = null;

    /** <code>true</code> si la caché debe volcarse a disco cuando
        se alcance la marca. */
    private boolean serializacionAutomatica;

    /** Número de objetos cacheados necesarios para realizar la serialización automática. */
    private int marcaSerializacionAutomatica;

    /** Contador de objetos añadidos desde la última serialización automática. */
    private int tamañoCache;

    /** Ruta del fichero donde serializar la caché. */
    private String rutaSerializacionAutomatica;

    public Cache() {
        tablaCache    = new Hashtable();
        serializacionAutomatica       = false;
        // Default mark: with automatic dumping on and a path set, the fifth new entry triggers a
        // dump.
        marcaSerializacionAutomatica  = 5;
        // Counts insertions since the last successful dump, not entries held; removals never lower
        // it.
        tamañoCache                   = 0;
        rutaSerializacionAutomatica   = null;
    }

    /**
     * Devuelve el número de objetos que hay depositados
     * en la caché.
     */
    @Override
    public synchronized int getNumeroObjetosEnCache()
    {
        return tablaCache.size();
    }

    /**
     * Indica si se quiere que la caché se vuelque a disco
     * cuando se alcance la marca impuesta.
     */
    @Override
    public synchronized void setSerializacionAutomatica(boolean b)
    {
        serializacionAutomatica = b;
    }
    @Override
    public synchronized boolean getSerializacionAutomatica()
    {
        return serializacionAutomatica;
    }

    /**
     * Establece el número de objetos cacheados que tiene que haber para
     * que se realice la serialización automática, si así se desea.
     */
    @Override
    public synchronized void setMarcaSerializacionAutomatica(byte m)
    {
        // The byte parameter limits the mark to -128..127; any mark of 1 or less makes every new
        // insertion trigger a dump.
        marcaSerializacionAutomatica = m;
    }
    @Override
    public synchronized int getMarcaSerializacionAutomatica()
    {
        return marcaSerializacionAutomatica;
    }

    /**
     * Establece la ruta de serialización automática si su directorio
     * padre existe.
     */
    @Override
    public synchronized void setRutaSerializacionAutomatica(String r)
    {
        try {
            // Made absolute before taking the parent, so a bare file name is checked against the
            // working directory instead of having no parent.
            File f = new File(r);
            f = f.getAbsoluteFile();
            f = f.getParentFile();
            // A rejected path only logs a warning and keeps the previous value; a null argument or
            // a path with no parent throws inside the try and is dropped silently.
            if (f.isDirectory()) {
                rutaSerializacionAutomatica = r;
            } else {
                logger.warn("Ruta de serialización automática no válida: "+
                    r);
            }
        } catch (Exception e) {
            // Nothing to do here...
        }
    }
    @Override
    public synchronized String getRutaSerializacionAutomatica()
    {
        return rutaSerializacionAutomatica;
    }
    

    /**
     * Guarda el objeto identificado con la cadena id en la caché.
     */
    @Override
    public synchronized void setObjeto(String id,ObjetoEnCache obj)
    {
        // Si ya existe en la caché, no se guarda de nuevo.
        if (objetoYaEnCache(id)) {
            // A duplicate id neither replaces the stored object nor advances the counter.
            return ;
        }

        tablaCache.put(id,obj);
        tamañoCache++;

        // Volcado de la caché a disco si la serializacion automática
        // está activada (y se ha indicado una ruta válida para guardar el volcado).
        if (tamañoCache >= marcaSerializacionAutomatica &&
            serializacionAutomatica) {
            // Returning here leaves the counter at or above the mark, so each later insertion
            // repeats this warning until a path is set.
            if (rutaSerializacionAutomatica == null) {
                logger.warn("No se ha indicado una ruta válida para la serialización automática.");
                return ;
            }

            try {
                serializaCache(rutaSerializacionAutomatica);
                
                // Inicializaciones para evitar el rollover inmediato.
                tamañoCache   = 0;

                logger.info("Serialización automática de caché en "+
                    rutaSerializacionAutomatica);
            } catch (Exception e) {
                // On failure the counter is not reset, so the next insertion tries the dump again;
                // the new entry stays cached.
                logger.error("Error al realizar la serialización automática.", e);
                return ;
            }
        }
    }

    /**
     * Obtiene el objeto cacheado asociado a la cadena id.
     */
    @Override
    public synchronized ObjetoEnCache getObjeto(String id)
    {
        if (objetoYaEnCache(id)) {
            // Entries added through setObjeto are always ObjetoEnCache, so the cast holds for
            // them.
            return (ObjetoEnCache) tablaCache.get(id);
        } else {
            return null;
        }
    }

    /**
     * Elimina el objeto asociado al identificador <code>id</code>
     * y lo devuelve a cambio.
     */
    @Override
    public synchronized ObjetoEnCache eliminaObjeto(String id)
    {
        ObjetoEnCache retorno = null;

        if (objetoYaEnCache(id)) {
            retorno = (ObjetoEnCache) tablaCache.get(id);
            tablaCache.remove(id);
        }

        return retorno;
    }

    /**
     * Comprueba si un objeto se encuentra ya en la caché.
     */
    @Override
    public synchronized boolean objetoYaEnCache(String id)
    {
        return tablaCache.containsKey(id);
    }

    /**
     * Vuelca el contenido de la caché a disco, serializandola.
     */
    @Override
    public synchronized void serializaCache(String ruta)
        throws FileNotFoundException,IOException
    {      
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(ruta)));
    
            // Writes the whole table, so every cached value must be serializable; an existing file
            // at ruta is overwritten. Write errors propagate, close errors are ignored.
            oos.writeObject(tablaCache);
            oos.flush();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException ioe) {
                // Nothing to do here...
            }
        }
    }

    /**
     * Restaura un volcado de la caché, sustituyendo los
     * objetos existentes.
     */
    @Override
    public synchronized void deserializaCache(String ruta)
        throws FileNotFoundException,IOException,ClassNotFoundException
    {
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(ruta);
            ois = new ObjectInputStream(new BufferedInputStream(fis));

            // Cleared only after the file opened, so a missing file leaves the cache intact; a
            // read or cast failure after this point leaves it empty. The insertion counter is not
            // touched.
            tablaCache.clear();
            tablaCache.putAll((Hashtable) ois.readObject());
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe) {
                // Nothing to do here...
            }
        }
    }

    /**
     * Devuelve un <code>String</code> con el contenido actual
     * de cada uno de los objetos cacheados.
     */
    @Override
    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer();
        String id;
        String valor;

        // Hashtable key order is unspecified, so the listing order can differ between calls.
        Enumeration enu = tablaCache.keys();

        while (enu.hasMoreElements()) {
            id = (String) enu.nextElement();
            valor = ((ObjetoEnCache) tablaCache.get(id)).toString();
            
            sb.append("clave: "+id+" | valor: "+valor+"\n");
        }

        return sb.toString();
    }

    public static String getRevision() {
        return "$Id: Cache.java,v 3.1 2005/01/21 13:25:40 usuario_a Exp $";
    }
}
