package net.intermediacion.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base de los accesos a datos por consulta: cada fila es un mapa creado por
 * {@link #objetoSoporteMap()} y con las claves que da {@link #getCam(String)} para cada columna.
 */
public abstract class ClaseConsultas {

    /** Nombre del campo que corresponde a una columna de la vista. */
    protected abstract String getCam(String columna);

    /** Mapa vacío en el que se guarda cada fila. */
    protected abstract Map objetoSoporteMap();

    /**
     * Ejecuta la consulta, con los valores ligados a sus marcadores <code>?</code> en su orden, y
     * devuelve sus filas: fechas como <code>Timestamp</code> y el resto como <code>String</code>.
     *
     * @param desde filas que se saltan al principio
     * @param maximo número máximo de filas devueltas (0: todas)
     * @return la lista de filas, o null si la consulta no encuentra ninguna
     */
    protected List getResultadoQuery(Connection conexion, String sql, List valores, int desde,
        int maximo) throws SQLException {
        PreparedStatement st = conexion.prepareStatement(sql);
        try {
            for (int i = 0; i < valores.size(); i++) {
                st.setObject(i + 1, valores.get(i));
            }
            ResultSet rs = st.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnas = rsmd.getColumnCount();
            List filas = new ArrayList();
            int fila = 0;
            while (rs.next() && (maximo == 0 || filas.size() < maximo)) {
                if (fila++ < desde) {
                    continue;
                }
                Map mapa = objetoSoporteMap();
                for (int j = 1; j <= columnas; j++) {
                    int tipo = rsmd.getColumnType(j);
                    Object valor = (tipo == Types.DATE || tipo == Types.TIMESTAMP)
                        ? rs.getTimestamp(j) : rs.getString(j);
                    mapa.put(getCam(rsmd.getColumnName(j)), valor);
                }
                filas.add(mapa);
            }
            return filas.isEmpty() ? null : filas;
        } finally {
            st.close();
        }
    }
}
