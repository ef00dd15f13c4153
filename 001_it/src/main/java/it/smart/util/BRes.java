/*
 * Reads build information from the "resource/build" bundle, using the same lookup rules as the
 * application settings reader but without in-memory overrides. A blank value is retried against
 * the English bundle, with the default locale switched to English in the meantime. Any lookup
 * failure returns the default, which for getString(key) is the key prefixed with a dot. Fonts and
 * colours parsed from these strings are cached per key in static maps.
 */
package it.smart.util;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class BRes {

    public static final String resName = "resource/build";

    public static String getString(String key) {
        return getString(key, "." + key);
    }

    public static String getString(String key, String _default) {
        try {
            String text = ResourceBundle.getBundle(resName).getString(key);
            if (text != null && text.trim().length() == 0) {
                Locale loc = Locale.getDefault();
                Locale.setDefault(Locale.ENGLISH);
                text = ResourceBundle.getBundle(resName, Locale.ENGLISH).getString(key);
                Locale.setDefault(loc);
            }
            return text;
        } catch (Exception e) {
            return _default;
        }
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(resName);
    }

    private static Map fontMap = new HashMap();

    /**
     * Expects "name,style,size"; a malformed value throws and leaves the cache untouched.
     */
    public static Font getFont(String name) {
        Font font = (Font) fontMap.get(name);
        if (font == null) {
            String nm = getString(name);
            String[] v = StringUtils.split(nm, ",");
            String fontName = v[0];
            int style = Integer.parseInt(v[1].trim());
            int size = Integer.parseInt(v[2].trim());

            font = new Font(fontName, style, size);
            fontMap.put(name, font);
        }
        return font;
    }

    private static Map colorMap = new HashMap();

    /**
     * Takes up to six hex digits with an optional '#', and the parsed colour is cached for later
     * calls.
     */
    public static Color getColor(String name) {
        Color color = (Color) colorMap.get(name);

        if (color == null) {
            String nm = getString(name);
            if (nm.startsWith("#")) {
                nm = nm.substring(1);
            }

            nm = nm.toLowerCase();
            if (nm.length() > 6) {
                throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
            }

            color = new Color(Integer.parseInt(nm, 16));
            colorMap.put(name, color);
        }

        return color;
    }
}
