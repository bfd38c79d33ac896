/*
 * Tests Listados against the test database. Each case parses an XML template from the test
 * plantillas directory and builds a Listados with at most one parameter. It then checks the nested
 * map that generaListado returns. Setup loads the SQL script once and empties the template cache
 * for the base path. The helpers listado and fila build the input and the expected rows. Subreport
 * rows appear as lists of maps under the subreport's key inside each parent row. A parent with no
 * rows raises InformesException ERINF0019.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import local.informes.BaseDatosPrueba;
import local.informes.cache.CachePlantillaXML;
import local.informes.cache.ParseadorPlantillaXML;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ListadosTest {

    /**
     * Absolute path of the test templates directory, ending in a separator so that relative paths
     * such as LIS/cliente_es.xml can be appended directly. It is set in datos before any test
     * runs.
     */
    static String base;

    @BeforeAll
    static void datos() throws Exception {
        BaseDatosPrueba.usaConexionDirecta();
        BaseDatosPrueba.ejecutaGuion("/sql/datos-prueba.sql");
        // getResource gives a URL. Converting it through toURI into a File yields a filesystem
        // path with escaped characters such as spaces decoded.
        base = new File(ListadosTest.class.getResource("/informes/plantillas/").toURI()).getPath() + File.separator;
        // Empties the template cache obtained for this base, so nothing cached earlier in the same
        // JVM is served to these tests.
        CachePlantillaXML.getInstancia(base).cleanCache();
    }

    /** Listado de la plantilla con un parámetro (o ninguno si nombre es null). */
    static Map listado(String ruta, String nombre, String valor) throws Exception {
        HashMap p = new HashMap();
        // With nombre null the map stays empty, so the template's own default values apply, which
        // the first test relies on for CLIENTE.
        if (nombre != null) {
            p.put(nombre, valor);
        }
        // Parses the template again on every call. Returns what generaListado yields: a map of
        // column and subreport keys, or null for a template with neither a query nor subreports.
        return new Listados(new ParseadorPlantillaXML(base + ruta).parsea(), p).generaListado();
    }

    /**
     * Builds an expected row from alternating keys and values. For example,
     * fila("PED_ID","P3","PED_IMP","5.00") gives {PED_ID=P3, PED_IMP=5.00}. An odd number of
     * arguments throws ArrayIndexOutOfBoundsException at the last key.
     */
    static Map fila(Object... claveValor) {
        Map m = new HashMap();
        for (int i = 0; i < claveValor.length; i += 2) {
            m.put(claveValor[i], claveValor[i + 1]);
        }
        return m;
    }

    @Test
    void consultaPadreSelectOPkgYFilasDelSubinformeBajoSuClave() throws Exception {
        // CLIENTE toma el valor por defecto de la plantilla.
        Map m = listado("LIS/cliente_es.xml", null, null);
        // The parent query's columns come back as top-level keys of the result map. PEDIDOS holds
        // the subreport rows as a list in query order.
        assertEquals("Ana", m.get("CLI_NOM"));
        List pedidos = (List) m.get("PEDIDOS");
        assertEquals(2, pedidos.size());
        assertEquals("P2", ((Map) pedidos.get(1)).get("PED_ID"));

        // Función PKG_ con dos parámetros por defecto, y su subinforme también PKG_.
        m = listado("LIS/clientes_pkg_es.xml", "TIPO", "E");
        assertEquals("Luis", m.get("CLI_NOM"));
        // Amounts come back as strings, so the expected 5.00 keeps both decimals.
        assertEquals(List.of(fila("PED_ID", "P3", "PED_IMP", "5.00")), m.get("PEDIDOS"));
    }

    @Test
    void subinformesAnidadosCuelganDeCadaFilaDelPadre() throws Exception {
        // Each order row carries its own LINEAS list: P1 gets L1 and L2, and P2 gets only L3. So
        // lines are selected per parent row, not shared across orders.
        Map m = listado("LIS/cliente_es.xml", "CLIENTE", "C1");
        assertEquals(List.of(
            fila("PED_ID", "P1", "PED_IMP", "10.50", "LINEAS",
                List.of(fila("LIN_ID", "L1", "LIN_ART", "lápiz"), fila("LIN_ID", "L2", "LIN_ART", "goma"))),
            fila("PED_ID", "P2", "PED_IMP", "20.00", "LINEAS",
                List.of(fila("LIN_ID", "L3", "LIN_ART", "papel")))), m.get("PEDIDOS"));
    }

    /** Cuatro niveles bajo un padre sin consulta; el subinforme sin consulta no recibe filas. */
    @Test
    void cadaFilaDeNivel0LlevaSusSubinformesHastaElCuartoNivel() throws Exception {
        Map m = listado("LIS/niveles_es.xml", null, null);
        assertEquals(List.of(
            fila("CLI_ID", "C1", "PEDIDOS", List.of(
                fila("PED_ID", "P1", "LINEAS", List.of(
                    fila("LIN_ID", "L1", "ARTICULO", List.of(fila("LIN_ART", "lápiz"))),
                    fila("LIN_ID", "L2", "ARTICULO", List.of(fila("LIN_ART", "goma"))))),
                fila("PED_ID", "P2", "LINEAS", List.of(
                    fila("LIN_ID", "L3", "ARTICULO", List.of(fila("LIN_ART", "papel"))))))),
            fila("CLI_ID", "C2", "PEDIDOS", List.of(
                fila("PED_ID", "P3", "LINEAS", List.of(
                    fila("LIN_ID", "L4", "ARTICULO", List.of(fila("LIN_ART", "tinta")))))))), m.get("CLIENTES"));
        // The parent without a query adds no columns of its own, so CLIENTES is the only key.
        assertEquals(Set.of("CLIENTES"), m.keySet());
    }

    @Test
    void sinConsultaNiSubinformesNullYPadreSinFilasERINF0019() throws Exception {
        // A template with neither a query nor subreports makes generaListado return null rather
        // than an empty map.
        assertNull(listado("PRU/sencillo_es.xml", null, null));
        // Both a select-based parent (customer C9) and a PKG_ function parent (TIPO X) that return
        // no rows must fail the same way.
        Executable[] sinFilas = {
            () -> listado("LIS/cliente_es.xml", "CLIENTE", "C9"),
            () -> listado("LIS/clientes_pkg_es.xml", "TIPO", "X"),
        };
        for (Executable e : sinFilas) {
            // The error code is the whole exception message.
            assertEquals("ERINF0019", assertThrows(InformesException.class, e).getMessage());
        }
    }
}
