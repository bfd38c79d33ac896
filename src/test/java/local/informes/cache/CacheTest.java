/*
 * Checks that Cache stores and removes objects by key, and that it writes its contents to a file
 * and reads them back. It also checks the automatic dump when a count is reached, and how the
 * three singleton caches for compiled reports, XML templates and images tie each key to their
 * current base path. Plain caches are built fresh in each test. The singletons keep their entries
 * between tests, so each use clears them first, and switching the base through getInstancia
 * changes what the same instance can reach.
 */
package local.informes.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class CacheTest {

    @TempDir
    Path dir;

    /**
     * A one-byte image is enough to tell objects apart after a round trip through a file, by
     * comparing the bytes.
     */
    static ObjetoEnCacheImagen imagen(int b) {
        return new ObjetoEnCacheImagen(new byte[] {(byte) b});
    }

    @Test
    void guardaDevuelveYEliminaSinSustituirDuplicados() {
        Cache c = new Cache();
        ObjetoEnCacheImagen a = imagen(1);
        c.setObjeto("a", a);
        // A second store under an existing key must leave the first object in place, so the count
        // stays at 1 and the same instance comes back.
        c.setObjeto("a", imagen(2));
        assertSame(a, c.getObjeto("a"));
        assertEquals(1, c.getNumeroObjetosEnCache());
        assertSame(a, c.eliminaObjeto("a"));
        assertNull(c.getObjeto("a"));
        // Removing a key that is no longer present returns null instead of throwing.
        assertNull(c.eliminaObjeto("a"));
    }

    @Test
    void vuelcaARestauraDesdeDisco() throws Exception {
        Cache c = new Cache();
        c.setObjeto("a", imagen(7));
        String ruta = dir.resolve("cache.ser").toString();
        c.serializaCache(ruta);

        Cache otra = new Cache();
        otra.setObjeto("b", imagen(8));
        // Loading replaces the cache's contents rather than merging them, so "b", stored before
        // the load, is gone afterwards.
        otra.deserializaCache(ruta);
        assertFalse(otra.objetoYaEnCache("b"));
        assertArrayEquals(new byte[] {7}, ((ObjetoEnCacheImagen) otra.getObjeto("a")).getImagen());
    }

    @Test
    void vuelcaSolaAlAlcanzarLaMarcaConRutaValida() throws Exception {
        Cache c = new Cache();
        c.setSerializacionAutomatica(true);
        // With the mark at 2, nothing is written after the first object and the dump happens when
        // the second one is stored.
        c.setMarcaSerializacionAutomatica((byte) 2);
        c.setRutaSerializacionAutomatica(dir.resolve("no/existe.ser").toString());
        // A path inside a folder that does not exist is refused, and no dump path is kept.
        assertNull(c.getRutaSerializacionAutomatica());

        File volcado = dir.resolve("auto.ser").toFile();
        c.setRutaSerializacionAutomatica(volcado.getPath());
        c.setObjeto("a", imagen(1));
        assertFalse(volcado.exists());
        c.setObjeto("b", imagen(2));
        assertTrue(volcado.exists());

        Cache restaurada = new Cache();
        restaurada.deserializaCache(volcado.getPath());
        assertEquals(2, restaurada.getNumeroObjetosEnCache());
    }

    @Test
    void lasCachesDePlantillasUsanSuRutaBase() throws Exception {
        String plantilla = getClass().getResource("/informes/plantillas/PRU/sencillo_es.xml").getPath();
        // The base is the folder two levels above the template, ending in a separator, so the key
        // "PRU/sencillo_es.xml" names that same template relative to it.
        String base = new File(plantilla).getParentFile().getParent() + File.separator;

        CacheJasperReport cjr = CacheJasperReport.getInstancia(base);
        cjr.cleanCache();
        JasperReport jr = JasperCompileManager.compileReport(plantilla);
        cjr.setObjeto("PRU/sencillo_es.xml", new ObjetoEnCacheJasperReport(jr));
        // getInstancia without arguments is expected to return the instance already set up, with
        // the base given earlier.
        assertEquals(base, CacheJasperReport.getInstancia().getRutaBase());
        assertTrue(cjr.objetoYaEnCache("PRU/sencillo_es.xml"));

        CachePlantillaXML cxml = CachePlantillaXML.getInstancia(base);
        cxml.cleanCache();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("jasperReport"));
        cxml.setObjeto("PRU/x_es.xml", new ObjetoEnCachePlantillaXML(doc));

        CacheImagen cimg = CacheImagen.getInstancia(base + "img/");
        cimg.cleanCache();
        cimg.setObjeto("logo.png", imagen(3));

        String rjr = dir.resolve("jr.ser").toString();
        String rxml = dir.resolve("xml.ser").toString();
        String rimg = dir.resolve("img.ser").toString();
        cjr.serializaCache(rjr);
        cxml.serializaCache(rxml);
        cimg.serializaCache(rimg);
        cjr.cleanCache();
        cxml.cleanCache();
        cimg.cleanCache();
        // After cleaning, the lookup fails, so the values checked below can only come from the
        // files.
        assertNull(cjr.getObjeto("PRU/sencillo_es.xml"));

        cjr.deserializaCache(rjr);
        cxml.deserializaCache(rxml);
        cimg.deserializaCache(rimg);
        assertEquals("sencillo",
            ((ObjetoEnCacheJasperReport) cjr.getObjeto("PRU/sencillo_es.xml")).getJasperReport().getName());
        assertEquals("jasperReport", ((ObjetoEnCachePlantillaXML) cxml.getObjeto("PRU/x_es.xml"))
            .getDocumento().getDocumentElement().getNodeName());
        assertArrayEquals(new byte[] {3}, ((ObjetoEnCacheImagen) cimg.getObjeto("logo.png")).getImagen());

        // La clave guardada lleva la ruta base: con otra base no se alcanza.
        CacheImagen.getInstancia(base + "otra/");
        assertNull(cimg.getObjeto("logo.png"));
        assertSame(cimg.eliminaObjeto("logo.png"), null);
        // Going back to the original base makes the stored key reachable again, and removing it
        // now returns the object.
        CacheImagen.getInstancia(base + "img/");
        assertTrue(cimg.eliminaObjeto("logo.png") != null);
    }
}
