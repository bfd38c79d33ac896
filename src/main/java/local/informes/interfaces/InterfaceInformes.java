package local.informes.interfaces;

/**
 * Marca de los clientes de informes (ClienteInformes).
 */
public interface InterfaceInformes {
}
