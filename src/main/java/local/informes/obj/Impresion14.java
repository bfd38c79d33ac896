package local.informes.obj;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperPrint;
import dori.jasper.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import net.util.Debug;

/**
 * Utilidad para imprimir informes en formato JasperReport en la impresora por defecto
 */
public class Impresion14
{
  
  /**
   * Envia a la impresora que corresponda cada Informe enviado.
   *
   * La correspondencia entre informes enviados a cada impresora se define en un mapa en el cual cada una
   * de las impresoras disponibles contiene una lista con todos los informes enviados a dicha impresora.
   * Si hay mas de un informe para una impresora, estos se fusionan en un unico informe para su impresion.
   *
   * @param mapaInformesPorImpresora Mapa de PrintService a lista de informes JasperPrint
   *
   * @return Cierto si, despues de haberse enviado a la impresora que corresponda todos los informes que le
   *         eran propios a cada impresora, se ha obtenido respuesta satisfactoria en cada trabajo de impresion.
   */
  public static boolean imprimir(HashMap mapaInformesPorImpresora) throws JRException{
    // A failed job sets this to false, but the loop still goes on to the remaining printers.
    boolean todosInformesEnviadosImpresora = true;
    
    Set claves = mapaInformesPorImpresora.keySet();
    Iterator it = claves.iterator();
    PrintService servicioImpresora = null;
    List listadoInformesAFusionar = null;
    JRPrintServiceExporter exporter = null;
    JasperPrint jp = null;
    ArrayList normal = null;
    ArrayList apaisado = null;
    
    while (it.hasNext()){
      servicioImpresora = (PrintService)it.next();
      // Each value must be a non-null List, since isEmpty is called on it directly.
      listadoInformesAFusionar = (List)mapaInformesPorImpresora.get(servicioImpresora);

      if (listadoInformesAFusionar.isEmpty()) {
      	continue;
      }
      
      // New lists are made for each printer. orientaListas also clears them, so nothing carries
      // over between printers.
      normal = new ArrayList();
      apaisado = new ArrayList();

      // A print job takes a single orientation, so portrait and landscape reports are merged and
      // sent as separate jobs.
      orientaListas(listadoInformesAFusionar,normal,apaisado);
      exporter = null;
            
      // si hay informes con orientacion normal
      if(!normal.isEmpty()) {
        jp = FusionaInformes.fusiona(normal);

        // The map variant never shows the print dialog.
        exporter = trabajoDeImpresion(jp,OrientationRequested.PORTRAIT,servicioImpresora, false);
        exporter.exportReport();
        if (!exporter.imprimeDesdeDialogo()){
      	  todosInformesEnviadosImpresora = false;
        }
      }
            
      // si hay informes con orientacion horizontal
      if(!apaisado.isEmpty()) {
        jp = FusionaInformes.fusiona(apaisado);
        
        exporter = trabajoDeImpresion(jp,OrientationRequested.LANDSCAPE,servicioImpresora, false);
        exporter.exportReport();
        if (!exporter.imprimeDesdeDialogo()){
      	  todosInformesEnviadosImpresora = false;
        }
      }            
    }
    
    return todosInformesEnviadosImpresora;
  }
  
  /**
   * Imprime un informe jasper
   */
  public static boolean imprimir(JasperPrint informe, boolean dlgImpresora) throws JRException
  {
    ArrayList lista = new ArrayList();
    lista.add(informe);
    // Wraps the single report so it takes the same orientation split as a list.
    return imprimir(lista, dlgImpresora);
  }
   
