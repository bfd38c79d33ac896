package local.seguridad;

import java.util.HashMap;
import java.util.Map;

import net.interfaces.InterfaceTV;
import net.intermediacion.dao.MetainfoModulosVO;
import net.intermediacion.dao.TablasValorVO;

/**
 * Sesión de un usuario de SICAS: su entidad gestora, sus preferencias, los campos a los que no
 * tiene acceso y su carpeta en el sistema de ficheros de usuarios.
 */
public class SesionUsuario implements InterfaceSesionUsuario, InterfaceTV {

    private String idUsuario;
    private String idEntidadGestora;
    private HashMap preferencias = new HashMap();
    private HashMap camposNoAcceso = null;

    public SesionUsuario(String idUsuario, String idEntidadGestora) {
        this.idUsuario = idUsuario;
        this.idEntidadGestora = idEntidadGestora;
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public String getIdEntidadGestora() {
        return idEntidadGestora;
    }

    public void setPreferencia(String clave, String valor) {
        preferencias.put(clave, valor);
    }

    public String getPreferencia(String clave) {
        return (String) preferencias.get(clave);
    }

    /** @param campos para cada módulo, un ArrayList con los campos a los que no tiene acceso */
    public void setCamposNoAcceso(HashMap campos) {
        camposNoAcceso = campos;
    }

    public Map getCamposNoAcceso() {
        return camposNoAcceso;
    }

    /** Carpeta del usuario en el sistema de ficheros "usuarios". */
    public String getPath() {
        return "/" + idUsuario;
    }

    public String getDesCod(String tabla, String codigo, Integer idioma) {
        try {
            return TablasValorVO.getInstancia().getDescripcion(tabla, codigo, idioma);
        } catch (Exception e) {
            throw new IllegalStateException("Tablas de valor no disponibles.", e);
        }
    }

    public Map getAtributosCampo(String campo) {
        try {
            return MetainfoModulosVO.getInstancia().getAtributosCampo(campo);
        } catch (Exception e) {
            throw new IllegalStateException("Metainformación no disponible.", e);
        }
    }
}
