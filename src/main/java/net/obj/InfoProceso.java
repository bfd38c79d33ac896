package net.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

/**
 * Objeto de intercambio entre el cliente y el servidor: módulo, clave, acción, bloques de datos y
 * mensajes de error, informativos y de advertencia.
 */
public class InfoProceso implements Serializable {

    private InterfaceSesionUsuario sesion;
    private String modulo;
    private String clave;
    private String accion = "";
    private ArrayList datos = new ArrayList();
    private InfoError mapaMsgErrores = new InfoError();
    private InfoError mapaMsgInformativos = new InfoError();
    private InfoError mapaMsgAdvertencias = new InfoError();

    public InfoProceso(InterfaceSesionUsuario isu) {
        sesion = isu;
    }

    public void setModulo(String modulo) {
        this.modulo = modulo;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getClave() {
        return clave;
    }

    /** La acción nunca es nula: vacía mientras no se indique otra. */
    public void setAccion(String accion) {
        this.accion = (accion == null) ? "" : accion;
    }

    public String getAccion() {
        return accion;
    }

    /** Añade un bloque de datos al final de la lista de datos. */
    public void addDatos(Object o) {
        datos.add(o);
    }

    public List getDatos() {
        return datos;
    }

    public Object getDatos(int i) {
        return datos.get(i);
    }

    public InfoError getMapaMsgErrores() {
        return mapaMsgErrores;
    }

    public InfoError getMapaMsgInformativos() {
        return mapaMsgInformativos;
    }

    public InfoError getMapaMsgAdvertencias() {
        return mapaMsgAdvertencias;
    }
}
