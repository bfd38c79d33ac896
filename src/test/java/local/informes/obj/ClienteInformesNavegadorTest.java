/*
 * Starts the browser substitute as a separate JVM for each request. It passes JVM options, a
 * command and request parameters, and checks what the process prints (VENTANA, DIALOGO, MENSAJE,
 * PAGINA, RESULTADO lines) and the files it leaves in the cups-pdf spool folders or the temporary
 * folder. navega builds and runs the command line, and cuenta and mensaje turn the expected text
 * into counts or exact message lines taken from the same properties the client uses. The server
 * stub and the shared templates are started once, before any test.
 */
package local.informes.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.informes.ServidoresPrueba;
import local.informes.util.CargaPropiedades;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Los trabajos del cliente desde el sustituto del navegador (navegador.Navegador, un proceso aparte
 * en la pantalla :99) contra el sustituto de WebLogic.
 */
class ClienteInformesNavegadorTest {

    /**
     * Loaded once, so that the expected messages follow whatever text the properties file holds.
     */
    static final Properties MENSAJES = CargaPropiedades.propiedadesInformes();

    @TempDir
    static Path dir;

    @BeforeAll
    static void arranca() throws Exception {
        ServidoresPrueba.arrancaWeblogic();
        // Fills the static templates of Impresion14Test, which the export test later uses to build
        // a serialized report.
        Impresion14Test.compila();
    }

