/*
 * Runs PlantillaDTD as a separate java process on the test classpath and checks how it rewrites
 * the DOCTYPE of templates in a folder. Each template written by the helper has a SYSTEM
 * "viejo.dtd" DOCTYPE on its second line. The arguments are host, port, path and folder. With -r,
 * templates in subfolders are rewritten too, and -f picks the DTD file name in the new PUBLIC URL.
 * Without -f the name is jasperreport.dtd. Too few arguments, or a folder that does not exist, end
 * with exit status 1.
 */
package local.informes.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PlantillaDTD se ejecuta como programa, en una JVM aparte. */
class PlantillaDTDTest {

    @TempDir
    Path dir;

    /**
     * Uses the running JVM's java binary and classpath, merges stderr into stdout, and reads all
     * output before waitFor so a full pipe cannot block the child; returns {exit code, output}.
     */
    static String[] ejecuta(String... args) throws Exception {
        List orden = new ArrayList(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), PlantillaDTD.class.getName()));
        orden.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(orden).redirectErrorStream(true).start();
        String salida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), salida};
    }

    static Path plantilla(Path carpeta, String nombre) throws Exception {
        Files.createDirectories(carpeta);
        // Line index 1 holds the DOCTYPE the tool must replace and index 2 the root element it
        // must leave alone.
        return Files.writeString(carpeta.resolve(nombre),
            "<?xml version=\"1.0\"?>\n<!DOCTYPE jasperReport SYSTEM \"viejo.dtd\">\n<jasperReport name=\"x\"/>\n");
    }

    @Test
    void reescribeElDoctypeDeCadaPlantilla() throws Exception {
        Path a = plantilla(dir, "a_es.xml");
        Path b = plantilla(dir.resolve("sub"), "b_es.xml");
        // A text file and a binary file sit next to the templates; neither may be counted or
        // changed.
        Files.writeString(dir.resolve("leeme.txt"), "sin doctype\n");
        byte[] imagen = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff};
        Files.write(dir.resolve("logo.png"), imagen);

        String[] r = ejecuta("127.0.0.1", "7001", "sicas/dtd", dir.toString(), "-r", "-f", "mi.dtd");

        // The tool's output is passed as the failure message so a failed run shows what it
        // printed.
        assertEquals("0", r[0], r[1]);
        // Only the two templates count, so the .txt and binary files must not raise the total.
        assertTrue(r[1].contains("Plantillas modificadas: 2"), r[1]);
        String esperado = "<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" "
            + "\"http://127.0.0.1:7001/sicas/dtd/mi.dtd\">";
        assertEquals(esperado, Files.readAllLines(a).get(1));
        assertEquals(esperado, Files.readAllLines(b).get(1));
        assertEquals("<jasperReport name=\"x\"/>", Files.readAllLines(a).get(2));
        assertArrayEquals(imagen, Files.readAllBytes(dir.resolve("logo.png")));
    }

    @Test
    void sinRecursividadUsaElDtdPorOmision() throws Exception {
        plantilla(dir, "a_es.xml");
        Path b = plantilla(dir.resolve("sub"), "b_es.xml");

        // No -r and no -f: only the top-level template changes, and the default DTD name is used.
        String[] r = ejecuta("srv", "80", "app", dir.toString());

        assertTrue(r[1].contains("Plantillas modificadas: 1"), r[1]);
        assertTrue(Files.readString(dir.resolve("a_es.xml")).contains("\"http://srv:80/app/jasperreport.dtd\""));
        // The template in the subfolder keeps its old DOCTYPE, showing that recursion needs -r.
        assertTrue(Files.readString(b).contains("viejo.dtd"));
    }

    @Test
    void argumentosInsuficientesOCarpetaInexistenteTerminanConEstado1() throws Exception {
        // Three arguments leave out the folder, so the tool prints its usage line.
        String[] r = ejecuta("srv", "80", "app");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Utilización: PlantillaDTD"), r[1]);

        r = ejecuta("srv", "80", "app", dir.resolve("no").toString());
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("no existe"), r[1]);
    }
}
