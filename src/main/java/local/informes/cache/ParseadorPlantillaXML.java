package local.informes.cache;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Convierte el fichero XML de una plantilla en un documento DOM, sin ir a buscar su DTD.
 */
public class ParseadorPlantillaXML {

    private String ruta;

    /**
     * @param ruta ruta completa del fichero de la plantilla
     */
    public ParseadorPlantillaXML(String ruta) {
        this.ruta = ruta;
    }

    public Document parsea() throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // El DOCTYPE apunta a un servidor web: se sustituye por un DTD vacío.
        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return db.parse(new File(ruta));
    }
}
