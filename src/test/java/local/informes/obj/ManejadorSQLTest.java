/*
 * Tests ManejadorSQL, which replaces each quoted '$P(name)' or '$F(name)' placeholder in a query
 * with a ? marker. The marker is bound to the value given through sustituyeParametros or
 * sustituyeCampos, and the result rows come back as maps keyed by column name. The tests cover the
 * rewritten text, returned value types, values containing apostrophes inside a LIKE query, the
 * single all-null row for an empty result, and the null result of a failing query.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.informes.BaseDatosPrueba;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManejadorSQLTest {

    @BeforeAll
    static void datos() throws Exception {
        BaseDatosPrueba.usaConexionDirecta();
        BaseDatosPrueba.ejecutaGuion("/sql/datos-prueba.sql");
    }

    @Test
    void sustituyeParametrosYCamposYDevuelveLasFilas() {
        ManejadorSQL m = new ManejadorSQL(
            "SELECT CLI_ID, CLI_NOM, CLI_ALTA FROM PRUEBA_CLIENTES WHERE CLI_TIP = '$P(TIPO)' "
            + "AND CLI_ID <> '$F(EXCLUIDO)' ORDER BY CLI_ID", null);
        HashMap p = new HashMap();
        p.put("TIPO", "P");
        m.sustituyeParametros(p);
        HashMap f = new HashMap();
        f.put("EXCLUIDO", "C9");
        m.sustituyeCampos(f);
        // Each placeholder, quotes included, becomes a ? marker, so the values are bound rather
        // than pasted into the SQL text.
        assertEquals("SELECT CLI_ID, CLI_NOM, CLI_ALTA FROM PRUEBA_CLIENTES WHERE CLI_TIP = ? "
            + "AND CLI_ID <> ? ORDER BY CLI_ID", m.dameQuery());

        List filas = m.ejecutaSQL();

        assertEquals(1, filas.size());
        Map ana = (Map) filas.get(0);
        assertEquals("C1", ana.get("CLI_ID"));
        assertEquals("Ana", ana.get("CLI_NOM"));
        // Date columns arrive as java.sql.Timestamp values.
        assertEquals(Timestamp.valueOf("2024-01-15 00:00:00"), ana.get("CLI_ALTA"));
    }

    /** Los valores van ligados a la sentencia: un apóstrofo es parte del valor. */
    @Test
    void losValoresConApostrofoSeComparanTalCual() {
        // Because the values are bound, the apostrophes in O'Neill and Ana d'Ors are compared as
        // ordinary characters and the query still runs. Together with the LIKE on u, only C2
        // matches.
        ManejadorSQL m = new ManejadorSQL("SELECT CLI_ID FROM PRUEBA_CLIENTES WHERE CLI_NOM <> '$F(NOMBRE)' "
            + "AND CLI_NOM LIKE '%$P(LETRA)%' AND CLI_ID <> '$P(EXCLUIDO)'", null);
        HashMap p = new HashMap();
        p.put("LETRA", "u");
        p.put("EXCLUIDO", "O'Neill");
        m.sustituyeParametros(p);
        HashMap f = new HashMap();
        f.put("NOMBRE", "Ana d'Ors");
        m.sustituyeCampos(f);

        List filas = m.ejecutaSQL();

        assertEquals(1, filas.size());
        assertEquals("C2", ((Map) filas.get(0)).get("CLI_ID"));
    }

    @Test
    void sinFilasDevuelveLasColumnasANuloYConErrorNull() {
        ManejadorSQL m = new ManejadorSQL(
            "SELECT CLI_ID, CLI_NOM FROM PRUEBA_CLIENTES WHERE CLI_TIP = '$P(TIPO)'", null);
        HashMap p = new HashMap();
        p.put("TIPO", "X");
        m.sustituyeParametros(p);

        List filas = m.ejecutaSQL();

        // An empty result still yields one row, with every selected column present and set to
        // null.
        assertEquals(1, filas.size());
        Map fila = (Map) filas.get(0);
        assertEquals(2, fila.size());
        assertTrue(fila.containsKey("CLI_ID") && fila.containsKey("CLI_NOM"));
        assertNull(fila.get("CLI_ID"));

        // A query without placeholders, split across lines and with a lower-case from, must
        // produce an equal null row keyed by the same two columns.
        m = new ManejadorSQL("SELECT CLI_ID,\n  CLI_NOM\nfrom PRUEBA_CLIENTES WHERE CLI_TIP = 'X'", null);
        assertEquals(new HashMap(fila), m.ejecutaSQL().get(0));

        // A query on a table that does not exist returns null instead of throwing.
        assertNull(new ManejadorSQL("SELECT NADA FROM NO_EXISTE", null).ejecutaSQL());
    }
}
