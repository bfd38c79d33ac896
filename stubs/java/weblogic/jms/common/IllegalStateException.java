/*
 * STAND-IN (stubs/): clase de WebLogic Server. No es código de SICAS.
 * Excepción de JMS de WebLogic por una conexión en estado no válido (por ejemplo, cerrada).
 */
package weblogic.jms.common;

public class IllegalStateException extends javax.jms.IllegalStateException {

    public IllegalStateException(String motivo) {
        super(motivo);
    }
}
