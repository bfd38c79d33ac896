/*
 * Tests UtilInformes lookups against a report registry that BaseDatosPrueba rebuilds before every
 * test with three rows. Two rows share the route PRU/carta (gestoras E1 and E0), and one,
 * PRU/aviso, belongs to E0. getPlantillas must return every row with 16 fields. getInformeConf
 * must return 15 fields by id, through either a direct connection or the connection factory.
 * getInformeConfExtra picks the row for the given gestora and otherwise falls back to the E0 row;
 * for PRU/carta that fallback adds warning ADINF0001.
 */
package local.informes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.informes.BaseDatosPrueba;

import net.obj.InfoProceso;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UtilInformesTest {

    @BeforeEach
    void registro() throws Exception {
        // Rows are reset for every test so counts and ids do not depend on test order.
        BaseDatosPrueba.usaConexionDirecta();
        BaseDatosPrueba.vaciaRegistro();
        // The test reads this row's second value back as ETG_ID and its last as INF_NUM_COP.
        BaseDatosPrueba.registra("1", "E1", "PRU/carta", "0", "1", "01", "0", null, "2");
        BaseDatosPrueba.registra("2", "E0", "PRU/carta", "0", "0", "01", "2", "IMPRESORA_A", "1");
        BaseDatosPrueba.registra("3", "E0", "PRU/aviso", "1", "2", "02", null, null, null);
    }

    @AfterEach
    void limpia() {
        // Clears the factory URL property so a test that switches to the factory does not change
        // how later tests connect.
        System.clearProperty("sicas.factoria.dao.URL");
    }

    @Test
    void getPlantillasDevuelveCadaRegistroCon16Campos() throws Exception {
        // Rows come back in insertion order, so index 1 is id "2" and index 2 is id "3".
        ArrayList plantillas = UtilInformes.getPlantillas();

        assertEquals(3, plantillas.size());
        HashMap dos = (HashMap) plantillas.get(1);
        assertEquals(16, dos.size());
        assertEquals("2", dos.get("INF_ID"));
        assertEquals("PRU/carta", dos.get("INF_RUT"));
        assertEquals("IMPRESORA_A", dos.get("INF_IMP_SAL"));
        assertEquals("01", dos.get("INF_TIP_INF"));
        assertEquals("1", ((Map) plantillas.get(2)).get("INF_TIP_PRO"));
    }

    @Test
    void getInformeConfPorConexionDirectaYPorFactoria() throws Exception {
        Map conf = UtilInformes.getInformeConf("2");
        // 15 fields here against 16 per row from getPlantillas.
        assertEquals(15, conf.size());
        assertEquals("Cargo 2", conf.get("INF_PIE_CAR"));

        BaseDatosPrueba.usaFactoriaConexiones();
        conf = UtilInformes.getInformeConf("1");
        assertEquals("E1", conf.get("ETG_ID"));
        assertEquals("2", conf.get("INF_NUM_COP"));
        // An unknown id gives an empty map, not null or an exception.
        assertTrue(UtilInformes.getInformeConf("99").isEmpty());
    }

    @Test
    void getInformeConfExtraResuelvePorGestoraPersonalizadaYPorDefecto() throws Exception {
        InfoProceso ip = new InfoProceso(null);
        // Route and gestora E1 match row 1 exactly, so no warning is added.
        Map conf = UtilInformes.getInformeConfExtra("PRU/carta", "E1", UtilInformes.getConnection(null), ip);
        assertEquals("1", conf.get("INF_ID"));
        assertTrue(ip.getMapaMsgAdvertencias().isEmpty());

        // E9 has no row of its own, so the E0 row (id 2) is used and ADINF0001 is recorded on the
        // process.
        conf = UtilInformes.getInformeConfExtra("PRU/carta", "E9", UtilInformes.getConnection(null), ip);
        assertEquals("2", conf.get("INF_ID"));
        assertEquals(List.of("ADINF0001"), ip.getMapaMsgAdvertencias().values().iterator().next());

        // A fresh process, so the earlier warning cannot hide whether the PRU/aviso fallback adds
        // one.
        ip = new InfoProceso(null);
        conf = UtilInformes.getInformeConfExtra("PRU/aviso", "E9", UtilInformes.getConnection(null), ip);
        assertEquals("3", conf.get("INF_ID"));
        assertTrue(ip.getMapaMsgAdvertencias().isEmpty());

        // No row exists for the route, so the map has no INF_ID.
        assertFalse(UtilInformes.getInformeConfExtra("PRU/nada", "E9", UtilInformes.getConnection(null), ip)
            .containsKey("INF_ID"));
    }
}
