package local.informes.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 *  Clase que gestiona el tipo de informe List.
 *
 * TODO Rediseñar esta clase con utilidades.
 */
public class Listados 
{
	/**
	 * Logger
	 */
	static	Logger	logger = Logger.getLogger(Listados.class.getName());
	
	/**
	 * Parametros del listado.
	 */
	HashMap parametros = null; // Objeto con parametros de informe
	
	/**
	 * Bandera para indicar si es o no un listado.
	 */
	boolean tipoListado = false; 
	
	/**
	 * Mapa con el conjunto de datos referentes al listado.
	 */
	HashMap mapaDatos = null;	
	
	/**
	 * Objeto con el documento de la plantilla del informe.
	 */
	private Document documento = null;
	
	
	private InterfaceSesionUsuario isu = null;
	
	/**
	 * Constructor.
	 * 
	 * @param doc		Documento de la plantilla del informe.
	 * @param mapaParametros	Mapa con los parametros del informe.
	 */
	public Listados(Document doc,Map mapaParametros)
	{
		// The parameter map must be a HashMap; any other Map implementation fails this cast.
		parametros = (HashMap) mapaParametros;
		documento = doc;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param doc		Documento de la plantilla del informe.
	 * @param mapaParametros	Mapa con los parametros del informe.
	 * @param isu		Sesion del usuario.
	 */
	public Listados(Document doc,Map mapaParametros,InterfaceSesionUsuario isu)
	{
		parametros = (HashMap) mapaParametros;
		documento = doc;
		this.isu = isu;
	}
	
	/**
	 * Dummy method.
	 * 
	 * @param dummy
	 */
	public void setDummy(String dummy)
	{
		if(logger.isDebugEnabled()) logger.debug("Dummy");
	}
	
	/**
	 * Permite generar un listado de subinformes.
	 * 
	 * @return		El mapa con la colecion de datos correspondiente ala plantilla o
	 * 				null en caso de no ser un tipo de Informe List.
	 * @throws InformesException
	 */
	public Map generaListado() throws InformesException
	{
		Subinformes si = new Subinformes();
		
		// Completar subinformes.
		int ret = creaSubinformesNivel0(si);
			
		// Code -3 has no branch of its own, so a parent query whose only row is all nulls ends in
		// InformesException ERINF0019. Without subreports the map is returned even when empty;
		// with them an empty map becomes null.
		if(ret == NO_ES_TIPO_LISTADO){
			return null;
		}
		else if(ret == TIENE_SUBINFORMES){
			completaSubInformes(si);
			completaMapaDatos(si);
			
			//Comprobar que el mapa no este vacio
			if(mapaDatos.isEmpty()) return null;
			else return mapaDatos;
		}
		else if(ret == NO_TIENE_SUBINFORMES){
			return mapaDatos;
		}
		else{
			throw new InformesException("ERINF0019");
		}		
	}
	
	private static int NO_ES_TIPO_LISTADO = -1;
	private static int TIENE_SUBINFORMES = 0;
	private static int NO_TIENE_SUBINFORMES = -2;
	private static int INFORME_PADRE_NO_RETORNA_REGISTROS = -3;
	
	/**
	 * Comprueba que el informe sea de tipo listado y en su caso, completa los subinformes de nivel0.
	 * 
	 * @param subinf				Mapa con subinformes (metodo prestado)
	 * @return						0 si es y tiene subinformes, -1 si no es, -2 si es y no tiene subinformes
	 * 								o -3 si la consulta del informe padre no devuelve registros.
	 * @throws InformesException 	en caso de algun error en la deteccion del tipo de informe.
	 */
	private int creaSubinformesNivel0(Subinformes subinf) throws InformesException
	{
		//Analizar informe
		AnalizaPlantillaInforme api = new AnalizaPlantillaInforme(documento);
		if(!api.esTipoListado()) 
			return NO_ES_TIPO_LISTADO;
				
		//Establecer tipo listado
		this.tipoListado = true;
		
		//Agregar los subinformes de nivel 0
		List listaSubinformes = api.obtenSubinformes();		
		int numeroSubinformes = listaSubinformes.size();
		
		AnalisisPlantillaInforme analisis = null ; 
		Rps rps = null; 
		for (int i = 0; i < numeroSubinformes; i++)
		{
			analisis = (AnalisisPlantillaInforme)listaSubinformes.get(i);
			rps = new Rps(analisis.obtenRuta(),null,null);
			// Children are registered with their parent's depth in completaSubInformes; root
			// subreports have no parent report and get -1.
			subinf.agregaRPS(rps,analisis.obtenAgrupacion(),-1);
		}
		
		//Ejecutar sql padre
		mapaDatos = new HashMap();
		String sql = api.obtenSQL();
		
		if(sql==null) //Sin SQL
			return (numeroSubinformes==0) ? NO_TIENE_SUBINFORMES : TIENE_SUBINFORMES; 
			
		sql=sql.trim();				
		List resultado = new ArrayList();
		
		 //Conffugurar los parametros de la plantilla por defecto.
		api.completaParametrosPlantilla(parametros);
							
		// Template defaults are put into parametros before substitution, so the query sees them.
		// The prefix test is case-sensitive after trimming; SQL starting with neither SELECT nor
		// PKG_ runs nothing and leaves resultado empty.
		if(sql.startsWith("SELECT"))
		{
			ManejadorSQL mns = new ManejadorSQL(sql,isu);
			
			if(logger.isInfoEnabled())
			{
				logger.info(parametros);
			}
			
			//Sustituir los parametros
			mns.sustituyeParametros(parametros);
						
			//La consulta tiene que devolver un unico registro.
			resultado = mns.ejecutaSQL();
		}
		else if(sql.startsWith("PKG_"))
		{			
			 // Rellenar los parametros de salida.
			 ManejadorPLSQL mnps = new ManejadorPLSQL(sql,true,isu);
			
			 //Sustituir los parametros
			 mnps.sustituyeParametros(parametros);
							 	
			 //La consulta tiene que devolver un unico registro.
			 resultado = mnps.ejecutaPLSQL();
		}
		
		// Only the first row is used. An empty result does not count as "no records"; that code is
		// returned only for a row whose values are all null.
		if(resultado.size()!=0)
		{
			//Agregar parametros a la union.
			HashMap mp = (HashMap) resultado.get(0);
			
			//Comprobar que la consulta ha devuelto algun campo no nulo.
			boolean vacio = true;
			
			Iterator it = mp.keySet().iterator();
			while(it.hasNext())
			{
				if(mp.get(it.next()) != null)
				{
					vacio = false;
					break;
				}	
			}
			
			// The parent row's columns become top-level keys of mapaDatos. Level-0 subreport
			// queries take their fields from this map, and their results are stored in it under
			// the subreport key, replacing any column of the same name.
			if(vacio)
			{
				logger.warn("La consulta del informe padre NO ha devuelto ningún registro.");
				return INFORME_PADRE_NO_RETORNA_REGISTROS;
			}
			else
				mapaDatos.putAll(mp);
		}		
		return (numeroSubinformes==0) ? NO_TIENE_SUBINFORMES : TIENE_SUBINFORMES;		
	}
	
	/**
	 * Completa los subinformes (nivel superior a 0) de todas las profundidades.
	 * 
	 * @param subinf				Mapa con los subinformes completados hasta 
	 * 								el directamente inferior (metodo prestado)
	 * @throws InformesException	en caso de error relativo a la baja de subinformes.
	 */
	private void completaSubInformes(Subinformes subinf) throws InformesException
	{
	 //Completar todos los subinformes...
		int prof;
		// Each pass handles the deepest level and registers the children found there one level
		// down. The loop repeats only while a pass raised the maximum depth, so it ends at the
		// first level with no further subreports. SQL is only prepared here (a PL/SQL call with
		// template parameters substituted, a SELECT as written); it runs in completaMapaDatos, where
		// the parameters of a SELECT are bound.
		do
		{
			prof = subinf.obtenProfundidadMaxima();
			
			//Obtener las claves subinformes (privadas del bucle)
			List listaClavesRPS = subinf.obtenClavesRPS(prof);
			Iterator it = listaClavesRPS.iterator();

			//Procesar la lista de claves	
			while(it.hasNext())
			{
				//Obtener el objeto REPORT
				String claveRps = (String) it.next();
				Rps rps = subinf.obtenRPS(claveRps,prof);
				
				//Obtener el analizador
				String ruta = rps.obtenRuta();						
				AnalizaPlantillaInforme api = new AnalizaPlantillaInforme(ruta);
				
				//Extraer los datos de interes (privados del bucle)
				List listaSubinformes = api.obtenSubinformes();	
				
				 //Conffugurar los parametros de la plantilla por defecto.
				api.completaParametrosPlantilla(parametros);
				
				//Obtener el sql.
				String sql = api.obtenSQL();	
				
				
				//Interpretar el sql
				if(sql!=null)
				{
					sql=sql.trim();
					if(sql.startsWith("SELECT"))
					{
						//Nuevo objeto rps con los datos necesarios: los parametros se ligan al ejecutarla.
						rps.asignaSQL(sql);
					}
					else if(sql.startsWith("PKG_"))
					{
						ManejadorPLSQL mnp = new ManejadorPLSQL(sql,true,isu);
						 //Sustituir los parametros
						mnp.sustituyeParametros(parametros);	
							
						//Nuevo objeto rps con los datos necesarios.
						rps.asignaSQL(mnp.damePLSQL());
					}
				}
									
				//Completar subinformes (siguientes)
				for (int i = 0; i < listaSubinformes.size(); i++)
				{
					Rps rpsNuevo = new Rps(((AnalisisPlantillaInforme)listaSubinformes.get(i)).obtenRuta(),claveRps,null);
					subinf.agregaRPS(rpsNuevo,((AnalisisPlantillaInforme)listaSubinformes.get(i)).obtenAgrupacion(),prof);				
				}
			}				
		}while(prof < subinf.obtenProfundidadMaxima());
	}
	
	/**
	 * Completa las colecciones de datos para todos los subinformes.
	 * 
	 * @param subinf				Mapa con los subinformes completados (metodo prestado)
	 * @throws InformesException	en caso de excepcion relativa a la ejecucion de las consultas sql.
	 */
	private void completaMapaDatos(Subinformes subinf) throws InformesException
	{
		//Obtener la profundidad maxima.
		int profMax = subinf.obtenProfundidadMaxima();
				
		// Levels run upward from 0 so each parent's result lists exist before their children are
		// attached to them.
		for (int prof = 0; prof <= profMax; prof++)
		{
			//Obtener el conjunto de claves para la profundidad actual.
			List listaClavesRPS = subinf.obtenClavesRPS(prof);
			Iterator it = listaClavesRPS.iterator();

			//Procesar la lista de claves	
			while(it.hasNext())
			{
				//Obtener la clave actual.
				String claveActual = (String) it.next();
				
				//Obtener el subinforme correspondiente.
				Rps rps = subinf.obtenRPS(claveActual,prof);
				Rps rpsClon = (Rps)rps.clon();
				
				/*
				 * En primer lugar, quiero conocer la clave de acceso al mapa de datos.
				 */
				 
				//Determinar el padre de rps.
				ArrayList listaPadres = new ArrayList(); // lista de padres en orden inverso
				ArrayList listaPadresOrdenado = new ArrayList();
				
				// Walks up prof parents. listaPadres holds the nearest parent first;
				// listaPadresOrdenado is its reverse, rebuilt at each step, so index 0 is the
				// level-0 root. E.g. at depth 2 with parent B whose parent is A, [B, A] becomes
				// [A, B].
				for (int i = 1; i <= prof; i++)
				{
					String p = rpsClon.obtenInformePadre();
					listaPadres.add(p);
					if(i<prof) rpsClon = subinf.obtenRPS(p,prof-i);
					listaPadresOrdenado.clear();
					for(int k=listaPadres.size();k>0;k--) 
						listaPadresOrdenado.add(listaPadres.get(k-1));
				}
				
				/*
				 * Obtenido el identificador de padre.
				 */		
				
				//Obtener el sql
				String sql = rps.obtenSQL();
				ManejadorSQL mn = null;
				ManejadorPLSQL mnp = null;
				
				// A subreport template without a query gets no rows.
				if(sql == null) continue;
				sql=sql.trim();	
				// Level-0 queries take their fields from the parent row held in mapaDatos and
				// store their result there under their own key.
				if(listaPadresOrdenado.isEmpty()){
					if(sql.startsWith("SELECT"))
					{
						mn = new ManejadorSQL(sql,isu);
						//Sustituir los parametros
						mn.sustituyeParametros(parametros);
						mn.sustituyeCampos(mapaDatos);	
						mapaDatos.put(claveActual,mn.ejecutaSQL());
					}
					else if(sql.startsWith("PKG_"))
					{
						mnp = new ManejadorPLSQL(sql,false,isu);
						 //Sustituir los parametros
						mnp.sustituyeCampos(mapaDatos);	
					
						mapaDatos.put(claveActual,mnp.ejecutaPLSQL());
					}	
				}else{
					
					//Recuperar la lista de datos padre.
					List lista = (List) mapaDatos.get(listaPadresOrdenado.get(0));
					
					//Quitar el padre raíz
					listaPadresOrdenado.remove(0);
					
					//A partir de la lista, colgar el subinforme padre...		
					topo(lista,listaPadresOrdenado,sql, claveActual);
				}
			}
		}
	}
	
	/**
	 * Metodo recursivo auxiliar para el procesamiento del mapa.
	 * 
	 * @param lista					List
	 * @param listaPadres			Lista de subinformes ordenados por prioridad
	 * 								a partir del subinforme principal.
	 * @param sql					Consulta sql de la plantilla de interes.					
	 * @param clave					Clave bajo la que se guarda el resultado.
	 * @throws InformesException	En caso de error.
	 */
	private void topo(List lista,List listaPadres,String sql,String clave) throws InformesException
	{
		ManejadorSQL mn = null;
		ManejadorPLSQL mnp = null;
		
		// listaPadres is cut only while handling the first row of each call; padre_activo is read
		// before the cut, and each row passes its own copy of the rest down, so every row of that
		// call follows the same keys.
		if(!listaPadres.isEmpty())
		{
			Iterator it = lista.iterator();
			List listaTmp = null;
			HashMap  mp = null;
			String padre_activo = (String)listaPadres.get(0);	
			boolean primera_vez = true;
			while(it.hasNext()) 
			{
				mp = (HashMap) it.next();
				listaTmp = (List) mp.get(padre_activo);	
				if(primera_vez) {
					listaPadres.remove(0);
					primera_vez=false;
				}
				topo(listaTmp,new ArrayList(listaPadres),sql,clave);	
			}
		}
		else
		{
			// At the target level each row map gets its own query, with that row's fields
			// substituted, and the result is stored in the row under clave; this is how child
			// results nest inside parent rows.
			Iterator it = lista.iterator();
			while(it.hasNext())
			{
				if(sql.startsWith("SELECT"))
				{
					mn = new ManejadorSQL(sql,isu);
					HashMap mapa = (HashMap) it.next();
					//Sustituir los parametros
					mn.sustituyeParametros(parametros);
					mn.sustituyeCampos(mapa);	
					mapa.put(clave,mn.ejecutaSQL());
				}
				else if(sql.startsWith("PKG_"))
				{
					mnp = new ManejadorPLSQL(sql,false,isu);
					 //Sustituir los parametros
					HashMap mapa = (HashMap) it.next();
					mnp.sustituyeCampos(mapa);	
				
					mapa.put(clave,mnp.ejecutaPLSQL());
				}
			}
		}			
	}
	
	public static String getRevision(){ return "$Id: Listados.java,v 2.6 2009/08/06 12:01:06 usuario_ejemplo Exp $";}
}
