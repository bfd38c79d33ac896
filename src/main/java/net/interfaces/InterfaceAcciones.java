package net.interfaces;

/**
 * Marca de los objetos que el applet de SICAS lanza como acciones.
 */
public interface InterfaceAcciones {
}
