package local.informes.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Cuadros que el cliente de informes muestra al usuario: mensajes modales, un aviso mientras
 * dura una operación y la elección de una carpeta.
 */
public class MostrarEnPantalla {

    /**
     * Muestra un mensaje y espera a que el usuario lo cierre.
     *
     * @param tipo 0 error, 1 información
     */
    public static void cuadroModal(String titulo, String mensaje, int tipo) {
        int tipoMensaje = (tipo == 0)
                ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        JOptionPane.showMessageDialog(null, mensaje, titulo, tipoMensaje);
    }

    /**
     * Prepara una ventana pequeña, no modal, con el mensaje. Quien la pide la hace visible y la
     * destruye cuando acaba la operación; el usuario no la puede cerrar.
     */
    public static Frame cuadroMensaje(String titulo, String mensaje) {
        JFrame frame = new JFrame(titulo);
        JLabel etiqueta = new JLabel(mensaje);
        etiqueta.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        frame.getContentPane().add(etiqueta, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        return frame;
    }

    /**
     * Pide al usuario una carpeta.
     *
     * @return la ruta de la carpeta elegida, o null si el usuario cancela
     */
    public static String asignaRuta(String mensaje) {
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle(mensaje);
        selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (selector.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return selector.getSelectedFile().getAbsolutePath();
    }
}
