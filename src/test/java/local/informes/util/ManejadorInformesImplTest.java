/*
 * Tests the singleton ManejadorInformesImpl inside this JVM against the test registry, the test
 * server and JMS. The template root is the test classpath and the caches live in a JUnit temporary
 * directory. Setup sets the informes system properties and runs inicializaInformes with cache
 * building at startup enabled. Test order matters: the first test checks the caches and then
 * reloads them, the order-2 tests fill reports, order 3 changes registrations and caches through
 * administraCaches, and order 4 closes the JMS connection for good. Helpers build Plantilla
 * requests with fixed TITULO and CLIENTE parameters and collect the text of a filled report.
 */
package local.informes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.Context;

import local.informes.BaseDatosPrueba;
import local.informes.ServidoresPrueba;
import local.informes.cache.Cache;
import local.informes.cache.CacheJasperReport;
import local.informes.cache.CachePlantillaXML;
import local.informes.obj.AlmacenInforme;
import local.informes.obj.InformesException;
import local.informes.obj.ListMapDataSource;
import local.informes.obj.Plantilla;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.io.TempDir;

/** El manejador de informes del servidor de aplicaciones, con el sustituto de WebLogic y PostgreSQL. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManejadorInformesImplTest {

    @TempDir
    static Path cache;

    /**
     * Every test uses this same instance, so cache and registry changes carry over from one test
     * to the next.
     */
    static ManejadorInformesImpl manejador = ManejadorInformesImpl.getInstance();

    @BeforeAll
    static void arranca() throws Exception {
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "*");
        BaseDatosPrueba.registroDePrueba();
        ServidoresPrueba.arrancaWeblogic();
        // Root of the test classes. getRutaBase later returns this path with informes/plantillas/
        // appended.
        System.setProperty("informes.ruta.plantillas", new File(ManejadorInformesImplTest.class.getResource("/").toURI()).getPath());
        System.setProperty("informes.ruta.cache", cache.toString());
        // Default language suffix and code, used when the requested language has no template, as
        // the _ga request below checks.
        System.setProperty("informes.idioma.sufijoOmision", "es");
        System.setProperty("informes.idioma.codigoOmision", "1");
        // Compiles and stores the caches during inicializaInformes. The first test then turns this
        // off to check that the second start reloads them instead.
        System.setProperty("informes.crear.caches.arranque", "true");
        manejador.inicializaInformes();
    }

    static SesionUsuario sesion(String etg) {
        return new SesionUsuario("U1", etg);
    }

    /**
     * clave is entity/name split at the first slash: PRU/sencillo_es gives entity PRU and name
     * sencillo_es. When clave is null both stay unset, so the template is found by id.
     */
    static Plantilla plantilla(String id, String clave, String sufijo, String codigo) {
        Plantilla p = new Plantilla();
        p.setID(id);
        if (clave != null) {
            p.setEntidad(clave.substring(0, clave.indexOf('/')));
            p.setNombre(clave.substring(clave.indexOf('/') + 1));
        }
        p.setSufijoIdioma(sufijo);
        p.setCodigoSufijoIdioma(codigo);
        HashMap parametros = new HashMap();
        parametros.put("TITULO", "Hola");
        parametros.put("CLIENTE", "C1");
        p.setParametrosDolarP(parametros);
        return p;
    }

    /**
     * Fails unless exactly one report comes back, which rules out queued off-line requests.
     */
    static AlmacenInforme rellena(Plantilla p, SesionUsuario isu) throws Exception {
        ArrayList r = manejador.rellena(new Plantilla[] {p}, isu);
        assertEquals(1, r.size());
        return (AlmacenInforme) r.get(0);
    }

    /**
     * Collects only text elements, in page order, skipping every other element type.
     */
    static List textos(JasperPrint jp) {
        List textos = new ArrayList();
        for (Object pagina : jp.getPages()) {
            for (Object e : ((JRPrintPage) pagina).getElements()) {
                if (e instanceof JRPrintText) {
                    textos.add(((JRPrintText) e).getText());
                }
            }
        }
        return textos;
    }

    @Test
    @Order(1)
    void arrancaConLasCachesYLasRecuperaEnElSegundoArranque() throws Exception {
        CacheJasperReport cjr = CacheJasperReport.getInstancia();
        // Counted now so the second start can be checked to restore the same number.
        int compiladas = cjr.getNumeroObjetosEnCache();
        // Both language versions of sencillo are compiled at startup and _ga is not. The listado
        // XML is parsed into its own cache.
        assertTrue(cjr.objetoYaEnCache("PRU/sencillo_es.xml") && cjr.objetoYaEnCache("PRU/sencillo_ca.xml"));
        assertFalse(cjr.objetoYaEnCache("PRU/sencillo_ga.xml"));
        assertTrue(CachePlantillaXML.getInstancia().objetoYaEnCache("PRU/listado_es.xml"));
        // The image cache is also serialized to the temporary directory.
        assertTrue(Files.exists(cache.resolve("CachePlantillasImagenes.ser")));

        // The second start builds nothing and must restore the caches from the serialized files:
        // the same compiled count and 2 parsed XML templates.
        System.setProperty("informes.crear.caches.arranque", "false");
        manejador.inicializaInformes();
        assertEquals(compiladas, cjr.getNumeroObjetosEnCache());
        assertTrue(cjr.objetoYaEnCache("PRU/sencillo_ca.xml"));
        assertEquals(2, CachePlantillaXML.getInstancia().getNumeroObjetosEnCache());
    }

    @Test
    @Order(2)
    void rellenaPorIdentificadorYPorRutaSegunLaGestora() throws Exception {
        // Id 1 with language _ca for entity E1 resolves to sencillo_ca. It takes emission type 2,
        // two printers and 3 copies from its registration.
        Plantilla p = plantilla("1", null, "_ca", "2");
        HashMap campos = new HashMap();
        campos.put("NOMBRE", "Ana");
        p.setCamposDolarF(campos);
        AlmacenInforme a = rellena(p, sesion("E1"));
        assertEquals("sencillo_ca", a.getInforme().getName());
        // Hola comes from the TITULO parameter and Ana from the NOMBRE field.
        assertEquals(Arrays.asList("Hola", "Ana"), textos(a.getInforme()));
        assertEquals("2", a.getTipoEmision());
        assertEquals("IMPRESORA_A,IMPRESORA_B", a.getImpresoras());
        assertEquals(3, a.getCopias());

        // By route for E2, the registration gives emission type 1, no printers and 1 copy.
        a = rellena(plantilla(null, "PRU/sencillo_es", "_es", "1"), sesion("E2"));
        assertEquals("1", a.getTipoEmision());
        assertNull(a.getImpresoras());
        assertEquals(1, a.getCopias());

        // Sin plantilla de su gestora: la padre personalizable.
        assertEquals(3, rellena(plantilla(null, "PRU/sencillo_es", "_es", "1"), sesion("E9")).getCopias());
    }

    @Test
    @Order(2)
    void aplicaElPrefijoYElIdiomaPorOmision() throws Exception {
        SesionUsuario isu = sesion("E1");
        // With preference PREF_PLAN_INF set to ESP, the _es request picks the ESP_-prefixed
        // template, while _ca keeps the plain one.
        isu.setPreferencia("PREF_PLAN_INF", "ESP");
        assertEquals("ESP_sencillo_es", rellena(plantilla("1", null, "_es", "1"), isu).getInforme().getName());
        assertEquals("sencillo_ca", rellena(plantilla("1", null, "_ca", "2"), isu).getInforme().getName());

        // _ga has no template, so the default language is used: the report is named sencillo, and
        // the request's language code is rewritten to 1 in place.
        Plantilla p = plantilla("1", null, "_ga", "3");
        assertEquals("sencillo", rellena(p, sesion("E1")).getInforme().getName());
        assertEquals("1", p.getCodigoSufijoIdioma());
    }

    @Test
    @Order(2)
    void errores() {
        // Id 5 fails with ERINF0011, and an unknown route fails with ERINF0016.
        InformesException e = assertThrows(InformesException.class,
            () -> manejador.rellena(new Plantilla[] {plantilla("5", null, "_es", "1")}, sesion("E1")));
        assertEquals("ERINF0011", e.getMessage());
        e = assertThrows(InformesException.class,
            () -> manejador.rellena(new Plantilla[] {plantilla(null, "PRU/nada_es", "_es", "1")}, sesion("E1")));
        assertEquals("ERINF0016", e.getMessage());
    }

    @Test
    @Order(2)
    void rellenaUnListadoSinLosCamposNoAccesiblesYConDescripciones() throws Exception {
        SesionUsuario isu = sesion("E9");
        // Hides column CLI_NOM of CLI from this session, so the listado prints it as empty text.
        HashMap noAcceso = new HashMap();
        noAcceso.put("CLI", new ArrayList(Arrays.asList("CLI_NOM")));
        isu.setCamposNoAcceso(noAcceso);

        AlmacenInforme a = rellena(plantilla(null, "PRU/listado_es", "_es", "1"), isu);

        // The remaining texts are the code, the type description and the code joined to its
        // description. The emission type is empty.
        assertEquals(Arrays.asList("C1", "", "Particular", "P - Particular"), textos(a.getInforme()));
        assertEquals("", a.getTipoEmision());
    }

    @Test
    @Order(2)
    void rellenaUnListadoConDosNivelesDeSubinformes() throws Exception {
        // Id 10 nests orders and their lines, and the texts come out depth first: the customer,
        // then each order followed by that order's lines.
        AlmacenInforme a = rellena(plantilla("10", null, "_es", "1"), sesion("E1"));
        assertEquals(Arrays.asList("Ana", "P1", "lápiz", "goma", "P2", "papel"), textos(a.getInforme()));
    }

    @Test
    @Order(2)
    void elInformeOffLineVaALaColaYSeRellenaDespues() throws Exception {
        // An off-line request returns no report, because the request is queued instead.
        assertTrue(manejador.rellena(new Plantilla[] {plantilla("4", null, "_es", "1")}, sesion("E3")).isEmpty());

        Context ctx = FactoriaConexiones.getInitialContext();
        QueueConnection qc = ((QueueConnectionFactory) ctx.lookup("SICAS/JMS/FACTORIA_INFORMES")).createQueueConnection();
        try {
            qc.start();
            QueueSession s = qc.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            // There is no selector here: this receives the next message, waiting up to 10 seconds.
            ObjectMessage m = (ObjectMessage) s.createReceiver((Queue) ctx.lookup("SICAS/JMS/COLA_INFORMES_E")).receive(10000);
            assertEquals("E3", m.getStringProperty("ETG_ID"));
            assertEquals("U1", m.getStringProperty("USR_ID"));
            List datos = (List) m.getObject();
            Plantilla p = (Plantilla) datos.get(0);
            assertEquals("Plantilla 4", p.getDescripcion());

            // The payload's second element is the session to fill with.
            ArrayList r = manejador.rellenaOffLine(p, (SesionUsuario) datos.get(1));
            assertEquals("Hola", textos(((AlmacenInforme) r.get(0)).getInforme()).get(0));
        } finally {
            qc.close();
        }
    }

    @Test
    @Order(2)
    void listMapDataSourceComoLoUsanLosRellenos() throws Exception {
        // Compiles the XML template directly, to test ListMapDataSource outside the manager.
        JasperReport jr = JasperCompileManager.compileReport(
            getClass().getResource("/informes/plantillas/PRU/sencillo_es.xml").getPath());
        HashMap a = new HashMap();
        a.put("NOMBRE", "a");
        HashMap b = new HashMap();
        b.put("NOMBRE", "b");
        // With copies set to 2, each row is emitted twice, giving a, a, b, b after the leading
        // empty text.
        ListMapDataSource ds = new ListMapDataSource("1", Arrays.asList(a, b), false, null);
        ds.setCopias(2);
        assertEquals(Arrays.asList("", "a", "a", "b", "b"), textos(JasperFillManager.fillReport(jr, new HashMap(), ds)));

        HashMap padre = new HashMap();
        padre.put("NOMBRE", "padre");
        // A row without NOMBRE takes it from the parent map given to the data source.
        ds = new ListMapDataSource("1", Arrays.asList(new HashMap()), padre, null);
        assertEquals("padre", textos(JasperFillManager.fillReport(jr, new HashMap(), ds)).get(1));

        HashMap mal = new HashMap();
        mal.put("NOMBRE", Integer.valueOf(5));
        ListMapDataSource dsMal = new ListMapDataSource("1", Arrays.asList(mal), new HashMap(), null);
        // An Integer value for NOMBRE makes the fill fail with JRException.
        assertThrows(JRException.class, () -> JasperFillManager.fillReport(jr, new HashMap(), dsMal));
    }

    /** Al final: cierra la conexión JMS del manejador. */
    @Test
    @Order(4)
    void sinConexionJmsElInformeOffLineFallaEnLugarDePerderse() throws Exception {
        // The connection field is private, so it is reached by reflection.
        Field conexion = ManejadorInformesImpl.class.getDeclaredField("conexionCola");
        conexion.setAccessible(true);
        ((QueueConnection) conexion.get(manejador)).close();

        InformesException e = assertThrows(InformesException.class,
            () -> manejador.rellena(new Plantilla[] {plantilla("4", null, "_es", "1")}, sesion("E3")));
        // With the connection closed, queuing fails with ERINF0011 instead of dropping the
        // request.
        assertEquals("ERINF0011", e.getMessage());
    }

    /**
     * Registry row in the shape administraCaches receives, with INF_TIP_PRO and INF_TIP_INF fixed.
     */
    static HashMap registro(String id, String etg, String ruta, String tipPer, String emision) {
        HashMap hm = new HashMap();
        hm.put("INF_ID", id);
        hm.put("ETG_ID", etg);
        hm.put("INF_RUT", ruta);
        hm.put("INF_TIP_PRO", "0");
        hm.put("INF_TIP_PER", tipPer);
        hm.put("INF_TIP_INF", "01");
        hm.put("INF_TIP_EMI", emision);
        return hm;
    }

    @Test
    @Order(3)
    void administraLasCachesYLasTablas() throws Exception {
        String base = System.getProperty("informes.ruta.plantillas") + File.separator + "informes/plantillas/";
        // Arguments 0 and 1 both return the same base path, and 2 returns null.
        assertEquals(base, manejador.getRutaBase((byte) 0));
        assertEquals(base, manejador.getRutaBase((byte) 1));
        assertNull(manejador.getRutaBase((byte) 2));

        // Alta de un registro para la gestora E7.
        manejador.administraCaches((byte) 1, new ArrayList(Arrays.asList(
            registro("7", "E7", "PRU/sencillo", "1", "3"), new ArrayList(Arrays.asList("informes/plantillas/PRU/sencillo_es.xml")))));
        // The new E7 row makes a by-route fill for E7 return its emission type 3.
        assertEquals("3", rellena(plantilla(null, "PRU/sencillo_es", "_es", "1"), sesion("E7")).getTipoEmision());

        // Modificación: la plantilla 6 cambia de ruta; la anterior deja de estar soportada.
        assertEquals("ESP_sencillo_es", rellena(plantilla(null, "PRU/ESP_sencillo_es", "_es", "1"), sesion("E9")).getInforme().getName());
        // The list holds the changed row, null, the template paths to compile, then null. Once id
        // 6 points at PRU/sencillo, the ESP_sencillo_es route is no longer supported and fails
        // with ERINF0016.
        manejador.administraCaches((byte) 2, new ArrayList(Arrays.asList(
            registro("6", "E1", "PRU/sencillo", "0", "0"), null, new ArrayList(Arrays.asList("informes/plantillas/PRU/sencillo_ca.xml")), null)));
        InformesException e = assertThrows(InformesException.class,
            () -> manejador.rellena(new Plantilla[] {plantilla(null, "PRU/ESP_sencillo_es", "_es", "1")}, sesion("E9")));
        assertEquals("ERINF0016", e.getMessage());

        // Borrado del listado (no personalizable) con su registro.
        manejador.administraCaches((byte) 3, new ArrayList(Arrays.asList(
            new ArrayList(Arrays.asList("3")), "informes/plantillas/PRU/listado_es.xml")));
        // Removing row 3 together with the listado template makes its route fail and evicts it
        // from the XML cache.
        e = assertThrows(InformesException.class,
            () -> manejador.rellena(new Plantilla[] {plantilla(null, "PRU/listado_es", "_es", "1")}, sesion("E9")));
        assertEquals("ERINF0016", e.getMessage());
        assertFalse(CachePlantillaXML.getInstancia().objetoYaEnCache("PRU/listado_es.xml"));

        // Borrado sólo de la caché: se vuelve a compilar al pedirla.
        manejador.administraCaches((byte) 4, new ArrayList(Arrays.asList(null, "informes/plantillas/PRU/sencillo_es.xml")));
        // Reading the serialized file back shows that only sencillo_es was removed and sencillo_ca
        // remains.
        Cache serializada = new Cache();
        serializada.deserializaCache(cache.resolve("CachePlantillasCompiladas.ser").toString());
        assertFalse(serializada.objetoYaEnCache(base + "PRU/sencillo_es.xml"));
        assertTrue(serializada.objetoYaEnCache(base + "PRU/sencillo_ca.xml"));
        // A later request for id 1 still gets filled, so the removed template is compiled again on
        // demand.
        assertEquals("sencillo", rellena(plantilla("1", null, "_es", "1"), sesion("E1")).getInforme().getName());
    }
}
