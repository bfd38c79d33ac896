/*
 * STAND-IN (stubs/): the browser with the Java plug-in. Sustituye al navegador con el plug-in de
 * Java (el anfitrión del applet). No es código de SICAS.
 *
 * Hace la parte del navegador: pone javaplugin.version, guarda las cookies (CookieManager como
 * CookieHandler por defecto), entra en la aplicación web por la entrada de usuarios de la capa
 * web, crea el applet SiThinlet con un AppletStub/AppletContext cuyo showDocument descarga la
 * página que se le muestra y la guarda en la carpeta de páginas (escribe "PAGINA <fichero>"), y
 * llama a la API del cliente de informes (ClienteInformes) para el trabajo pedido.
 * Hace también la parte del usuario delante de la pantalla (Xvfb :99): cierra los mensajes
 * (escribe "MENSAJE <título>: <texto>"), acepta los diálogos de impresión (escribe "DIALOGO
 * <título>") y, con carpeta=, elige esa carpeta en el selector de carpetas (sin carpeta=, lo
 * cancela). Al acabar escribe "VENTANA <título>" por cada ventana
 * abierta (visores de informes) y termina.
 *
 * Como el plug-in, carga al arrancar las librerías de extensión de ~/.sicas/lib (en su classpath).
 * Uso (DISPLAY=:99):
 *   java -cp "target/classes:$(cat target/classpath.txt):$HOME/.sicas/lib/*" navegador.Navegador \
 *        <carpeta de páginas> <codebase> <trabajo> [clave=valor ...]
 * trabajo: generaInforme, generaInformeEspera, generaInformeExportacion, emiteInforme,
 *          generaInformeAlmacenable, consultaInformeAlmacenable
 * claves: usuario=, etg= (entrada, si se da usuario); acceso= (ruta de entrada relativa al codebase,
 *         con {usuario} y {etg}; por defecto login?usuario={usuario}&etg={etg}); web= (SiThinlet.web,
 *         por defecto el codebase); mensajes= (fichero .properties para SiThinlet.propMsjInformes);
 *         idioma=, listado=true; plantilla=, id=, plantillas=A,B; p=NOMBRE=VALOR,NOMBRE=VALOR y
 *         d=NOMBRE=VALOR,... (cada p= / d= es un mapa más de la lista de parámetros / datos);
 *         visualizar=true|false (por defecto true), dialogo=true|false (por defecto false);
 *         formato=pdf|xlsx; emision=0|1|2|3 e informes=f1.jrprint,f2.jrprint (emiteInforme:
 *         JasperPrint o AlmacenInforme serializados); clase=, etg_id=; desde=, hasta= (dd/MM/yyyy);
 *         carpeta=.
 */
package navegador;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import local.informes.obj.AlmacenInforme;
import local.informes.obj.ClienteInformes;
import net.applet.sithinlet.SiThinlet;
import net.intermediacion.clases.fecha.Fecha;

@SuppressWarnings("removal")
public class Navegador implements AppletStub, AppletContext {

    static final String ACCESO = "login?usuario={usuario}&etg={etg}";

    private final URL codebase;
    private final File carpetaPaginas;
    private int paginas = 0;
    private SiThinlet applet;

    Navegador(File carpetaPaginas, URL codebase) {
        this.carpetaPaginas = carpetaPaginas;
        this.codebase = codebase;
    }

