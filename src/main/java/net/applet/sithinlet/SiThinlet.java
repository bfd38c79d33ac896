package net.applet.sithinlet;

import java.applet.Applet;
import java.net.URL;
import java.util.Properties;

/**
 * Applet de SICAS. Aquí sólo está lo que usa el cliente de informes: los mensajes de informes que
 * el applet tiene en memoria, la URL base de la aplicación web y la presentación de páginas en el
 * navegador.
 */
@SuppressWarnings("removal")
public class SiThinlet extends Applet {

    /** Mensajes de informes; ClienteInformes los antepone a los de CargaPropiedades. */
    public static Properties propMsjInformes = new Properties();

    /** URL base de la aplicación web (acaba en "/"). */
    public static String web = null;

    /**
     * Muestra la página en una ventana nueva del navegador.
     */
    public void mostrarPagina(URL url) {
        getAppletContext().showDocument(url, "_blank");
    }
}
