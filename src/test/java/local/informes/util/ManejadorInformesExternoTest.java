/*
 * Runs remote report servers as separate processes: InformesA with two RMI instances and InformesB
 * with one. The tests drive them through RMI lookups and PoolManejadoresInformes. Setup sets
 * system properties for the pool and registry, starts the test server with arrancaWeblogic, and
 * registers two report rows. It then waits for each server's startup line in its output log;
 * teardown deletes the rows and kills both processes. The ordered tests build on each other's
 * state: registration and masked keys, on-line and queued off-line filling, cache changes passed
 * from A to B, pool sharing, and finally InformesA's shutdown. Tests without @Order run after the
 * ordered ones and start their own processes.
 */
package local.informes.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import local.informes.BaseDatosPrueba;
import local.informes.ServidoresPrueba;
import local.informes.obj.AlmacenInforme;
import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Servidores de informes remotos (InformesA con dos instancias, InformesB con una) arrancados como
 * procesos aparte; este proceso los llama por RMI como la capa web, también a través del pool.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManejadorInformesExternoTest {

    /**
     * RMI URL prefix //host/ for the test registry. Instance names such as InformesA_0 are
     * appended to it.
     */
    static final String REGISTRO = "//" + ServidoresPrueba.WEBLOGIC + "/";
    /**
     * User U601 of entity E6A. U601 is also the selector that picks this test's message from the
     * queue.
     */
    static final SesionUsuario SESION = new SesionUsuario("U601", "E6A");
    /**
     * Server processes started in arranca. a is expected to exit by itself after aturar in the
     * last ordered test.
     */
    static Process a, b;

    @BeforeAll
    static void arranca() throws Exception {
        // Allows the JMS client in this JVM to deserialize the ObjectMessage payloads read in
        // these tests.
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "*");
        // These properties are for this JVM's PoolManejadoresInformes: a size of 2 over InformesA,
        // matching the two instances InformesA_0 and InformesA_1 seen in the pool test.
        System.setProperty("informes.tamano.pool", "2");
        System.setProperty("informes.rmiregistry", ServidoresPrueba.WEBLOGIC);
        System.setProperty("informes.rmi.nombre", "InformesA");
        ServidoresPrueba.arrancaWeblogic();
        // Clears rows left from an earlier run before inserting, because the ids 601 and 602 are
        // reused.
        borraRegistros();
        // Report 601 for E6A and report 602 for E6B, both on template EXT/sencillo. The fill test
        // expects 601 to be filled on-line and 602 to be queued with printer IMPRESORA_A.
        BaseDatosPrueba.registra("601", "E6A", "EXT/sencillo", "0", "2", "01", "0", null, "2");
        BaseDatosPrueba.registra("602", "E6B", "EXT/sencillo", "1", "1", "01", "2", "IMPRESORA_A", "1");
        a = ServidoresPrueba.servidorInformes(ServidoresPrueba.WEBLOGIC, "InformesA", "informes.log.nivel", "DEBUG");
        b = ServidoresPrueba.servidorInformes(ServidoresPrueba.WEBLOGIC, "InformesB", "informes.log.nivel", "DEBUG", "informes.tamano.pool", "1");
        // Blocks until each server logs its startup time, so that no test looks up names before
        // they are bound.
        ServidoresPrueba.espera(a, new File("target/InformesA/salida.log"), "Tiempo de puesta en marcha");
        ServidoresPrueba.espera(b, new File("target/InformesB/salida.log"), "Tiempo de puesta en marcha");
    }

    @AfterAll
    static void termina() throws Exception {
        borraRegistros();
        a.destroy();
        b.destroy();
    }

    static void borraRegistros() throws Exception {
        try (Connection c = BaseDatosPrueba.conexion();
             PreparedStatement ps = c.prepareStatement("DELETE FROM inf_informes WHERE inf_id LIKE ?")) {
            // Matches every inf_id starting with 60, which covers 601, 602 and the 603 row added
            // through administraCaches.
            ps.setString(1, "60%");
            ps.executeUpdate();
        }
    }

    static ManejadorInformesExterno manejador(String nombre) throws Exception {
        return (ManejadorInformesExterno) Naming.lookup(REGISTRO + nombre);
    }

    static String log(String servidor, String fichero) throws Exception {
        // Each server process writes its logs under target/<server>/.
        return Files.readString(Path.of("target", servidor, fichero));
    }

    /** Plantilla por su id o, sin id, por su ruta con sufijo de idioma. */
    static Plantilla plantilla(String id, String entidad, String nombre) {
        Plantilla p = new Plantilla();
        p.setID(id);
        p.setEntidad(entidad);
        p.setNombre(nombre);
        p.setSufijoIdioma("_es");
        p.setCodigoSufijoIdioma("1");
        // TITULO and NOMBRE fill the template's two text fields, which gives the expected text
        // Externo|Ana|.
        p.setParametrosDolarP(new HashMap(java.util.Map.of("TITULO", "Externo")));
        p.setCamposDolarF(new HashMap(java.util.Map.of("NOMBRE", "Ana")));
        return p;
    }

    /**
     * Joins the text of every element on every page, each followed by |, so one page with two
     * fields gives Externo|Ana|. Any element that is not a JRPrintText throws ClassCastException.
     */
    static String textos(Object almacen) {
        StringBuilder s = new StringBuilder();
        for (Object pagina : ((AlmacenInforme) almacen).getInforme().getPages()) {
            for (Object e : ((JRPrintPage) pagina).getElements()) {
                s.append(((JRPrintText) e).getText()).append('|');
            }
        }
        return s.toString();
    }

    @Test
    @Order(1)
    void arrancaRegistraSusInstanciasYNombresYOcultaLasClaves() throws Exception {
        // The JNDI entry NFRMS_InformesA holds the comma-separated RMI URLs of both instances.
        assertEquals(REGISTRO + "InformesA_0," + REGISTRO + "InformesA_1",
            FactoriaConexiones.getInitialContext().lookup("NFRMS_InformesA"));
        assertTrue(Arrays.asList(Naming.list(REGISTRO)).containsAll(
            List.of(REGISTRO + "InformesA_0", REGISTRO + "InformesA_1", REGISTRO + "InformesB_0")));
        String log = log("InformesA", "informes.log");
        // Secret properties are logged masked with asterisks. The unmasked value in the pattern
        // below must never follow clave or credentials.
        assertTrue(log.contains("informes.factoria.dao.clave : ********"));
        assertTrue(log.contains("java.naming.security.credentials : ********"));
        assertFalse(log.matches("(?s).*(clave|credentials) : sicas.*"));
    }

    @Test
    void sinArgumentosOConRegistroInalcanzableMuestraElUsoYTerminaCon1() throws Exception {
        File salida = new File("target/sin-argumentos.log");
        File logMal = new File("target/InformesMal.log");
        salida.delete();
        logMal.delete();
        // Started with no arguments, the main class prints its usage and exits with status 1.
        Process p = ServidoresPrueba.java(salida, "local.informes.util.ManejadorInformesExternoImpl");
        assertTrue(p.waitFor(60, SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(Files.readString(salida.toPath()).contains("Uso:"));
        // Dos arranques con el mismo fichero de log: el segundo no se lleva el log del primero.
        for (int i = 0; i < 2; i++) {
            // Port 1 on loopback has no registry, so startup fails validation, prints its usage
            // and exits with status 1.
            Process q = ServidoresPrueba.servidorInformes(ServidoresPrueba.WEBLOGIC, "InformesMal", "informes.rmiregistry", "127.0.0.1:1",
                "informes.log.fichero", logMal.getPath());
            assertTrue(q.waitFor(60, SECONDS));
            assertEquals(1, q.exitValue());
            assertTrue(log("InformesMal", "salida.log").contains("Uso:"));
        }
        // Splitting on the message gives one more piece than there are occurrences. Three pieces
        // means two errors, one per run, so the second start appended to the log file instead of
        // replacing it.
        assertEquals(3, Files.readString(logMal.toPath()).split("Error validando par").length);
    }

    @Test
    @Order(2)
    void rellenaOnLineEncolaOffLineYRellenaOffLine() throws Exception {
        ManejadorInformesExterno m = manejador("InformesA_0");
        assertTrue(m.ping());
        // The base path returned for argument 1 ends in test-classes/informes/plantillas/.
        assertTrue(m.getRutaBase((byte) 1).endsWith("test-classes/informes/plantillas/"));
        // 601 on-line por su id y por su ruta para la entidad E6A; 602 off-line, a la cola.
        ArrayList r = m.rellena(new Plantilla[] {plantilla("601", null, null), plantilla("602", null, null),
            plantilla(null, "EXT", "sencillo_es")}, SESION);
        // Three templates go in and two results come out. Both requests for 601, by id and by
        // route for E6A, are filled. 602 goes to the queue and adds no entry.
        assertEquals(2, r.size());
        assertEquals("Externo|Ana|", textos(r.get(0)));
        assertEquals(2, ((AlmacenInforme) r.get(1)).getCopias());
        // A route with no registered template fails with ERINF0016.
        assertEquals("ERINF0016", assertThrows(InformesException.class,
            () -> m.rellena(new Plantilla[] {plantilla(null, "EXT", "nada_es")}, SESION)).getMessage());

        Context ctx = FactoriaConexiones.getInitialContext();
        // Reads back the off-line request from the JMS factory and queue the server posts to.
        QueueConnection con = ((QueueConnectionFactory) ctx.lookup("SICAS/JMS/FACTORIA_INFORMES")).createQueueConnection();
        List datos;
        try {
            QueueSession s = con.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            con.start();
            // The USR_ID selector picks only this test's message. receive waits up to 20 seconds
            // and returns null if nothing arrives.
            ObjectMessage msj = (ObjectMessage) s.createReceiver((Queue) ctx.lookup("SICAS/JMS/COLA_INFORMES_E"),
                "USR_ID = 'U601'").receive(20000);
            assertEquals("E6A", msj.getStringProperty("ETG_ID"));
            // The payload is a list whose first element is the queued Plantilla.
            datos = (List) msj.getObject();
        } finally {
            // Closing in finally releases the connection even when an assertion fails.
            con.close();
        }
        Plantilla encolada = (Plantilla) datos.get(0);
        assertEquals("Plantilla 602", encolada.getDescripcion());
        // Filling the dequeued template off-line attaches the printer from report 602's
        // registration.
        AlmacenInforme almacen = (AlmacenInforme) m.rellenaOffLine(encolada, SESION).get(0);
        assertEquals("Externo|Ana|", textos(almacen));
        assertEquals("IMPRESORA_A", almacen.getImpresoras());
    }

    /** Con su propio WebLogic, que se detiene (y con él la cola JMS) cuando ya está en marcha. */
    @Test
    void sinColaJmsElInformeOffLineFallaEnLugarDePerderse() throws Exception {
        // A second server on the T3 port plus 100 keeps this test's naming and JMS separate from
        // the shared server while it is stopped.
        Process w = ServidoresPrueba.weblogic(ServidoresPrueba.PUERTO_T3 + 100);
        String registro = "127.0.0.1:" + (ServidoresPrueba.PUERTO_T3 + 100);
        // InformesC registers against that separate server with a single instance.
        Process c = ServidoresPrueba.servidorInformes(registro, "InformesC", "informes.tamano.pool", "1");
        try {
            ServidoresPrueba.espera(c, new File("target/InformesC/salida.log"), "Tiempo de puesta en marcha");
            ManejadorInformesExterno m = (ManejadorInformesExterno) Naming.lookup("//" + registro + "/InformesC_0");
            // The server is stopped after InformesC has started and its stub has been looked up,
            // which takes the JMS queue down with it. Filling the off-line report 602 must then
            // raise ERINF0011 rather than lose the request.
            w.destroy();
            w.waitFor();
            assertEquals("ERINF0011", assertThrows(InformesException.class,
                () -> m.rellena(new Plantilla[] {plantilla("602", null, null)}, SESION)).getMessage());
        } finally {
            // Both processes are killed even if the wait or an assertion fails.
            c.destroy();
            w.destroy();
        }
    }

    @Test
    @Order(3)
    void administraCachesPasaAlOtroServidorYNoVuelveASiMismo() throws Exception {
        ManejadorInformesExterno mb = manejador("InformesB_0");
        // Before 603 is registered, InformesB answers it with ERINF0011.
        assertEquals("ERINF0011", assertThrows(InformesException.class,
            () -> mb.rellena(new Plantilla[] {plantilla("603", null, null)}, SESION)).getMessage());
        // Registry row for the new report 603 of entity E6C, with 3 copies.
        HashMap fila = new HashMap(java.util.Map.of("INF_ID", "603", "ETG_ID", "E6C", "INF_RUT", "EXT/sencillo",
            "INF_TIP_PRO", "0", "INF_TIP_PER", "1", "INF_TIP_INF", "01", "INF_NUM_COP", "3"));
        // Sent to InformesA_0, along with the template path to compile. The log checks below
        // require A to forward the change to InformesB_0 and never call its own instances.
        manejador("InformesA_0").administraCaches((byte) 1,
            new ArrayList(List.of(fila, new ArrayList(List.of("informes/plantillas/EXT/sencillo_es.xml")))));

        // InformesB's serialized compiled-template cache on disk must now hold the template under
        // B's base path.
        try (ObjectInputStream ois = new ObjectInputStream(
                new FileInputStream("target/InformesB/cache/CachePlantillasCompiladas.ser"))) {
            assertTrue(((Hashtable) ois.readObject()).containsKey(mb.getRutaBase((byte) 1) + "EXT/sencillo_es.xml"));
        }
        // B now finds 603 and fills it with the 3 copies from the row.
        assertEquals(3, ((AlmacenInforme) mb.rellena(new Plantilla[] {plantilla("603", null, null)}, SESION).get(0)).getCopias());
        String logA = log("InformesA", "informes.log");
        assertTrue(logA.contains("LLamada RMI: " + REGISTRO + "InformesB_0"));
        // A logs its RMI call to InformesB_0 and no call to an InformesA instance. B, which only
        // received the call, logs none.
        assertFalse(logA.contains("LLamada RMI: " + REGISTRO + "InformesA"));
        assertFalse(log("InformesB", "informes.log").contains("LLamada RMI"));
    }

    @Test
    @Order(4)
    void elPoolDaLibresYLuegoComparteElOcupadoMenosTiempo() throws Exception {
        // The pool of this test JVM, set up from the properties in arranca over InformesA's two
        // instances.
        PoolManejadoresInformes pool = PoolManejadoresInformes.obtenInstancia();
        // Each request passes an owner id. The first two owners get the two free instances, and
        // the sleep gives m1 the earlier start.
        ManejadorInformesExterno m1 = pool.obtenManejadorInformes(1);
        Thread.sleep(50);
        ManejadorInformesExterno m2 = pool.obtenManejadorInformes(2);
        assertNotEquals(m1, m2);
        // With no instance free, owner 3 shares an occupied one and gets m2, the instance occupied
        // for the shorter time. Status then shows InformesA_0 held by owners 2 and 3.
        assertEquals(m2, pool.obtenManejadorInformes(3));
        assertTrue(pool.status().contains("Nombre: " + REGISTRO + "InformesA_0\nCuántos lo ocupan: 2\nQuiénes lo ocupan: [2, 3]"));
        // Releasing owner 2 leaves InformesA_0 still held by owner 3, so nothing becomes free
        // until 3 is released too.
        pool.liberaManejadorInformes(2);
        assertTrue(pool.status().contains("Manejadores libres: 0"));
        pool.liberaManejadorInformes(3);
        assertTrue(pool.status().contains("Manejadores libres: 1"));
        // m1 still answers after the other owners are released.
        assertTrue(m1.ping());
        pool.liberaManejadorInformes(1);
        assertTrue(pool.status().contains("Manejadores libres: 2\nManejadores ocupados: 0"));
    }

    @Test
    @Order(5)
    void aturarRetiraAlServidorDelRegistroYDeJndiYTermina() throws Exception {
        // Calling aturar on InformesA_1 ends the whole InformesA process with exit status 0. It
        // removes its JNDI entry and both RMI names, while InformesB's entry stays.
        manejador("InformesA_1").aturar();
        assertTrue(a.waitFor(60, SECONDS));
        assertEquals(0, a.exitValue());
        Context ctx = FactoriaConexiones.getInitialContext();
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("NFRMS_InformesA"));
        assertEquals(REGISTRO + "InformesB_0", ctx.lookup("NFRMS_InformesB"));
        assertFalse(Arrays.toString(Naming.list(REGISTRO)).contains("InformesA"));
        // With InformesA gone, the pool can no longer hand out an instance and fails with
        // ERINF0003.
        assertEquals("ERINF0003", assertThrows(InformesException.class,
            () -> PoolManejadoresInformes.obtenInstancia().obtenManejadorInformes(7)).getMessage());
    }
}
