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
     * Overrides the base method, so calls made inside CharsUtil use the museo view too.
     */
    @Override
    protected String replaceHexTextString(int codeInt) {
        return HexTextField.get(true).getView(codeInt);
    }
}
