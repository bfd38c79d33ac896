/*
 * STAND-IN (stubs/): árbol de nombres JNDI del sustituto de WebLogic Server (weblogic.Server).
 * No es código de SICAS. Los nombres son planos ("SICAS/JMS/FACTORIA_INFORMES" es un solo nombre)
 * y los valores, cualquier objeto serializable.
 */
package weblogic.jndi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.naming.NamingException;

public interface ArbolJndi extends Remote {

    /** Nombre del árbol en el registro RMI del puerto t3. */
    String NOMBRE = "weblogic.jndi.ArbolJndi";

    Object lookup(String nombre) throws RemoteException, NamingException;

    void bind(String nombre, Object valor) throws RemoteException, NamingException;

    void rebind(String nombre, Object valor) throws RemoteException;

    void unbind(String nombre) throws RemoteException;

    /** Nombres del árbol que empiezan por el prefijo dado. */
    List list(String prefijo) throws RemoteException;
}
