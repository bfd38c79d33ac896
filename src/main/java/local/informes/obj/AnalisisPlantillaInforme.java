package local.informes.obj;

/**
 * Resultado del analisis de un subinforme de una plantilla: ruta de su plantilla y
 * campo del informe padre con sus datos (agrupacion).
 */
public class AnalisisPlantillaInforme 
{
	/**
	 * Ruta de la plantilla del subinforme, relativa a la ruta base de las plantillas.
	 */
	private String ruta = null;
	
	/**
	 * Campo del informe padre con los registros del subinforme.
	 */
	private String agrupacion = null;
	
	/**
	 * Constructor.
	 * 
	 * @param ruta			Ruta de la plantilla del subinforme.
	 * @param agrupacion	Campo con los registros del subinforme.
	 */
	public AnalisisPlantillaInforme(String ruta,String agrupacion)
	{
		this.ruta = ruta;
		this.agrupacion = agrupacion;
	}
	
	public String obtenRuta()
	{
		return ruta;
	}
	
	public String obtenAgrupacion()
	{
		return agrupacion;
	}
}
