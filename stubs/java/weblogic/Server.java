/*
 * STAND-IN (stubs/): sustituye a WebLogic Server. No es código de SICAS.
 *
 * Un proceso que, según su fichero de configuración (stubs/weblogic.properties):
 * - atiende en weblogic.t3.puerto un registro RMI con el árbol de nombres JNDI, al que se llega con
 *   weblogic.jndi.WLInitialContextFactory y la URL t3://host:puerto; ese registro sirve también de
 *   informes.rmiregistry a los servidores de informes;
 * - arranca un broker JMS (ActiveMQ) en weblogic.jms.url y publica en el árbol su factoría de
 *   conexiones de cola (weblogic.jms.factoria) y la cola (weblogic.jms.cola);
 * - sirve la aplicación web (Jetty) en weblogic.http.puerto, bajo weblogic.web.contexto: el servlet
 *   Informes, el acceso (stubs.acceso.Acceso, en /login) y la carpeta estática weblogic.web.estatico,
 *   donde deja el DTD de las plantillas (dtd/jasperreport.dtd) y exportaciones.jar (las librerías de
 *   exportación del cliente).
 * Las demás claves del fichero son propiedades de sistema de la aplicación (informes.*, sicas.*).
 *
 * Uso: java weblogic.Server stubs/weblogic.properties
 */
package weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import local.informes.Informes;
import stubs.acceso.Acceso;

import weblogic.jndi.ArbolJndi;

public class Server {

    static Logger logger = Logger.getLogger(Server.class.getName());

    /** Referencias que mantienen vivos el registro y el árbol exportados. */
    private static Registry registro;
    private static Arbol arbol;

    /** Árbol de nombres plano. */
    static class Arbol extends UnicastRemoteObject implements ArbolJndi {
        private final Hashtable nombres = new Hashtable();

        Arbol() throws java.rmi.RemoteException {
        }

        public Object lookup(String nombre) throws NameNotFoundException {
            Object valor = nombres.get(nombre);
            if (valor == null) {
                throw new NameNotFoundException(nombre);
            }
            return valor;
        }

        public synchronized void bind(String nombre, Object valor) throws NameAlreadyBoundException {
            if (nombres.containsKey(nombre)) {
                throw new NameAlreadyBoundException(nombre);
            }
            nombres.put(nombre, valor);
        }

        public void rebind(String nombre, Object valor) {
            nombres.put(nombre, valor);
        }

        public void unbind(String nombre) {
            nombres.remove(nombre);
        }

        public List list(String prefijo) {
            List lista = new ArrayList();
            Iterator it = nombres.keySet().iterator();
            while (it.hasNext()) {
                String nombre = (String) it.next();
                if (nombre.startsWith(prefijo)) {
                    lista.add(nombre);
                }
            }
            Collections.sort(lista);
            return lista;
        }
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Properties conf = new Properties();
        try (FileInputStream fis = new FileInputStream(args[0])) {
            conf.load(fis);
        }
        System.setProperty("java.rmi.server.hostname", conf.getProperty("weblogic.host"));

        // Árbol JNDI en el registro RMI del puerto t3.
        int puerto = Integer.parseInt(conf.getProperty("weblogic.t3.puerto"));
        registro = LocateRegistry.createRegistry(puerto);
        arbol = new Arbol();
        registro.rebind(ArbolJndi.NOMBRE, arbol);

        // Broker JMS con la factoría de conexiones y la cola publicadas en el árbol.
        String urlJms = conf.getProperty("weblogic.jms.url");
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(urlJms);
        broker.start();
        ActiveMQConnectionFactory factoria = new ActiveMQConnectionFactory(urlJms);
        arbol.bind(conf.getProperty("weblogic.jms.factoria"), factoria);
        arbol.bind(conf.getProperty("weblogic.jms.cola"), new ActiveMQQueue(conf.getProperty("weblogic.jms.cola")));

        // Propiedades de la aplicación, y JNDI de este mismo servidor.
        Iterator it = conf.keySet().iterator();
        while (it.hasNext()) {
            String clave = (String) it.next();
            if (!clave.startsWith("weblogic.")) {
                System.setProperty(clave, conf.getProperty(clave));
            }
        }
        System.setProperty("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
        System.setProperty("java.naming.provider.url", "t3://" + conf.getProperty("weblogic.host") + ":" + puerto);

        // Carpeta estática: DTD de las plantillas y librerías de exportación del cliente.
        File estatico = new File(conf.getProperty("weblogic.web.estatico"));
        new File(estatico, "dtd").mkdirs();
        try (InputStream dtd = Server.class.getResourceAsStream("/net/sf/jasperreports/engine/dtds/jasperreport.dtd")) {
            Files.copy(dtd, new File(estatico, "dtd/jasperreport.dtd").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(Paths.get(com.lowagie.text.Document.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
            new File(estatico, "exportaciones.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Aplicación web.
        org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(
            new java.net.InetSocketAddress(conf.getProperty("weblogic.host"), Integer.parseInt(conf.getProperty("weblogic.http.puerto"))));
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
        web.setContextPath(conf.getProperty("weblogic.web.contexto"));
        web.setResourceBase(estatico.getAbsolutePath());
        ServletHolder informes = new ServletHolder(new Informes());
        informes.setInitOrder(1);
        web.addServlet(informes, "/Informes");
        web.addServlet(new ServletHolder(new Acceso()), "/login");
        web.addServlet(new ServletHolder(new DefaultServlet()), "/");
        jetty.setHandler(web);
        jetty.start();

        logger.info("Servidor preparado: t3://" + conf.getProperty("weblogic.host") + ":" + puerto
            + ", http://" + conf.getProperty("weblogic.host") + ":" + conf.getProperty("weblogic.http.puerto")
            + conf.getProperty("weblogic.web.contexto") + "/");
    }
}