    /** Ejecuta el navegador (opciones de la JVM antes de "--") y devuelve lo que escribe. */
    static String navega(String... args) throws Exception {
        // The child's classpath is the compiled classes plus the dependency list read from
        // target/classpath.txt, joined with colons.
        String cp = "target/classes:" + Files.readString(Paths.get("target/classpath.txt")).trim();
        List orden = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Dsun.stdout.encoding=UTF-8"));
        int i = 0;
        // The arguments before "--" are JVM options or the marker "sin-itext". "--" must be
        // present, or the loop runs past the end of the array.
        for (; !args[i].equals("--"); i++) {
            if (args[i].equals("sin-itext")) {
                // Removes every classpath entry whose path contains "itext", so the child runs
                // without that library. For example, "a.jar:/l/itext-2.jar:b.jar" becomes
                // "a.jar::b.jar".
                cp = cp.replaceAll("[^:]*itext[^:]*", "");
            } else {
                orden.add(args[i]);
            }
        }
        // The fixed arguments after the main class are the pages folder and the server URL,
        // followed by the command and its parameters from after "--".
        orden.addAll(Arrays.asList("-cp", cp, "navegador.Navegador", dir.resolve("paginas").toString(),
            ServidoresPrueba.WEB));
        orden.addAll(Arrays.asList(args).subList(i + 1, args.length));
        // Merging stderr into stdout lets one read collect everything, and the whole output
        // becomes the assertion message.
        ProcessBuilder pb = new ProcessBuilder(orden).redirectErrorStream(true);
        if (orden.contains("-DsinImpresoras")) {
            // With -DsinImpresoras the child gets a different CUPS_SERVER, under which the test
            // expects it to find no installed printers.
            pb.environment().put("CUPS_SERVER", "127.0.0.1:9");
        }
        Process p = pb.start();
        // Reading the output until the stream ends, before waitFor, keeps the child from stalling
        // on a full pipe.
        String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), salida);
        return salida;
    }

    static int cuenta(String salida, String texto) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end is counted:
        // "VENTANA x VENTANA" splits into 3 pieces, giving 2. Pattern.quote makes the text match
        // literally.
        return salida.split(Pattern.quote(texto), -1).length - 1;
    }

    static String mensaje(String titulo, String texto) {
        return "MENSAJE " + MENSAJES.getProperty(titulo) + ": " + MENSAJES.getProperty(texto);
    }

    @Test
    void visualizaLasRespuestasEnUnaVentanaPorOrientacion() throws Exception {
        // Two portrait templates and one landscape template with three data rows are expected to
        // open two windows, one per orientation, for both the asynchronous and the waiting
        // command.
        String[] peticion = {"usuario=U1", "etg=E1", "plantillas=PRU/ESP_sencillo,PRU/ESP_sencillo,IMP/apaisado",
            "p=TITULO=Hola", "d=NOMBRE=uno", "d=NOMBRE=dos", "d=NOMBRE=tres"};
        String s = navega(concat(new String[] {"--", "generaInforme"}, peticion));
        assertEquals(2, cuenta(s, "VENTANA"), s);
        s = navega(concat(new String[] {"--", "generaInformeEspera"}, peticion));
        assertEquals(2, cuenta(s, "VENTANA"), s);
        assertTrue(s.contains("RESULTADO true"), s);
    }

    @Test
    void imprimeSinDialogoEnSusImpresorasConDialogoOAvisaSinImpresoras() throws Exception {
        List antesA = Impresion14Test.ficheros("IMPRESORA_A");
        List antesDef = Impresion14Test.ficheros("IMPRESORA_DEFECTO");
        navega("--", "generaInformeEspera", "usuario=U1", "etg=E1", "plantilla=PRU/sencillo", "p=TITULO=Tipo2",
            "d=NOMBRE=a");
        // One PDF of 3 pages at rotation 0, with "Tipo2a" on each page: three copies printed
        // without a dialog on IMPRESORA_A for etg E1.
        assertEquals(Arrays.asList("3:0:Tipo2aTipo2aTipo2a"), Impresion14Test.esperaPdf("IMPRESORA_A", antesA, 1));

        String s = navega("--", "generaInformeEspera", "usuario=U1", "etg=E2", "plantilla=PRU/sencillo",
            "p=TITULO=Tipo1", "d=NOMBRE=b");
        // For etg E2 the print dialog is expected, and the job ends up on the default printer as a
        // single page.
        assertTrue(s.contains("DIALOGO"), s);
        assertEquals(Arrays.asList("1:0:Tipo1b"), Impresion14Test.esperaPdf("IMPRESORA_DEFECTO", antesDef, 1));

        s = navega("-DsinImpresoras", "--", "generaInformeEspera", "usuario=U1", "etg=E1", "plantilla=PRU/sencillo",
            "p=TITULO=x", "d=NOMBRE=c");
        assertTrue(s.contains(mensaje("TIT_ERR_NO_IMPRESORAS_INSTALADAS", "ERR_NO_IMPRESORAS_INSTALADAS")), s);
    }

    @Test
    void exportaEnElClienteYMuestraLaPaginaOSinLibreriasLasDescarga() throws Exception {
        for (String formato : new String[] {"pdf", "xlsx"}) {
            String s = navega("--", "generaInformeExportacion", "usuario=U1", "etg=E1", "plantilla=IMP/apaisado",
                "formato=" + formato, "d=NOMBRE=exportado");
            Matcher m = Pattern.compile("PAGINA (\\S+\\." + formato + ")").matcher(s);
            assertTrue(m.find(), s);
            // The first four bytes are read as ISO-8859-1, so each byte maps to one char. A PDF
            // starts with "%PDF", and an XLSX, being a zip, starts with "PK\3\4".
            String inicio = new String(Files.readAllBytes(Paths.get(m.group(1))), 0, 4, StandardCharsets.ISO_8859_1);
            assertEquals(formato.equals("pdf") ? "%PDF" : "PK\3\4", inicio);
        }

        File informe = dir.resolve("informe.jrprint").toFile();
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(informe))) {
            // Uses the templates compiled in arranca; the serialized JasperPrint is the input that
            // emiteInforme reads.
            oos.writeObject(Impresion14Test.rellena(Impresion14Test.normal, "emitido"));
        }
        navega("--", "emiteInforme", "informes=" + informe, "emision=3", "formato=pdf");

        File extensiones = dir.resolve("ext").toFile();
        // Without iText on the classpath, export is expected to download exportaciones.jar into
        // the given extensions folder and ask for a browser restart.
        String s = navega("sin-itext", "-Dsicas.informes.extensiones=" + extensiones, "--", "generaInformeExportacion",
            "usuario=U1", "etg=E1", "plantilla=IMP/apaisado", "formato=pdf", "d=NOMBRE=x");
        assertTrue(s.contains(mensaje("TIT_MSG_REINICIA_NAVEGADOR", "MSG_REINICIA_NAVEGADOR")), s);
        assertTrue(new File(extensiones, "exportaciones.jar").length() > 0);
    }

    @Test
    void almacenaLasCartasYExportaLasDeUnIntervaloDeFechas() throws Exception {
        navega("--", "generaInformeAlmacenable", "usuario=U1", "etg=E1", "plantilla=PRU/sencillo", "clase=C",
            "etg_id=E8", "p=TITULO=Carta", "d=NOMBRE=uno", "d=NOMBRE=dos", "d=NOMBRE=tres");
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        File salida = dir.resolve("salida").toFile();
        salida.mkdirs();
        // Using today as the upper bound puts the letter just stored inside the interval.
        navega("--", "consultaInformeAlmacenable", "usuario=U1", "etg=E1", "desde=01/01/2020", "hasta=" + hoy,
            "formato=pdf", "clase=C", "etg_id=E8", "plantilla=1", "carpeta=" + salida);
        // Exactly one file, named after etg_id, today's date as yyyyMMdd and "_0.pdf". This holds
        // only because no other test writes to salida.
        assertEquals(Arrays.asList("E8" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_0.pdf"),
            Arrays.asList(salida.list()));

        // An interval whose start comes after its end must produce the date comparison error
        // instead of an export.
        String s = navega("--", "consultaInformeAlmacenable", "usuario=U1", "etg=E1", "desde=" + hoy,
            "hasta=01/01/2020", "formato=pdf", "clase=C", "etg_id=E8", "plantilla=1", "carpeta=" + salida);
        assertTrue(s.contains(mensaje("TIT_CUADRO_COMP_FECH", "ERR_CUADRO_COMP_FECH")), s);
    }

    @Test
    void controlaLaPeticionYAvisaDelOffLine() throws Exception {
        String interno = mensaje("TIT_ERR_INTERNO", "ERR_INTERNO");
        // A request with no data rows, whether a plain report or a listing, is expected to end in
        // the internal error message.
        assertTrue(navega("--", "generaInformeEspera", "usuario=U1", "etg=E1", "plantilla=PRU/sencillo").contains(interno));
        assertTrue(navega("--", "generaInformeEspera", "usuario=U1", "etg=E1", "listado=true", "plantilla=PRU/listado",
            "d=X=1").contains(interno));

        // With a limit of 1 report per request and two rows, the message shows the limit appended
        // to its text, and only one window opens.
        String s = navega("-Dsicas.numero.max.informes.solicitud=1", "--", "generaInformeEspera", "usuario=U1",
            "etg=E1", "plantilla=IMP/apaisado", "d=NOMBRE=a", "d=NOMBRE=b");
        assertTrue(s.contains("MENSAJE " + MENSAJES.getProperty("TIT_MAX_INFORMES_SOBREPASADO") + ": "
            + MENSAJES.getProperty("MSG_MAX_INFORMES_SOBREPASADO") + "1"), s);
        assertEquals(1, cuenta(s, "VENTANA"), s);

        // The request for etg E3 with an id is expected to show the offline dialog message.
        s = navega("--", "generaInformeEspera", "usuario=U1", "etg=E3", "id=4", "p=TITULO=x");
        assertTrue(s.contains(mensaje("TIT_CUADRO_DLG_OFF", "MSG_CUADRO_DLG_OFF")), s);
    }

    static String[] concat(String[] a, String[] b) {
        // Raw lists are used here, so toArray needs the cast back to String[].
        List l = new ArrayList(Arrays.asList(a));
        l.addAll(Arrays.asList(b));
        return (String[]) l.toArray(new String[0]);
    }
}