  /**
   * Imprime un informe jasper con un dialogo en funcion de dlgImpresora
   */
  public static boolean imprimir(List informes, boolean dlgImpresora) throws JRException
  {    
      boolean resultado = true;
      
      ArrayList normal = new ArrayList();
      ArrayList apaisado = new ArrayList();
      
      orientaListas(informes,normal,apaisado);
 
      JasperPrint jp = null;
      JRPrintServiceExporter exporter = null;
      
      // si hay informes con orientacion normal
      if (!normal.isEmpty())
      {
         jp = FusionaInformes.fusiona(normal);
      
         exporter = trabajoDeImpresion(jp,OrientationRequested.PORTRAIT,null,dlgImpresora);
         exporter.exportReport();
         // Combined with &= below, the result is true only when every job that was sent reports
         // success.
         resultado = exporter.imprimeDesdeDialogo();
      }
      
      // si hay informes con orientacion horizontal
      if (!apaisado.isEmpty())
      {
         jp = FusionaInformes.fusiona(apaisado);
      
         exporter = trabajoDeImpresion(jp,OrientationRequested.LANDSCAPE,null,dlgImpresora);
         exporter.exportReport();
         resultado &= exporter.imprimeDesdeDialogo();
      }
      
      return resultado;
  }

  /*
   * Prepara el exportador de impresion para un informe jasper con la orientacion indicada
   */
  private static JRPrintServiceExporter trabajoDeImpresion(JasperPrint jp, Attribute orientacion, PrintService servicioImpresora, boolean dlgImpresora) {
    // Configuracion de propiedades para requerimientos de impresion
    PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();

    // Tamaño de papel por defecto
    MediaSizeName nomTamDef = MediaSizeName.ISO_A4;

    // Report sizes are in points, at 72 per inch. For example, 595 x 842 gives 8.26 x 11.69
    // inches, which matches A4.
    float w = jp.getPageWidth() / 72f;
    float h = jp.getPageHeight() / 72f;
    MediaSizeName nomTam = null;
    if (orientacion.equals(OrientationRequested.LANDSCAPE)) {
      Debug.mensaje("Informe en formato horizontal, intercambiando medidas para buscar formato");
      // Media sizes are defined short side first, so a landscape report's width and height are
      // swapped before the lookup.
      nomTam = MediaSize.findMedia(h, w, MediaSize.INCH);
    }
    else {
      nomTam = MediaSize.findMedia(w, h, MediaSize.INCH);
    }

    Debug.mensaje("MediaSizeName:" + nomTam + " ancho : " + w + " alto:" + h);

    // El formato de papel de 10.5 x 7.5 no existe, pero lo encuentra pero luego no lo
    // imprime. Lo arreglamos con este hack
    if (nomTam.toString().startsWith("na")) nomTam = nomTamDef;

    Debug.mensaje("Info a impresora : " + "tamano " + nomTam + " " + "orientacion " + orientacion);
    printRequestAttributeSet.add(nomTam);
    printRequestAttributeSet.add(orientacion);
    printRequestAttributeSet.add(new JobName("Solicitud de informe.", null));

    // conjunto vacio de atributos para el servicio de impresion
    PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
    JRPrintServiceExporter exporter = new JRPrintServiceExporter();
    exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
    exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceAttributeSet);
    // The page dialog is never shown. The print dialog appears only when dlgImpresora is true.
    exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
    exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, new Boolean(dlgImpresora));

    // Cambio para imprimir a impresora no por defecto
    if (servicioImpresora != null) {
      exporter.setImpresora(servicioImpresora);
    }

    exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
    return exporter;

  }

  /**
   * Recibe una lista de informes JasperPrint y los reparte
   * en las listas de formato normal y apaisado
   * en funcion de la orientacion de cada informe
   */
  public static void orientaListas(List listaJasper,List normal, List apaisado) {
    // Both output lists are cleared first, so anything the caller put in them is lost.
    normal.clear();
    apaisado.clear();
    
    JasperPrint jp = null;
         
    for (int i=0;i < listaJasper.size(); i++) {
      jp = (JasperPrint)listaJasper.get(i);
      // Only portrait counts as portrait. Every other value goes to the landscape list.
      if (jp.getOrientation() == JRReport.ORIENTATION_PORTRAIT)
        normal.add(jp);
      else 
        apaisado.add(jp);    
    }
  }  

  /**
   * Devuelve el Identificador CVS del código.
   */
  public static String getRevision() {
    return("$Id: Impresion14.java,v 2.4 2005/04/25 18:49:06 dev_alfa Exp $");
  }

}
