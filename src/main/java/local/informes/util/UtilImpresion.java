package local.informes.util;

import net.sf.jasperreports.engine.JasperPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

import local.informes.obj.ClienteInformes;

/**
 * Groups finished reports by printer. Each available print service maps to the list of reports it
 * will receive, and pending reports are keyed by their ordinal as a string.
 */
public class UtilImpresion {
	
	private HashMap impresorasDisponibles = null;
	private HashMap informesPendientes = null;
    private boolean informeOffLine;
    private int numMaxImpresoras = 0;
    private PrintService prnDef = null;
   

	/**
	 * offLine true marks off-line reports, which turns off the dialog in
	 * informaImpresorasUtilizadas. Printers are looked up only once, here, so printers added later
	 * are not seen by this instance.
	 */
	public UtilImpresion(boolean offLine) {
		super();
        informeOffLine = offLine;
		// Obtenemos la lista de impresoras disponibles
		PrintService[] servicios = PrintServiceLookup.lookupPrintServices(null, null);
		// Every service starts with an empty list, and an empty list later means that printer
		// received nothing.
		impresorasDisponibles = new HashMap();
		informesPendientes = new HashMap();
		
		// Para cada una de las impresoras disponibles
		for (int i = 0; i < servicios.length; i++) {
			// Identificamos cada una de las impresoras con un String
			PrintService serv = servicios[i];
			serv.getAttributes();	
			System.out.println("Impresora disponible :"+serv.getName());
			// Informamos un nuevo objeto lista
			impresorasDisponibles.put(serv, new ArrayList());
		}		
		this.prnDef = PrintServiceLookup.lookupDefaultPrintService();
	}

	
	public Map getImpresorasDisponibles() {
		return impresorasDisponibles;
	}


	public Map getInformesPendientes() {
		return informesPendientes;
	}


