/*
 * Tests ManejadorPLSQL, which takes a PKG_package.FUNCTION=(args) string whose arguments are $P or
 * $F placeholders, each tagged with a type letter for text, number or date. The string is
 * validated when the second constructor argument is true. Values are substituted into it, and the
 * function is run to return its cursor rows as maps. The tests check the substituted string, the
 * rows and their value types, the accepted spelling variants, the single all-null row for an empty
 * cursor, and the strings the validator rejects.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.informes.BaseDatosPrueba;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManejadorPLSQLTest {

    /**
     * $P(...) placeholders are filled by sustituyeParametros and $F(...) placeholders by
     * sustituyeCampos. The letter after each dash is that argument's type.
     */
    static final String CLIENTES = "PKG_PRUEBA.CLIENTES=($P(TIPO)-A,$P(MIN)-N,$F(DESDE)-F)";

    @BeforeAll
    static void datos() throws Exception {
        BaseDatosPrueba.usaConexionDirecta();
        BaseDatosPrueba.ejecutaGuion("/sql/datos-prueba.sql");
    }

    /**
     * Fills both kinds of placeholder from the same map, parameters first and then fields. TIPO is
     * the only value that changes between tests.
     */
    static ManejadorPLSQL clientes(String tipo) throws Exception {
        ManejadorPLSQL m = new ManejadorPLSQL(CLIENTES, true);
        HashMap valores = new HashMap();
        valores.put("TIPO", tipo);
        valores.put("MIN", "3");
        valores.put("DESDE", "01/01/2024");
        m.sustituyeParametros(valores);
        m.sustituyeCampos(valores);
        return m;
    }

    @Test
    void llamaALaFuncionConTextoNumeroYFechaYDevuelveElCursor() throws Exception {
        ManejadorPLSQL m = clientes("P");
        // damePLSQL shows the values inlined in place of the placeholders while the type suffixes
        // stay: $P(MIN)-N becomes 3-N.
        assertEquals("PKG_PRUEBA.CLIENTES=(P-A,3-N,01/01/2024-F)", m.damePLSQL());

        List filas = m.ejecutaPLSQL();

        assertEquals(1, filas.size());
        Map ana = (Map) filas.get(0);
        assertEquals("Ana", ana.get("CLI_NOM"));
        // The date column comes back as a java.sql.Timestamp at midnight, not as a string.
        assertEquals(Timestamp.valueOf("2024-01-15 00:00:00"), ana.get("CLI_ALTA"));

        // La cadena ya sustituida se vuelve a ejecutar sin validar, como hacen los listados.
        assertEquals("C1", ((Map) new ManejadorPLSQL(m.damePLSQL(), false).ejecutaPLSQL().get(0)).get("CLI_ID"));
    }

    /** Tipos en minúsculas, espacios tras las comas y funciones sin argumentos. */
    @Test
    void admiteLasVariantesDeLaCadena() throws Exception {
        HashMap valores = new HashMap();
        valores.put("TIPO", "P");
        valores.put("MIN", "3");
        valores.put("DESDE", "01/01/2024");
        // Lower-case type letters pass validation, and a date argument may come through $P instead
        // of $F.
        ManejadorPLSQL m = new ManejadorPLSQL("PKG_PRUEBA.CLIENTES=($P(TIPO)-a,$P(MIN)-n,$P(DESDE)-f)", true);
        m.sustituyeParametros(valores);
        assertEquals("Ana", ((Map) m.ejecutaPLSQL().get(0)).get("CLI_NOM"));

        // Spaces after the commas are accepted and disappear from the substituted string, as the
        // expected value below shows.
        m = new ManejadorPLSQL("PKG_PRUEBA.CLIENTES=($P(TIPO)-A, $P(MIN)-N, $F(DESDE)-F)", false);
        m.sustituyeParametros(valores);
        m.sustituyeCampos(valores);
        assertEquals("PKG_PRUEBA.CLIENTES=(P-A,3-N,01/01/2024-F)", m.damePLSQL());

        // An empty argument list passes through unchanged.
        assertEquals("PKG_X.F=()", new ManejadorPLSQL("PKG_X.F=()", false).damePLSQL());
    }

    @Test
    void sinFilasDevuelveUnMapaDeNulos() throws Exception {
        // With TIPO X the cursor is empty, yet one row still comes back.
        List filas = clientes("X").ejecutaPLSQL();

        assertEquals(1, filas.size());
        Map fila = (Map) filas.get(0);
        // The row holds each of the three cursor columns, all with null values.
        assertEquals(3, fila.size());
        assertNull(fila.get("CLI_ALTA"));
    }

    @Test
    void rechazaCadenasQueNoCumplenLaNormativa() {
        // Each string breaks one rule: a package not starting with PKG_, a package or function
        // name that is too long, an argument without a $ marker, an unknown marker letter, an
        // unknown type letter, or no equals sign before the parentheses.
        String[] malas = {
            "OTRO_PRUEBA.CLIENTES=($P(TIPO)-A)",
            "PKG_ESTE_NOMBRE_DE_PAQUETE_ES_DEMASIADO.F=($P(A)-A)",
            "PKG_X.ESTA_FUNCION_TIENE_UN_NOMBRE_LARGUISIMO=($P(A)-A)",
            "PKG_X.F=(TIPO-A)",
            "PKG_X.F=($X(TIPO)-A)",
            "PKG_X.F=($P(TIPO)-Z)",
            "PKG_X.F($P(TIPO)-A)",
        };
        for (int i = 0; i < malas.length; i++) {
            // Copied into a local because the lambda needs an effectively final variable. The
            // string also serves as the failure message.
            String mala = malas[i];
            assertThrows(InformesException.class, () -> new ManejadorPLSQL(mala, true), mala);
        }
        // A well-formed call to a function that does not exist passes construction and fails only
        // when executed.
        assertThrows(InformesException.class, () -> new ManejadorPLSQL("PKG_PRUEBA.NO_EXISTE=()", true).ejecutaPLSQL());
    }
}
