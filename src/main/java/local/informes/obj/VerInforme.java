package local.informes.obj;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * Ventana que muestra un informe con el visor de JasperReports (páginas, zoom, impresión y
 * guardado). Se cierra sin afectar al applet.
 */
public class VerInforme extends JFrame {

    public VerInforme(JasperPrint jp) {
        super(jp.getName());
        getContentPane().add(new JRViewer(jp), BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(800, 700);
        setLocationRelativeTo(null);
    }
}
