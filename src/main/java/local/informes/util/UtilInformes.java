package local.informes.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.obj.InfoProceso;

import oracle.jdbc.driver.OracleDriver;

/**
 * Database access for report configuration. getInformeConf and getInformeConfExtra close the
 * connection they receive, so callers must not use it again afterwards.
 */
public class UtilInformes {
	static Context ctx = null;
	
	// Este método obtiene un objeto Connection
	public static Connection getConnection (InterfaceSesionUsuario isu) throws SQLException, NamingException {
		DataSource ds = null;
		Connection conexionBD = null;
		
		// The presence of informes.factoria.dao.URL alone selects a direct driver connection built
		// from the URL, user and password properties. Otherwise the connection factory is used
		// with the given session, which may be null.
		if (System.getProperty("informes.factoria.dao.URL") != null) {
			// Esta conexión se realiza directamente contra Oracle
			DriverManager.registerDriver(new OracleDriver());
			String url = System.getProperty("informes.factoria.dao.URL");
			String login = System.getProperty("informes.factoria.dao.usuario");
			String pass = System.getProperty("informes.factoria.dao.clave");
			conexionBD = DriverManager.getConnection(url, login, pass);

			//Desactivamos el autocommit para esta conexión
			conexionBD.setAutoCommit(false);
			
			// Direct connections are returned with auto-commit off.
			return conexionBD;
		}
		else {
			//Obtenemos la conexión de la factoría
			conexionBD = FactoriaConexiones.getConnection(false, isu);
			return conexionBD;
		}
	}
	
	
	public static Map getInformeConf (String id) throws SQLException {
		
		Connection conexion = null;
        
		try {
			// No session is passed. The two-argument overload closes this connection.
			conexion = getConnection(null);
			return getInformeConf(id, conexion);

		} catch (NamingException ne) {
			// A naming failure is logged and returned as null instead of thrown, while SQL errors
			// still propagate.
			Debug.error(ne);
			return null;
		} 
	}
	/**
	 * Método para obtener rutas de plantillas
	 * @param procedimiento
	 * @param etg
	 * @param clave
	 * @param estado
	 * @param conexion
	 * @return datos de la plantilla encontrada, vacío si no hay ninguna
	 * @throws SQLException
	 */
	private static HashMap buscaPlantilla( String procedimiento, String etg,
		String clave, String estado, Connection conexion ) throws SQLException {
		ResultSet rs = null;
		CallableStatement cs = null;
		// Stays empty when the cursor has no rows, which getInformeConfExtra treats as "not
		// found".
		HashMap resultado = new HashMap();
        
		try {
			//Preparamos la llamada al procedimiento
			cs = conexion.prepareCall(procedimiento);
            
			cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            
			//Si no tenemos estado, no estamos buscando la plantilla por defecto
			if (estado == null) {
				// Parameter order depends on the search. The ETG lookup sends (etg, clave), and
				// the personalised and default lookups send (clave, estado) without etg.
				cs.setString(2, etg);
				cs.setString(3, clave);                
			} else {
				//Buscando plantilla por defecto
	      		cs.setString(2, clave);
				cs.setString(3, estado);
			}      
            
			cs.executeUpdate();

			// The cursor arrives through output parameter 1, which must be registered before
			// execution.
			rs = (ResultSet) cs.getObject(1);
            
			//Obtenemos datos de informe para su envio al cliente
			while (rs.next()) {
				// With several rows, each key keeps the value from the last row.
				resultado.put("INF_FIR_SIT", rs.getString("INF_FIR_SIT"));
				resultado.put("INF_PIE_CAR", rs.getString("INF_PIE_CAR"));
				resultado.put("INF_PIE_NOM_CAR", rs.getString("INF_PIE_NOM_CAR"));
				resultado.put("INF_PIE_APE_1_CAR", rs.getString("INF_PIE_APE_1_CAR"));
				resultado.put("INF_PIE_APE_2_CAR", rs.getString("INF_PIE_APE_2_CAR"));
				resultado.put("INF_IMP_SAL", rs.getString("INF_IMP_SAL"));
				resultado.put("INF_TIP_EMI", rs.getString("INF_TIP_EMI"));
				resultado.put("INF_TIP_PER", rs.getString("INF_TIP_PER"));
				resultado.put("INF_NUM_COP", rs.getString("INF_NUM_COP"));
				resultado.put("INF_TIP_PRO", rs.getString("INF_TIP_PRO"));
				resultado.put("INF_TIE_VAL", rs.getString("INF_TIE_VAL"));
				resultado.put("INF_DES", rs.getString("INF_DES"));
				resultado.put("INF_RUT", rs.getString("INF_RUT"));
				resultado.put("INF_ID", rs.getString("INF_ID"));
				resultado.put("ETG_ID", rs.getString("ETG_ID"));
			}
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown by the body.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {}

			try {
				if (cs != null) {
					cs.close();
				}
			} catch (Exception e) {}
		}

		return resultado;

	}
    
