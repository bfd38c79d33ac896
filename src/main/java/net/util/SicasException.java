package net.util;

/**
 * Excepción general de SICAS: el mensaje explica el fallo.
 */
public class SicasException extends Exception {

    public SicasException(String mensaje) {
        super(mensaje);
    }
}
