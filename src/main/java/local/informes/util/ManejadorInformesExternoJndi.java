package local.informes.util;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Variables de los servidores de informes guardadas en el árbol de nombres JNDI de <i>WebLogic</i>.
 * <p>Cada variable es un nombre del árbol con su valor; así la ven el resto de servidores de informes y la capa web.
 * Por ejemplo, <code>NFRMS_&lt;informes.rmi.nombre&gt;</code> guarda, separados por comas, los nombres de registro RMI de las instancias de un servidor.
 * <p>El parámetro <b>global</b> indica que la variable es del árbol compartido por todos los servidores (en <i>WebLogic</i>, un nombre replicado en el clúster).
 * Todas las variables de los servidores de informes lo son: se leen y se escriben en el árbol en el momento de la llamada, sin copia local.
 */
public class ManejadorInformesExternoJndi
{
    /** Contexto del árbol JNDI. */
    private Context contexto = null;

    public ManejadorInformesExternoJndi(Context contexto)
    {
        this.contexto = contexto;
    }

    /**
     * Recupera el valor de una variable.
     * @param nombre Nombre de la variable.
     * @param global Si la variable es del árbol compartido.
     * @return El valor de la variable o <code>null</code> si no existe.
     * @exception NamingException Error en el acceso al árbol JNDI.
     */
    public Object valorVariable(String nombre, boolean global) throws NamingException
    {
        try
        {
            return contexto.lookup(nombre);
        }
        catch (NameNotFoundException nnfe)
        {
            return null;
        }
    }

    /**
     * Establece el valor de una variable, la cree o no; con valor <code>null</code> la variable se elimina.
     * @param nombre Nombre de la variable.
     * @param valor Valor de la variable (serializable).
     * @param global Si la variable es del árbol compartido.
     * @exception NamingException Error en el acceso al árbol JNDI.
     */
    public void establecerVariable(String nombre, Object valor, boolean global) throws NamingException
    {
        if (valor == null)
            contexto.unbind(nombre);
        else
            contexto.rebind(nombre, valor);
    }

    /**
     * Recupera los nombres de las variables que empiezan por un prefijo.
     * @param prefijo Prefijo de los nombres.
     * @param global Si las variables son del árbol compartido.
     * @return La lista de nombres de variables.
     * @exception NamingException Error en el acceso al árbol JNDI.
     */
    public List obtenerVariablesPrefijadas(String prefijo, boolean global) throws NamingException
    {
        List lista = new ArrayList();
        NamingEnumeration nombres = contexto.list("");

        while (nombres.hasMore())
        {
            String nombre = ((NameClassPair) nombres.next()).getName();

            if (nombre.startsWith(prefijo))
                lista.add(nombre);
        }

        nombres.close();

        return lista;
    }
}
