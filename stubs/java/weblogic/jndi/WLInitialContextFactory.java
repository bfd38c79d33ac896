/*
 * STAND-IN (stubs/): factoría de contextos JNDI de WebLogic Server. No es código de SICAS.
 * Con java.naming.provider.url = t3://host:puerto, da un Context sobre el árbol de nombres del
 * sustituto de WebLogic (weblogic.Server), al que llega por RMI en ese puerto: lookup, bind,
 * rebind, unbind y list. Las credenciales no se comprueban.
 */
package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable entorno) throws NamingException {
        String url = (String) entorno.get(Context.PROVIDER_URL);
        ArbolJndi arbol;
        try {
            URI uri = new URI(url);
            arbol = (ArbolJndi) LocateRegistry.getRegistry(uri.getHost(), uri.getPort()).lookup(ArbolJndi.NOMBRE);
        } catch (Exception e) {
            CommunicationException ce = new CommunicationException("No se puede conectar con " + url);
            ce.setRootCause(e);
            throw ce;
        }
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
            (proxy, m, args) -> {
                try {
                    switch (m.getName()) {
                        case "lookup":
                            return arbol.lookup(args[0].toString());
                        case "bind":
                            arbol.bind(args[0].toString(), args[1]);
                            return null;
                        case "rebind":
                            arbol.rebind(args[0].toString(), args[1]);
                            return null;
                        case "unbind":
                            arbol.unbind(args[0].toString());
                            return null;
                        case "list":
                            return enumeracion(arbol.list(args[0].toString()));
                        case "getEnvironment":
                            return entorno;
                        case "close":
                            return null;
                        // Any other Context method, such as createSubcontext, rename or
                        // listBindings, throws OperationNotSupportedException in this stub,
                        // whereas the WebLogic context carries them out.
                        default:
                            throw new OperationNotSupportedException(m.getName());
                    }
                } catch (java.rmi.RemoteException re) {
                    CommunicationException ce = new CommunicationException(re.getMessage());
                    ce.setRootCause(re);
                    throw ce;
                }
            });
    }

    private static NamingEnumeration enumeracion(List nombres) {
        Iterator it = nombres.iterator();
        return new NamingEnumeration() {
            public boolean hasMore() {
                return it.hasNext();
            }

            public Object next() {
                // Each listed name comes back with a null class name in this stub, while a
                // WebLogic context reports the class of the bound object.
                return new NameClassPair((String) it.next(), null);
            }

            public boolean hasMoreElements() {
                return hasMore();
            }

            public Object nextElement() {
                return next();
            }

            public void close() {
            }
        };
    }
}
