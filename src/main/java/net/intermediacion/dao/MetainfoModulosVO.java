package net.intermediacion.dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import local.util.FactoriaConexiones;

import org.apache.log4j.Logger;

/**
 * Metainformación de los campos de los módulos (tabla MET_CAMPOS): para cada campo, sus atributos
 * CAM_ID, CAM_DES y DEF_COD (la tabla de valor de sus códigos).
 * <p>Con <code>rutasLocales</code>, se guarda en el fichero FICH_CACHE_MET de la carpeta
 * <code>rutaFicherosCache</code> y se recupera de él en los siguientes arranques.
 */
public class MetainfoModulosVO {

    static Logger logger = Logger.getLogger(MetainfoModulosVO.class.getName());

    public static boolean rutasLocales = false;
    public static String rutaFicherosCache = null;
    public static String FICH_CACHE_MET = "CacheMetainfoModulos.ser";

    private static MetainfoModulosVO instancia = null;

    /** CAM_ID -> atributos del campo */
    private HashMap campos;

    private MetainfoModulosVO() throws Exception {
        File cache = new File(rutaFicherosCache, FICH_CACHE_MET);
        if (rutasLocales && cache.isFile()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cache))) {
                campos = (HashMap) ois.readObject();
            }
            logger.info("Metainformación recuperada de " + cache);
            return;
        }
        campos = new HashMap();
        try (Connection c = FactoriaConexiones.getConnection(true, null);
             PreparedStatement ps = c.prepareStatement("SELECT CAM_ID, CAM_DES, DEF_COD FROM MET_CAMPOS");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                HashMap atributos = new HashMap();
                atributos.put("CAM_ID", rs.getString(1));
                atributos.put("CAM_DES", rs.getString(2));
                atributos.put("DEF_COD", rs.getString(3));
                campos.put(rs.getString(1), atributos);
            }
        }
        logger.info("Cargada la metainformación de " + campos.size() + " campos.");
        if (rutasLocales) {
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cache))) {
                oos.writeObject(campos);
            }
        }
    }

    public static synchronized MetainfoModulosVO getInstancia() throws Exception {
        if (instancia == null) {
            instancia = new MetainfoModulosVO();
        }
        return instancia;
    }

    /** Atributos del campo, o null si no tiene metainformación. */
    public Map getAtributosCampo(String campo) {
        return (Map) campos.get(campo);
    }
}
