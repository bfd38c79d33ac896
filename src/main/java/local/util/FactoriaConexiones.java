package local.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import local.seguridad.InterfaceSesionUsuario;

/**
 * Contexto JNDI y conexiones a la base de datos.
 */
public class FactoriaConexiones {

    /**
     * Contexto inicial construido con las propiedades de sistema <code>java.naming.*</code>
     * (factoría, URL del proveedor y credenciales).
     */
    public static Context getInitialContext() throws NamingException {
        Hashtable entorno = new Hashtable();
        Iterator it = System.getProperties().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (((String) e.getKey()).startsWith("java.naming.")) {
                entorno.put(e.getKey(), e.getValue());
            }
        }
        return new InitialContext(entorno);
    }

    /**
     * Conexión directa con <code>sicas.factoria.dao.URL</code>, <code>usuario</code> y
     * <code>clave</code>; sin URL, del DataSource publicado con el nombre
     * <code>sicas.factoria.dao.datasource</code>.
     *
     * @param autoCommit modo de confirmación automática de la conexión
     * @param isu sesión del usuario que pide la conexión (puede ser nula)
     */
    public static Connection getConnection(boolean autoCommit, InterfaceSesionUsuario isu)
        throws SQLException, NamingException {
        Connection conexion;
        String url = System.getProperty("sicas.factoria.dao.URL");
        if (url != null) {
            conexion = DriverManager.getConnection(url,
                System.getProperty("sicas.factoria.dao.usuario"),
                System.getProperty("sicas.factoria.dao.clave"));
        } else {
            DataSource ds = (DataSource) getInitialContext().lookup(
                System.getProperty("sicas.factoria.dao.datasource"));
            conexion = ds.getConnection();
        }
        conexion.setAutoCommit(autoCommit);
        return conexion;
    }
}
