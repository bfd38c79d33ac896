package local.informes.obj;

import net.sf.jasperreports.engine.JasperPrint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;
import local.util.T3Util;

import net.util.SicasException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Clase que se encarga de exportar un informe al formato indicado.
 * Esta clase debe utilizarse desde el servidor.
 * @see local.informes.obj.Exportador
 * @see local.informes.obj.ExportadorCliente
 */
public final class ExportadorServidor extends Exportador
{
   static Logger logger = Logger.getLogger(ExportadorServidor.class.getName());

   /**
    * Realiza la exportaci&oacute;n
    * @param _jp        Informe en formato JasperPrint
    * @param _formato   Formato de exportación en formato simbolico (pdf, xlsx)
    * @return           El informe en un array de bytes, <i>null</i> si la exportación resultó vacía.
    * @throws SicasException si el formato no es correcto o no se pudo exportar
    */
   public static byte[] exporta(JasperPrint _jp, String _formato ) throws SicasException{
      byte[] informeExportado = null;

      if (!validaFormato(_formato)) {
         if (logger.isEnabledFor(Level.WARN)) {
            logger.warn("El format de l'exportació '" + _formato + "' no és correcte.");
      }
         throw new SicasException("El format de l'exportació '" + _formato + "' no és correcte.");
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
         if (_formato.equals("pdf")) {
            exportaPDF(_jp, bos);
         }
         else if (_formato.equals("xlsx")) {
            exportaXLS(_jp, bos);
         }
         // An empty export leaves the result as null rather than returning an empty array.
         if (bos.size() !=0 ) {
               informeExportado = bos.toByteArray();
            }
      } catch (Throwable t) {
         if (logger.isEnabledFor(Level.ERROR)) {
            logger.error("No s'ha pogut realitzar l'exportació.", t);
      }
         throw new SicasException("No s'ha pogut realitzar l'exportació.");

      } finally {
         try {
            bos.close();
         } catch (IOException ioe) {
            logger.error("No s'ha pogut tancar l'ojecte ByteArrayOutputStream.");
      }
      }

      return informeExportado;
   }
   
   /**
	* Realiza la exportaci&oacute;n y guarda el resultado como fichero en el servidor T3
	* @param _jp Informe JasperPrint
	* @param _formato Nombre simb&oacute;lico del formato de exportaci&oacute;n
    * @param szSubDir Subdirectorio de trabajo
	* @param _nombreFichero Nombre del fichero que se creara
	* @param isu Sesi&oacute;n de usuario en SICAS
	* @return Devuelve <I>true</I> si la exportaci&oacute;n fue correctamente y <I>false</I> en caso contrario.
	*/
	public static boolean exporta(JasperPrint _jp, String _formato, String szSubDir, String _nombreFichero, InterfaceSesionUsuario isu){
		// A value of -1 selects the single-file branch, which writes every page in the requested
		// format.
		return exporta(_jp, _formato, szSubDir, _nombreFichero, isu, -1);
	}
   /**
	 * Realiza la exportaci&oacute;n y guarda el resultado como fichero en el servidor T3
	 * @param _jp Informe JasperPrint
	 * @param _formato Nombre simb&oacute;lico del formato de exportaci&oacute;n
     * @param szSubDir Subdirectorio de trabajo
	 * @param _nombreFichero Nombre del fichero que se creara
	 * @param isu Sesi&oacute;n de usuario en SICAS
	 * @param pages_per_file Número de paginas por fichero
	 * @return Devuelve <I>true</I> si la exportaci&oacute;n fue correctamente y <I>false</I> en caso contrario.
	 */
	public static boolean exporta(JasperPrint _jp, String _formato, String szSubDir, String _nombreFichero, InterfaceSesionUsuario isu, int pages_per_file){
		// A null session throws, is caught just below, and makes the method return false.
		SesionUsuario _sesion=null;
		try{
			//Excepcion que no se valida el usuario
			if ((_sesion=(SesionUsuario)isu)==null) throw new NullPointerException();
		}catch(NullPointerException npe){
			if (logger.isDebugEnabled()) {
				logger.debug("La sesión no es válida.");
			}
			return false;
		}
		
		if (!validaFormato(_formato)) {
			if (logger.isDebugEnabled()) {
				logger.debug("local.informes.obj.ExportadorServidor : formato no reconocido: "
						+ _formato);
		}
			return false;
		}

		ByteArrayOutputStream baosExportacion = new ByteArrayOutputStream();

		try {
			// pages_per_file < 0, un fichero con todas las hojas
			if (pages_per_file < 0) {
				if (_formato.equals("pdf")) {
					exportaPDF(_jp, baosExportacion);
			}
				else if (_formato.equals("xlsx")) {
					exportaXLS(_jp, baosExportacion);
			}
	
				volcarAFichero(baosExportacion, _sesion, szSubDir, _nombreFichero);
			}
			else { // N pdfs dependiendo de las hojas
				// The name must contain a '.', because substring(0, -1) throws otherwise. The
				// extension is dropped, and every split file is written as PDF whatever the
				// format.
				_nombreFichero = _nombreFichero.substring(0, _nombreFichero.lastIndexOf('.'));
		       // Full blocks come first, then one more for the remainder. For example, 25 pages at
		       // 10 per file gives name_0.pdf, name_1.pdf and name_2.pdf, the last holding 5
		       // pages.
		       for (int k = 0; k < _jp.getPages().size() / pages_per_file; k++) {
		    	   // A fresh buffer per file keeps each file's contents from accumulating into the
		    	   // next.
		    	   baosExportacion = new ByteArrayOutputStream();
		    	   
		    	   exportaPDF(_jp, baosExportacion, k, pages_per_file);
		    	   volcarAFichero(baosExportacion, _sesion, szSubDir, _nombreFichero+"_"+k + ".pdf");
		       }
		       if ((_jp.getPages().size() % pages_per_file) > 0) {
		    	   baosExportacion = new ByteArrayOutputStream();
		    	   int k = _jp.getPages().size() / pages_per_file;
		    	   exportaPDF(_jp, baosExportacion, k, pages_per_file);
		    	   volcarAFichero(baosExportacion, _sesion, szSubDir, _nombreFichero+"_"+k + ".pdf");
		       }
			}
			
		} catch (Throwable t) {
			logger.error("Error en la exportación.", t);
			return false;
	   }
		finally {
	  		if (baosExportacion!=null) {
	  			try {
	  				baosExportacion.close();
	  			} catch (IOException ioe) {}
	  		}
	  	}	      
		return true;
	}
	
	
	/* Método auxiliar */
	private static void volcarAFichero(ByteArrayOutputStream baosExportacion, SesionUsuario sesion, String szSubDir, String _nombreFichero) throws Throwable{
		try {
			// szSubDir is joined with no separator of its own. For example, "/u" + "/" + "inf/" +
			// "a.pdf" gives "/u/inf/a.pdf".
			String strPathFichero =   sesion.getPath() + "/" + szSubDir + _nombreFichero;
			T3Util.guardaFichero("usuarios", strPathFichero, baosExportacion, true);
		} catch (Throwable t) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Error al volcar fichero a T3.",t);
			}
			// Rethrown after logging so the caller's catch turns it into a false result.
			throw t;
		}
	}


   /**
    * Devuelve el Identificador CVS del código.
    */
   public static String getRevision() {
      return("$Id: ExportadorServidor.java,v 2.5 2011/01/03 08:05:38 dev_beta Exp $");
   }

}
