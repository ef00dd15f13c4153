/*
 * Reads application settings from the "resource/application" bundle, and overrides stored through
 * setString take priority over it. Every typed getter goes through getString(key, default), which
 * tries the override map, then the bundle, then the English bundle when the value is blank; it
 * returns the default on any exception. Fonts and colours parsed from those strings are cached per
 * key in static maps, so a later change to the string does not affect an entry already cached.
 */
package it.smart.util;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class ARes {
    public static final String resName = "resource/application";
    private static Map<String, String> localValue = new HashMap<String, String>();

    public static String getApplicationName() {
        return getString("applicationName");
    }

    public static String getVersion() {
        return getString("applicationVersion");
    }
    /**
     * Example: version "2.3.1" with shortVersionDigits 2 splits into "2" and "3.1", and the last
     * part is cut at its dot, giving "2.3". A version with fewer parts is rejoined unchanged.
     */
    public static String getShortVersion() {
        int shortVersionDigits= getInt("shortVersionDigits", 1);
        // keeps only the first shortVersionDigits parts of the version
        String[] vArray=StringUtils.split(getString("applicationVersion"), ".", shortVersionDigits);
        if(vArray.length==shortVersionDigits){
            int dotIndex=vArray[shortVersionDigits-1].indexOf(".");
            if(dotIndex>=0){
                vArray[shortVersionDigits-1]=vArray[shortVersionDigits-1].substring(0, dotIndex);
            }
        }
        return StringUtils.join(vArray, ".");
    }
    public static String getBuildN() {
        return BRes.getString("buildNumber");
    }
    public static String getApplicationNameAndVersion() {
        return getString("applicationName") + " " + getString("applicationVersion");
    }

    public static String getApplicationNameAndVersionAndBuilNamber() {
        String text=getApplicationNameAndVersion() + " [build:" +  BRes.getString("buildNumber")+ "]";
        return text;
    }

    public static void setString(String key, String value) {
        localValue.put(key, value);
    }

    /**
     * A key missing from the bundle yields the key prefixed with a dot.
     */
    public static String getString(String key) {
        return getString(key, "." + key);
    }

    /**
     * Any failure, including the dotted fallback of a missing key, returns def.
     */
    public static int getInt(String key, int def) {
        int valueInt = def;
        try {
            String s = getString(key);
            s = StringUtils.trim(s);
            valueInt = Integer.parseInt(s);
        } catch (Exception x) {
        }
        ;
        return valueInt;
    }

    /**
     * Only "true", "1" or "vero", ignoring case, count as true, so a missing key gives false.
     */
    public static boolean getBoolean(String key) {
        boolean r = false;
        String s = getString(key);
        if (StringUtils.isNotBlank(s)) {
            if (s.equalsIgnoreCase("true") ||
                    s.equalsIgnoreCase("1") ||
                    s.equalsIgnoreCase("vero")) {
                r = true;
            }
        }
        return r;
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(resName);
    }

    public static String getString(String key, String _default) {
        try {
            String text = localValue.get(key);
            // An empty override counts as absent, so setString(key, "") cannot hide a bundle
            // value.
            if(StringUtils.isEmpty(text)) {
                text = ResourceBundle.getBundle(resName).getString(key);
            }
            if (text != null && text.trim().length() == 0) {
                // The default locale is switched to English during the lookup, because the bundle
                // search falls back on the default locale; it is restored afterwards.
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

    private static Map fontMap = new HashMap();

    /**
     * The value must read "name,style,size": "Dialog,1,12" gives a bold 12-point Dialog. A shorter
     * or non-numeric value throws, and nothing is cached.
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
     * Accepts up to six hex digits with an optional leading '#', so "#FF8000" gives RGB 0xFF8000.
     * A longer string throws NumberFormatException.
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
