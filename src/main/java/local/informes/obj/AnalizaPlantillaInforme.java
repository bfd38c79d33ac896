package local.informes.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.informes.cache.CachePlantillaXML;
import local.informes.cache.ObjetoEnCachePlantillaXML;
import local.informes.cache.ParseadorPlantillaXML;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Analiza el documento de una plantilla de informe (JasperReports) para los listados:
 * su consulta, sus subinformes y los valores por defecto de sus parametros.
 */
public class AnalizaPlantillaInforme 
{
	/**
	 * Logger
	 */
	static	Logger	logger = Logger.getLogger(AnalizaPlantillaInforme.class.getName());
	
	/**
	 * Literal de cadena entre comillas dobles.
	 */
	private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
	
	/**
	 * Documento de la plantilla.
	 */
	private Document documento = null;
	
	/**
	 * Constructor.
	 * 
	 * @param doc		Documento de la plantilla.
	 */
	public AnalizaPlantillaInforme(Document doc)
	{
		documento = doc;
	}
	
	/**
	 * Constructor a partir de la ruta de una plantilla, que se toma de la cache de
	 * plantillas (y se guarda en ella si aun no esta).
	 * 
	 * @param ruta		Ruta de la plantilla, relativa a la ruta base de las plantillas.
	 * @throws InformesException	si no se puede leer la plantilla.
	 */
	public AnalizaPlantillaInforme(String ruta) throws InformesException
	{
		CachePlantillaXML cache = CachePlantillaXML.getInstancia();
		ObjetoEnCachePlantillaXML o = (ObjetoEnCachePlantillaXML)cache.getObjeto(ruta);
		if(o == null)
		{
			String rutaCompleta = cache.getRutaBase() + ruta;
			try
			{
				o = new ObjetoEnCachePlantillaXML(new ParseadorPlantillaXML(rutaCompleta).parsea());
			}
			catch(Exception e)
			{
				logger.error("Error al intentar realizar el parseo de la plantilla " + rutaCompleta, e);
				throw new InformesException("ERINF0007");
			}
			cache.setObjeto(ruta,o);
		}
		documento = o.getDocumento();
	}
	
	/**
	 * @return		true si la plantilla tiene consulta o subinformes.
	 */
	public boolean esTipoListado()
	{
		return obtenSQL() != null || documento.getElementsByTagName("subreport").getLength() > 0;
	}
	
	/**
	 * @return		El texto de la consulta (queryString) de la plantilla, o null si no tiene.
	 */
	public String obtenSQL()
	{
		Element e = hijo(documento.getDocumentElement(),"queryString");
		return (e == null) ? null : e.getTextContent();
	}
	
	/**
	 * @return		Lista de AnalisisPlantillaInforme, uno por subinforme de la plantilla.
	 */
	public List obtenSubinformes()
	{
		List lista = new ArrayList();
		NodeList nl = documento.getElementsByTagName("subreport");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element sub = (Element)nl.item(i);
			
			//Ruta: el ultimo literal de la expresion del subinforme.
			String ruta = null;
			Matcher m = LITERAL.matcher(texto(hijo(sub,"subreportExpression")));
			while(m.find())
				ruta = m.group(1);
			
			//Agrupacion: la clave que lee del registro actual la expresion de la fuente de datos.
			String agrupacion = null;
			m = LITERAL.matcher(texto(hijo(sub,"dataSourceExpression")));
			if(m.find())
				agrupacion = m.group(1);
			
			lista.add(new AnalisisPlantillaInforme(ruta,agrupacion));
		}
		return lista;
	}
	
	/**
	 * Agrega al mapa el valor por defecto de cada parametro de la plantilla que no este en el.
	 * 
	 * @param parametros	Mapa con los parametros del informe.
	 */
	public void completaParametrosPlantilla(Map parametros)
	{
		NodeList nl = documento.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if(!"parameter".equals(n.getNodeName()))
				continue;
			String nombre = ((Element)n).getAttribute("name");
			Element defecto = hijo((Element)n,"defaultValueExpression");
			if(defecto == null || parametros.containsKey(nombre))
				continue;
			String valor = texto(defecto).trim();
			Matcher m = LITERAL.matcher(valor);
			if(m.matches())
				valor = m.group(1);
			parametros.put(nombre,valor);
		}
	}
	
	/**
	 * @return		El primer hijo directo del elemento con ese nombre, o null.
	 */
	private static Element hijo(Element padre,String nombre)
	{
		NodeList nl = padre.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if(nombre.equals(nl.item(i).getNodeName()))
				return (Element)nl.item(i);
		}
		return null;
	}
	
	/**
	 * @return		El texto del elemento, o la cadena vacia si no hay elemento.
	 */
	private static String texto(Element e)
	{
		return (e == null) ? "" : e.getTextContent();
	}
}