	/**
	 * Método para obtener rutas de plantillas "extraidas"
	 * 1.ETG+INF
	 * 2.INF+USUARIO
	 * 3.INF (por defecto)
	 *
	 * Estados de informes aceptados:
	 *      * 0  -> "Plantilla General"
	 *      * 2  -> "Plantilla por defecto"
	 *
	 * La forma de resolución de las plantillas es jerarquica:
	 * ETG+INFR -> PER+INFR -> DEF+INFR
	 *
	 * @param clave
	 * @param etg
	 * @param conexion
	 * @param ip
	 * @throws SQLException
	 * @see Map
	 */
	public static Map getInformeConfExtra( String clave, String etg, Connection conexion, InfoProceso ip) throws SQLException
	{
		HashMap datosExtra;         
		try
		{
			//PRIMERO BUSCAMOS POR CENTRO Y ETG
			datosExtra = buscaPlantilla("{? = call PKG_INFO.SELECT_ETG_RUTA(?,?)}", 
										 etg, clave, null, conexion);

			//Si no obtenemos datos, buscamos la plantilla para la persona
			if (datosExtra.isEmpty())
			{
				// Reached only when the ETG lookup found nothing. The same procedure serves both
				// later steps, and estado tells them apart. A hit here adds warning ADINF0001 to
				// ip, so ip must be non-null on this path. The ETG and default steps add no
				// warning.
				datosExtra = buscaPlantilla("{? = call PKG_INFO.SELECT_RUTA_PERSONALIZACION(?,?)}", 
										 etg, clave, "0", conexion);
				//Si tampoco hay datos, obtenemos la plantilla por defecto
				if (datosExtra.isEmpty())
				{
					datosExtra = buscaPlantilla("{? = call PKG_INFO.SELECT_RUTA_PERSONALIZACION(?,?)}", 
												 etg, clave, "2", conexion);
					
				}
				else
				{
						//Añadimos un aviso al proceso
						ip.getMapaMsgAdvertencias().addError("ADINF0001");						
				}
			}
		}
		finally
		{
			try
			{
				if (conexion != null)
				{
					// Closes the connection even though the caller supplied it.
					conexion.close();
				}
			}
			catch (Exception e)
			{}
		}
		// Empty map when none of the three lookups returns a row.
		return datosExtra;
	}        
    
	/**
	 * Método para obtener la configuración del informe
	 * @param idInforme
	 * @param conexion
	 * @return configuración del informe
	 * @throws SQLException
	 */
	public static Map getInformeConf ( String idInforme, Connection conexion ) throws SQLException {
		// Empty when LEER_PLAN_DET returns no rows. With several rows, the last row's values
		// remain.
		HashMap informeCfg = new HashMap();

		CallableStatement cs = null;
		ResultSet rs = null;	//Consulta

		try {
			cs = conexion.prepareCall("{? = call PKG_INFO.LEER_PLAN_DET(?)}");

			//Ponemos el tipo de salida de cada parámetro indicado con ?
			cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);	//Consulta (cursor)

			//Ponemos el valor de entrada de cada parámetro indicado con ?
			cs.setString(2, idInforme);

			//Ejecución de la llamada al procedimiento
			cs.executeUpdate();

			rs = (ResultSet) cs.getObject(1);

			//Recuperamos datos por columna
			while (rs.next()) { 
				//Obtenemos datos de informe para su envio al cliente
				informeCfg.put("INF_ID",rs.getString("INF_ID"));
				informeCfg.put("ETG_ID",rs.getString("ETG_ID"));
				informeCfg.put("INF_RUT",rs.getString("INF_RUT"));
				informeCfg.put("INF_DES",rs.getString("INF_DES"));
				informeCfg.put("INF_TIE_VAL",rs.getString("INF_TIE_VAL"));
				informeCfg.put("INF_TIP_PRO",rs.getString("INF_TIP_PRO"));
				informeCfg.put("INF_FIR_SIT",rs.getString("INF_FIR_SIT"));
				informeCfg.put("INF_PIE_CAR",rs.getString("INF_PIE_CAR"));
				informeCfg.put("INF_PIE_NOM_CAR",rs.getString("INF_PIE_NOM_CAR"));
				informeCfg.put("INF_PIE_APE_1_CAR",rs.getString("INF_PIE_APE_1_CAR"));
				informeCfg.put("INF_PIE_APE_2_CAR",rs.getString("INF_PIE_APE_2_CAR"));
				informeCfg.put("INF_NUM_COP",rs.getString("INF_NUM_COP"));
				informeCfg.put("INF_TIP_PER",rs.getString("INF_TIP_PER"));
				informeCfg.put("INF_TIP_EMI",rs.getString("INF_TIP_EMI"));
				informeCfg.put("INF_IMP_SAL",rs.getString("INF_IMP_SAL"));
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {}

			try {
				if (cs != null) {
					cs.close();
				}
			} catch (Exception e) {}
			try {
				if (conexion != null){
					// Closes the caller's connection as well.
					conexion.close();
				}
			} catch (Exception e) {}
		}

		return informeCfg; 
	}

