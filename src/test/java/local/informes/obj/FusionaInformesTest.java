/*
 * Checks that FusionaInformes.fusiona appends the pages of several JasperPrints in list order and
 * keeps the page size of the reports it merges, and that it returns null for an empty or null
 * list. rellena and primerTexto make it possible to tell the pages apart by their title;
 * ExportadorServidorTest reuses rellena.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.jupiter.api.Test;

class FusionaInformesTest {

    static JasperPrint rellena(JasperReport jr, String titulo) throws Exception {
        HashMap parametros = new HashMap();
        parametros.put("TITULO", titulo);
        // JREmptyDataSource(1) provides a single empty record, so each fill produces one page
        // whose title comes only from TITULO.
        return JasperFillManager.fillReport(jr, parametros, new JREmptyDataSource(1));
    }

    static String primerTexto(JRPrintPage pagina) {
        // Assumes that the title text is the first element on the page; any other element type
        // makes the cast fail.
        return ((JRPrintText) pagina.getElements().get(0)).getText();
    }

    @Test
    void fusionaLasPaginasEnOrden() throws Exception {
        JasperReport jr = JasperCompileManager.compileReport(
            getClass().getResource("/informes/plantillas/PRU/sencillo_es.xml").getPath());
        JasperPrint uno = rellena(jr, "uno");
        JasperPrint dos = rellena(jr, "dos");

        JasperPrint fusion = FusionaInformes.fusiona(Arrays.asList(uno, dos));

        assertEquals(2, fusion.getPages().size());
        assertEquals("uno", primerTexto((JRPrintPage) fusion.getPages().get(0)));
        assertEquals("dos", primerTexto((JRPrintPage) fusion.getPages().get(1)));
        // Both inputs come from the same template, so the width of the first one is also the width
        // of each page.
        assertEquals(uno.getPageWidth(), fusion.getPageWidth());
        assertNull(FusionaInformes.fusiona(new ArrayList()));
        assertNull(FusionaInformes.fusiona(null));
    }
}
