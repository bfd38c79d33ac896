/*
 * Merges five one-page reports into a single JasperPrint and exports it to bytes as PDF and XLSX,
 * reading the text back in page or cell order. It also saves exports into a user's folder under a
 * temporary root, either whole or split into numbered files with a given number of pages each. The
 * root folder property is set before any export runs, and the user name and the folder argument
 * together make up the path.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import local.seguridad.SesionUsuario;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.util.SicasException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportadorServidorTest {

    /**
     * Serves as the users' root folder through sicas.t3.usuarios.
     */
    @TempDir
    static Path usuarios;

    static JasperPrint informe;

    /** Informe de cinco páginas, cada una con su título: p1 ... p5. */
    @BeforeAll
    static void rellena() throws Exception {
        System.setProperty("sicas.t3.usuarios", usuarios.toString());
        JasperReport jr = JasperCompileManager.compileReport(
            ExportadorServidorTest.class.getResource("/informes/plantillas/PRU/sencillo_es.xml").getPath());
        List paginas = new ArrayList();
        for (int i = 1; i <= 5; i++) {
            // Each title p1 to p5 gives one page, and merging keeps them in that order.
            paginas.add(FusionaInformesTest.rellena(jr, "p" + i));
        }
        informe = FusionaInformes.fusiona(paginas);
    }

    static String textoPdf(byte[] pdf) throws Exception {
        PdfReader lector = new PdfReader(pdf);
        PdfTextExtractor extractor = new PdfTextExtractor(lector);
        StringBuilder texto = new StringBuilder();
        // PdfReader numbers pages from 1. Each page's trimmed text is joined with one space, so
        // five pages read "p1 p2 p3 p4 p5".
        for (int i = 1; i <= lector.getNumberOfPages(); i++) {
            texto.append(extractor.getTextFromPage(i).trim()).append(' ');
        }
        return texto.toString().trim();
    }

    @Test
    void exportaAPdfYXlsx() throws Exception {
        assertEquals("p1 p2 p3 p4 p5", textoPdf(ExportadorServidor.exporta(informe, "pdf")));

        // Las celdas de la hoja del XLSX (un zip), en orden
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ExportadorServidor.exporta(informe, "xlsx")));
        StringBuilder celdas = new StringBuilder();
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.getName().startsWith("xl/worksheets/sheet")) {
                // Takes the text of each <t> element in every sheet file, in the order of the zip
                // entries.
                Matcher m = Pattern.compile("<t[^>]*>([^<]*)</t>").matcher(new String(zip.readAllBytes(), "UTF-8"));
                while (m.find()) {
                    celdas.append(m.group(1)).append(' ');
                }
            }
        }
        assertEquals("p1 p2 p3 p4 p5", celdas.toString().trim());

        // For an unsupported format the byte-array variant throws SicasException, whereas the
        // saving variant returns false.
        assertThrows(SicasException.class, () -> ExportadorServidor.exporta(informe, "doc"));
    }

    @Test
    void guardaEnLaCarpetaDelUsuario() throws Exception {
        SesionUsuario sesion = new SesionUsuario("u1", "E1");
        assertTrue(ExportadorServidor.exporta(informe, "pdf", "inf/", "todo.pdf", sesion));
        assertEquals("p1 p2 p3 p4 p5", textoPdf(Files.readAllBytes(usuarios.resolve("u1/inf/todo.pdf"))));

        // The last argument gives the pages per file. Five pages in groups of 2 make trozo_0 (p1
        // p2), trozo_1 (p3 p4) and trozo_2 (p5), and no trozo_3.
        assertTrue(ExportadorServidor.exporta(informe, "pdf", "inf/", "trozo.pdf", sesion, 2));
        assertEquals("p1 p2", textoPdf(Files.readAllBytes(usuarios.resolve("u1/inf/trozo_0.pdf"))));
        assertEquals("p3 p4", textoPdf(Files.readAllBytes(usuarios.resolve("u1/inf/trozo_1.pdf"))));
        assertEquals("p5", textoPdf(Files.readAllBytes(usuarios.resolve("u1/inf/trozo_2.pdf"))));
        assertFalse(Files.exists(usuarios.resolve("u1/inf/trozo_3.pdf")));

        // Without a session nothing is saved, and the call returns false.
        assertFalse(ExportadorServidor.exporta(informe, "pdf", "inf/", "x.pdf", null));
        assertFalse(ExportadorServidor.exporta(informe, "doc", "inf/", "x.doc", sesion));
    }
}
