package local.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Ficheros de los sistemas de ficheros con nombre del servidor de aplicaciones (en WebLogic, los
 * sistemas de ficheros T3, como "usuarios"). La carpeta raíz de cada sistema la da la propiedad
 * <code>sicas.t3.&lt;sistema&gt;</code>. Las rutas son relativas a esa raíz, empiecen o no por el
 * separador.
 */
public class T3Util {

    static Logger logger = Logger.getLogger(T3Util.class.getName());

    /** Sistema de ficheros en el que se crean los directorios. */
    private static final String SISTEMA_USUARIOS = "usuarios";

    private static File raiz(String sistema) throws NamingException {
        String ruta = System.getProperty("sicas.t3." + sistema);
        if (ruta == null) {
            throw new NamingException("Sistema de ficheros no configurado: " + sistema);
        }
        return new File(ruta);
    }

    private static File fichero(String sistema, String ruta) throws NamingException {
        return new File(raiz(sistema), ruta);
    }

    /** Crea en "usuarios" el directorio indicado y los que le falten por encima. */
    public static void creaDirectorios(String ruta) throws IOException, NamingException {
        File dir = fichero(SISTEMA_USUARIOS, ruta);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No se pudo crear el directorio " + dir);
        }
    }

    public static boolean existeFichero(String sistema, String ruta) throws NamingException {
        return fichero(sistema, ruta).isFile();
    }

    public static InputStream getInputStream(String sistema, String ruta) throws IOException, NamingException {
        return new FileInputStream(fichero(sistema, ruta));
    }

    /** Stream de escritura del fichero, que se crea o se sobrescribe. */
    public static OutputStream getOutputStream(String sistema, String ruta) throws IOException, NamingException {
        return new FileOutputStream(fichero(sistema, ruta));
    }

    /**
     * Guarda los datos en el fichero, creando los directorios que le falten.
     *
     * @return false si el fichero ya existía y no se debía sobrescribir
     */
    public static boolean guardaFichero(String sistema, String ruta, ByteArrayOutputStream datos,
        boolean sobrescribe) throws IOException, NamingException {
        File f = fichero(sistema, ruta);
        if (f.exists() && !sobrescribe) {
            if (logger.isDebugEnabled()) {
                logger.debug("El fichero " + f + " ya existe y no se sobrescribe.");
            }
            return false;
        }
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        try {
            datos.writeTo(os);
        } finally {
            os.close();
        }
        return true;
    }

    /**
     * Nombres de los ficheros del directorio que cumplen el filtro (<code>*</code> vale por
     * cualquier texto), ordenados por nombre. Con <code>recursivo</code> entran también los de los
     * subdirectorios, con su ruta relativa al directorio. Si el directorio no existe, la lista
     * está vacía.
     */
    public static List listadoDirectorio(String sistema, String directorio, String filtro,
        boolean recursivo) throws IOException, NamingException {
        String[] trozos = filtro.split("\\*", -1);
        StringBuilder expresion = new StringBuilder();
        for (int i = 0; i < trozos.length; i++) {
            if (i > 0) {
                expresion.append(".*");
            }
            expresion.append(Pattern.quote(trozos[i]));
        }
        ArrayList nombres = new ArrayList();
        lista(fichero(sistema, directorio), "", Pattern.compile(expresion.toString()), recursivo, nombres);
        Collections.sort(nombres);
        return nombres;
    }

    private static void lista(File dir, String prefijo, Pattern patron, boolean recursivo, List nombres) {
        File[] ficheros = dir.listFiles();
        if (ficheros == null) {
            return;
        }
        for (int i = 0; i < ficheros.length; i++) {
            if (ficheros[i].isDirectory()) {
                if (recursivo) {
                    lista(ficheros[i], prefijo + ficheros[i].getName() + File.separator, patron, true, nombres);
                }
            } else if (patron.matcher(ficheros[i].getName()).matches()) {
                nombres.add(prefijo + ficheros[i].getName());
            }
        }
    }
}
