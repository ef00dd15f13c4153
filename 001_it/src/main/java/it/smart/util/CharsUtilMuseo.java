package it.smart.util;

import it.smart.hhr.configuration.HexTextField;

/**
 * Variant that uses the museo hex view for codes without a printable form.
 */
public class CharsUtilMuseo extends CharsUtil {
    
    private static CharsUtilMuseo singleton = null;

    protected synchronized static CharsUtilMuseo get() {
        if (singleton == null) {
            singleton = new CharsUtilMuseo();
        }
        return singleton;
    }

    protected CharsUtilMuseo() {        
    }

    /**
     * Private, so it does not override the base method; calls made inside CharsUtil keep using the
     * base version.
     */
    private String replaceHexTextString(int codeInt) {
        return HexTextField.get(true).getView(codeInt);
    }
}
