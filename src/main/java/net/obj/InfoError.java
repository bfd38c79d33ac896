package net.obj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mensajes de un proceso: cada valor del mapa es un <code>ArrayList</code> con los códigos de
 * mensaje de una misma clase.
 */
public class InfoError extends HashMap {

    /** Clave bajo la que se guardan los códigos añadidos con addError. */
    public static final String GENERAL = "GENERAL";

    /**
     * Añade un código de mensaje a la lista general.
     *
     * @param codigo código del mensaje, por ejemplo "ERINF0016"
     */
    public void addError(String codigo) {
        ArrayList lista = (ArrayList) get(GENERAL);
        if (lista == null) {
            lista = new ArrayList();
            put(GENERAL, lista);
        }
        lista.add(codigo);
    }
}
