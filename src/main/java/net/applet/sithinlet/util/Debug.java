/*
 * Sends applet traces to one log4j logger; isMensajeEnabled lets callers skip building costly
 * debug text when the debug level is off.
 */
package net.applet.sithinlet.util;

import org.apache.log4j.Logger;

/**
 * Trazas del applet de SICAS. Los mensajes que indican un objeto llevan delante el nombre de su
 * clase.
 */
public class Debug {

    static Logger logger = Logger.getLogger(Debug.class.getName());

    public static boolean isMensajeEnabled() {
        return logger.isDebugEnabled();
    }

    public static void mensaje(String mensaje) {
        logger.debug(mensaje);
    }

    /**
     * The caller's class name goes before the text, so a null origen throws NullPointerException.
     */
    public static void mensaje(Object origen, String mensaje) {
        logger.debug(origen.getClass().getName() + " : " + mensaje);
    }

    public static void warning(Object origen, String mensaje) {
        logger.warn(origen.getClass().getName() + " : " + mensaje);
    }

    /**
     * The exception's own message is the log text, and its stack trace is logged too.
     */
    public static void error(Object origen, Exception e) {
        logger.error(origen.getClass().getName() + " : " + e.getMessage(), e);
    }

    public static void error(Object origen, Exception e, String mensaje) {
        logger.error(origen.getClass().getName() + " : " + mensaje, e);
    }
}
