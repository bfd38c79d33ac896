/*
 * Checks three JRStringUtil string helpers: newline handling, tab replacement and XML entity
 * encoding, including empty and null input.
 */
package dori.jasper.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JRStringUtilTest {

    @Test
    void separaSaltosDeLineaDoblesYRellenaLosExtremos() {
        // A blank is put between each pair of consecutive newlines, so three newlines keep two
        // padded empty lines between the letters.
        assertEquals("a\n \n \nb", JRStringUtil.treatNewLineChars("a\n\n\nb"));
        // A lone newline also gets a blank on each side, and on the next line a tab becomes a
        // blank.
        assertEquals(" \n ", JRStringUtil.treatNewLineChars("\n"));
        assertEquals("a b", JRStringUtil.treatNewLineChars("a\tb"));
        assertNull(JRStringUtil.treatNewLineChars(null));
    }

    @Test
    void cambiaTabuladoresPorBlancos() {
        assertEquals("a  b", JRStringUtil.replaceTabWithBlank("a\t\tb"));
        assertEquals("", JRStringUtil.replaceTabWithBlank(""));
    }

    @Test
    void codificaEntidadesXml() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;P&amp;G&lt;/a&gt;",
            JRStringUtil.xmlEncode("<a href=\"x\">P&G</a>"));
        assertEquals("Espa&ntilde;a &Agrave; 10&deg; \u20ac", JRStringUtil.xmlEncode("España À 10° \u20ac"));
        assertNull(JRStringUtil.xmlEncode(null));
    }
}