	/**
	 * The stored list holds the report at index 0, then the requested printer names in order of
	 * preference. For "A,B" it holds [report, "A", "B"] and numImpresoras is 3. A null string
	 * stores nothing, so that report never comes back as pending. An empty string stores only the
	 * report, which then stays pending. Reusing an ordinal replaces the earlier entry.
	 */
	public void rellenaMapaInformesPendientes(JasperPrint informe, String impresoras, int ordinalInforme)
	{
        ArrayList impresorasPorInforme = new ArrayList();

		if (impresoras != null)
		{
		   	StringTokenizer strtok = new StringTokenizer(impresoras, ",");
            // The count includes the report slot at index 0, so the maximum equals the longest
            // list size.
            int numImpresoras = strtok.countTokens() + 1;

		    impresorasPorInforme.add(0, informe);
		    
		    // Vaciamos el StringToken sobre el ArrayList   
		    while (strtok.hasMoreTokens())
	    	{
		    	impresorasPorInforme.add(strtok.nextToken());	
	    	}

		    // Informamos el HashMap con el informe y sus posibles impresoras
		    informesPendientes.put(String.valueOf(ordinalInforme),impresorasPorInforme);
		    
		    // Capturamos el número máximo de impresoras deseadas por informe
		    if (numImpresoras > numMaxImpresoras)
            {
                numMaxImpresoras = numImpresoras;
            }
		}
	}


	
	/**
	 * Para cada iteración de impresora disponible, revisamos la totalidad de 
	 * peticiones de impresión pendientes y comparamos si son iguales al String identificativo de la impresora disponible.
	 * Si es así, añadimos el informe a la impresora 
	 * Para minimizar tráfico de memoria se vacía la lista de informes, dejando tan sólo aquéllos
	 * cuyas impresoras pendientes no están disponibles.
	 */
	public void asignaInformesAImpresoras()
	{
		// Pass i tries the i-th choice of every report, so all first choices are tried before any
		// second choice. With numMaxImpresoras 3 the passes are i=1 and i=2.
		for (int i = 1; i < numMaxImpresoras;i++) {

			// Obtenemos las claves del mapa asignado a los informes pendientes
			Set claves = informesPendientes.keySet();
			Iterator iteradorClaveInforme = claves.iterator();

			// Assigned keys are removed only after the key iteration ends, because removing from
			// the map while iterating its key set throws ConcurrentModificationException.
			ArrayList listaInformesAborrar = new ArrayList();
			
			// Iteramos el objeto mapa con el objeto iterator
			while (iteradorClaveInforme.hasNext()) {
				// Obtenemos la clave del informe
				String claveInforme = (String) iteradorClaveInforme.next();
				ArrayList impresorasDelInforme = (ArrayList) informesPendientes.get(claveInforme);

				// El informe no tiene más impresoras solicitadas
				if (i >= impresorasDelInforme.size())
				{
					// A report with no choice at this position is left untouched for this pass.
					continue;
				}

				//Obtenemos las claves del mapa asignado a las impresoras disponibles
				Set clavesImpresoras = impresorasDisponibles.keySet();
				Iterator iteradorClaveImpresora = clavesImpresoras.iterator();
				while (iteradorClaveImpresora.hasNext()) {
					// Matching uses the exact, case-sensitive printer name.
					PrintService serv = (PrintService) iteradorClaveImpresora.next();
					// Si una impresora disponible está en la lista de impresoras del informe
					if (((String)impresorasDelInforme.get(i)).equals(serv.getName()))
					{
						((List) impresorasDisponibles.get(serv)).add((JasperPrint) impresorasDelInforme.get(0));
						
						//Marcamos el informe como asignado
						listaInformesAborrar.add(claveInforme);
						// A report goes to one printer at most, so the first match ends the
						// search.
						break;
					} 
				}
			}
			//Borramos e las listas de informes aquéllos asignados a impresora
			Iterator itt = listaInformesAborrar.iterator();
			while (itt.hasNext())
			{
				informesPendientes.remove((String)itt.next());
			}
		}
		
	}
	
	
	/**
	 * informaImpresorasUtilizadas
	 * Informa al usuario que impresoras se usarán, en el cuadro de diálogo de este método
	 * Además, devuelve una cadena de caracteres con el listado de impresoras utilizadas.
	 * @return String
	 */
	public String informaImpresorasUtilizadas()
	{
		// The order of used printers follows HashMap iteration order.
		Iterator iteradorImpresorasDisponibles = impresorasDisponibles.keySet().iterator();
		ArrayList listaImpresorasUtilizadas = new ArrayList();
		
		while (iteradorImpresorasDisponibles.hasNext())
		{
			PrintService servicioImpresora =(PrintService) iteradorImpresorasDisponibles.next();
			List listadoInformesDeImpresora = (List) impresorasDisponibles.get(servicioImpresora);
			if (!listadoInformesDeImpresora.isEmpty())
			{
				listaImpresorasUtilizadas.add(servicioImpresora.getName());
			}
		
		}
		// Listamos las impresoras utilizadas, pero no en el caso de los informes offLine
		if ( (!listaImpresorasUtilizadas.isEmpty()) && (!this.informeOffLine))
		{
			JOptionPane.showMessageDialog(null,ClienteInformes.propiedades.getProperty("MSG_ENVIANDO_INFORME_IMPRESION")
												+listaImpresorasUtilizadas.toString(), 
													ClienteInformes.propiedades.getProperty("TIT_CUADRO_DLG"), 
													JOptionPane.INFORMATION_MESSAGE);
		}
		// Returns the list's text form, which is "[]" when no printer received a report.
		return(listaImpresorasUtilizadas.toString());
	}


	/**
	 * procesaInformesSinImpresoraDisponible
	 * Crea una lista con los informes que no han podido ser asignados a la lista de impresoras disponibles
	 * Esto es, o bien no han solicitado ninguna impresora, o bien las impresoras solicitadas no están disponibles
	 */
	public List procesaInformesSinImpresoraDisponible()
	{
		// Si hay informes sin impresora disponible
		if (!informesPendientes.isEmpty())
		{
			// Collects the JasperPrint stored at index 0 of each report that is still pending.
			ArrayList al = new ArrayList();
			// Obtenemos el identificativo del mismo
			Set clavesInformes = informesPendientes.keySet();
			Iterator iteradorClaveInforme = clavesInformes.iterator();

			// Iteramos el listado para añadir los informes a un arrayList
			while (iteradorClaveInforme.hasNext())
			{
				//Obtenemos la clave del informe
				al.add(((List) informesPendientes.get(iteradorClaveInforme.next())).get(0));
			}
			return(al);		
		}
		else
		{	
			// Returns null, not an empty list, when no report is left pending.
			return(null);
		}
	}
	
    
    
	public static String getRevision()
    {
        return "$Id: UtilImpresion.java,v 2.2 2005/05/17 11:11:57 usuario_ejemplo Exp $";
    }


    public String getImpresoraPredeterminada()
    {
        // Null when the system has no default print service.
        if (this.prnDef == null)
        {
            return null;
        }
        System.out.println("Impresora por defecto :"+this.prnDef.getName());
        return (this.prnDef.getName());
        
    }
    
}
