/*
 * Gives static access to the resource bundle "resource/application". A local override map is
 * checked first, and typed helpers for ints, booleans, fonts and colors are built on
 * getString(key, default). Fonts and colors are parsed once per key and cached in static maps,
 * while the build number is read from BRes instead.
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

	/**
	 * Overrides set through setString; a value here wins over the bundle unless it is empty.
	 */
	private static Map<String, String> local = new HashMap<String, String>();

	public static String getApplicationName() {
		return getString("applicationName");
	}
	
	public static String getVersion() {
		return getString("applicationVersion");
	}

	/**
	 * rende una versione abbreviata di getVersion():
	 * la chiave shortVersionDigits del bundle indica quante parti
	 * della versione tenere (default 1)
	 */
	public static String getShortVersion() {
		int shortVersionDigits = getInt("shortVersionDigits", 1);
		// con shortVersionDigits = 2 la versione 1.3.5 viene spezzata in
		// vArray[0] = 1 e vArray[1] = 3.5
		String[] vArray = StringUtils.split(getString("applicationVersion"), ".", shortVersionDigits);
		// Trims only when split produced exactly shortVersionDigits parts and the last one still
		// holds a dot; for example "1.3" with 2 digits gives [1, 3] and stays "1.3".
		if (vArray.length == shortVersionDigits && vArray[shortVersionDigits-1].indexOf(".") >= 0) {
			// da 3.5 => 3
			vArray[shortVersionDigits-1] = vArray[shortVersionDigits-1].substring(0, vArray[shortVersionDigits-1].indexOf("."));
		}
		return StringUtils.join(vArray, ".");
	}

	public static String getCompanyName() {
		return getString("companyName");
	}
	
	public static String getCompanyNameShort() {
		return getString("companyNameShort");
	}
	
	public static String getBuildN() {
		return BRes.getString("buildNumber");
	}

	public static String getApplicationNameAndVersion(){
		
		String text = getString("applicationName") + " " + getString("applicationVersion");
		return text;
	}

	public static String getApplicationNameAndVersionAndBuilNamber(){
		
		String text = getApplicationNameAndVersion() + " [build:" + BRes.getString("buildNumber") +"]"; 
		return text;
	}
	
	public static boolean isHP() {
		return getBoolean("isHP");
	}
	
	public static void setString(String key, String value){
		
		local.put(key, value);
	}

	public static String getString(String key) {

		// When lookup fails, the key prefixed by a dot is returned, e.g. ".companyName", rather
		// than null.
		return getString(key,"." + key);
	}

	public static int getInt(String key, int def) {

		// Any parse failure, including a missing key that yields ".key", leaves the result at def.
		int valueInt = def;
		try {
			String s = ARes.getString(key);
			s = StringUtils.trim(s);
			valueInt = Integer.parseInt(s);
		}catch(Exception x) {
			
		}
		return valueInt;
	}
	  
	public static boolean getBoolean(String key) {

	   boolean r = false;
	   // Only "true", "1" or "vero", in any case, count as true; blank or any other text gives
	   // false.
	   String s = ARes.getString(key);
	   if (StringUtils.isNotBlank(s)){
		   if (	s.equalsIgnoreCase("true") ||
		    		s.equalsIgnoreCase("1") ||
		    		s.equalsIgnoreCase("vero") ) {
			    r = true;
		    }
	   }
	   return r;

	}
	
	
	public static ResourceBundle getResourceBundle(){
		return ResourceBundle.getBundle(resName);
	}

	public static String getString(String key, String _default) {

		try {
			String text = local.get(key);
			// A key mapped to an empty string in local falls through to the bundle.
			if (StringUtils.isEmpty(text))
				text = ResourceBundle.getBundle(resName).getString(key);
			// A blank localized value is replaced by the English bundle's value. The default
			// locale is switched to English during the lookup so the bundle fallback does not land
			// back on the current default locale, and it is restored afterwards.
			if ((text != null) && text.trim().length() == 0) {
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

	/**
	 * Cache keyed by resource name; entries are never removed, so a value is parsed only on first
	 * use.
	 */
	private static Map fontMap = new HashMap();

	/**
	 * name = p.e. font.1
	 */
	public static Font getFont(String name){
		Font font = (Font) fontMap.get(name);
		if (font == null){
			String nm = ARes.getString(name);
			// The value format is "name,style,size", e.g. "Arial,1,12" gives Arial with style 1 at
			// size 12; fewer than three parts throws ArrayIndexOutOfBoundsException.
			String[] v = org.apache.commons.lang.StringUtils.split(nm, ",");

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
	 * name = p.e. color.1
	 */
	public static Color getColor(String name){
		Color color = (Color) colorMap.get(name);
		if (color == null){
			String nm = ARes.getString(name);
			// Accepts "#ff8800" or "ff8800". After "#" is stripped, up to six hex digits are
			// parsed as 0xRRGGBB, e.g. "ff8800" gives red 255, green 136, blue 0; longer strings
			// are rejected.
			if (nm.startsWith("#"))
				nm = nm.substring(1);
			nm = nm.toLowerCase();

			if (nm.length() > 6)
				throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
			color = new Color(Integer.parseInt(nm, 16));
			colorMap.put(name, color);

		}
		return color;
	}
}