    public static void main(String[] args) throws Exception {
        // Con javaplugin.version puesta AWT no crea su contexto principal (lo crea el plug-in de
        // cada applet): se crea antes de ponerla, usando AWT una vez.
        String version = System.getProperty("javaplugin.version", "1.4.2");
        System.clearProperty("javaplugin.version");
        Window.getWindows();
        System.setProperty("javaplugin.version", version);
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        File carpeta = new File(args[0]);
        carpeta.mkdirs();
        URL codebase = new URL(args[1]);
        String trabajo = args[2];
        Map op = new HashMap();
        List p = new ArrayList(), d = new ArrayList();
        for (int i = 3; i < args.length; i++) {
            String clave = args[i].substring(0, args[i].indexOf('='));
            String valor = args[i].substring(args[i].indexOf('=') + 1);
            if (clave.equals("p") || clave.equals("d")) {
                (clave.equals("p") ? p : d).add(mapa(valor));
            } else {
                op.put(clave, valor);
            }
        }
        Navegador nav = new Navegador(carpeta, codebase);
        nav.applet = new SiThinlet();
        nav.applet.setStub(nav);
        SiThinlet.web = valor(op, "web", codebase.toString());
        if (op.containsKey("mensajes")) {
            try (InputStream is = new FileInputStream((String) op.get("mensajes"))) {
                SiThinlet.propMsjInformes.load(is);
            }
        }
        Thread usuario = new Thread(() -> usuario((String) op.get("carpeta")));
        usuario.setDaemon(true);
        usuario.start();
        int salida = 0;
        try {
            if (op.containsKey("usuario")) {
                nav.entra(valor(op, "acceso", ACCESO), (String) op.get("usuario"), valor(op, "etg", ""));
            }
            nav.trabajo(trabajo, op, p, d);
        } catch (Throwable t) {
            t.printStackTrace();
            salida = 1;
        }
        Thread.sleep(500);
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                System.out.println("VENTANA " + (w instanceof Frame ? ((Frame) w).getTitle() : w.getName()));
            }
        }
        System.exit(salida);
    }

    /** Entra en la aplicación web; la sesión queda en la cookie. */
    void entra(String acceso, String usuario, String etg) throws Exception {
        URL url = new URL(codebase, acceso.replace("{usuario}", URLEncoder.encode(usuario, "UTF-8"))
            .replace("{etg}", URLEncoder.encode(etg, "UTF-8")));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        int estado = c.getResponseCode();
        System.out.println("ENTRADA " + url + " " + estado);
        if (estado != 200) {
            throw new IllegalStateException("Entrada rechazada: " + estado);
        }
        c.getInputStream().readAllBytes();
    }

    void trabajo(String trabajo, Map op, List p, List d) throws Exception {
        ClienteInformes cliente = new ClienteInformes(codebase, (String) op.get("idioma"),
            Boolean.parseBoolean(valor(op, "listado", "false")));
        String plantilla = valor(op, "plantilla", ""), id = valor(op, "id", "");
        List plantillas = lista((String) op.get("plantillas"));
        String formato = (String) op.get("formato");
        boolean visualizar = Boolean.parseBoolean(valor(op, "visualizar", "true"));
        boolean dialogo = Boolean.parseBoolean(valor(op, "dialogo", "false"));
        if (trabajo.equals("generaInforme")) {
            cliente.generaInforme(p, d, plantilla, id, visualizar, dialogo, plantillas);
            if (cliente.isAlive()) {
                cliente.join();
            }
        } else if (trabajo.equals("generaInformeEspera")) {
            System.out.println("RESULTADO " + cliente.generaInformeEspera(p, d, plantilla, id,
                visualizar, dialogo, plantillas));
        } else if (trabajo.equals("generaInformeExportacion")) {
            cliente.generaInformeExportacion(applet, p, d, plantilla, id, formato, plantillas);
        } else if (trabajo.equals("emiteInforme")) {
            List informes = new ArrayList();
            for (Iterator i = lista((String) op.get("informes")).iterator(); i.hasNext();) {
                try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream((String) i.next()))) {
                    Object o = ois.readObject();
                    informes.add(o instanceof AlmacenInforme ? ((AlmacenInforme) o).getInforme() : o);
                }
            }
            cliente.emiteInforme(informes, (String) op.get("emision"), formato);
        } else if (trabajo.equals("generaInformeAlmacenable")) {
            cliente.generaInformeAlmacenable(p, d, plantilla, id, plantillas,
                (String) op.get("clase"), (String) op.get("etg_id"));
        } else if (trabajo.equals("consultaInformeAlmacenable")) {
            cliente.consultaInformeAlmacenable(new Fecha((String) op.get("desde")),
                new Fecha((String) op.get("hasta")), formato, (String) op.get("clase"),
                (String) op.get("etg_id"), plantilla);
        } else {
            throw new IllegalArgumentException("Trabajo desconocido: " + trabajo);
        }
    }

    /** El usuario: cierra los mensajes y contesta al selector de carpetas. */
    static void usuario(String carpeta) {
        List atendidos = new ArrayList();
        while (true) {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing() || atendidos.contains(w)) {
                    continue;
                }
                JDialog dlg = (JDialog) w;
                atendidos.add(dlg);
                Object c = dlg.getContentPane().getComponentCount() > 0 ? dlg.getContentPane().getComponent(0) : null;
                if (c instanceof JOptionPane) {
                    JOptionPane op = (JOptionPane) c;
                    System.out.println("MENSAJE " + dlg.getTitle() + ": " + op.getMessage());
                    SwingUtilities.invokeLater(() -> op.setValue(JOptionPane.OK_OPTION));
                } else if (c instanceof JFileChooser) {
                    JFileChooser fc = (JFileChooser) c;
                    SwingUtilities.invokeLater(() -> {
                        if (carpeta == null) {
                            fc.cancelSelection();
                        } else {
                            fc.setSelectedFile(new File(carpeta).getAbsoluteFile());
                            fc.approveSelection();
                        }
                    });
                } else if (dlg.getRootPane().getDefaultButton() != null) {
                    // Diálogo de impresión: se acepta (Imprimir).
                    System.out.println("DIALOGO " + dlg.getTitle());
                    SwingUtilities.invokeLater(() -> dlg.getRootPane().getDefaultButton().doClick());
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String valor(Map op, String clave, String porDefecto) {
        return op.containsKey(clave) ? (String) op.get(clave) : porDefecto;
    }

    static List lista(String valores) {
        List l = new ArrayList();
        if (valores != null && valores.length() > 0) {
            Collections.addAll(l, valores.split(","));
        }
        return l;
    }

    static HashMap mapa(String pares) {
        HashMap m = new HashMap();
        for (Iterator i = lista(pares).iterator(); i.hasNext();) {
            String par = (String) i.next();
            m.put(par.substring(0, par.indexOf('=')), par.substring(par.indexOf('=') + 1));
        }
        return m;
    }

    // AppletContext: showDocument guarda la página que se le muestra.

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public synchronized void showDocument(URL url, String target) {
        try {
            String nombre = new File(url.getPath()).getName();
            File fichero = new File(carpetaPaginas, "pagina" + (++paginas)
                + (nombre.indexOf('.') >= 0 ? nombre.substring(nombre.lastIndexOf('.')) : ""));
            try (InputStream is = url.openStream()) {
                Files.copy(is, fichero.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("PAGINA " + fichero.getAbsolutePath());
        } catch (Exception e) {
            System.out.println("PAGINA ERROR " + url + " " + e);
        }
    }

    public void showStatus(String status) {
        System.out.println("ESTADO " + status);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList((Applet) applet));
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codebase;
    }

    public URL getCodeBase() {
        return codebase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }
}
