package local.informes.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Conjunto de cartas certificadas (informes rellenos) que se guarda en un mismo fichero.
 */
public class ArchivoSerializableCartasCertificadas implements Serializable {

    private ArrayList informes = new ArrayList();

    /** Añade un informe al final del conjunto. */
    public void pon(JasperPrint informe) {
        informes.add(informe);
    }

    public int numElementos() {
        return informes.size();
    }

    public void vaciar() {
        informes.clear();
    }

    /** Los informes del conjunto en el orden en que se pusieron. */
    public List obtenTodos() {
        return informes;
    }
}
