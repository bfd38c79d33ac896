/*
 * Stateless static helpers that prepare text strings. treatNewLineChars splits runs of consecutive
 * line feeds with spaces and pads a leading or trailing line feed with a space. It then hands its
 * result to replaceTabWithBlank, which turns every tab into a space. Separately, xmlEncode
 * rewrites markup characters and a fixed set of accented and symbol characters as named entities.
 * No method keeps state between calls, and each passes a null input back as null.
 */
package dori.jasper.engine.util;

/**
 * <p>Utilities for string manipulation.</p>
 * 
 * <p>This class is entirely static and for internal use only.</p>
 * 
 */
public class JRStringUtil {
	/**
	 * <p>Returns a string value in which a white space is inserted
	 * between new line characters that appear twice in a row.</p>
	 * 
	 * <p>A white space is also added at the beginning or the end of
	 * the string if it begins or ends with a new line character,
	 * and tab characters are replaced by white space.</p>
	 * 
	 */
	public static String treatNewLineChars(String source)
	{
		// Null or empty input skips the newline handling and goes straight to tab replacement,
		// which also returns it unchanged.
		String result = source;

		if (source != null && source.length() > 0)
		{
			StringBuffer sbuffer = new StringBuffer(source);
			int offset = source.length() - 1;
			// Scanning runs from the end towards the start, so each insertion into the buffer
			// lands after every position still to be found; indexes taken from the unmodified
			// source therefore stay valid in the buffer.
			int pos = source.lastIndexOf("\n\n", offset);
			while (pos >= 0)
			{
				// Inserting at pos + 1 places the space between the two line feeds of the pair.
				sbuffer = sbuffer.insert(pos + 1, " ");

				// Searching again from pos - 1 lets overlapping pairs be found: for a, three line
				// feeds, b, the first match is at 2 and gives a\n\n \nb, then the match at 1 gives
				// a\n \n \nb, so every adjacent pair is split. When pos reaches 0 the offset
				// becomes -1, lastIndexOf returns -1 and the loop ends.
				offset = pos - 1;
				pos = source.lastIndexOf("\n\n", offset);
			}

			// inserting white space at the beginning and end of the string
			// in case there is a new line char there
			if (sbuffer.charAt(sbuffer.length() - 1) == '\n')
			{
				sbuffer.append(' ');
			}
			// The buffer is non-empty here because the source was, so reading index 0 is in range;
			// an input of a single line feed comes out as space, line feed, space after both
			// padding steps.
			if (sbuffer.charAt(0) == '\n')
			{
				sbuffer.insert(0, ' ');
			}

			result = sbuffer.toString();
		}
		
		// Runs for every input, including null and empty, so the checks above never cause tab
		// replacement to be skipped.
		result = replaceTabWithBlank(result);

		return result;
	}

	/**
	 * <p>Replaces tab characters with white space.</p>
	 * 
	 */
	public static String replaceTabWithBlank(String source) {
		// Null and empty input come back as the same reference.
		String result = source;
		
		if (source != null && source.length() > 0) {
			StringBuffer sbuffer = new StringBuffer(source);
			int offset = 0;
			// Tab positions come from the unmodified source; they still line up with the buffer
			// because setCharAt replaces in place and never changes its length.
			int pos = source.indexOf("\t", offset);
			while (pos >= 0) {
				sbuffer.setCharAt(pos, ' ');
				
				// Resuming one past the tab just replaced keeps the search moving forward, so each
				// tab is visited exactly once.
				offset = pos+1;
				pos = source.indexOf("\t", offset);
			}
			
			result = sbuffer.toString();
		}
		
		return result;
	}

