package local.informes.obj;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;

import java.util.List;

/** <P>
 * Clase para fusionar varios informes en un JasperPrint
 */
public class FusionaInformes
{
   
   /**
    * Devuelve un JasperPrint resultado de fusionar todos los JasperPrints contenidos en la lista que pasa como par&aacute;metro.
    *
    * @param listaInformes Lista de objetos JasperPrint que se quieren fusionar
    * @return El objeto JasperPrint resultado de la fusi&oacute;n, <i>null</i> si la lista es nula o vac&iacute;a
    */
   public static JasperPrint fusiona(List listaInformes){
      // Si la lista es nula, vacia, no se hace nada
      if (listaInformes != null && listaInformes.size() != 0) {
         // Page height, width and orientation come from the first report only. Those of the others
         // are ignored, so all reports should share them.
         JasperPrint jp = (JasperPrint)listaInformes.get(0);
         JasperPrint fusion = new JasperPrint();
         fusion.setPageHeight(jp.getPageHeight());
         fusion.setPageWidth(jp.getPageWidth());
         fusion.setOrientation(jp.getOrientationValue());

         // El primero establecemos los valores del objeto jasper final
         for (int k = 0; k < jp.getPages().size(); k++)
            fusion.addPage((JRPrintPage)jp.getPages().get(k));

         // Iteramos para los sucesivos añadiendo las hojas al objeto Jasper final
         for (int i = 1; i < listaInformes.size(); i++) {
            // Every element must be a JasperPrint, otherwise the cast throws ClassCastException.
            // Pages are appended in list order.
            jp = (JasperPrint)listaInformes.get(i);
            List hojas = jp.getPages();

            for (int j = 0; j < hojas.size(); j++)
               fusion.addPage((JRPrintPage)hojas.get(j));
         }
         return fusion;
      }
      else
         return null;

   }


   /**
    * Devuelve el Identificador CVS del código.
    */
   public static String getRevision() {
      return("$Id: FusionaInformes.java,v 2.1 2004/08/05 13:54:53 dev_gamma Exp $");
   }
}
