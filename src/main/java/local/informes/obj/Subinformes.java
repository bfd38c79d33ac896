package local.informes.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Subinformes de un listado por profundidad: en cada profundidad, los objetos Rps
 * por su clave (la agrupacion), en el orden en que se agregan.
 */
public class Subinformes 
{
	/**
	 * Lista de mapas (clave, Rps), uno por profundidad.
	 */
	private ArrayList niveles = new ArrayList();
	
	/**
	 * Agrega un subinforme en la profundidad siguiente a la de su padre.
	 * 
	 * @param rps				Subinforme.
	 * @param agrupacion		Clave del subinforme.
	 * @param profundidadPadre	Profundidad del padre (-1 para los de nivel 0).
	 */
	public void agregaRPS(Rps rps,String agrupacion,int profundidadPadre)
	{
		int prof = profundidadPadre + 1;
		while(niveles.size() <= prof)
			niveles.add(new LinkedHashMap());
		((LinkedHashMap)niveles.get(prof)).put(agrupacion,rps);
	}
	
	/**
	 * @return		La profundidad maxima, o -1 si no hay subinformes.
	 */
	public int obtenProfundidadMaxima()
	{
		return niveles.size() - 1;
	}
	
	/**
	 * @param prof	Profundidad.
	 * @return		Lista de claves de los subinformes de esa profundidad.
	 */
	public List obtenClavesRPS(int prof)
	{
		return new ArrayList(((LinkedHashMap)niveles.get(prof)).keySet());
	}
	
	/**
	 * @param clave		Clave del subinforme.
	 * @param prof		Profundidad.
	 * @return			El subinforme.
	 */
	public Rps obtenRPS(String clave,int prof)
	{
		return (Rps)((LinkedHashMap)niveles.get(prof)).get(clave);
	}
}
