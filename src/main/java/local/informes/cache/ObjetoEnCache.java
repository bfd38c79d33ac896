package local.informes.cache;

import java.io.Serializable;

/**
 * Definición genérica de los objetos que se pueden
 * guardar en caché.
 * <p>
 * Tiene que ser <code>Serializable</code> para poder volcar
 * la caché a disco en el fichero correspondiente.
 */

public interface ObjetoEnCache
    extends Serializable
{

}
