package local.seguridad;

import java.io.Serializable;
import java.util.Map;

/**
 * Datos de la sesión de un usuario de SICAS que usan los informes.
 */
public interface InterfaceSesionUsuario extends Serializable {

    public String getIdUsuario();

    public String getIdEntidadGestora();

    /** Valor de una preferencia del usuario o de su entidad, null si no la tiene. */
    public String getPreferencia(String clave);

    /** Campos a los que el usuario no tiene acceso: cada valor es un ArrayList de nombres de campo. */
    public Map getCamposNoAcceso();

    /** Descripción del código en la tabla de valor indicada, en el idioma dado. */
    public String getDesCod(String tabla, String codigo, Integer idioma);
}
