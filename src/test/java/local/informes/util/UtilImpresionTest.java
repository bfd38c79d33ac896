/*
 * Checks how UtilImpresion hands each report to one printer. Each report is given a
 * comma-separated list of printers in order of preference; the first installed one wins, and names
 * that are not installed are skipped. A report with no installed printer, or an empty list, is
 * returned as unassigned.
 */
package local.informes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.print.PrintService;

import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.Test;

/** Reparto de informes entre las impresoras CUPS de stubs/impresoras.sh. */
class UtilImpresionTest {

    @Test
    void cadaInformeVaALaPrimeraImpresoraInstaladaDeSuLista() {
        UtilImpresion ui = new UtilImpresion(true);
        JasperPrint aB = new JasperPrint(), aA = new JasperPrint(), sinImpresora = new JasperPrint(),
            vacio = new JasperPrint(), nulo = new JasperPrint();
        // NO_EXISTE is skipped, and IMPRESORA_B wins even though IMPRESORA_A later in the list is
        // installed.
        ui.rellenaMapaInformesPendientes(aB, "NO_EXISTE,IMPRESORA_B,IMPRESORA_A", 0);
        ui.rellenaMapaInformesPendientes(aA, "IMPRESORA_A,IMPRESORA_B", 1);
        ui.rellenaMapaInformesPendientes(sinImpresora, "NO_EXISTE,OTRA", 2);
        ui.rellenaMapaInformesPendientes(vacio, "", 3);
        // The test expects a null list to place the report neither on a printer nor among the
        // unassigned ones.
        ui.rellenaMapaInformesPendientes(nulo, null, 4);

        ui.asignaInformesAImpresoras();

        // Keyed by PrintService; every installed printer other than A and B must map to an empty
        // list.
        Map porImpresora = ui.getImpresorasDisponibles();
        for (Iterator i = porImpresora.keySet().iterator(); i.hasNext();) {
            PrintService ps = (PrintService) i.next();
            Object esperado = ps.getName().equals("IMPRESORA_A") ? Arrays.asList(aA)
                : ps.getName().equals("IMPRESORA_B") ? Arrays.asList(aB) : Arrays.asList();
            assertEquals(esperado, porImpresora.get(ps), ps.getName());
        }
        assertEquals(new HashSet(Arrays.asList(sinImpresora, vacio)),
            new HashSet(ui.procesaInformesSinImpresoraDisponible()));
        String usadas = ui.informaImpresorasUtilizadas();
        // Map order is not fixed, so both orders are accepted.
        assertTrue(usadas.equals("[IMPRESORA_A, IMPRESORA_B]") || usadas.equals("[IMPRESORA_B, IMPRESORA_A]"), usadas);
        assertEquals("IMPRESORA_DEFECTO", ui.getImpresoraPredeterminada());
    }
}
