/*
 * Turns report SQL text with $P(name) and $F(name) placeholders into a statement with ? markers.
 * The values bound to those markers are kept in valoresSQL in marker order, and the statement runs
 * over a connection taken from the user session. sustituyeParametros and sustituyeCampos each
 * rewrite sql and must run before ejecutaSQL. They can run in either order, because enlaza inserts
 * each value at the list position of its own marker. When the query yields null, a single row of
 * column names with null values is built from the select list instead.
 */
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
     * Valores ligados a los marcadores ? de la sentencia, en su orden.
     */
    private List valoresSQL = new ArrayList();
    /**
     * Constructor con la sentencia SQL y la sesión del usuario.
     */
    public ManejadorSQL(String sql,InterfaceSesionUsuario isu) {
        this.sql = sql;
        this.isu = isu;
    }


    public void sustituyeParametros(Map valores){
        String salida = this.sql;
        // The rewrite runs only when $P( appears at an index above zero; salida starts as the text
        // before that first occurrence.
        if(this.sql.indexOf("$P(") > 0){
            salida = sql.substring(0,sql.indexOf("$P("));
            String resto = sql.substring(sql.indexOf("$P("));
            while (resto.length()>0){
                String CAMPO = resto.substring(0,resto.indexOf(")")+1);
                if(resto.indexOf(")")<resto.length()){
                    resto = resto.substring(resto.indexOf(")")+1);
                }
                String CAM=CAMPO.substring("$P(".length(),CAMPO.indexOf(")"));
                // A placeholder written inside quotes, as in X = '$P(ID)', loses both quotes so
                // the value is bound as a bare marker: salida ends in X = and resto becomes empty.
                if(salida.endsWith("'") && resto.startsWith("'")){
                    salida = salida.substring(0,salida.length()-1);
                    resto = resto.substring(1);
                }
                salida = enlaza(salida,valores.get(CAM));
                // Copies the text up to the next placeholder and loops again; with none left the
                // tail is appended and resto is emptied, which ends the loop.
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

    /**
     * Same rewrite as sustituyeParametros but for $F( placeholders, adding values to the same
     * valoresSQL list.
     */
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
                String CAM=CAMPO.substring("$F(".length(),CAMPO.indexOf(")"));
                if(salida.endsWith("'") && resto.startsWith("'")){
                    salida = salida.substring(0,salida.length()-1);
                    resto = resto.substring(1);
                }
                salida = enlaza(salida,valores.get(CAM));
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
            // On any exception the connection is closed and null is returned at once, so only a
            // null result from the query reaches the fallback below.
            resultado = getResultadoQuery(conn,sql,valoresSQL,0,0);
            desconecta(conn);
        }catch(Exception ex){
            logger.error("Error ejecutando la SQL: "+sql, ex);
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
    	String salida = sql.split("(?i)\\s+FROM\\s")[0]+",";
        List lista = new ArrayList();
        Map mapa = new HashMap();
    	do{
    		String campo = salida.substring(0,salida.indexOf(","));
    		String columna = campo.trim().replaceAll("(?s).*\\s","");
    		mapa.put(columna,null);
    		salida = salida.substring(salida.indexOf(",")+1);
    	}while(salida.length()>0);
        lista.add(mapa);
    	return lista;
    }

    /**
     * Pone en lugar de un $P( o $F( el marcador ? de un parametro ligado a su valor (dentro de un
     * literal, lo cierra y lo concatena); el valor va en el lugar de los marcadores que le preceden.
     */
    private String enlaza(String salida, Object valor){
        // Counts ? markers outside quotes in the text built so far, and that count is the list
        // index for the new value. With salida = WHERE A = ? AND B = and one value stored, the new
        // value goes to index 1.
        int marcas = 0;
        boolean literal = false;
        for(int i=0; i<salida.length(); i++){
            if(salida.charAt(i)=='\'') literal = !literal;
            else if(salida.charAt(i)=='?' && !literal) marcas++;
        }
        valoresSQL.add(marcas,valor);
        // Inside an open literal the value is concatenated into the string, so the text 'A$P(X)B'
        // becomes 'A' || ? || 'B'.
        return salida + (literal ? "' || ? || '" : "?");
    }

    public String dameQuery(){
    	return this.sql;
    }

    private void desconecta(Connection conexion)throws SQLException{
    	try{
    		if(conexion != null) conexion.close();
    	}catch(SQLException ex){}
	}

	/**
	 * Overrides of ClaseConsultas hooks: both names pass through unchanged, and objetoSoporteMap
	 * gives a new empty HashMap.
	 */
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
