package local.informes.cache;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Rutas de plantillas (sin sufijo de idioma) con los registros que las usan: para cada ruta, un
 * <code>Hashtable</code> {INF_ID, ETG_ID} por entidad gestora.
 */
public class TablaRutas {

    /** ruta -> (ETG_ID -> {INF_ID, ETG_ID}) */
    private Hashtable rutas = new Hashtable();

    /**
     * @return el {INF_ID, ETG_ID} de la ruta para la entidad gestora, o null si no lo hay
     */
    public synchronized Object get(String ruta, String etg) {
        Hashtable porEtg = (Hashtable) rutas.get(ruta);
        if (porEtg == null || etg == null) {
            return null;
        }
        return porEtg.get(etg);
    }

    /**
     * Guarda el registro de la ruta para su entidad gestora, sustituyendo el que hubiera.
     *
     * @param datos Hashtable con INF_ID y ETG_ID
     */
    public synchronized void put(String ruta, Object datos) {
        Hashtable porEtg = (Hashtable) rutas.get(ruta);
        if (porEtg == null) {
            porEtg = new Hashtable();
            rutas.put(ruta, porEtg);
        }
        porEtg.put(((Hashtable) datos).get("ETG_ID"), datos);
    }

    /** Quita de la ruta el registro con ese INF_ID. */
    public synchronized void remove(String ruta, String id) {
        Hashtable porEtg = (Hashtable) rutas.get(ruta);
        if (porEtg == null) {
            return;
        }
        Iterator it = porEtg.values().iterator();
        while (it.hasNext()) {
            if (id.equals(((Hashtable) it.next()).get("INF_ID"))) {
                it.remove();
            }
        }
        if (porEtg.isEmpty()) {
            rutas.remove(ruta);
        }
    }
}
