package local.informes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Programas que las pruebas arrancan como procesos aparte, como los arrancan sus usuarios: el
 * sustituto de WebLogic (weblogic.Server) con puertos propios de las pruebas y servidores de informes
 * (ManejadorInformesExternoImpl) que lo usan.
 */
public class ServidoresPrueba {

    public static final int PUERTO_T3 = 17001;
    public static final int PUERTO_HTTP = 17002;
    public static final String WEBLOGIC = "127.0.0.1:" + PUERTO_T3;
    /** codebase del applet: la aplicación web del sustituto de WebLogic. */
    public static final String WEB = "http://127.0.0.1:" + PUERTO_HTTP + "/sicas/";

    /** Sistema de ficheros "usuarios" del sustituto de WebLogic. */
    public static File USUARIOS;

    private static Process weblogic;

    /** Un proceso java con el classpath de las pruebas; su salida va al fichero de log. */
    public static Process java(File log, String clase, String... args) throws Exception {
        List orden = new ArrayList(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), clase));
        orden.addAll(Arrays.asList(args));
        return new ProcessBuilder(orden).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    /** Espera a que el log del proceso contenga el texto. */
    public static void espera(Process p, File log, String texto) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains(texto)) {
                return;
            }
            if (!p.isAlive()) {
                throw new IllegalStateException("El proceso terminó; ver " + log);
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("Sin \"" + texto + "\" en " + log);
    }

    /**
     * Arranca una vez el sustituto de WebLogic, con el registro de plantillas de las pruebas, y deja
     * el contexto JNDI de este proceso apuntando a él (java.naming.*).
     */
    public static synchronized void arrancaWeblogic() throws Exception {
        if (weblogic == null) {
            USUARIOS = Files.createTempDirectory("usuarios").toFile();
            BaseDatosPrueba.registroDePrueba();
            weblogic = weblogic(PUERTO_T3, "sicas.t3.usuarios", USUARIOS.getPath());
        }
        System.setProperty("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
        System.setProperty("java.naming.provider.url", "t3://" + WEBLOGIC);
    }

    /**
     * Arranca un sustituto de WebLogic con t3 en el puerto dado, JMS y HTTP en los dos siguientes
     * (+615 y +1), plantillas de las pruebas y cambios (pares propiedad y valor) a su configuración.
     */
    public static Process weblogic(int t3, String... cambios) throws Exception {
        Properties conf = carga("stubs/weblogic.properties");
        conf.setProperty("weblogic.t3.puerto", String.valueOf(t3));
        conf.setProperty("weblogic.jms.url", "tcp://127.0.0.1:" + (t3 + 615));
        conf.setProperty("weblogic.http.puerto", String.valueOf(t3 + 1));
        conf.setProperty("weblogic.web.estatico", "target/web-prueba");
        conf.setProperty("informes.ruta.plantillas", "target/test-classes");
        conf.setProperty("informes.ruta.cache", Files.createTempDirectory("cache").toString());
        for (int i = 0; i < cambios.length; i += 2) {
            conf.setProperty(cambios[i], cambios[i + 1]);
        }
        File fichero = new File("target/weblogic-" + t3 + ".properties");
        try (FileOutputStream fos = new FileOutputStream(fichero)) {
            conf.store(fos, null);
        }
        File log = new File("target/weblogic-" + t3 + ".log");
        log.delete();
        Process p = java(log, "weblogic.Server", fichero.getPath());
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        espera(p, log, "Servidor preparado");
        return p;
    }

    /**
     * Arranca un servidor de informes con copias en target/nombre/ de los ficheros de config/ que
     * apuntan al sustituto de WebLogic dado (host:puerto t3, también registro RMI): informes.rmi.nombre = nombre, log en
     * target/nombre/informes.log, sin cachés en el arranque; cambios, pares propiedad y valor de
     * informes.conf o myserver.informes.conf. Carpeta padre de informes/, la de las clases de prueba;
     * cachés en target/nombre/cache (vacía). Salida en target/nombre/salida.log.
     */
    public static Process servidorInformes(String weblogic, String nombre, String... cambios) throws Exception {
        File dir = new File("target", nombre);
        if (dir.exists()) {
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        new File(dir, "cache").mkdirs();
        Properties inf = carga("config/informes.conf");
        Properties srv = carga("config/myserver.informes.conf");
        inf.setProperty("informes.rmiregistry", weblogic);
        inf.setProperty("informes.crear.caches.arranque", "false");
        srv.setProperty("informes.rmi.nombre", nombre);
        srv.setProperty("informes.log.fichero", dir + "/informes.log");
        for (int i = 0; i < cambios.length; i += 2) {
            (inf.containsKey(cambios[i]) ? inf : srv).setProperty(cambios[i], cambios[i + 1]);
        }
        File fInf = new File(dir, "informes.conf");
        File fSrv = new File(dir, "myserver.informes.conf");
        try (FileOutputStream a = new FileOutputStream(fInf); FileOutputStream b = new FileOutputStream(fSrv)) {
            inf.store(a, null);
            srv.store(b, null);
        }
        Process p = java(new File(dir, "salida.log"), "local.informes.util.ManejadorInformesExternoImpl", weblogic,
            "config/mydomain.conf", fInf.getPath(), fSrv.getPath(), "target/test-classes", dir + "/cache");
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        return p;
    }

    private static Properties carga(String fichero) throws Exception {
        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(fichero)) {
            p.load(fis);
        }
        return p;
    }
}