    /**
     * Codifica los caracteres especiales de XML y algunos caracteres
     * latinos sustituyéndolos por su entidad con nombre.
     *
     * @param text  cadena de caracteres a codificar
     * @return  devuelve la cadena codificada, o null si el parámetro es nulo.
     */
    public static String xmlEncode(String text) {
        // Null input returns null; an empty string returns an empty string, since the loop never
        // runs.
        String ret = null;

        if (text != null) {
            ret = "";
            for (int i=0; i<text.length(); i++) {
                // Each char of text is examined on its own and is either replaced by an entity or
                // copied; surrogate halves match no case and are copied unchanged.
                switch (text.charAt(i)) {
                // Double quote, ampersand and the two angle brackets become their predefined XML
                // entity references.
                case '\"':
                    ret += "&quot;";
                    break;
                case '&':
                    ret += "&amp;";
                    break;
                case '<':
                    ret += "&lt;";
                    break;
                case '>':
                    ret += "&gt;";
                    break;
                // Codes from 163 up to 255 listed here map to the named entity written in each
                // case; a code in that span without a case, such as 160, falls to the default
                // branch and is copied as is.
                case (char)163:
                    ret += "&pound;";
                    break;
                case (char)164:
                    ret += "&curren;";
                    break;
                case (char)167:
                    ret += "&sect;";
                    break;
                case (char)176:
                    ret += "&deg;";
                    break;
                case (char)178:
                    ret += "&sup2;";
                    break;
                case (char)181:
                    ret += "&micro;";
                    break;
                case (char)192:
                    ret += "&Agrave;";
                    break;
                case (char)193:
                    ret += "&Aacute;";
                    break;
                case (char)194:
                    ret += "&Acirc;";
                    break;
                case (char)196:
                    ret += "&Auml;";
                    break;
                case (char)197:
                    ret += "&Aring;";
                    break;
                case (char)199:
                    ret += "&Ccedil;";
                    break;
                case (char)200:
                    ret += "&Egrave;";
                    break;
                case (char)201:
                    ret += "&Eacute;";
                    break;
                case (char)202:
                    ret += "&Ecirc;";
                    break;
                case (char)203:
                    ret += "&Euml;";
                    break;
                case (char)204:
                    ret += "&Igrave;";
                    break;
                case (char)205:
                    ret += "&Iacute;";
                    break;
                case (char)206:
                    ret += "&Icirc;";
                    break;
                case (char)207:
                    ret += "&Iuml;";
                    break;
                case (char)209:
                    ret += "&Ntilde;";
                    break;
                case (char)210:
                    ret += "&Ograve;";
                    break;
                case (char)211:
                    ret += "&Oacute;";
                    break;
                case (char)212:
                    ret += "&Ocirc;";
                    break;
                case (char)214:
                    ret += "&Ouml;";
                    break;
                case (char)216:
                    ret += "&Oslash;";
                    break;
                case (char)217:
                    ret += "&Ugrave;";
                    break;
                case (char)218:
                    ret += "&Uacute;";
                    break;
                case (char)219:
                    ret += "&Ucirc;";
                    break;
                case (char)220:
                    ret += "&Uuml;";
                    break;
                case (char)221:
                    ret += "&Yacute;";
                    break;
                case (char)224:
                    ret += "&agrave;";
                    break;
                case (char)225:
                    ret += "&aacute;";
                    break;
                case (char)226:
                    ret += "&acirc;";
                    break;
                case (char)228:
                    ret += "&auml;";
                    break;
                case (char)229:
                    ret += "&aring;";
                    break;
                case (char)231:
                    ret += "&ccedil;";
                    break;
                case (char)232:
                    ret += "&egrave;";
                    break;
                case (char)233:
                    ret += "&eacute;";
                    break;
                case (char)234:
                    ret += "&ecirc;";
                    break;
                case (char)235:
                    ret += "&euml;";
                    break;
                case (char)236:
                    ret += "&igrave;";
                    break;
                case (char)237:
                    ret += "&iacute;";
                    break;
                case (char)238:
                    ret += "&icirc;";
                    break;
                case (char)239:
                    ret += "&iuml;";
                    break;
                case (char)241:
                    ret += "&ntilde;";
                    break;
                case (char)242:
                    ret += "&ograve;";
                    break;
                case (char)243:
                    ret += "&oacute;";
                    break;
                case (char)244:
                    ret += "&ocirc;";
                    break;
                case (char)246:
                    ret += "&ouml;";
                    break;
                case (char)248:
                    ret += "&oslash;";
                    break;
                case (char)249:
                    ret += "&ugrave;";
                    break;
                case (char)250:
                    ret += "&uacute;";
                    break;
                case (char)251:
                    ret += "&ucirc;";
                    break;
                case (char)252:
                    ret += "&uuml;";
                    break;
                case (char)253:
                    ret += "&yacute;";
                    break;
                case (char)255:
                    ret += "&yuml;";
                    break;

                default:
                    // Any other char is appended as a one-character substring, so for example a<b
                    // becomes a&lt;b.
                    ret += text.substring(i,i+1);
                    break;
                }
            }
        }

        return ret;
    }
}
