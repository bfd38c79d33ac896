package local.informes.util;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;

/**
 * Manejador de informes remoto: el servidor de informes que se registra en el registrador RMI
 * (ManejadorInformesExternoImpl). La capa web lo obtiene de PoolManejadoresInformes y lo usa como
 * cualquier otro <code>ManejadorInformes</code>.
 * <p>Los métodos de <code>ManejadorInformes</code> se declaran de nuevo aquí: un stub RMI sólo llama
 * a los métodos declarados en interfaces remotas.
 */
public interface ManejadorInformesExterno extends Remote, ManejadorInformes {

    public ArrayList rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu)
        throws RemoteException, InformesException;

    public ArrayList rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu)
        throws RemoteException, InformesException;

    public String getRutaBase(byte idCache) throws RemoteException, InformesException;

    public void administraCaches(byte operacion, ArrayList registros)
        throws RemoteException, InformesException;

    /**
     * Administración de las cachés: operación 1 alta, 2 modificación, 3 borrado, 4 borrado sólo de
     * las cachés.
     *
     * @param sincronizacion si la operación se propaga al resto de servidores de informes
     */
    public void administraCaches(byte operacion, ArrayList registros, boolean sincronizacion)
        throws RemoteException, InformesException;

    /** Detiene el servidor de informes (en un hilo aparte). */
    public void aturar() throws RemoteException, InformesException;

    /** Mantenimiento de conexión: siempre verdadero. */
    public boolean ping() throws RemoteException, InformesException;
}
