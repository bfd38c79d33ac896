package net.intermediacion.dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

import local.util.FactoriaConexiones;

import org.apache.log4j.Logger;

/**
 * Tablas de valor: la descripción de cada código por idioma, leídas de la base de datos
 * (tabla TV_VALORES).
 * <p>Con <code>rutasLocales</code>, las tablas se guardan en el fichero FICH_CACHE_TV de la
 * carpeta <code>rutaFicherosCache</code> y se recuperan de él en los siguientes arranques; si en esa
 * carpeta está el fichero FICH_TABLAS, sólo se cargan las tablas que nombra (una por línea).
 */
public class TablasValorVO {

    static Logger logger = Logger.getLogger(TablasValorVO.class.getName());

    public static boolean rutasLocales = false;
    public static String rutaFicherosCache = null;
    public static String FICH_CACHE_TV = "CacheTV.ser";
    public static String FICH_TABLAS = "tablas.conf";

    private static TablasValorVO instancia = null;

    /** tabla|idioma|código -> descripción */
    private HashMap descripciones;

    private TablasValorVO() throws Exception {
        File cache = new File(rutaFicherosCache, FICH_CACHE_TV);
        if (rutasLocales && cache.isFile()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cache))) {
                descripciones = (HashMap) ois.readObject();
            }
            logger.info("Tablas de valor recuperadas de " + cache);
            return;
        }
        File ficheroTablas = new File(rutaFicherosCache, FICH_TABLAS);
        List tablas = (rutasLocales && ficheroTablas.isFile())
            ? Files.readAllLines(ficheroTablas.toPath()) : null;
        descripciones = new HashMap();
        try (Connection c = FactoriaConexiones.getConnection(true, null);
             PreparedStatement ps = c.prepareStatement(
                 "SELECT TV_TAB, TV_COD, TV_IDI, TV_DES FROM TV_VALORES");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (tablas == null || tablas.contains(rs.getString(1))) {
                    descripciones.put(clave(rs.getString(1), rs.getString(2), rs.getInt(3)), rs.getString(4));
                }
            }
        }
        logger.info("Cargadas " + descripciones.size() + " descripciones de tablas de valor.");
        if (rutasLocales) {
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cache))) {
                oos.writeObject(descripciones);
            }
        }
    }

    public static synchronized TablasValorVO getInstancia() throws Exception {
        if (instancia == null) {
            instancia = new TablasValorVO();
        }
        return instancia;
    }

    private static String clave(String tabla, String codigo, int idioma) {
        return tabla + "|" + idioma + "|" + codigo;
    }

    /** Descripción del código en la tabla y el idioma dados, o null si no la hay. */
    public String getDescripcion(String tabla, String codigo, Integer idioma) {
        return (String) descripciones.get(clave(tabla, codigo, idioma.intValue()));
    }
}
