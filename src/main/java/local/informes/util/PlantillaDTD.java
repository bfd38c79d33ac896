package local.informes.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Localiza las etiquetas <!DOCTYPE...> en los ficheros de los plantillas *.xml
   sustituyendolo por el DOCTYPE especificado en los argumentos del
 * programa, tal y como se detalla en <u>uso</u>.
 */
public class PlantillaDTD{
	
	private static String directorioInicial = null; // Directorio desde el que se procesan
									 				 // las plantillas
	private static String doctype = null;

	private static String ficheroDTD = null;	
	private static boolean recursivo = false; // Por omisi\u00f3n es falso. No
	 										   // se lanza recursivamente
	private static final String DTD_OMISION = "jasperreport.dtd";

	/**
	 * Reads the static ficheroDTD, so main must parse the -f option before building the object.
	 * The object itself only serves to set the static doctype.
	 */
	public PlantillaDTD( String servidor, final String puerto, String aplicacion ){

		// Without -f, or with an empty name, the default DTD file is used.
		if( ficheroDTD != null && ficheroDTD.length() != 0 ){
			doctype = "<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" " +
								  "\"http://" + servidor + ":" + puerto + "/" + aplicacion +
								  "/" + ficheroDTD + "\">";
		}else{
			doctype = "<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" " +
								  "\"http://" + servidor + ":" + puerto + "/" + aplicacion +
								  "/" + DTD_OMISION + "\">";
		}
		
		log( "La etiqueta DOCTYPE va a tener el siguiente valor:" + "\n\t" + doctype + "\n" );
	}	
	
	/**
	 * The first four arguments are positional: server, port, application and directory. Options
	 * are scanned only from position 4 on.
	 */
	public static void main(String [] args){
		if( args != null  &&  args.length > 0 ){
			try{
				// Fewer than four arguments throw ArrayIndexOutOfBoundsException, which shows the
				// usage text and exits with status 1.
				directorioInicial = args[3];
				for( int i = 4; i < args.length; i++ ){
					if( args[i].compareToIgnoreCase( "-h" ) == 0){
						uso();
					}else if( args[i].compareToIgnoreCase( "-f" ) == 0){
						// "-f" as the last argument reads past the end, which also ends in the
						// usage text. The file name is not skipped as an option, but it never
						// matches -h, -f or -r.
						ficheroDTD = args[i+1];
					}else if( args[i].compareToIgnoreCase( "-r" ) == 0){
						recursivo = true;
					}	
				}
					
				log("¿Ejecución recursiva? " + recursivo );
				
				new PlantillaDTD( args[0], args[1], args[2] );

			}catch( ArrayIndexOutOfBoundsException aex ){
				uso();
			}
		}else{
			uso();
		}

		log( "Plantillas modificadas: " + recorreDirectorio(directorioInicial));
		log( "Proceso terminado correctamente.");
		
		System.exit(0);			
	}
	
	/**
	 * Every plain .xml file (a template) is passed to modificaArchivo. The return value counts the
	 * files where a DOCTYPE line was replaced.
	 */
	private static int recorreDirectorio(String directorio){
		int plantillasModificadas = 0;
		try{
			File dirActual = new File( directorio );
				
			// listFiles returns null for a missing directory, so the loop throws the
			// NullPointerException handled below.
			File [] archivos = dirActual.listFiles();
		
			log("Estamos en el directorio \"" + directorio + "\".");
						
			for( int i=0; i < archivos.length; i++ ){
				if( archivos[i].isFile() && archivos[i].getName().toLowerCase().endsWith( ".xml" ) ){
					try{
						// An I/O error on one file is logged and the walk continues with the next.
						plantillasModificadas += modificaArchivo( archivos[i], archivos[i].getParent() );
					}catch( IOException ioe ){
						log( "ERROR: " + ioe.getMessage() );
					}
				}
				// Subdirectories are entered only with -r.
				if( archivos[i].isDirectory() && recursivo ){
					plantillasModificadas += recorreDirectorio( archivos[i].getPath() );
				}	
			}				
		}catch( NullPointerException npe ){
			log( "ERROR: El directorio \"" +  directorio + "\" no existe." );
			System.exit(1);
		}
			
	 return plantillasModificadas;
		
	}// fin de recorreDirectorio
	
