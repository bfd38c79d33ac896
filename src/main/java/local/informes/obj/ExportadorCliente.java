package local.informes.obj;

import net.sf.jasperreports.engine.JasperPrint;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import local.informes.util.MostrarEnPantalla;

/** <P><P>
 * Clase que se encarga de exportar un informe al formato indicado.
 * Esta clase debe utilizarse desde el applet y no el servidor.
 * Antes debe comprobarse si se dispone del fichero con las librer&iacute;as de
 * exportaci&oacute;n necesarias.
 * @see local.informes.obj.Exportador
 * @see local.informes.obj.ExportadorServidor
 */
public class ExportadorCliente extends Exportador {
  
  public static final String RECURSO_EXPORTACIONES = "exportaciones.jar";
  
  /**
   * Realiza la exportaci&oacute;n
   * @param _jp Informe JasperPrint
   * @param _formato Nombre simb&oacute;lico del formato de exportaci&oacute;n
   * @param _salida Objeto StringBuffer en el que se almacenar&aacute; la URL
   * @param _codebase La URL de donde se descargaron los ficheros del applet
   * @return Devuelve <I>true</I> si la exportaci&oacute;n fue correctamente y <I>false</I> en caso contrario.
   *         En caso de exportaci&oacute;n correcta la variable StringBuffer contendr&aacute; una URL v&aacute;lida.
   */
  public static boolean exporta( JasperPrint _jp, String _formato, final StringBuffer _salida, URL _codebase ) {
    Socket s = null;
    ByteArrayOutputStream b = null;
    ByteArrayOutputStream baosc = null;
    
    // Without the export libraries nothing is exported: the download is started and false is
    // returned, so the caller must retry later. On success the user is asked to restart the
    // browser.
    if (!puedoExportar()) {
      operativaDescargaRecursos(_codebase);
      return false;
    }
    
    if (! validaFormato( _formato ) ) {
      miDebugMensaje("local.informes.obj.Exportador : formato no reconocido: "
                        + _formato);
      return false;
    }
    
    try {
      /* Comprobamos si el servidor ya estaba instanciado. Si
       * no lo estaba lo instanciamos en una hebra independiente
       */
      
      miDebugMensaje("local.informes.obj.Exportador : Instanciando servidor...");
      // The server is run on its own thread before connecting, so that this method can connect to
      // it as a client on the local host.
      ServidorWeb servidor = ServidorWeb.obtenInstancia();
      Thread hebraInstancia = new Thread(servidor);
      hebraInstancia.start();
      
      // nos conectamos con el servidor
      miDebugMensaje("local.informes.obj.Exportador : Conectando con el servidor...");
      
      // If the property is missing, parseInt gets null and throws NumberFormatException, so the
      // fallback port is used. A non-numeric value falls back the same way.
      String puerto = System.getProperty("sicas.informes.puerto.exportacion");
      
      int p;
      try {
        p = Integer.parseInt(puerto);
      }
      catch (NumberFormatException nfe) {
        p = 23888;
        miDebugMensaje("local.informes.obj.Exportador : No se ha podido acceder a la propiedad \"sicas.informes.puerto.exportacion\".\n "
                        + "Utilizando puerto TCP "+ p);
      }
      
      s = new Socket(InetAddress.getLocalHost(), p);
      
      b = new ByteArrayOutputStream();
      baosc = new ByteArrayOutputStream();
      
      // Cabecera: "EXP" + formato + longitud en 10 dígitos
      byte[] c = new byte[16];
      c[0]='E';
      c[1]='X';
      c[2]='P';
      
      if ( _formato.equals("pdf") ) {
        c[3]='P';
        c[4]='D';
        c[5]='F';
        exportaPDF(_jp, baosc);
      }
      else if ( _formato.equals("xlsx") ) {
        c[3]='X';
        c[4]='L';
        c[5]='S';
        c[6]='X'; // Versió XLSX
        exportaXLS(_jp, baosc);
      }
      
      // An int has at most 10 decimal digits, so the length always fits the 10-byte field.
      byte[] tl = String.valueOf(baosc.size()).getBytes();
      
      // Pads with '0' and then right-aligns the digits. For example, 12345 bytes of PDF gives the
      // header "EXPPDF0000012345".
      for (int i=6;i<=15;i++)
        c[i]='0';
      for (int i=6+(10-tl.length);i<16;i++)
        c[i]=tl[i-6-(10-tl.length)];
      
      // The header must come first, followed by the exported bytes, and both are sent in a single
      // write.
      b.write(c,0,c.length);
      baosc.writeTo(b);
      
      baosc.flush();
      b.writeTo(s.getOutputStream());
      b.flush();
      
      // The buffer is cleared and then filled with the URL from the server. If an exception occurs
      // before this point, it is left untouched, so it is only meaningful when true is returned.
      _salida.delete(0,_salida.length());
      _salida.insert(0,servidor.recuperaUrl());
      
      return true;
      
    }
    catch (Exception e) {
      miDebugError(e,"local.informes.obj.Exportador : error en la exportación.");
      return false;
    }
    finally {
      // Close failures are ignored so that the socket is still closed and the return value stays
      // as set above.
      if (baosc!=null) {
        try {
          baosc.close();
          miDebugMensaje("local.informes.obj.ExportadorCliente : cerrado stream.");
        } catch (IOException ioe) {}
      }
      if (b!=null) {
        try {
          b.close();
          miDebugMensaje("local.informes.obj.Exportador : cerrado stream.");
        } catch (IOException ioe) {}
      }
      if (s!=null) {
        try {
          s.close();
          miDebugMensaje("local.informes.obj.Exportador : cerrado socket.");
        } catch (IOException ioe) {}
      }
    }
  }
  
  /**
   * Shows a message window while the export library is downloaded, then a modal dialog with either
   * the error or the restart-browser message.
   */
  protected static void operativaDescargaRecursos(URL codebase) {
    ArrayList lista = new ArrayList();
    lista.add(RECURSO_EXPORTACIONES);
    
    Frame frame = MostrarEnPantalla.cuadroMensaje(
                                                  ClienteInformes.propiedades.getProperty("TIT_TITULO"),
                                                  ClienteInformes.propiedades.getProperty("MSG_DESCARGA_CLASES")
                                                  );
    frame.setVisible(true);
    boolean descargado = new DescargaRecursosExportacion(codebase, lista).descarga();
    frame.setVisible(false);
    frame.dispose();
    
    if (!descargado) {
      MostrarEnPantalla.cuadroModal(
                                    ClienteInformes.propiedades.getProperty("TIT_ERR_DESCARGA_CLASES"),
                                    ClienteInformes.propiedades.getProperty("ERR_DESCARGA_CLASES"),
                                    0);
    } else {
      MostrarEnPantalla.cuadroModal(
                                    ClienteInformes.propiedades.getProperty("TIT_MSG_REINICIA_NAVEGADOR"),
                                    ClienteInformes.propiedades.getProperty("MSG_REINICIA_NAVEGADOR"),
                                    0);
    }
  }
  
  /**
   * Devuelve el Identificador CVS del c&oacute;digo.
   */
  public static String getRevision() {
    return("$Id: ExportadorCliente.java,v 2.2 2005/02/15 14:38:22 dev_alfa Exp $");
  }
  
}
