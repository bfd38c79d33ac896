package local.informes.util;

import java.rmi.RemoteException;
import java.util.ArrayList;

import local.informes.obj.InformesException;
import local.informes.obj.Plantilla;
import local.seguridad.InterfaceSesionUsuario;

/**
 * Manejador de informes: rellena plantillas y administra las cachés de plantillas. Lo implementan
 * el manejador local del servidor de aplicaciones y el servidor de informes remoto.
 */
public interface ManejadorInformes {

    /**
     * Rellena las plantillas on-line y envía a la cola JMS las off-line.
     *
     * @return los AlmacenInforme de los informes rellenos
     */
    public ArrayList rellena(Plantilla[] plantillas, InterfaceSesionUsuario isu)
        throws RemoteException, InformesException;

    /** Rellena una plantilla off-line. */
    public ArrayList rellenaOffLine(Plantilla plantilla, InterfaceSesionUsuario isu)
        throws RemoteException, InformesException;

    /** Ruta base de la caché: 0 plantillas XML, 1 JasperReport. */
    public String getRutaBase(byte idCache) throws RemoteException, InformesException;

    /** Operación 1 alta, 2 modificación, 3 borrado, 4 borrado sólo de las cachés. */
    public void administraCaches(byte operacion, ArrayList registros)
        throws RemoteException, InformesException;
}
