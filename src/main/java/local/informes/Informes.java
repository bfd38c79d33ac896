/*
 * Reads a GZip-compressed serialized InfoProceso from the POST body, checks that the HTTP session
 * holds the user, and chooses the work by the size of the first data list. Five values query
 * stored certified letters through PersistenciaInformes; any other size builds one Plantilla per
 * parameter or data map and fills them all. Filling goes to a pooled remote handler when the
 * informes.rmiregistry system property is set, and otherwise to the local singleton that init
 * prepares. The resulting InfoProceso is written back GZip-compressed, including when
 * InformesException or RemoteException occurred.
 */
package local.informes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.informes.util.ManejadorInformes;
import local.informes.util.ManejadorInformesImpl;
import local.informes.util.PersistenciaInformes;
import local.informes.util.PoolManejadoresInformes;
import local.seguridad.InterfaceSesionUsuario;

import net.obj.InfoProceso;

import org.apache.log4j.Logger;

/**
 * Servlet de informes de la aplicación web: recibe las peticiones de ClienteInformes (un
 * InfoProceso serializado y comprimido con GZip) y responde con otro InfoProceso comprimido.
 * <p>Petición de generación (11 valores): listas de parámetros y de datos, ruta e identificador de
 * plantilla, dos indicadores, lista de plantillas, código de idioma, almacenable, clase y entidad
 * gestora. Petición de consulta de cartas almacenadas (5 valores): fecha, índice, clase, entidad
 * gestora y plantilla.
 */
public class Informes extends HttpServlet {

    static Logger logger = Logger.getLogger(Informes.class.getName());

    /** Atributo de la sesión HTTP con la sesión del usuario de SICAS. */
    public static final String SESION_USUARIO = "SESION_USUARIO";

    /** Sin servidor de informes remoto, se inicializa una vez el manejador local. */
    @Override
    public void init() throws ServletException {
        // genera checks this same property, so the local handler is initialized only in the mode
        // in which it is later used.
        if (System.getProperty("informes.rmiregistry") == null) {
            ManejadorInformesImpl.getInstance().inicializaInformes();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        InfoProceso entrada;
        try {
            // The body must be a GZip stream holding one serialized InfoProceso;
            // ClassNotFoundException is wrapped so doPost only declares IOException.
            entrada = (InfoProceso) new ObjectInputStream(new GZIPInputStream(req.getInputStream())).readObject();
        } catch (ClassNotFoundException cnfe) {
            throw new IOException(cnfe);
        }
        // getSession(false) never creates a session, so a request without a session or without the
        // attribute gets USUARIO_NO_VALIDO and nothing is processed.
        HttpSession sesion = req.getSession(false);
        InterfaceSesionUsuario isu = (sesion == null) ? null
            : (InterfaceSesionUsuario) sesion.getAttribute(SESION_USUARIO);
        InfoProceso salida = new InfoProceso(isu);
        if (isu == null) {
            salida.setAccion("USUARIO_NO_VALIDO");
        } else {
            List valores = (List) entrada.getDatos(0);
            try {
                // Here index 4 is the template, 3 the managing entity, 0 the date and 1 the index;
                // the returned InfoProceso replaces salida entirely.
                if (valores.size() == 5) {
                    salida = new PersistenciaInformes(isu, (String) valores.get(4)).recuperaCartasCertificadas(
                        (String) valores.get(3), (String) valores.get(0), (String) valores.get(1));
                } else {
                    genera(valores, isu, salida);
                }
            } catch (InformesException ie) {
                // The error goes into salida, which is still sent to the client below.
                salida.getMapaMsgErrores().addError(ie.getMessage());
            } catch (RemoteException re) {
                logger.error("Error de comunicación con el servidor de informes.", re);
                salida.setAccion("ERROR_COMUNICACION");
            }
        }
        res.setContentType("application/octet-stream");
        GZIPOutputStream gzip = new GZIPOutputStream(res.getOutputStream());
        ObjectOutputStream oos = new ObjectOutputStream(gzip);
        oos.writeObject(salida);
        // Flushing pushes the stream's buffered block into gzip; finish then writes the GZip
        // trailer without closing the response stream.
        oos.flush();
        gzip.finish();
    }

    /** Rellena un informe por cada mapa de la lista mayor y, si son almacenables, los guarda. */
    private void genera(List v, InterfaceSesionUsuario isu, InfoProceso salida)
        throws InformesException, RemoteException {
        List parametros = (List) v.get(0);
        List datos = (List) v.get(1);
        List rutas = (List) v.get(6);
        String codigo = (String) v.get(7);
        // If the code is null or has no suffix property, both code and suffix fall back to the
        // default properties.
        String sufijo = (codigo == null) ? null : System.getProperty("informes.idioma.sufijo." + codigo);
        if (sufijo == null) {
            codigo = System.getProperty("informes.idioma.codigoOmision");
            sufijo = System.getProperty("informes.idioma.sufijoOmision");
        }
        // The shorter list reuses its last map: with 3 parameter maps and 1 data map there are 3
        // templates, each getting data map 0.
        Plantilla[] plantillas = new Plantilla[Math.max(parametros.size(), datos.size())];
        for (int i = 0; i < plantillas.length; i++) {
            Plantilla p = new Plantilla();
            // With an empty route list every template uses the single route at index 2; otherwise
            // the list needs an entry for each template.
            String ruta = rutas.isEmpty() ? (String) v.get(2) : (String) rutas.get(i);
            if (ruta != null && ruta.length() > 0) {
                // The route must contain a slash: "ETG1/carta" with suffix "es" gives entity
                // "ETG1" and name "carta_es".
                p.setEntidad(ruta.substring(0, ruta.indexOf('/')));
                p.setNombre(ruta.substring(ruta.indexOf('/') + 1) + "_" + sufijo);
            } else {
                // Without a route the template is located by the identifier at index 3.
                p.setID((String) v.get(3));
            }
            p.setSufijoIdioma("_" + sufijo);
            p.setCodigoSufijoIdioma(codigo);
            // Each template gets its own shallow copy of the map, so a template changing its map
            // leaves the request lists untouched.
            p.setParametrosDolarP(parametros.isEmpty() ? new HashMap()
                : new HashMap((Map) parametros.get(Math.min(i, parametros.size() - 1))));
            if (!datos.isEmpty()) {
                p.setCamposDolarF(new HashMap((Map) datos.get(Math.min(i, datos.size() - 1))));
            }
            plantillas[i] = p;
        }

        ArrayList informes;
        if (System.getProperty("informes.rmiregistry") != null) {
            PoolManejadoresInformes pool = PoolManejadoresInformes.obtenInstancia();
            int id = pool.obtenIDdelManejadorExterno();
            try {
                ManejadorInformes manejador = pool.obtenManejadorInformes(id);
                informes = manejador.rellena(plantillas, isu);
            } finally {
                // Releasing in finally returns the handler to the pool even when rellena throws.
                pool.liberaManejadorInformes(id);
            }
        } else {
            informes = ManejadorInformesImpl.getInstance().rellena(plantillas, isu);
        }
        ArrayList datosRetorno = new ArrayList();
        // The filled reports are wrapped in a list, which is added as a data entry of salida.
        datosRetorno.add(informes);
        salida.addDatos(datosRetorno);

        // Index 8 is the storable flag; storage uses the first template's ID and the managing
        // entity at index 10.
        if (((Boolean) v.get(8)).booleanValue()) {
            new PersistenciaInformes(isu, plantillas[0].getID()).almacenaCartasCertificadas(salida, (String) v.get(10));
        }
    }
}
