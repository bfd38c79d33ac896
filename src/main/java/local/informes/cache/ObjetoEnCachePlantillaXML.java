/*
 * Wraps a DOM Document so it can be stored as a cache entry; the getter returns the very reference
 * passed to the constructor, without copying.
 */
package local.informes.cache;

import org.w3c.dom.Document;

public final class ObjetoEnCachePlantillaXML
    implements ObjetoEnCache
{
    private Document documento;

    public ObjetoEnCachePlantillaXML(Document doc) {
        documento = doc;
    }

    public Document getDocumento() {
        return documento;
    }

    public static String getRevision() {
        return "$Id: ObjetoEnCachePlantillaXML.java,v 2.1 2004/11/17 20:32:35 usuario_a Exp $";
    }
}
