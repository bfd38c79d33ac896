package local.informes.obj;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Clase base de los exportadores: comprueba los formatos y exporta un informe a PDF o a XLSX.
 * @see local.informes.obj.ExportadorCliente
 * @see local.informes.obj.ExportadorServidor
 */
public class Exportador
{
   static Logger logger = Logger.getLogger(Exportador.class.getName());

   /**
    * Indica si en esta m&aacute;quina virtual se dispone de las librer&iacute;as de exportaci&oacute;n
    * (iText para PDF y el exportador XLSX de JasperReports).
    */
   public static boolean puedoExportar() {
      try {
         Class.forName("com.lowagie.text.Document");
         Class.forName("net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter");
         return true;
      } catch (ClassNotFoundException cnfe) {
         miDebugMensaje("local.informes.obj.Exportador : librerías de exportación no disponibles: " + cnfe.getMessage());
      } catch (LinkageError le) {
         miDebugMensaje("local.informes.obj.Exportador : librerías de exportación no disponibles: " + le);
      }
      return false;
   }

   /**
    * Devuelve <I>true</I> si el formato simb&oacute;lico es uno de los exportables (pdf, xlsx).
    */
   public static boolean validaFormato(String _formato) {
      return "pdf".equals(_formato) || "xlsx".equals(_formato);
   }

   /** Exporta el informe completo a PDF en el stream indicado. */
   public static void exportaPDF(JasperPrint _jp, OutputStream _os) throws JRException {
      exporta(new JRPdfExporter(), _jp, JRExporterParameter.OUTPUT_STREAM, _os);
   }

   /** Exporta el informe completo a PDF en el fichero indicado. */
   public static void exportaPDF(JasperPrint _jp, String _fichero) throws JRException {
      exporta(new JRPdfExporter(), _jp, JRExporterParameter.OUTPUT_FILE_NAME, _fichero);
   }

   /**
    * Exporta a PDF s&oacute;lo el bloque n&uacute;mero <code>_bloque</code> (desde 0) de
    * <code>_paginasPorFichero</code> p&aacute;ginas. El &uacute;ltimo bloque puede tener menos.
    */
   public static void exportaPDF(JasperPrint _jp, OutputStream _os, int _bloque, int _paginasPorFichero) throws JRException {
      int primera = _bloque * _paginasPorFichero;
      int ultima = Math.min(primera + _paginasPorFichero, _jp.getPages().size()) - 1;
      miDebugMensaje("local.informes.obj.Exportador : bloque " + _bloque + ", páginas " + primera + " a " + ultima);

      JRExporter exportador = new JRPdfExporter();
      exportador.setParameter(JRExporterParameter.START_PAGE_INDEX, new Integer(primera));
      exportador.setParameter(JRExporterParameter.END_PAGE_INDEX, new Integer(ultima));
      exporta(exportador, _jp, JRExporterParameter.OUTPUT_STREAM, _os);
   }

   /** Exporta el informe a XLSX en el stream indicado. */
   public static void exportaXLS(JasperPrint _jp, OutputStream _os) throws JRException {
      exporta(new JRXlsxExporter(), _jp, JRExporterParameter.OUTPUT_STREAM, _os);
   }

   /** Exporta el informe a XLSX en el fichero indicado. */
   public static void exportaXLS(JasperPrint _jp, String _fichero) throws JRException {
      exporta(new JRXlsxExporter(), _jp, JRExporterParameter.OUTPUT_FILE_NAME, _fichero);
   }

   /** Exporta el informe con el exportador dado al destino (stream o fichero) indicado. */
   private static void exporta(JRExporter _exportador, JasperPrint _jp, JRExporterParameter _destino, Object _salida) throws JRException {
      _exportador.setParameter(JRExporterParameter.JASPER_PRINT, _jp);
      _exportador.setParameter(_destino, _salida);
      _exportador.exportReport();
   }

   protected static void miDebugMensaje(String _mensaje) {
      if (logger.isDebugEnabled()) {
         logger.debug(_mensaje);
      }
   }

   protected static void miDebugError(Exception _e, String _mensaje) {
      logger.error(_mensaje, _e);
   }

}
