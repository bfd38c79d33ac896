package local.informes.obj;

/**
 * Subinforme de un listado (Report Sub): ruta de su plantilla, clave del subinforme
 * padre y sentencia SQL (sus parametros se ligan al ejecutarla) o llamada PL/SQL (con los
 * parametros ya sustituidos).
 */
public class Rps 
{
	/**
	 * Ruta de la plantilla, relativa a la ruta base de las plantillas.
	 */
	private String ruta = null;
	
	/**
	 * Clave del subinforme padre (null en los de nivel 0).
	 */
	private String informePadre = null;
	
	/**
	 * Sentencia SQL del subinforme.
	 */
	private String sql = null;
	
	/**
	 * Constructor.
	 * 
	 * @param ruta			Ruta de la plantilla del subinforme.
	 * @param informePadre	Clave del subinforme padre.
	 * @param sql			Sentencia SQL.
	 */
	public Rps(String ruta,String informePadre,String sql)
	{
		this.ruta = ruta;
		this.informePadre = informePadre;
		this.sql = sql;
	}
	
	/**
	 * Devuelve una copia del subinforme.
	 * 
	 * @return		Objeto Rps con los mismos datos.
	 */
	public Object clon()
	{
		return new Rps(ruta,informePadre,sql);
	}
	
	public String obtenRuta()
	{
		return ruta;
	}
	
	public String obtenInformePadre()
	{
		return informePadre;
	}
	
	public String obtenSQL()
	{
		return sql;
	}
	
	public void asignaSQL(String sql)
	{
		this.sql = sql;
	}
}
