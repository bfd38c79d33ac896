/*
 * Sends framework trace messages to a log4j logger at debug level.
 */
package net.util;

import org.apache.log4j.Logger;

/**
 * Trazas del marco comun.
 */
public class Debug {

    static Logger logger = Logger.getLogger(Debug.class.getName());

    public static void mensaje(String mensaje) {
        logger.debug(mensaje);
    }
}
