package local.informes.obj;

import net.sf.jasperreports.engine.JasperReport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Agrupación de características de una plantilla.
 * 
 */
public class Plantilla implements Serializable {
	
	private String id;
	private String validez;
	private String copias;
	private String entidad;
	private String nombre;
	private String sufijoIdioma;
	private String codigoSufijoIdioma;
	private String descripcion;
	private String lugarFirma = null;
	private String cargoFirma = null;
	private String nombreFirma = null;
	private String ape1Firma = null;
	private String ape2Firma = null;
	private String tipoProcesamiento;
	private String tipoPersonalizacion;
	private String tipoEmision = null;
	private String impresora = null;
	
	private boolean tieneCamposOParametros = false;
	private HashMap camposDolarF = null;
	private HashMap parametrosDolarP = null;
	
	private HashMap parametros = new HashMap();
	
	private JasperReport plantillaCompilada;
	
	/**
	 * Crea una copia de la plantilla que comparte la plantilla compilada y
	 * tiene los mapas de campos y parámetros vacíos.
	 * 
	 * @return la copia de la plantilla
	 */
	public Object cuasiClon(){
		Plantilla p = new Plantilla();
		
		p.setApe1Firma(ape1Firma);
		p.setApe2Firma(ape2Firma);
		p.setCargoFirma(cargoFirma);
		p.setCopias(copias);
		p.setDescripcion(descripcion);
		p.setEntidad(entidad);
		p.setID(id);
		p.setImpresora(impresora);
		p.setLugarFirma(lugarFirma);
		p.setNombre(nombre);
		p.setSufijoIdioma(sufijoIdioma);
		p.setCodigoSufijoIdioma(codigoSufijoIdioma);
		p.setNombreFirma(nombreFirma);
		p.setPlantillaCompilada(plantillaCompilada);
		p.setTieneCamposOParametros(tieneCamposOParametros);
		p.setTipoEmision(tipoEmision);
		p.setTipoPersonalizacion(tipoPersonalizacion);
		p.setTipoProcesamiento(tipoProcesamiento);
		p.setValidez(validez);
		
		p.setCamposDolarF(new HashMap());
		p.setParametrosDolarP(new HashMap());
		
		return p;
	}
	
	/**
	 * Metemos el ID del informe.
	 * 
	 * @param id String id informe
	 */
	public void setID(String id){
		this.id=id;
	}
	
	/**
	 * Metemos el tiempo de validez. 
	 * 
	 * @param val String tiempo de validez
	 */
	public void setValidez(String val){  
		this.validez=val;	
	}

	/**
	 * Metemos el Número de copias del informe.
	 * 
	 * @param cop String número de copias
	 */
	public void setCopias(String cop){
		this.copias=cop;
	}

	/**
	 * Metemos el Lugar de firma.
	 * 
	 * @param lfir String lugar de firma
	 */
	public void setLugarFirma(String lfir){
		this.lugarFirma=lfir;
	}

	/**
	 * Metemos el Cargo al que pertenecen las firmas.
	 * 
	 * @param cfir String cargo
	 */
	public void setCargoFirma(String cfir){
		this.cargoFirma=cfir;
	}

	/**
	 * Metemos el Nombre de quien firma
	 * 
	 * @param nfir String nombre de quien firma
	 */
	public void setNombreFirma(String nfir){
		this.nombreFirma=nfir;
	}

	/**
	 * Metemos el Primer apellido de quien firma.
	 * 
	 * @param a1fir String primer apellido de quien firma
	 */
	public void setApe1Firma(String a1fir){
		this.ape1Firma=a1fir;
	}
	
	/**
	 * Metemos el Segundo apellido de quien firma.
	 * 
	 * @param a2fir String  segundo apellido de quien firma
	 */
	public void setApe2Firma(String a2fir){
		this.ape2Firma=a2fir;
	}

	/**
	 * Metemos el Tipo de procesamiento.
	 * 
	 * @param tp String tipo de procesamento
	 */
	public void setTipoProcesamiento(String tp){
		this.tipoProcesamiento=tp;
	} 

	/**
	 * Metemos el Tipo de personalizacion.
	 * 
	 * @param tper String tipo de personalización
	 */
	public void setTipoPersonalizacion(String tper){
		this.tipoPersonalizacion=tper;
	}

