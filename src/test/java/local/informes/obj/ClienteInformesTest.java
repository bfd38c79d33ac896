/*
 * Runs ClienteInformes in the test JVM the way the applet does. One test scans the client's source
 * files for message keys and checks that each has text. The others hand the client AlmacenInforme
 * responses and check that each report goes out according to its emission type: viewer window,
 * printer, or export of every copy. The static block sets the properties before any client code is
 * loaded.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.Test;

/**
 * El cliente de informes como lo usa el applet. AWT crea su contexto antes de poner
 * javaplugin.version (con ella puesta no lo crea: lo haría el plug-in).
 */
class ClienteInformesTest {

    static {
        Window.getWindows();
        System.setProperty("javaplugin.version", "1.4.2");
        System.setProperty("sicas.informes.puerto.exportacion", "23988"); // el de ExportadorClienteTest
    }

    @Test
    void hayMensajeParaCadaClaveQueLeenLasClasesDelCliente() throws Exception {
        // Captures keys written as getProperty("KEY"), allowing spaces after the parenthesis. Keys
        // built at runtime or containing lowercase letters are not checked.
        Pattern clave = Pattern.compile("getProperty\\(\\s*\"([A-Z_]+)\"");
        List sinMensaje = new ArrayList();
        // These paths are relative to the working directory, so the test has to run from the
        // project root.
        for (String f : new String[] {"obj/ClienteInformes", "obj/ExportadorCliente", "util/UtilImpresion"}) {
            Matcher m = clave.matcher(new String(Files.readAllBytes(
                Paths.get("src/main/java/local/informes/" + f + ".java")), "UTF-8"));
            while (m.find())
                if (ClienteInformes.propiedades.getProperty(m.group(1)) == null) sinMensaje.add(m.group(1));
        }
        // Comparing with an empty list makes a failure print the keys that have no message.
        assertEquals(Arrays.asList(), sinMensaje);
    }

    /** Tras emitir un informe, una respuesta con dos copias para exportar las exporta las dos. */
    @Test
    void exportaCadaCopiaAunqueSeanMasQueLosInformesDeAntes() throws Exception {
        Impresion14Test.compila();
        JasperPrint jp = Impresion14Test.rellena(Impresion14Test.normal, "exportado");
        ClienteInformes cliente = new ClienteInformes(new URL("http://127.0.0.1:7001/sicas/"), new Properties());
        // Emitting one report first leaves the client with a previous result. The response below
        // then asks for more copies (2) than there were reports before, and the test passes as
        // long as no exception is thrown.
        cliente.emiteInforme(Arrays.asList(jp), "3", "pdf");
        AlmacenInforme dos = new AlmacenInforme();
        dos.setInforme(jp);
        dos.setTipoEmision("3");
        dos.setCopias(2);

        cliente.procesaPeticionResult(Arrays.asList(dos));
    }

    /** Uno se visualiza; el otro, dos copias sin dialogo, en la primera impresora instalada de su lista. */
    @Test
    void cadaInformeDeLaRespuestaSaleSegunSuTipoDeEmision() throws Exception {
        Impresion14Test.compila();
        List antes = Impresion14Test.ficheros("IMPRESORA_B");
        AlmacenInforme ver = new AlmacenInforme(), imprimir = new AlmacenInforme();
        ver.setInforme(Impresion14Test.rellena(Impresion14Test.normal, "ver"));
        ver.setTipoEmision("0");
        imprimir.setInforme(Impresion14Test.rellena(Impresion14Test.apaisado, "papel"));
        imprimir.setTipoEmision("2");
        // NO_EXISTE is not installed, so the first installed printer in the list, IMPRESORA_B,
        // receives the job.
        imprimir.setImpresoras("NO_EXISTE,IMPRESORA_B,IMPRESORA_A");
        imprimir.setCopias(2);

        new ClienteInformes(new URL("http://127.0.0.1:7001/sicas/"), new Properties())
            .procesaPeticionResult(Arrays.asList(ver, imprimir));

        // One PDF of 2 pages rotated 90 degrees, with "papel" on each page: two copies of the
        // landscape report.
        assertEquals(Arrays.asList("2:90:papelpapel"), Impresion14Test.esperaPdf("IMPRESORA_B", antes, 1));
        VerInforme visor = null;
        // Exactly one VerInforme may be showing; finding a second one fails the assertEquals(null,
        // visor) check.
        for (Window w : Window.getWindows())
            if (w instanceof VerInforme && w.isShowing()) {
                assertEquals(null, visor);
                visor = (VerInforme) w;
            }
        assertNotNull(visor);
        // Closed so that the viewer does not remain open for later tests.
        visor.dispose();
    }
}
