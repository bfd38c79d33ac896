package net.interfaces;

import java.util.Map;

/**
 * Acceso a la metainformación de los campos y a sus tablas de valor.
 */
public interface InterfaceTV {

    /**
     * Atributos de un campo; <code>DEF_COD</code> nombra la tabla de valor de sus códigos.
     *
     * @return los atributos, o null si el campo no tiene metainformación
     */
    public Map getAtributosCampo(String campo);
}