	/**
	 * Metemos el Tipo de emisión.
	 * 
	 * @param te String tipo de emisión
	 */
	public void setTipoEmision(String te){
		this.tipoEmision=te;
	}

	/**
	 * Metemos las impresoras donde se imprime.
	 * 
	 * @param impre String listado de las impresoras involucradas
	 */
	public void setImpresora(String impre){
		this.impresora=impre;
	}

	/**
	 * Metemos el valor de la Entidad.
	 * 
	 * @param e String entidad
	 */
	public void setEntidad(String e){
		this.entidad=e;
	}
	
	/**
	 * Metemos el valor de la Nombre de la plantilla.
	 * 
	 * @param n String de la plantilla
	 */
	public void setNombre(String n){
		this.nombre=n;
	}
	
	/**
	 * Sufijo del idioma.
	 * 
	 * @param s
	 */
	public void setSufijoIdioma(String s){
		this.sufijoIdioma=s;
	}

	/**
	 * Código sufijo del idioma.
	 * 
	 * @param c
	 */
	public void setCodigoSufijoIdioma(String c){
		this.codigoSufijoIdioma=c;
	}
	
	/**
	 * Metemos el valor de la descripción.
	 * 
	 * @param d String Descripción
	 */
	public void setDescripcion(String d){
		this.descripcion=d;
	}
	
	public void setPlantillaCompilada(JasperReport jr){
		plantillaCompilada = jr;
	}
	
	public void setTieneCamposOParametros(boolean tl){
		tieneCamposOParametros = tl;
	}
	
	public void setCamposDolarF(HashMap hm){
		camposDolarF = hm;
	}
	public void setParametrosDolarP(HashMap hm){
		parametrosDolarP = hm;
	}

	/**
	 * Devuelve el ID.
	 * 
	 * @return ID String
	 */
	public String getID(){
		return this.id;
	}
	
	/**
	 * Devuelve el valor de la validez.
	 * 
	 * @return valor de la validez String
	 */
	public String getValidez(){ 
		return validez;	
	}

	/**
	 * Devuelve el valor de las copias.
	 * 
	 * @return valor de las copias String 
	 */
	public String getCopias(){
		return copias;
	}
	
	/**
	 * Devuelve la Primera parte de la clave de la plantilla.
	 * 
	 * @return valor Primera parte de la clave de la plantilla String
	 */
	public String getEntidad(){
		return entidad;
	}
	
	/**
	 * Devuelve la Segunda parte de la clave de la plantilla.
	 * 
	 * @return valor Segunda parte de la clave de la plantilla String
	 */
	public String getNombre(){
		return nombre;
	}

	/**
	 * Sufijo del idioma.
	 * 
	 * @return String 
	 */
	public String getSufijoIdioma(){
		return this.sufijoIdioma;
	}

	/**
	 * Código sufijo del idioma.
	 * 
	 * @return String 
	 */
	public String getCodigoSufijoIdioma(){
		return this.codigoSufijoIdioma;
	}
	

	/**
	 * Devuelve el valor de la Descripción.
	 * 
	 * @return valor de la descripción String
	 */
	public String getDescripcion(){
		return this.descripcion;
	}
	
	/**
	 * Compone la clave a partir de la entidad y el nombre.
	 * 
	 * @return Clave Dos campos separados por '/'
	 */
	public String getClave(){
		return entidad+"/"+nombre;
	}

	/**
	 * Devuelve el valor del Lugar de firma.
	 * 
	 * @return valor del lugar de firma String
	 */
	public String getLugarFirma(){
		return lugarFirma;
	}

	/**
	 * Devuelve el valor del Cargo que firma.
	 * 
	 * @return valor del cargo que firma String
	 */
	public String getCargoFirma(){
		return cargoFirma;
	}

	/**
	 * Devuelve el valor del Nombre de quien firma.
	 * 
	 * @return valor del nombre quien firma String
	 */
	public String getNombreFirma(){
		return nombreFirma;
	}

	/**
	 * Devuelve el valor de las Impresoras.
	 * 
	 * @return valor de las impresoras String
	 */
	public String getImpresora(){
		return impresora;
	}

