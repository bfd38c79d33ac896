package net.intermediacion.clases.fecha;

/**
 * Fecha no válida o no operable.
 */
public class FechaException extends Exception {

    public FechaException(String msg) {
        super(msg);
    }
}
