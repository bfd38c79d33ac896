/*
 * Prints filled reports through Impresion14 to cups-pdf printers and reads back the PDFs they
 * write to the spool folder, checking page count, rotation and text. Each test lists a printer's
 * folder before printing and then polls until new files appear and can be parsed. The dialog test
 * drives the Swing print dialog from a background thread. compila, rellena, ficheros and esperaPdf
 * are static so the client tests can reuse them, and compila must run before rellena is given the
 * templates.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Imprime en las impresoras cups-pdf de stubs/impresoras.sh; el dialogo, en la pantalla :99. */
class Impresion14Test {

    /**
     * Null until compila runs, and shared with the other test classes that call it.
     */
    static JasperReport normal, apaisado;

    @BeforeAll
    static void compila() throws Exception {
        normal = JasperCompileManager.compileReport(Impresion14Test.class.getResource(
            "/informes/plantillas/PRU/sencillo_es.xml").getPath());
        apaisado = JasperCompileManager.compileReport(Impresion14Test.class.getResource(
            "/informes/plantillas/IMP/apaisado_es.xml").getPath());
    }

    /** Una pagina con una fila cuyo NOMBRE es el texto dado. */
    static JasperPrint rellena(JasperReport jr, String texto) throws Exception {
        // No parameters; the single-row map data source gives one page showing that NOMBRE.
        return JasperFillManager.fillReport(jr, new HashMap(), new JRMapCollectionDataSource(
            Collections.singletonList(Collections.singletonMap("NOMBRE", texto))));
    }

    static File carpeta(String impresora) {
        return new File("/var/spool/cups-pdf/" + impresora);
    }

    static List ficheros(String impresora) {
        String[] f = carpeta(impresora).list();
        // list() returns null when the folder does not exist, which counts as empty. The list is a
        // mutable copy because esperaPdf calls removeAll on it.
        return f == null ? new ArrayList() : new ArrayList(Arrays.asList(f));
    }

    /**
     * Espera los PDF nuevos de la impresora y devuelve cada uno como
     * "paginas:giro de la primera pagina:texto sin blancos", ordenados.
     */
    static List esperaPdf(String impresora, List antes, int cuantos) throws Exception {
        // Up to 200 attempts with a 300 ms sleep after each, about a minute in total. The sleep
        // sits in the update clause, so it also runs after continue.
        for (int intento = 0; intento < 200; intento++, Thread.sleep(300)) {
            List nuevos = ficheros(impresora);
            nuevos.removeAll(antes);
            // If fewer files than expected have arrived, keep waiting. If more have arrived, all
            // of them are returned.
            if (nuevos.size() < cuantos) continue;
            List pdf = new ArrayList();
            try {
                for (Object nombre : nuevos) {
                    PdfReader r = new PdfReader(new File(carpeta(impresora), (String) nombre).getPath());
                    String texto = "";
                    for (int p = 1; p <= r.getNumberOfPages(); p++)
                        texto += new PdfTextExtractor(r).getTextFromPage(p);
                    // For example, two unrotated pages reading "uno" and "dos" give "2:0:unodos".
                    pdf.add(r.getNumberOfPages() + ":" + r.getPageRotation(1) + ":" + texto.replaceAll("\\s", ""));
                }
            } catch (Exception aunSeEscribe) {
                // A PDF that cannot be parsed yet is treated as still being written, and the whole
                // attempt is repeated.
                continue;
            }
            // Sorting makes the result independent of file names and arrival order; "1:90:tres"
            // sorts before "2:0:unodos".
            Collections.sort(pdf);
            return pdf;
        }
        throw new AssertionError("no llegan los PDF de " + impresora);
    }

    static PrintService impresora(String nombre) {
        // Null flavor and attributes list every installed print service.
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
            if (s.getName().equals(nombre)) return s;
        throw new AssertionError("falta la impresora " + nombre);
    }

    @Test
    void sinDialogoImprimeEnLaPorDefectoUnTrabajoPorOrientacion() throws Exception {
        List antes = ficheros("IMPRESORA_DEFECTO");
        List informes = Arrays.asList(rellena(normal, "uno"), rellena(apaisado, "tres"), rellena(normal, "dos"));

        assertTrue(Impresion14.imprimir(informes, false));

        // Without a dialog, the three reports become two jobs on the default printer: the
        // landscape one alone, and the two portrait ones together in list order.
        assertEquals(Arrays.asList("1:90:tres", "2:0:unodos"), esperaPdf("IMPRESORA_DEFECTO", antes, 2));
    }

    @Test
    void cadaListaSeImprimeEnSuImpresora() throws Exception {
        List antesA = ficheros("IMPRESORA_A"), antesB = ficheros("IMPRESORA_B");
        HashMap mapa = new HashMap();
        mapa.put(impresora("IMPRESORA_A"), Arrays.asList(rellena(normal, "a")));
        mapa.put(impresora("IMPRESORA_B"), Arrays.asList(rellena(apaisado, "b"), rellena(normal, "c")));

        assertTrue(Impresion14.imprimir(mapa));

        assertEquals(Arrays.asList("1:0:a"), esperaPdf("IMPRESORA_A", antesA, 1));
        // Sorted order puts "1:0:c" before "1:90:b", even though b was listed first.
        assertEquals(Arrays.asList("1:0:c", "1:90:b"), esperaPdf("IMPRESORA_B", antesB, 2));
    }

    /** El primer dialogo se cierra (cancelar) y en el segundo se pulsa Imprimir. */
    @Test
    void unDialogoCanceladoNoImprimeYDaFalso() throws Exception {
        // The dialog needs a display, so the test is skipped when running headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "sin pantalla (DISPLAY=:99)");
        List antes = ficheros("IMPRESORA_DEFECTO");
        Thread teclado = new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    JDialog dialogo = null;
                    while (dialogo == null) {
                        Thread.sleep(100);
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog && w.isShowing()) dialogo = (JDialog) w;
                    }
                    // A short pause before acting lets the dialog finish appearing.
                    Thread.sleep(300);
                    JDialog d = dialogo;
                    // The first dialog receives WINDOW_CLOSING, which cancels; the second has its
                    // default button clicked. Both actions run on the event thread.
                    SwingUtilities.invokeLater(i == 0
                        ? () -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING))
                        : () -> d.getRootPane().getDefaultButton().doClick());
                    while (d.isShowing()) Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the JVM alive if no dialog ever appears.
        teclado.setDaemon(true);
        teclado.start();

        // One cancelled dialog makes the whole call return false. Only the landscape "si" page is
        // expected to print, so the first dialog is the one for the portrait report.
        assertFalse(Impresion14.imprimir(Arrays.asList(rellena(normal, "no"), rellena(apaisado, "si")), true));

        assertEquals(Arrays.asList("1:90:si"), esperaPdf("IMPRESORA_DEFECTO", antes, 1));
    }
}