	/**
	 * 
	 * @param file - Objeto de tipo File
	 * @param dir - Cadena con el nombre del directorio.
	 * @return Un entero cuyo valor puede ser:<BR>
	 * <UL>
	 * <LI> 0 si el documento NO fue modificado.
	 * <LI> 1 si el documento fue modificado correctamente. 
	 * </UL>
	 * @throws IOException - En caso de producirse problemas con el acceso a los ficheros.
	 */	
	private static int modificaArchivo( File file, String dir ) throws IOException{
		int retorno = 0;
		BufferedReader lector = new BufferedReader(new FileReader(file));
			
		// Creamos el fichero temporal, que sustituir\u00e1 al original.
		BufferedWriter escritor = new BufferedWriter( new FileWriter( dir + "\\_!_tmp_!_.xml" ));
		String linea;
			
		try{
			while( lector.ready() ){
				linea = lector.readLine();
				// Only lines that begin exactly with "<!DOCTYPE" are replaced, and the whole line
				// becomes the new doctype. All other lines are copied unchanged.
				if( linea.startsWith( "<!DOCTYPE" ) ){
					linea = doctype;
					log( "\tModificando archivo \"" + file.getPath() + "\"" );
					retorno = 1;
				}
				escritor.write( linea, 0, linea.length() );
				escritor.newLine();
			}
		}finally{
			lector.close();
			escritor.close();
		}
		// The original is deleted first, then the temporary file takes its name.
		file.delete();
		File fileTmp = new File(dir + "\\_!_tmp_!_.xml");
		fileTmp.renameTo(file);
			
		return retorno;
	}// Fin del metodo modifica archivo
		
	private static void uso(){
		print("");
		print("Utilización: PlantillaDTD <servidor> <puerto> <aplicación> <directorio> [opciones]");
		print("");
		print("Parámetros:");
		print("servidor -> Indica el nombre o la IP del servidor web donde reside el fichero DTD.");
		print("puerto -> Indica el número de puerto en el que escucha el servidor web.");
		print("aplicacion -> Indica el nombre de la aplicación web que sirve el DTD.");
		print("directorio -> Directorio del que se procesarán las plantillas.");		
		print("");
		print("Opciones:");
		print("-f <fichero DTD> Nombre del fichero DTD a incluir. Por omisión su valor es \"" + DTD_OMISION+"\"");		
		print("-r Tratar recursivamente las plantillas en los subdirectorios.");
		print("-h Presenta esta ayuda.");
		print("");
		print("");
		print("Ejemplos:");
		print("");		
		print("> java PlantillaDTD miservidor 7001 sicas/dtd/jasper c:\\bea\\wlserver6.1\\apps\\sicas\\t3filesystem -r");
		print("");
		print("	Sustituye la etiqueta \"<!DOCTYPE...>\" en todas las plantillas .xml que cuelgan del directorio");
		print("	\"c:\\bea\\wlserver6.1\\apps\\sicas\\t3filesystem\"");
		print("	y sus subdirectorios por");
		print("	\"<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" " +
									 "\"http://miservidor:7001/sicas/dtd/jasper/jasperreport.dtd\">\"");
		print("");
		print("> java PlantillaDTD 10.15.0.3 7001 sicas/dtd/jasper c:\\bea\\wlserver6.1\\apps\\sicas\\t3filesystem -r");
		print("");
		print("	Sustituye la etiqueta \"<!DOCTYPE...>\" en todas las plantillas .xml que cuelgan del directorio");
		print("	\"c:\\bea\\wlserver6.1\\apps\\sicas\\t3filesystem\"");
		print("	y sus subdirectorios por");
		print("	\"<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" " +
									  "\"http://10.15.0.3:7001/sicas/dtd/jasper/jasperreport.dtd\">\"");		
		print("");
		print("> java PlantillaDTD 10.15.0.3 7001 sicas/dtd/jasper c:\\bea\\wlserver6.1\\apps\\" +
									        "sicas\\t3filesystem -r -f miFichero.dtd");
		print("");
		print("	Sustituye la etiqueta \"<!DOCTYPE...>\" en todas las plantillas .xml que cuelgan del directorio");
		print("	\"c:\\bea\\wlserver6.1\\apps\\sicas\\t3filesystem\"");
		print("	y sus subdirectorios por");
		print("	\"<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" " +
						    "\"http://10.15.0.3:7001/sicas/dtd/jasper/miFichero.dtd\">\"");		
		
		// Always ends the process, including when -h is requested.
		System.exit(1);
	}
		
	private static void print( final String p ){
		System.out.println( p );
	}
	
	private static void log( final String p ){
	 	System.out.print( "\nPlantillaDTD: " + p );
	}
	
	public static String getRevision(){ return "$Id: PlantillaDTD.java,v 2.2 2004/10/07 15:41:57 usuario_dos Exp $"; }
	
}
