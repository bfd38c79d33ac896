package local.informes;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Base de datos de las pruebas: el PostgreSQL que arranca stubs/entorno.sh, a través del driver
 * que lo hace responder como Oracle.
 */
public class BaseDatosPrueba {

    public static final String URL = "jdbc:oracle-pg://127.0.0.1:5432/sicas";
    public static final String USUARIO = "sicas";
    public static final String CLAVE = "sicas";

    /** Conexión directa de UtilInformes (informes.factoria.dao.*). */
    public static void usaConexionDirecta() {
        System.setProperty("informes.factoria.dao.URL", URL);
        System.setProperty("informes.factoria.dao.usuario", USUARIO);
        System.setProperty("informes.factoria.dao.clave", CLAVE);
    }

    /** Conexión de FactoriaConexiones (sicas.factoria.dao.*). */
    public static void usaFactoriaConexiones() {
        System.clearProperty("informes.factoria.dao.URL");
        System.setProperty("sicas.factoria.dao.URL", URL);
        System.setProperty("sicas.factoria.dao.usuario", USUARIO);
        System.setProperty("sicas.factoria.dao.clave", CLAVE);
    }

    public static Connection conexion() throws Exception {
        return DriverManager.getConnection(URL, USUARIO, CLAVE);
    }

    /** Ejecuta un guion SQL de los recursos de prueba. */
    public static void ejecutaGuion(String recurso) throws Exception {
        try (InputStream is = BaseDatosPrueba.class.getResourceAsStream(recurso);
             Connection c = conexion(); Statement st = c.createStatement()) {
            st.execute(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Vacía el registro de plantillas. */
    public static void vaciaRegistro() throws Exception {
        try (Connection c = conexion(); Statement st = c.createStatement()) {
            st.execute("DELETE FROM inf_informes");
        }
    }

    /**
     * Datos de las pruebas y registro de plantillas que cargan los manejadores de informes al
     * arrancar (el de las pruebas y el del sustituto de WebLogic).
     */
    public static void registroDePrueba() throws Exception {
        usaFactoriaConexiones();
        usaConexionDirecta();
        ejecutaGuion("/sql/datos-prueba.sql");
        vaciaRegistro();
        registra("1", "E1", "PRU/sencillo", "0", "0", "01", "2", "IMPRESORA_A,IMPRESORA_B", "3");
        registra("2", "E2", "PRU/sencillo", "0", "1", "01", "1", null, "0");
        registra("3", "E1", "PRU/listado", "0", "2", "02", null, null, null);
        registra("4", "E3", "PRU/sencillo", "1", "1", "01", "0", null, "1");
        registra("5", "E1", "../PRU/sencillo", "0", "1", "01", "0", null, "1");
        registra("6", "E1", "PRU/ESP_sencillo", "0", "0", "01", "0", null, "1");
        registra("8", "E1", "DTD/sencillo", "0", "2", "01", "0", null, "1");
        registra("9", "E1", "IMP/apaisado", "0", "2", "01", null, null, "1");
        registra("10", "E1", "LIS/cliente", "0", "2", "02", null, null, null);
    }

    /**
     * Registra una plantilla. Los campos de firma llevan el identificador como sufijo.
     *
     * @param emision tipo de emisión; impresoras, las de salida; copias, INF_NUM_COP
     */
    public static void registra(String id, String etg, String ruta, String tipPro, String tipPer,
        String tipInf, String emision, String impresoras, String copias) throws Exception {
        try (Connection c = conexion(); PreparedStatement ps = c.prepareStatement(
            "INSERT INTO inf_informes VALUES (?, ?, ?, ?, '30', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            String[] v = {id, etg, ruta, "Plantilla " + id, tipPro, "Lugar " + id, "Cargo " + id,
                "Nombre " + id, "Ape1 " + id, "Ape2 " + id, copias, tipPer, emision, impresoras, tipInf};
            for (int i = 0; i < v.length; i++) {
                ps.setString(i + 1, v[i]);
            }
            ps.executeUpdate();
        }
    }
}