	/**
	 * Devuelve el valor del Primer apellido de quien firma.
	 * 
	 * @return valor del primer apellido quien firma String
	 */
	public String getApe1Firma(){
		return ape1Firma;
	}

	/**
	 * Devuelve el valor del Segundo apellido de quien firma.
	 * 
	 * @return valor del segundo apellido de quien firma String 
	 */
	public String getApe2Firma(){
		return ape2Firma;
	}

	/**
	 * Devuelve el Tipo de procesamiento.
	 * 
	 * @return valor del tipo de procesamiento String 
	 */
	public String getTipoProcesamiento(){
		return tipoProcesamiento;
	}
	
	/**
	 * Devuelve el valor de la Tipo de emisión.
	 * 
	 * @return valor de la tipo de emisión String 
	 */
	public String getTipoEmision(){
		return tipoEmision;
	}
	
	/**
	 * Devuelve el valor de los Parámetros.
	 * 
	 * @return Map
	 */
	public Map getParametros(){
		parametros.put("CAM_ADM_PLA_SIT",lugarFirma);
		parametros.put("CAM_ADM_PLA_FIR_CAR",cargoFirma);
		parametros.put("CAM_ADM_PLA_NOM_FIR",nombreFirma);
		parametros.put("CAM_ADM_PLA_FIR_AP1",ape1Firma);
		parametros.put("CAM_ADM_PLA_FIR_AP2",ape2Firma);
		return parametros;
	}
	
	/**
	 * Devuelve la Plantilla compilada JasperReport.
	 * 
	 * @return valor de la Plantilla compilada JasperReport
	 */
	public JasperReport getPlantillaCompilada(){
		return plantillaCompilada;
	}	
	
	/**
	 * Comprueba si contiene parámetros de firma (no campos).
	 * 
	 * @return boolean
	 */
	public boolean hayParametros(){
		if(lugarFirma!=null || cargoFirma!=null || nombreFirma!=null
			|| ape1Firma!=null || ape2Firma!=null){
			return true;
		}
		return false;
	}
	
	public boolean getTieneCamposOParametros(){
		return tieneCamposOParametros;
	}
	
	public HashMap getCamposDolarF(){
		return camposDolarF;
	}
	public HashMap getParametrosDolarP(){
		return parametrosDolarP;
	}

	/**
	 * Devuelve la información contenida en la plantilla como String.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer bs = new StringBuffer();
		bs.append("\nIdentificador de la plantilla (INF_ID): " + id);
		bs.append("\nSufijo idioma : " + sufijoIdioma);
		bs.append("\nCodigo sufijo idioma : " + codigoSufijoIdioma);
		bs.append("\nEntidad : " + entidad);
		bs.append("\nNombre : " + nombre);
		bs.append("\nRuta completa a la plantilla (entidad + INF_RUT): "+getClave());
		bs.append("\nTipo procesamiento (INF_TIP_PRO): "+tipoProcesamiento);
		bs.append("\nDescripción (INF_DES): "+descripcion);
		bs.append("\nTiempo de validez (INF_TIE_VAL): "+validez);
		bs.append("\nNúmero de copias (INF_NUM_COP): "+copias);
		bs.append("\nTipo de personalización (INF_TIP_PER): "+tipoPersonalizacion);
		bs.append("\nTipo de emisión (INF_TIP_EMI): "+tipoEmision);
		bs.append("\nImpresoras de salida (INF_IMP_SAL): "+impresora);
		bs.append("\nLugar donde se firma (INF_FIR_SIT): "+lugarFirma);
		bs.append("\nCargo que firma (INF_PIE_CAR): "+cargoFirma);
		bs.append("\nNombre del cargo (INF_PIE_NOM_CAR): "+nombreFirma);
		bs.append("\nPrimer apellido (INF_PIE_APE_1_CAR): "+ape1Firma);
		bs.append("\nSegundo apellido (INF_PIE_APE_2_CAR): "+ape2Firma);
		bs.append("\nTiene campos o parámetros: "+tieneCamposOParametros);
		return bs.toString();
	}

	/**
	 * Obtiene el número de versión.
	 * 
	 * @return String
	 */
	public static String getRevision(){
		return "$Id: Plantilla.java,v 2.5 2005/09/29 13:21:54 usuario_dos Exp $";
	}
}
