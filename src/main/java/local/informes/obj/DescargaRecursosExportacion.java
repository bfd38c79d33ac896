package local.informes.obj;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Descarga de la aplicación web los recursos que el cliente necesita para exportar (por ejemplo
 * exportaciones.jar) a la carpeta de librerías de extensión del applet: la que da la propiedad
 * sicas.informes.extensiones o, si no está, ${user.home}/.sicas/lib. El navegador las carga al
 * volver a arrancar.
 */
public class DescargaRecursosExportacion {

    static Logger logger = Logger.getLogger(DescargaRecursosExportacion.class.getName());

    private URL codebase;
    private List recursos;

    /**
     * @param codebase URL de la que cuelgan los recursos
     * @param recursos nombres (String) de los recursos a descargar
     */
    public DescargaRecursosExportacion(URL codebase, List recursos) {
        this.codebase = codebase;
        this.recursos = recursos;
    }

    /**
     * Descarga todos los recursos; un recurso se deja en su sitio sólo cuando ha llegado entero.
     *
     * @return true si se han descargado todos
     */
    public boolean descarga() {
        File carpeta = new File(System.getProperty("sicas.informes.extensiones",
                System.getProperty("user.home") + File.separator + ".sicas"
                + File.separator + "lib"));
        carpeta.mkdirs();
        for (int i = 0; i < recursos.size(); i++) {
            String recurso = (String) recursos.get(i);
            File destino = new File(carpeta, recurso);
            File temporal = new File(carpeta, recurso + ".descarga");
            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(codebase, recurso);
                logger.debug("Descargando " + url + " en " + destino);
                is = url.openStream();
                os = new FileOutputStream(temporal);
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = is.read(buffer)) != -1) {
                    os.write(buffer, 0, leidos);
                }
                os.close();
                os = null;
                destino.delete();
                if (!temporal.renameTo(destino)) {
                    throw new IOException("No se puede crear " + destino);
                }
            } catch (IOException ioe) {
                logger.error("No se ha podido descargar " + recurso + " de " + codebase, ioe);
                temporal.delete();
                return false;
            } finally {
                cierra(is);
                cierra(os);
            }
        }
        return true;
    }

    private static void cierra(Closeable flujo) {
        if (flujo != null) {
            try {
                flujo.close();
            } catch (IOException ioe) {
                logger.debug(ioe.getMessage());
            }
        }
    }
}