	/**
	 * Returns one map per cursor row, in cursor order, or an empty list when there are no rows.
	 * Unlike getInformeConf, it also reads INF_TIP_INF.
	 */
	public static ArrayList getPlantillas () throws SQLException, NamingException {
		Connection conexion = null;
		ResultSet rs = null;
		CallableStatement cs = null;
		ArrayList al = new ArrayList();
		HashMap hm = new HashMap();
        
		try {
			conexion = getConnection(null);
			//Ejecución de la sentencia.
			cs = conexion.prepareCall("{? = call PKG_INFO.LEER_LOC_INFR_CONF()}");
			//Se informa el parámetro de salida.
			cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);	//Consulta (cursor)

			//Ejecución de la llamada al procedimiento
			cs.executeUpdate();

			rs = (ResultSet) cs.getObject(1);

			//Recuperamos datos por columna
			while (rs.next()) {
	 			//Obtenemos datos de informe para su envio al cliente
				hm.put("INF_ID",rs.getString("INF_ID"));
				hm.put("ETG_ID",rs.getString("ETG_ID"));
				hm.put("INF_RUT",rs.getString("INF_RUT"));
				hm.put("INF_DES",rs.getString("INF_DES"));
				hm.put("INF_TIE_VAL",rs.getString("INF_TIE_VAL"));
				hm.put("INF_TIP_PRO",rs.getString("INF_TIP_PRO"));
				hm.put("INF_FIR_SIT",rs.getString("INF_FIR_SIT"));
				hm.put("INF_PIE_CAR",rs.getString("INF_PIE_CAR"));
				hm.put("INF_PIE_NOM_CAR",rs.getString("INF_PIE_NOM_CAR"));
				hm.put("INF_PIE_APE_1_CAR",rs.getString("INF_PIE_APE_1_CAR"));
				hm.put("INF_PIE_APE_2_CAR",rs.getString("INF_PIE_APE_2_CAR"));
				hm.put("INF_NUM_COP",rs.getString("INF_NUM_COP"));
				hm.put("INF_TIP_PER",rs.getString("INF_TIP_PER"));
				hm.put("INF_TIP_EMI",rs.getString("INF_TIP_EMI"));
				hm.put("INF_IMP_SAL",rs.getString("INF_IMP_SAL"));
				hm.put("INF_TIP_INF",rs.getString("INF_TIP_INF"));
				// Each row is stored as a copy, and the working map is then cleared, so the next
				// row cannot alter entries already in the list.
				al.add((HashMap)hm.clone());
				hm.clear();
			}		
			return (al);
		} finally {
			try {
				if (rs != null){
					rs.close();
				}
			} catch (Exception e) {}

			try {
				if (cs != null){
					cs.close();
				}
			} catch (Exception e) {}

			try {
				if (conexion != null){
					conexion.close();
				}
			} catch (Exception e) {}
		}
	}
    
	public static String getRevision() {
		return "$Id: UtilInformes.java,v 3.3 2005/11/28 10:41:29 usuario_ejemplo Exp $";
	}
}
