/*
 * Exports a report through the local server started by ExportadorCliente and then downloads the
 * document from the URL that the call writes into the buffer. It checks the content type, the PDF
 * page count and the XLSX zip structure. A format other than pdf or xlsx must return false and
 * leave the buffer unchanged. The port property is set in the static block, before the class under
 * test is used.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.lowagie.text.pdf.PdfReader;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.Test;

/** Exporta por el servidor local (ServidorWeb) y descarga por HTTP lo exportado. */
class ExportadorClienteTest {

    static {
        // Same port value that ClienteInformesTest sets.
        System.setProperty("sicas.informes.puerto.exportacion", "23988");
    }

    static byte[] descarga(String url, String tipo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The content type is checked before the body is read.
        assertEquals(tipo, c.getContentType());
        return c.getInputStream().readAllBytes();
    }

    @Test
    void cadaExportacionDaLaUrlDeSuDocumento() throws Exception {
        Impresion14Test.compila();
        JasperPrint jp = Impresion14Test.rellena(Impresion14Test.normal, "uno");
        // Adds the first page of a second fill, giving two pages, which the PDF page count
        // confirms.
        jp.addPage((JRPrintPage) Impresion14Test.rellena(Impresion14Test.normal, "dos").getPages().get(0));
        URL codebase = new URL("http://127.0.0.1:7001/sicas/");
        // The xlsx buffer starts with "x" and is then used as the URL, so exporta must replace the
        // previous contents rather than append to them.
        StringBuffer pdf = new StringBuffer(), xlsx = new StringBuffer("x");

        assertTrue(ExportadorCliente.exporta(jp, "pdf", pdf, codebase));
        assertTrue(ExportadorCliente.exporta(jp, "xlsx", xlsx, codebase));

        byte[] b = descarga(pdf.toString(), "application/pdf");
        assertEquals("%PDF", new String(b, 0, 4, "ISO-8859-1"));
        assertEquals(2, new PdfReader(b).getNumberOfPages());
        b = descarga(xlsx.toString(),
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        List entradas = new ArrayList();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(b));
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) entradas.add(e.getName());
        // An XLSX is a zip, and having the xl/workbook.xml entry shows that the format is right.
        assertTrue(entradas.contains("xl/workbook.xml"), entradas.toString());
    }

    @Test
    void unFormatoNoReconocidoNoSeExporta() throws Exception {
        StringBuffer sb = new StringBuffer("previo");
        // "xls" is not one of the formats accepted here: the call returns false and the buffer
        // keeps "previo".
        assertFalse(ExportadorCliente.exporta(new JasperPrint(), "xls", sb, new URL("http://127.0.0.1/")));
        assertEquals("previo", sb.toString());
    }
}
