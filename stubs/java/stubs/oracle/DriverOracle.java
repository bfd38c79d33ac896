/*
 * STAND-IN (stubs/): sustituye a Oracle Database. No es código de SICAS.
 *
 * Driver JDBC con el prefijo de URL "jdbc:oracle-pg:" que entrega cada conexión a PostgreSQL
 * ("jdbc:oracle-pg://host:puerto/bd" abre "jdbc:postgresql://host:puerto/bd") y la hace responder
 * como Oracle en lo que usa el código de informes:
 * - un parámetro de salida registrado como OracleTypes.CURSOR (-10) es un REF_CURSOR;
 * - executeUpdate sobre una llamada a función la ejecuta y devuelve su resultado en el parámetro 1;
 * - los nombres de columna y de tipo de los resultados llegan en mayúsculas (DATE, TIMESTAMP);
 * - un texto ligado a un parámetro se convierte al tipo de la columna con la que se compara.
 */
package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

public class DriverOracle implements Driver {

    public static final String PREFIJO = "jdbc:oracle-pg:";

    static {
        try {
            DriverManager.registerDriver(new DriverOracle());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties propiedades = new Properties();
        propiedades.putAll(info);
        propiedades.setProperty("stringtype", "unspecified");
        Connection real = DriverManager.getConnection(
            "jdbc:postgresql:" + url.substring(PREFIJO.length()), propiedades);
        return (Connection) envuelve(real, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    static Object envuelve(Object real, Class tipo) {
        return Proxy.newProxyInstance(DriverOracle.class.getClassLoader(), new Class[] {tipo},
            new Envoltorio(real));
    }

    /** Reenvía cada llamada al objeto de PostgreSQL y adapta lo que Oracle haría de otro modo. */
    static class Envoltorio implements InvocationHandler {
        private final Object real;

        Envoltorio(Object real) {
            this.real = real;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String nombre = m.getName();
            if (real instanceof CallableStatement) {
                if (nombre.equals("registerOutParameter") && args.length == 2
                    && ((Integer) args[1]).intValue() == oracle.jdbc.OracleTypes.CURSOR) {
                    args = new Object[] {args[0], Integer.valueOf(Types.REF_CURSOR)};
                } else if (nombre.equals("executeUpdate") && args == null) {
                    ((CallableStatement) real).execute();
                    return Integer.valueOf(0);
                }
            }
            Object r;
            try {
                r = m.invoke(real, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (r instanceof String && real instanceof ResultSetMetaData
                && (nombre.equals("getColumnName") || nombre.equals("getColumnLabel")
                    || nombre.equals("getColumnTypeName"))) {
                return ((String) r).toUpperCase();
            }
            if (r instanceof ResultSet) {
                return envuelve(r, ResultSet.class);
            }
            if (r instanceof ResultSetMetaData) {
                return envuelve(r, ResultSetMetaData.class);
            }
            if (r instanceof Statement && m.getReturnType().isInterface()) {
                return envuelve(r, m.getReturnType());
            }
            return r;
        }
    }
}
