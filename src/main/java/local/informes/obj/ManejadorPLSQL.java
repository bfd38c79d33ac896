package local.informes.obj;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import local.informes.util.UtilInformes;
import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.fecha.Fecha;

import org.apache.log4j.Logger;

public class ManejadorPLSQL {
	static Logger logger = Logger.getLogger(ManejadorPLSQL.class.getName());
	private String cadenaPLSQL;
	private HashMap mapaPLSQL;
	private InterfaceSesionUsuario isu = null;
	/**
	 * Constructor preparado para cadenas del tipo de las funciones de PL/SQL.
	 * 
	 * @param cadena
	 *        String que contiene el nombre de la función de PL/SQL y sus
	 *        argumentos con sus correspondientes tipos.
	 * @param validarPLSQL
	 *        Indica si se valida la sintaxis de la cadena.
	 */
	public ManejadorPLSQL(String cadena, boolean validarPLSQL) throws InformesException {
		cadenaPLSQL = new String(cadena);
		mapaPLSQL = new HashMap();
		if(validarPLSQL){
			validaSintaxis(mapaPLSQL);
		} else {
			rellenaMapaPLSQL();
		}
	}
	/**
	 * Constructor preparado para cadenas del tipo de las funciones de PL/SQL.
	 * 
	 * @param cadena
	 *        String que contiene el nombre de la función de PL/SQL y sus
	 *        argumentos con sus correspondientes tipos.
	 * @param validarPLSQL
	 *        Indica si se valida la sintaxis de la cadena.
	 * @param isu
	 *        Sesión del usuario con la que se obtiene la conexión.
	 */
	public ManejadorPLSQL(String cadena, boolean validarPLSQL, InterfaceSesionUsuario isu) throws InformesException {
		cadenaPLSQL = new String(cadena);
		mapaPLSQL = new HashMap();
		this.isu = isu;
		if(validarPLSQL){
			validaSintaxis(mapaPLSQL);
		} else {
			rellenaMapaPLSQL();
		}
	}
	/**
	 * Este método sustituye los argumentos por los valores contenidos en la
	 * cadena de argumentos.
	 * 
	 * @param valores
	 *        Map con los valores de los argumentos de la función.
	 */
	public void sustituyeParametros(Map valores) throws InformesException{
		sustituyeArgumentos("$P(",valores);
	}
	/**
	 * Este método sustituye los modificadores de campo por los valores
	 * contenidos en la cadena de argumentos.
	 * 
	 * @param valores
	 *        Map con los valores de los argumentos de la función.
	 */
	public void sustituyeCampos(Map valores) throws InformesException{
		sustituyeArgumentos("$F(",valores);
	}
	/**
	 * Sustituye parámetros.
	 */
	private void sustituyeArgumentos(String prefijo, Map valores) throws InformesException{
		ArrayList lista = (ArrayList)mapaPLSQL.get("ARGS");
		if(lista == null) return;
		for(int i=0; i<lista.size(); i++){
			String argumento = (String)lista.get(i);
			if(argumento.indexOf(prefijo) != -1){
				lista.set(i,(String)valores.get(argumento.substring(argumento.indexOf(prefijo)+prefijo.length(),argumento.indexOf(')'))));
			}
		}
	}
	/**
	 * Método que ejecuta la función de PL/SQL y devuelve el resultado.
	 * 
	 * @return List Resultado de la ejecución de la función PL/SQL.
	 */
	public List ejecutaPLSQL() throws InformesException{
		Connection conexion = null;
		ResultSet rs = null;
		CallableStatement cs = null;
		List salida = new ArrayList();
		Map mSalida = new HashMap();
		try{
			String paquete = (String)mapaPLSQL.get("PAQUETE");
			String funcion = (String)mapaPLSQL.get("FUNCION");
			ArrayList listaTipos = (ArrayList)mapaPLSQL.get("TIPOS");
			ArrayList listaArgumentos = (ArrayList)mapaPLSQL.get("ARGS");
			String cadenaConexion = "{? = call "+paquete+"."+funcion;
			String cadenaArgs = "(";
			// CADENA PARA CONEXIÓN
			if(listaTipos == null) listaTipos = new ArrayList();
			int tam = listaTipos.size();
			while(tam > 0){
				cadenaArgs += "?";
				tam--;
				if(tam > 0){
					cadenaArgs += ", ";
				}
			}
			cadenaConexion += cadenaArgs+")}";
			// CONEXIÓN A LA BASE DE DATOS
			conexion = UtilInformes.getConnection(isu);
			if(logger.isDebugEnabled()){
				logger.debug("LLamada "+cadenaConexion);
			}
			cs = conexion.prepareCall(cadenaConexion);
			// Registro los parámetros de salida (cursor de Oracle)
			cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
			// Cargo los parámetros de entrada
			if(logger.isDebugEnabled()){
				logger.debug("Tipos "+listaTipos);
				logger.debug("Parametros "+listaArgumentos);
			}
			for(int k=0; k<listaTipos.size(); k++){
				String tipoParam = (String)listaTipos.get(k);
				if(logger.isDebugEnabled()){
					logger.debug("Parámetro "+(k+2));
					logger.debug("Tipo "+tipoParam);
					logger.debug("Valor "+listaArgumentos.get(k));
				}
				String valor = (String)listaArgumentos.get(k);
				if("null".equalsIgnoreCase(valor)) valor = null;
				if(tipoParam.equalsIgnoreCase("A") || tipoParam.equalsIgnoreCase("N")){
					if(logger.isDebugEnabled()){
						logger.debug("cs.setString("+(k+2)+","+valor+")");
					}
					cs.setString(k+2,valor);
				}
				else if(tipoParam.equalsIgnoreCase("F")){
					Fecha f = null;
					if(valor != null){
						f = new Fecha(valor);
						cs.setTimestamp(k+2,f.fecha2Timestamp());
					}
					else{
						cs.setTimestamp(k+2,null);
					}
				}
			}
			// Ejecuto la función de PL/SQL
			cs.executeUpdate();
			rs = (ResultSet)cs.getObject(1);
			ResultSetMetaData rsmd = rs.getMetaData();
			int numeroColumnas = rsmd.getColumnCount();
			ArrayList nombres = new ArrayList();
			ArrayList tipos = new ArrayList();
			for(int j=1; j<=numeroColumnas; j++){
				nombres.add(rsmd.getColumnName(j));
				tipos.add(rsmd.getColumnTypeName(j));
			}
			while(rs.next()){
				mSalida = new HashMap();
				for(int j=1; j<=numeroColumnas; j++){
					String tipoCol = (String)tipos.get(j-1);
					if(tipoCol.equals("DATE") || tipoCol.equals("TIMESTAMP")){
						mSalida.put(nombres.get(j-1),rs.getTimestamp(j));
					}
					else{
						mSalida.put(nombres.get(j-1),rs.getString(j));
					}
				}
				salida.add(mSalida);
			}
			/* Si no hay filas, se devuelve un único mapa con todas las
			 * columnas a null.
			 */
			if(salida.isEmpty()){
				mSalida = new HashMap();
				for(int j=0; j<numeroColumnas; j++){
					mSalida.put(nombres.get(j),null);
				}
				salida.add(mSalida);
			}
			return salida;
		}
		catch(Exception e){
			logger.error("Error ejecutando PL/SQL.",e);
			throw new InformesException();
		}
		finally{
			// Cierro el conjunto de resultados, la llamada y la conexión
			try{
				if(rs != null) rs.close();
			}
			catch(Exception ee){};
			try{
				if(cs != null) cs.close();
			}
			catch(Exception ee){};
			try{
				if(conexion != null) conexion.close();
			}
			catch(Exception eee){};
		}
	}
	/**
	 * Da la cadena de texto asociada al PL/SQL.
	 * 
	 * @return String
	 */
	public String damePLSQL(){
		if(mapaPLSQL.isEmpty()){
			return cadenaPLSQL;
		}
		else{
			String retorno = (String)mapaPLSQL.get("PAQUETE")+"."+
				(String)mapaPLSQL.get("FUNCION")+"=";
			// CADENA PARA LOS ARGUMENTOS
			ArrayList listaTipos = (ArrayList)mapaPLSQL.get("TIPOS");
			ArrayList listaArgumentos = (ArrayList)mapaPLSQL.get("ARGS");
			String cadenaArgs = "(";
			int tam = 0;
			while(tam < listaTipos.size()){
				cadenaArgs += (String)listaArgumentos.get(tam)+"-"+(String)listaTipos.get(tam);
				tam++;
				if(tam < listaTipos.size()){
					cadenaArgs += ",";
				}
			}
			cadenaArgs += ")";
			retorno += cadenaArgs;
			return retorno;
		}
	}
	/**
	 * Rellena el mapa con los datos de manera básica (sin validaciones).
	 */
	private void rellenaMapaPLSQL(){
		// OBTENGO EL NOMBRE DEL PAQUETE Y DE LA FUNCIÓN
		String paqueteYFuncion = cadenaPLSQL.substring(0,cadenaPLSQL.indexOf('='));
		StringTokenizer stk = new StringTokenizer(paqueteYFuncion,".");
		mapaPLSQL.put("PAQUETE",stk.nextToken());
		mapaPLSQL.put("FUNCION",stk.nextToken());
		// OBTENGO LOS ARGUMENTOS Y SUS TIPOS
		String argumentosYtipos = cadenaPLSQL.substring(cadenaPLSQL.indexOf('(')+1,cadenaPLSQL.lastIndexOf(')'));
		logger.info("Cadena a mostrar = "+argumentosYtipos);
		if(argumentosYtipos.length() == 0){
			mapaPLSQL.put("ARGS",new ArrayList());
			mapaPLSQL.put("TIPOS",new ArrayList());
			return;
		}
		stk = new StringTokenizer(argumentosYtipos,",");
		ArrayList listaArgs = new ArrayList();
		ArrayList listaTipos = new ArrayList();
		int i = 0;
		do{
			/* LOS ARGUMENTOS PUEDEN CONTENER EL SEPARADOR "-", POR LO QUE SE
			 * UNEN TODOS LOS TROZOS SALVO EL ÚLTIMO, QUE ES EL TIPO */
			StringTokenizer stk2 = new StringTokenizer(stk.nextToken(),"-");
			String Argus = "";
			int numTokens = stk2.countTokens();
			for(int xx=1;xx<numTokens;xx++){
				Argus += stk2.nextToken();
				if(xx<numTokens-1){	Argus += "-"; }
			}
			listaArgs.add(i,Argus);
			listaTipos.add(i,stk2.nextToken());
			i++;
		}
		while(stk.hasMoreElements());
		mapaPLSQL.put("ARGS",listaArgs);
		mapaPLSQL.put("TIPOS",listaTipos);
	}
	/**
	 * Checkea la sintaxis de la función de PL/SQL según la normativa que
	 * deben cumplir las cadenas de PL/SQL.
	 * 
	 * Si alguna parte de la cadena a interpretar no supera la normativa se
	 * lanza una excepción.
	 * 
	 * @param mapa
	 *        HashMap que se rellena una vez que pasa todas las validaciones con
	 *        los datos necesarios para obtener el nombre del paquete y de la
	 *        función, y los argumentos con su tipo (estos últimos en ArrayList).
	 */
	private void validaSintaxis(HashMap mapa) throws InformesException{
		try{
			// OBTENGO EL NOMBRE DEL PAQUETE
			String paquete = cadenaPLSQL.substring(0,cadenaPLSQL.indexOf('.')).trim();
			if(paquete.length() > 30){
				if(logger.isDebugEnabled()){
					logger.debug("El nombre del paquete excede la longitud máxima: 30");
				}
				throw new InformesException();
			}
			else if(!paquete.startsWith("PKG_")){
				if(logger.isDebugEnabled()){
					logger.debug("El nombre del paquete PL/SQL debe comenzar por \"PKG_\"");
				}
				throw new InformesException();
			}
			// OBTENGO EL NOMBRE DE LA FUNCIÓN
			String funcion = cadenaPLSQL.substring(cadenaPLSQL.indexOf('.')+1,cadenaPLSQL.indexOf('=')).trim();
			if(funcion.length() > 30){
				if(logger.isDebugEnabled()){
					logger.debug("El nombre de la función PL/SQL paquete excede la longitud máxima: 30");
				}
				throw new InformesException();
			}
			// OBTENGO LOS ARGUMENTOS Y SUS TIPOS
			String argumentosYtipos = cadenaPLSQL.substring(cadenaPLSQL.indexOf('=')+1).trim();
			argumentosYtipos = argumentosYtipos.substring(argumentosYtipos.indexOf('(')+1,argumentosYtipos.lastIndexOf(')')).trim();
			if(argumentosYtipos.length() == 0){
				mapa.put("PAQUETE",paquete);
				mapa.put("FUNCION",funcion);
				mapa.put("ARGS",new ArrayList());
				mapa.put("TIPOS",new ArrayList());
				return;
			}
			else if(argumentosYtipos.length() < 7 || argumentosYtipos.indexOf('$') == -1 ||
				argumentosYtipos.indexOf("-") == -1){
				if(logger.isDebugEnabled()){
					logger.debug("Argumentos incorrectos: \""+argumentosYtipos+"\"");
				}
				throw new InformesException();
			}
			StringTokenizer stk = new StringTokenizer(argumentosYtipos,",");
			ArrayList listaArgs = new ArrayList();
			ArrayList listaTipos = new ArrayList();
			do{
				String argumentoYtipo = stk.nextToken();
				String argumento = argumentoYtipo.substring(argumentoYtipo.indexOf('$'),argumentoYtipo.indexOf(')')+1);
				String tipo = argumentoYtipo.substring(argumentoYtipo.lastIndexOf('-')+1).trim();
				if(argumento.length() < 5){
					if(logger.isDebugEnabled()){
						logger.debug("Argumento incorrecto: \""+argumento+"\"");
					}
					throw new InformesException();
				}
				else if(!(argumento.startsWith("$P(") || argumento.startsWith("$F("))){
					if(logger.isDebugEnabled()){
						logger.debug("Argumento incorrecto: \""+argumento+"\"");
					}
					throw new InformesException();
				}
				if(tipo.length() != 1){ // debe ser 'A', 'N' o 'F'
					if(logger.isDebugEnabled()){
						logger.debug("Tipo incorrecto: \""+tipo+"\"");
					}
					throw new InformesException();
				}
				else if(!tipo.equalsIgnoreCase("A") && !tipo.equalsIgnoreCase("N") &&
					!tipo.equalsIgnoreCase("F")){
					if(logger.isDebugEnabled()){
						logger.debug("Tipo incorrecto: \""+tipo+"\"");
					}
					throw new InformesException();
				}
				listaArgs.add(argumento);
				listaTipos.add(tipo);
			}
			while(stk.hasMoreTokens());
			mapa.put("PAQUETE",paquete);
			mapa.put("FUNCION",funcion);
			mapa.put("ARGS",listaArgs);
			mapa.put("TIPOS",listaTipos);
		}
		catch(StringIndexOutOfBoundsException ae){
			logger.error("La cadena PL/SQL está mal construída: \""+cadenaPLSQL+"\"");
			throw new InformesException();
		}
	}
	/**
	 * Obtiene el número de versión.
	 * 
	 * @return String
	 */
	public static String getRevision(){
		return "$Id: ManejadorPLSQL.java,v 2.8 2011/01/03 08:05:38 usuario_uno Exp $";
	}
}
