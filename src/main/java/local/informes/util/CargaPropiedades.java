package local.informes.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Carga los mensajes del cliente de informes del fichero MensajesInformes.properties, que va con
 * las clases (junto a ésta).
 */
public class CargaPropiedades {

    static Logger logger = Logger.getLogger(CargaPropiedades.class.getName());

    private static final String FICHERO_MENSAJES = "MensajesInformes.properties";

    /**
     * Devuelve los mensajes de informes; vacíos si no se puede leer el fichero.
     */
    public static Properties propiedadesInformes() {
        Properties propiedades = new Properties();
        InputStream is = CargaPropiedades.class.getResourceAsStream(FICHERO_MENSAJES);
        if (is == null) {
            logger.error("No se encuentra el fichero de mensajes " + FICHERO_MENSAJES);
            return propiedades;
        }
        try {
            propiedades.load(is);
        } catch (IOException ioe) {
            logger.error("No se puede leer el fichero de mensajes " + FICHERO_MENSAJES, ioe);
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                logger.debug(ioe.getMessage());
            }
        }
        return propiedades;
    }
}
