/*
 * STAND-IN (stubs/): sustituye a WebLogic Server. No es código de SICAS.
 *
 * Un proceso que, según su fichero de configuración (stubs/weblogic.properties):
 * - atiende en weblogic.t3.puerto un registro RMI con el árbol de nombres JNDI, al que se llega con
 *   weblogic.jndi.WLInitialContextFactory y la URL t3://host:puerto; ese registro sirve también de
 *   informes.rmiregistry a los servidores de informes;
 * - arranca un broker JMS (ActiveMQ) en weblogic.jms.url y publica en el árbol su factoría de
 *   conexiones de cola (weblogic.jms.factoria) y la cola (weblogic.jms.cola).
 *
 * Uso: java weblogic.Server stubs/weblogic.properties
 */
package weblogic;

import java.io.FileInputStream;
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

        logger.info("Servidor preparado: t3://" + conf.getProperty("weblogic.host") + ":" + puerto);
    }
}
