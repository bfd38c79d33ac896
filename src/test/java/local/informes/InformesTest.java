/*
 * Drives the Informes servlet over HTTP on the test server. entra logs in and leaves a session
 * cookie in the process-wide CookieManager, so later envia calls carry that session. envia sends a
 * gzip-compressed, serialized InfoProceso and reads one back the same way. generacion builds the
 * positional request list, informes asserts that no errors came back and unwraps the report list,
 * and textos flattens the printed text of every page.
 */
package local.informes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import local.informes.obj.AlmacenInforme;

import net.obj.InfoProceso;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRPrintPage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** El servlet Informes, por HTTP, en el sustituto de WebLogic con el manejador local. */
class InformesTest {

    @BeforeAll
    static void arranca() throws Exception {
        // The server and the template registry are set up only once per JVM, so each test starts
        // against the same server.
        ServidoresPrueba.arrancaWeblogic();
        // Without a default cookie handler, HttpURLConnection would drop the login cookie and
        // every envia call would arrive without a session.
        CookieHandler.setDefault(new CookieManager());
    }

    static void entra(String etg) throws Exception {
        entra(ServidoresPrueba.WEB, etg);
    }

    static void entra(String web, String etg) throws Exception {
        // Extra query parameters can ride inside etg, as the preference test does by appending
        // them after the gestora.
        HttpURLConnection c = (HttpURLConnection) new URL(web + "login?usuario=U1&etg=" + etg).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    /** Envía la petición como ClienteInformes y devuelve la respuesta del servlet. */
    static InfoProceso envia(List valores) throws Exception {
        return envia(ServidoresPrueba.WEB, valores);
    }

    static InfoProceso envia(String web, List valores) throws Exception {
        InfoProceso ip = new InfoProceso(null);
        ip.addDatos(valores);
        HttpURLConnection c = (HttpURLConnection) new URL(web + "Informes").openConnection();
        c.setDoOutput(true);
        // Closing the stream writes the gzip trailer, which must happen before the response is
        // read.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(c.getOutputStream()))) {
            oos.writeObject(ip);
        }
        assertTrue(!"application/x-java-serialized-object".equals(c.getContentType()));
        try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(c.getInputStream()))) {
            return (InfoProceso) ois.readObject();
        }
    }

    static HashMap mapa(String clave, String valor) {
        HashMap m = new HashMap();
        m.put(clave, valor);
        return m;
    }

    /** Petición de generación: parámetros, datos, plantilla, idioma, almacenable y gestora. */
    static List generacion(List parametros, List datos, String plantilla, boolean almacenable, String etg) {
        // Tests change index 7 to pick the template language: "1" gives the _es variant and "2"
        // the _ca one. Index 9 is "CARTAS" only when the request is storable.
        return new ArrayList(Arrays.asList(parametros, datos, plantilla, "", Boolean.FALSE, Boolean.FALSE,
            new ArrayList(), "2", Boolean.valueOf(almacenable), almacenable ? "CARTAS" : null, etg));
    }

    static List informes(InfoProceso ip) {
        // On failure, the assertion message shows the whole error map.
        assertTrue(ip.getMapaMsgErrores().isEmpty(), ip.getMapaMsgErrores().toString());
        // The first data block of the reply is a list whose first element is the list of
        // AlmacenInforme results.
        return (List) ((List) ip.getDatos(0)).get(0);
    }

    static List textos(AlmacenInforme a) {
        List textos = new ArrayList();
        for (Object pagina : a.getInforme().getPages()) {
            for (Object e : ((JRPrintPage) pagina).getElements()) {
                // Every page element is cast to JRPrintText, so any other kind of element would
                // throw ClassCastException.
                textos.add(((JRPrintText) e).getText());
            }
        }
        return textos;
    }

    @Test
    void generaLosInformesConSusPropiedadesDeEmision() throws Exception {
        entra("E1");
        List r = informes(envia(generacion(Arrays.asList(mapa("TITULO", "Hola")),
            Arrays.asList(mapa("NOMBRE", "Ana"), mapa("NOMBRE", "Luis")), "PRU/sencillo", false, null)));

        // There is one report per data row: two NOMBRE rows give two reports, each with the shared
        // TITULO followed by its own name.
        assertEquals(2, r.size());
        AlmacenInforme a = (AlmacenInforme) r.get(0);
        assertEquals("sencillo_ca", a.getInforme().getName());
        assertEquals(Arrays.asList("Hola", "Ana"), textos(a));
        assertEquals(Arrays.asList("Hola", "Luis"), textos((AlmacenInforme) r.get(1)));
        // These values match registry row 1 (E1, PRU/sencillo): emission "2", two printers and 3
        // copies.
        assertEquals("2", a.getTipoEmision());
        assertEquals("IMPRESORA_A,IMPRESORA_B", a.getImpresoras());
        assertEquals(3, a.getCopias());
    }

    @Test
    void conElServidorDeInformesRemoto() throws Exception {
        String wl = "127.0.0.1:18001";
        // A second server with t3 on 18001, HTTP on 18002 and a pool of one, which exports the
        // report service under the name InformesWeb.
        Process web = ServidoresPrueba.weblogic(18001, "informes.rmiregistry", wl, "informes.rmi.nombre", "InformesWeb",
            "informes.tamano.pool", "1");
        Process informes = ServidoresPrueba.servidorInformes(wl, "InformesWeb");
        try {
            // Login must wait until the report server writes its startup text; otherwise the
            // request could reach the web server before the service is registered.
            ServidoresPrueba.espera(informes, new java.io.File("target/InformesWeb/salida.log"), "Tiempo de puesta en marcha");
            entra("http://127.0.0.1:18002/sicas/", "E1");
            List r = informes(envia("http://127.0.0.1:18002/sicas/", generacion(Arrays.asList(mapa("TITULO", "Remoto")),
                Arrays.asList(mapa("NOMBRE", "Ana")), "PRU/sencillo", false, null)));
            assertEquals(Arrays.asList("Remoto", "Ana"), textos((AlmacenInforme) r.get(0)));
            // The text in the remote server's own log shows that the template was prepared there.
            assertTrue(Files.readString(Paths.get("target/InformesWeb/informes.log")).contains("Preparando plantilla"));
        } finally {
            informes.destroy();
            web.destroy();
        }
    }

    @Test
    void laSesionDelAccesoLlevaLaPreferenciaDePlantillasYLosCamposNoAccesibles() throws Exception {
        // The login URL also carries the template preference ESP and the list of inaccessible
        // fields.
        entra("E1&PREF_PLAN_INF=ESP&noacceso=CLI_NOM,OTRO");
        List peticion = generacion(Arrays.asList(mapa("TITULO", "x")), new ArrayList(), "PRU/sencillo", false, null);
        peticion.set(7, "1");
        // With preference ESP and language "1", the ESP_ template is chosen; with language "2",
        // the plain sencillo_ca is used.
        assertEquals("ESP_sencillo_es", ((AlmacenInforme) informes(envia(peticion)).get(0)).getInforme().getName());
        peticion.set(7, "2");
        assertEquals("sencillo_ca", ((AlmacenInforme) informes(envia(peticion)).get(0)).getInforme().getName());

        peticion = generacion(Arrays.asList(mapa("CLIENTE", "C1")), new ArrayList(), "PRU/listado", false, null);
        peticion.set(7, "1");
        assertEquals(Arrays.asList("C1", "", "Particular", "P - Particular"), textos((AlmacenInforme) informes(envia(peticion)).get(0)));
    }

    @Test
    void sinSesionOConPlantillaDesconocida() throws Exception {
        // A fresh CookieManager drops the session, so the first request comes back with the action
        // USUARIO_NO_VALIDO.
        CookieHandler.setDefault(new CookieManager());
        List peticion = generacion(Arrays.asList(mapa("TITULO", "x")), new ArrayList(), "PRU/nada", false, null);
        assertEquals("USUARIO_NO_VALIDO", envia(peticion).getAccion());

        entra("E1");
        InfoProceso ip = envia(peticion);
        // After login, the unknown template PRU/nada gives ERINF0016 as the only code in the first
        // error list.
        assertEquals(Arrays.asList("ERINF0016"), ip.getMapaMsgErrores().values().iterator().next());
    }

    @Test
    void almacenaLasCartasYLasDevuelveFusionadas() throws Exception {
        entra("E1");
        List datos = new ArrayList();
        for (int i = 1; i <= 12; i++) {
            datos.add(mapa("NOMBRE", "carta" + i));
        }
        // The storable flag files the twelve letters under gestora E5 and class CARTAS, and one
        // report still comes back per letter.
        assertEquals(12, informes(envia(generacion(new ArrayList(), datos, "PRU/sencillo", true, "E5"))).size());

        String hoy = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The retrieval request takes today's date as yyyyMMdd, part "0", class CARTAS, gestora E5
        // and "1"; the stored file name is built from the gestora, the date and the part.
        AlmacenInforme a = (AlmacenInforme) informes(envia(new ArrayList(Arrays.asList(hoy, "0", "CARTAS", "E5", "1")))).get(0);
        assertEquals("E5" + hoy + "_0.gzinformes", a.getNombreFicheroSerializado());
        // The first merged part holds ten of the twelve letters, pages 1 to 10, with a total of 2.
        assertEquals(10, a.getInforme().getPages().size());
        assertEquals(1, a.getIntervaloMin());
        assertEquals(10, a.getIntervaloMax());
        assertEquals(2, a.getTotal());
    }

    @Test
    void unaPlantillaConElDtdDelServidorSeCompilaYRellena() throws Exception {
        Path dir = Paths.get("target/test-classes/informes/plantillas/DTD");
        Files.createDirectories(dir);
        // Copying with REPLACE_EXISTING makes each run start from the plain Spanish template.
        Files.copy(Paths.get("target/test-classes/informes/plantillas/PRU/sencillo_es.xml"), dir.resolve("sencillo_es.xml"),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        java.io.File log = new java.io.File("target/plantilladtd.log");
        // PlantillaDTD points the template's DTD at the test server's HTTP address and must exit
        // with code 0.
        assertEquals(0, ServidoresPrueba.java(log, "local.informes.util.PlantillaDTD", "127.0.0.1",
            String.valueOf(ServidoresPrueba.PUERTO_HTTP), "sicas/dtd", dir.toString()).waitFor());
        assertTrue(Files.readString(dir.resolve("sencillo_es.xml")).contains("http://127.0.0.1:17002/sicas/dtd/jasperreport.dtd"));

        entra("E1");
        List peticion = generacion(Arrays.asList(mapa("TITULO", "Con DTD")), new ArrayList(), "DTD/sencillo", false, null);
        peticion.set(7, "1");
        // Registry row 8 maps DTD/sencillo, and language "1" selects the rewritten _es copy.
        assertEquals("Con DTD", textos((AlmacenInforme) informes(envia(peticion)).get(0)).get(0));
    }
}
