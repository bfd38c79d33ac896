package local.informes.obj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.informes.util.UtilInformes;
import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.dao.ClaseConsultas;

import org.apache.log4j.Logger;

public class ManejadorSQL extends ClaseConsultas{
    Logger logger = Logger.getLogger(getClass());
    private String sql = null;
    private InterfaceSesionUsuario isu = null;
    /**
     * Constructor con la sentencia SQL y la sesión del usuario.
     */
    public ManejadorSQL(String sql,InterfaceSesionUsuario isu) {
        this.sql = sql;
        this.isu = isu;
    }


    public void sustituyeParametros(Map valores){
        String salida = this.sql;
        if(this.sql.indexOf("$P(") > 0){
            salida = sql.substring(0,sql.indexOf("$P("));
            String resto = sql.substring(sql.indexOf("$P("));
            while (resto.length()>0){
                String CAMPO = resto.substring(0,resto.indexOf(")")+1);
                if(resto.indexOf(")")<resto.length()){
                    resto = resto.substring(resto.indexOf(")")+1);
                }
                String CAM=(String)CAMPO.substring("$P(".length(),CAMPO.indexOf(")"));
                salida += valores.get(CAM);
                if(resto.indexOf("$P(")>0){
                    salida+= resto.substring(0,resto.indexOf("$P("));
                    resto = resto.substring(resto.indexOf("$P("));
                }else{
                    salida+= resto;
                    resto  ="";
                }
            }
            this.sql=salida;
        }
    }

    public void sustituyeCampos(Map valores) {
        String salida = this.sql;
        if(this.sql.indexOf("$F(") > 0){
            salida = sql.substring(0,sql.indexOf("$F("));
            String resto = sql.substring(sql.indexOf("$F("));
            while (resto.length()>0){
                String CAMPO = resto.substring(0,resto.indexOf(")")+1);
                if(resto.indexOf(")")<resto.length()){
                    resto = resto.substring(resto.indexOf(")")+1);
                }
                String CAM=(String)CAMPO.substring("$F(".length(),CAMPO.indexOf(")"));
                salida += valores.get(CAM);
                if(resto.indexOf("$F(")>0){
                    salida+= resto.substring(0,resto.indexOf("$F("));
                    resto = resto.substring(resto.indexOf("$F("));
                }else{
                    salida+= resto;
                    resto  ="";
                }
            }

            this.sql=salida;
        }
    }

    public List ejecutaSQL(){
        Connection conn 			= null;
    	List resultado = null;
        try{
            conn = UtilInformes.getConnection(isu);
            if (logger.isInfoEnabled()){
                logger.info("SQL ->"+sql);
            }
            resultado = getResultadoQuery(conn,sql,0,0);
            desconecta(conn);
        }catch(Exception ex){
			try{
			desconecta(conn);
            return null;
			}catch(SQLException esql){}
        }
        if(resultado==null){
        	resultado = dameCamposSQL();
        }
    	return resultado;
    }

    private List dameCamposSQL(){
        /*Compuesto por List de Map.*/
    	String salida = sql.substring(0,sql.indexOf(" FROM "))+",";
        List lista = new ArrayList();
        Map mapa = new HashMap();
    	do{
    		String campo = salida.substring(0,salida.indexOf(","));
    		String columna = campo.substring(campo.lastIndexOf(" ")+1);
    		mapa.put(columna,null);
    		salida = salida.substring(salida.indexOf(",")+1);
    	}while(salida.length()>0);
        lista.add(mapa);
    	return lista;
    }

    public String dameQuery(){
    	return this.sql;
    }

    private void desconecta(Connection conexion)throws SQLException{
    	try{
    		if(conexion != null) conexion.close();
    	}catch(SQLException ex){}
	}

	protected String getCam(String cam_view){
		return cam_view;
	}

	protected String getView(String cam_id){
		return cam_id;
	}

	protected Map objetoSoporteMap(){
		return new HashMap();
	}

}
