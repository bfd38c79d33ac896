package local.informes.obj;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceTV;

import org.apache.log4j.Logger;

/**

 * A concrete <code>JRDataSource</code> implementation
 * where the data to be reported is read from a collection of <code>java.util.Map</code>
 *
 * 
 *  Clase para acceder a los datos del informe.
 * 
 */
public class ListMapDataSource 
	implements JRDataSource {

	/**
	 * The logger
	 */
	static	Logger	logger = Logger.getLogger(ListMapDataSource.class.getName());
	
	/*
	 * Parametro para el numero de registros
	 */
	public static final String PARAM_AGRU="CAM_MAX_NUM_REG";
	/**
	 * Campo de tipo List devuelto por la consulta.
	 */
	private List registros=null;
	
	/**
	 * Registro activo
	 */
	private Map registro_activo = null;
	
	/**
	 * Registro del informe padre
	 */
	private Map registro_padre = null;
	
	/**
	 * Número del registro activo
	 */
	private int registro_actual;
	
	/**
	 * Número de copias
	 */
	private int ncopias =1;	
	
	/**
	 * Número de copia actual
	 */
	private int copia_actual = 1;
		
	/**
	 * Total de registros
	 */
	private int total_registros;
	
	/**
	 * Flag de subinforme
	 */
	private boolean subinforme = false;
	
	/**
	 * Mapa con la lista de campos que proceden de otra tabla.
	 */
	private Map camOrigen=null;
	
	/**
	 * Objeto con la informacion de la sesion de usuario.
	 */
	private InterfaceSesionUsuario sUsu=null;
	
	/**
	 * Flag de previsualización
	 */
	public boolean previsualizacion = false;

	/**
	 * Constructor sin registros.
	 * 
	 * @param codigoIdioma	Codigo del idioma
	 * @param isu	Session del usuario
	 */
	public ListMapDataSource(String codigoIdioma,InterfaceSesionUsuario isu) 
	{
		// Empty source. The single null entry and a total of -1 make next() return true once with
		// no active record, so the report prints one row whose fields are all null; the second
		// call returns false.
		total_registros =-1;
		registros = new ArrayList();
		registros.add(null);
		camOrigen=new HashMap();
		sUsu=isu;
		this.codigoIdioma=codigoIdioma;
	}
	
	/**
  * Creates a JRDataSourse for a single <code>java.util.Map</code>.
  */
 public ListMapDataSource(String codigoIdioma,Map registro, boolean previsualizacion,InterfaceSesionUsuario isu) 
 {
  subinforme = false;
     
  this.previsualizacion = previsualizacion;
  
  total_registros = 1; 
  registro_actual = 0;
  
  // A null map is handled like the no-records constructor: one blank row instead of none.
  if (registro == null) 
  {
   	total_registros = -1;
  }    
     
  registros = new ArrayList();
  registros.add(registro);
   
  camOrigen=new HashMap();
  sUsu=isu;
  this.codigoIdioma=codigoIdioma;
 }
	
	
 /**
  * Creates a JRDataSourse for the collection given as a list of <code>java.util.Map</code>'s.
  */
 public ListMapDataSource(String codigoIdioma,List registros, boolean previsualizacion,InterfaceSesionUsuario isu) 
 {
    subinforme = false;
    
    this.previsualizacion = previsualizacion;
	  
    registro_actual = 0;
    
    // A null list yields one blank row, while an empty list yields none, because next() stops at
    // once on a total of 0.
    if (registros == null) 
    {
    	total_registros = -1; 
    }
    if(registros != null)
    {
     	total_registros = registros.size();
    }
	  this.registros = registros; 
   
	  camOrigen=new HashMap();
	  sUsu=isu;
	  this.codigoIdioma=codigoIdioma;
   }
	

	 /**
	  * Creates a JRDataSourse for the collection given as a list of <code>java.util.Map</code>'s,
	  * with the record of the parent report.
	  */
	 public ListMapDataSource(String codigoIdioma,List registros, Map registro_padre,InterfaceSesionUsuario isu) 
	 {
	    // This constructor leaves previsualizacion false; the parent map is read only by
	    // getFieldValue as a fallback.
	    subinforme = false;
	    registro_actual = 0;
	    
	    if (registros == null) 
	    {
	    	total_registros = -1; 
	    }
	    if(registros != null)
	    {
	     	total_registros = registros.size();
	    }
		  this.registros = registros; 
		  this.registro_padre = registro_padre;
		  camOrigen=new HashMap();
		  sUsu=isu;
		  this.codigoIdioma=codigoIdioma;
	  }
	
	
 public Map getRegistroActual()
 {
  return registro_activo;
 }
 
 public InterfaceSesionUsuario getSesionUsuario()
 {
   return sUsu;
 }
 
 public void setSubInforme()
 {
  subinforme = true;
 }

 	/**
   * Returns the value of a field in the current map and cast it to the class attached
   * to the field.
   */
	public Object getFieldValue(JRField field) throws JRException 
	{
		Object objValue = null;
		
		// With no active record, as in the blank row, every field is null. A field missing from
		// the active record is looked up in the parent record; with no parent record that gives a
		// single space, and if the parent lacks the field too the JRException reaches the caller.
		if(field != null && registro_activo != null)
		{
			try{			
				//Este metodo genera JRException si no existe el campo en el mapa.
				objValue = analizaValores(registro_activo,field);			
			}catch(JRException e)
			{
				objValue = analizaValores(this.registro_padre,field);
			}
		}	
		return objValue;
	}
	
	/**
	 * Obtiene el valor del campo en el registro indicado.
	 * <br>
	 * @param registro
	 * @param field
	 * @return
	 * @throws JRException
	 */
	private Object analizaValores(Map registro,JRField field)throws JRException
	{
		Object objValue = null;
		
		// A null record gives a one-space string rather than null; fields fall back to this when
		// there is no parent record.
		if(registro == null)
		{
			return " ";
		}
		
		// Every failure in this branch, the plain missing-field case included, is rethrown wrapped
		// as "Error al recuperar el valor", so getFieldValue also retries failed DES_ and ALL_
		// lookups against the parent record.
		if(!registro.containsKey(field.getName()))
		{
			//Campo Extra, empieza por DES_ o por ALL_
			try
			{
				
				if(field.getName().startsWith("DES_"))
				{
					objValue = campoPrefijado(registro,field,"DES_");			
					return objValue;
				}
				else if(field.getName().startsWith("ALL_"))
				{
					objValue = campoPrefijado(registro,field,"ALL_");			
					return objValue;
				}
				else
					throw new JRException("No existe el campo "+field.getName()+" en el mapa");
			}
			catch(Exception e)
			{
				throw new JRException("Error al recuperar el valor ",e);
			}
		}
		else
		{//Se obtiene el valor
			
			// The stored value is cast to the field's declared class, and a mismatch becomes a
			// JRException naming field and class. A null value passes through as null, and a
			// declared class not listed here yields null whatever the map holds.
			Class clazz = field.getValueClass();
			try
			{
				if (clazz.equals(java.lang.Boolean.class))
				{
					return (Boolean)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.Byte.class))
				{
					return (Byte)registro.get(field.getName());
				}
				else if (clazz.equals(java.util.Date.class))
				{
					return (Date)registro.get(field.getName());
				}
				else if (clazz.equals(java.sql.Timestamp.class))
				{
					return (Timestamp)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.Double.class))
				{
					return (Double)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.Float.class))
				{
					return (Float)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.Integer.class))
				{
					return (Integer)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.Long.class))
				{
					return (Long)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.Short.class))
				{
					return (Short)registro.get(field.getName());
				}
				else if (clazz.equals(java.math.BigDecimal.class))
				{
					return (BigDecimal)registro.get(field.getName());
				}
				else if (clazz.equals(java.lang.String.class))
				{
					return (String)registro.get(field.getName());
				}
			}
			catch(Exception e)
			{
				throw new JRException("Imposible obtener valor para el campo '" + field.getName() + "' de clase '" + clazz.getName() + "'", e);
			}
		}
		return objValue;
	}

	/**
	 * Increases the field position.
	 * 
	 * @return <code>true</code> if there is a next record, <code>false</code> otherwise.
	 */
	public boolean next() throws JRException 
	{
		// A total of -1 marks the blank-row case: report one row, then hit the zero check on the
		// next call.
		if (this.total_registros == -1) 
		{	 
			this.total_registros = 0;
			return true;
		}

		if (this.total_registros == 0)
		{
			return false;
		}
    
		// The first call always loads element 0; its copies come from the calls that follow.
		if( this.registro_actual==0 )
		{
			this.registro_actual++;
			try
			{
				this.registro_activo = (Map) this.registros.get(0);	 
			}catch(Exception e)
			{
				logger.warn("El registro no es un Map");
				return false;
			}
			return true;
		}
        
		// Each record is returned ncopias times, subreports only once. copia_actual is incremented
		// even when the test fails and is reset on advancing. Example with 2 records and 2 copies:
		// calls return rec0, rec0, rec1, rec1, then false.
		if (this.registro_actual<=this.total_registros)
		{
			if (copia_actual++ < ncopias && !subinforme)
			{
				return true;
			}	 
			else if( this.registro_actual++ < this.total_registros ) 
			{
				copia_actual = 1;
				try
				{
					// registro_actual was already advanced, so the record to load is at
					// registro_actual-1. A non-Map element or a list shorter than the size taken
					// at construction ends the iteration.
					this.registro_activo = (Map) this.registros.get(this.registro_actual-1);
				}catch(Exception e)
				{
					return false;
				}
				return true;
			}	 	
		}
		return false;
	}
 
	/**
	 * Establece el numero de copias; se ignoran valores menores o iguales a 0.
	 * 
	 * @param nc
	 */
	public void setCopias(int nc)
	{
		// Zero or negative counts keep the previous value, which starts at 1.
		if(nc <= 0)
		{
			return;
		}
		ncopias = nc;
	}
 
	/**
	 * Obtiene la descripcion del codigo de un campo con prefijo DES_ o ALL_.
	 * 
	 * @param registro
	 * @param field
	 * @param prefijo
	 * @return
	 * @throws JRException
	 */
	private String campoPrefijado(Map registro,JRField field,String prefijo)throws JRException
	{
		// El campo de origen es el que sigue al prefijo.
		String campoAsociado=field.getName().substring(prefijo.length(),field.getName().length());
		
		// For a field DES_X or ALL_X the code is read from field X of the same record; if X is
		// absent the result is an empty string.
		logger.debug("Procesando cam_id " + campoAsociado);
		
		// Primero comprobar que el registro contiene el campo origen.
		if(!registro.containsKey(campoAsociado))
		{
			//El campo origen no esta en el mapa, mostrar campo nulo
			return "";
		}
		else 
		{
			//El campo origen esta en el mapa, obtener valor para este campo.
			String valorCampo = (String) registro.get(campoAsociado);
			// The code must be a String, or the cast above fails and analizaValores rethrows the
			// error. A null code gives null.
			if(valorCampo==null) 
			{
				// null code: mostrar campo nulo
				return null;
			}
			else 
			{
				//Obtener descripcion del codigo
				
				//Obtener el tv del usuario actual.
				InterfaceTV oTV = (InterfaceTV) sUsu;
				
				//Obtener el origen de datos para este campo.
				String oDato=null;
				
				// The session object must also implement InterfaceTV. The DEF_COD origin is cached
				// per field in camOrigen, null included; a failed or null attribute lookup is not
				// cached and is retried on the next row.
				if(camOrigen.containsKey(campoAsociado)) oDato=(String) camOrigen.get(campoAsociado);
				else 
				{
					Map atribCam = null;
					try
					{
						atribCam=oTV.getAtributosCampo(campoAsociado);
					}catch(Exception e){logger.error("Error en getAtributosCampo.",e);}
					if(atribCam!=null) 
					{
						oDato=(String)atribCam.get("DEF_COD");
						camOrigen.put(campoAsociado,oDato);
					}
				}
				
				if(oDato==null){
					logger.warn("No existe origen de datos para el campo " +campoAsociado);
					return null;
				}
				
				String oDesc=null;
				
				//Obtener la descripcion asociada al codigo
				try
				{	
					// codigoIdioma must parse as an integer; a parse failure, like any lookup
					// error, becomes a JRException carrying only the message.
					oDesc=sUsu.getDesCod(oDato,valorCampo,new Integer(this.codigoIdioma));
					
					if(oDesc==null){ logger.warn("La descripción es null.");return null;}
				}
				catch(Exception e) {logger.error("Error en getElemento.",e);throw new JRException(e.getMessage());}
				
				// ALL_ joins code and description, e.g. code "A1" with description "Uno" gives "A1
				// - Uno"; DES_ returns the description alone.
				if(prefijo.equalsIgnoreCase("ALL_"))
					return valorCampo + " - " + oDesc;
				else	
					return oDesc;
			}
		}		
	}
	
	private String codigoIdioma=null;
	public String getCodigoIdioma()
	{
		return codigoIdioma;
	}
	
	public static String getRevision() {
		return "$Id: ListMapDataSource.java,v 2.6 2009/06/10 10:53:10 usuario_ejemplo Exp $";
	}
}
