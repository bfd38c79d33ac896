/*
 * Checks that PersistenciaInformes stores certified letters in numbered files of at most ten
 * letters each, filling up the last file before it starts a new one. It also checks that each file
 * can be read back by batch number. The helper cartas fills one-page reports from a template
 * compiled in the test, with titles numbered by a counter that carries on across calls. Three
 * stores of 10, 15 and 3 letters give 28 letters in batches _0 (1–10), _1 (11–20) and _2 (21–28).
 * Asking for a batch that does not exist fails with ERINF0018.
 */
package local.informes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import local.informes.obj.AlmacenInforme;
import local.informes.obj.InformesException;
import local.seguridad.SesionUsuario;
import local.util.T3Util;

import net.obj.InfoProceso;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenciaInformesTest {

    /**
     * Temporary root that the test hands to the code through the sicas.t3.usuarios property, where
     * it expects the stored files.
     */
    @TempDir
    Path usuarios;

    /**
     * Compiled report; it must be set before cartas is called, or fillReport gets null.
     */
    JasperReport jr;
    /**
     * Shared across cartas calls, so titles keep counting up (1–10, 11–25, 26–28) and show which
     * letter landed in which batch.
     */
    int numero = 0;

    /** Proceso con n cartas nuevas, cada una de una página titulada con su número. */
    InfoProceso cartas(int n) throws Exception {
        List almacenes = new ArrayList();
        for (int i = 0; i < n; i++) {
            HashMap parametros = new HashMap();
            // Pre-increment makes the first title "1", not "0".
            parametros.put("TITULO", String.valueOf(++numero));
            AlmacenInforme almacen = new AlmacenInforme();
            // JREmptyDataSource(1) supplies a single empty record, so each letter is one page
            // carrying only its TITULO parameter.
            almacen.setInforme(JasperFillManager.fillReport(jr, parametros, new JREmptyDataSource(1)));
            almacenes.add(almacen);
        }
        InfoProceso ip = new InfoProceso(null);
        // Arrays.asList(almacenes) wraps the whole list as one element, so data item 0 is a list
        // whose first element is the list of stores; almacen unwraps the same layout.
        ip.addDatos(new ArrayList(Arrays.asList(almacenes)));
        return ip;
    }

    /**
     * Reads data item 0, then its first element (the list of stores), then the first store; it
     * expects the shape that cartas builds and that recuperaCartasCertificadas returns.
     */
    static AlmacenInforme almacen(InfoProceso ip) {
        return (AlmacenInforme) ((List) ((List) ip.getDatos(0)).get(0)).get(0);
    }

    /**
     * Takes the first element of every page as its title text and joins them with spaces; trim
     * drops the trailing space, so pages "21" and "22" give "21 22".
     */
    static String titulos(JasperPrint jp) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < jp.getPages().size(); i++) {
            s.append(((JRPrintText) ((JRPrintPage) jp.getPages().get(i)).getElements().get(0)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void almacenaEnLotesDeDiezYLosRecupera() throws Exception {
        // Must be set before PersistenciaInformes is built and files are listed, so that
        // everything resolves under the temporary folder.
        System.setProperty("sicas.t3.usuarios", usuarios.toString());
        jr = JasperCompileManager.compileReport(
            getClass().getResource("/informes/plantillas/PRU/sencillo_es.xml").getPath());
        PersistenciaInformes pi = new PersistenciaInformes(new SesionUsuario("u1", "E1"), "CARTA");
        // Today's date in the form the file names use, giving names such as
        // E1<fecha>_0.gzinformes.
        String fecha = new SimpleDateFormat("yyyyMMdd").format(new Date());

        pi.almacenaCartasCertificadas(cartas(10), "E1"); // _0 lleno
        pi.almacenaCartasCertificadas(cartas(15), "E1"); // _1 con 10, _2 con 5
        pi.almacenaCartasCertificadas(cartas(3), "E1");  // completa el último: _2 con 8
        assertEquals(Arrays.asList("E1" + fecha + "_0.gzinformes", "E1" + fecha + "_1.gzinformes", "E1" + fecha + "_2.gzinformes"),
            T3Util.listadoDirectorio("usuarios", "/E1/informes/CARTA", "E1*.gzinformes", false));

        AlmacenInforme primero = almacen(pi.recuperaCartasCertificadas("E1", fecha, "0"));
        assertEquals("1 2 3 4 5 6 7 8 9 10", titulos(primero.getInforme()));
        assertEquals("E1" + fecha + "_0.gzinformes", primero.getNombreFicheroSerializado());
        // The expected total is 3 for batch "0", the same as the number of files listed, and the
        // range covers letters 1 to 10.
        assertEquals(Arrays.asList(1, 10, 3),
            Arrays.asList(primero.getIntervaloMin(), primero.getIntervaloMax(), primero.getTotal()));

        AlmacenInforme ultimo = almacen(pi.recuperaCartasCertificadas("E1", fecha, "2"));
        assertEquals("21 22 23 24 25 26 27 28", titulos(ultimo.getInforme()));
        // The expected total is 0 for batch "2", whose range is 21 to 28 after the three-letter
        // top-up.
        assertEquals(Arrays.asList(21, 28, 0),
            Arrays.asList(ultimo.getIntervaloMin(), ultimo.getIntervaloMax(), ultimo.getTotal()));

        // Batch "3" was never written, so the lookup must throw, not return an empty process.
        InformesException ie = assertThrows(InformesException.class,
            () -> pi.recuperaCartasCertificadas("E1", fecha, "3"));
        assertEquals("ERINF0018", ie.getMessage());
    }
}
