/*
 * Logs server-side exceptions at error level through one log4j logger, using the exception's
 * message as the text.
 */
package local.util;

import org.apache.log4j.Logger;

/**
 * Trazas de la parte servidora.
 */
public class Debug {

    static Logger logger = Logger.getLogger(Debug.class.getName());

    public static void error(Exception e) {
        logger.error(e.getMessage(), e);
    }
}
