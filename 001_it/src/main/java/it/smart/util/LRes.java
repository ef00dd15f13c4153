package it.smart.util;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * La classe permette di recuperare le risorse di lingua
 */
public class LRes {

    public static final String resName = "resource/lang";

    public static void reload() {
    }

    /**
     * recupera la risorsa a partire dalla chiave, se non esiste restituisce la
     * chiave preceduta da un punto (.) in modo che sia evidente su quali
     * stringhe non c'è traduzione
     * @param key
     * @return
     */
    public static String getString(String key) {
        // A missing key comes back as the key with a leading dot, e.g. "title" gives ".title".
        return getString(key,"."+key);
    }

    /**
     * recupera da risorsa la stringa associata alla _chiave_ key, se non la
     * trova o non viene trovata per qualche errore si usa _default
     * @param key
     * @param _default
     * @return
     */
    public static String getString(String key, String _default) {
        String text = _default;
        try {
            text = ResourceBundle.getBundle(resName).getString(key);
            if (text != null)
                if (text.trim().length() == 0) { // stringa vuota -> ricavo da locale inglese
                    Locale loc = Locale.getDefault();
                    // getBundle falls back to the default locale's bundle before the base one, so
                    // the default is switched to English to really get the English text, then
                    // restored.
                    Locale.setDefault(Locale.ENGLISH);
                    try {
                        text = ResourceBundle.getBundle(resName, Locale.ENGLISH).getString(key);
                    } finally {
                        Locale.setDefault(loc);
                    }
                }
        } catch (Exception ex) { // ad es. risorsa non trovata: si usa _default
        }
        // If the lookup throws, text still holds _default.
        return text;
    }


    private static Map fontMap = new HashMap();

    /**
     * Recupera il font a partire dal suo nome che viene identificato come
     chiave per una stringa, la stringa contiene tutti i dati necessario per
     costruire un font
     * @param name
     * @return
     */
    public static Font getFont(String name) {
       Font font = (Font) fontMap.get(name);
       if (font == null) {
          String nm = LRes.getString(name);
          // The resource must read "name,style,size", e.g. "Dialog,1,12" builds a Dialog font with
          // style 1 (bold) at size 12. A parse error propagates and nothing is cached.
          String[] v = StringUtils.split(nm, ",");
          String fontName = v[0];
          int style = Integer.parseInt(v[1].trim());
          int size = Integer.parseInt(v[2].trim());
          font = new Font(fontName,style,size);
          fontMap.put(name,font);
       }
       return font;
    }

    private static Map colorMap = new HashMap();

    /**
     * recupera un colore a partire dalla sua chiave, la risorsa associata alla
     * chiave deve essere un valore esadecimale di al massimo 6 cifre,
     * eventualmente preceduto da #
     * @param name
     * @return
     */
    public static Color getColor(String name) {
       Color color = (Color) colorMap.get(name);
       if (color == null) {
          String nm = getString(name);
          if (nm.startsWith("#"))
              nm = nm.substring(1);
          // Example: "#FF8000" becomes "ff8000" = 0xFF8000, so red 255, green 128, blue 0. More
          // than six digits is rejected before parsing.
          nm = nm.toLowerCase();
          if (nm.length()>6)
             throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
          color = new Color(Integer.parseInt(nm,16));
          colorMap.put(name,color);
       }
       return color;
    }

    static Vector localeList;
    
    /**
     * recupera la lista dei locale per la quali esitono file di lingua per il
     * programma
     * @return
     */
    public static Vector getLocaleList() {
        // Built once and cached; later calls return the same Vector, also shared with
        // _getLocaleList.
        if (localeList == null) {
            localeList = new Vector();

            localeList.add(Locale.ENGLISH);
            
            // Cerco il path di lang.properties
            String path="."+File.pathSeparator+System.getProperty("java.class.path");
            String[] pathList = StringUtils.split(path, File.pathSeparator);

            String pathLang = null;
            for (int i=0; i<pathList.length; i++) {
                File file = new File(pathList[i]+"/"+resName+".properties");
                if (file.exists()) {
                    pathLang = pathList[i]+"/"+"resource";
                    break;
                }
            }

            if (pathLang != null) {
                File dir = new File(pathLang);
                String[] langA = dir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.startsWith("lang_"))
                            if (name.endsWith(".properties"))
                                return true;
                        return false;
                    }
                });

                for (int i=0; i<langA.length; i++) {
                    String l = langA[i];
                    // Example: "lang_it.properties" gives the locale "it".
                    l = l.substring(l.indexOf("_")+1,l.indexOf(".")); // Recupero locale
                    Locale locale = new Locale(l); // Creo locale
                    localeList.add(locale); // Aggiungo locale a lista
                }
            }
        }
        
        return localeList;
    }

    /**
     * recupera la lista dei locale per la quali esitono file di lingua per il
     * programma
     * Metodo precedente, non sfrutta dati contenuti in classpath
     * @return
     */
    public static Vector _getLocaleList() {
        if (localeList == null) {
            Locale oldLocale = Locale.getDefault();
            localeList = new Vector();

            String key = "Lang";

            Locale.setDefault(Locale.ENGLISH);
            localeList.add(Locale.ENGLISH);
            String langDefault = getString(key);
            
            Locale[] locAvail = Locale.getAvailableLocales();
            List listYet = new ArrayList();
            for (int i = 0; i < locAvail.length; i++) {
               Locale locale = locAvail[i];
               // The default locale is switched so getString resolves that locale's bundle. A
               // locale is kept only if its "Lang" text differs from English, and only one locale
               // per ISO3 language.
               Locale.setDefault(locale);
               String lang = getString(key);
               if (!lang.equals(langDefault)) {
                   String iso = locale.getISO3Language();
                   if (!listYet.contains(iso)) {
                       listYet.add(iso);
                       localeList.add(locale);
                   }
               }
            }
           Locale.setDefault(oldLocale);
        }
        return localeList;
    }
    
    public static void main(String[] args) throws Exception {
        try {
            ClassPathHacker.addClasspath();
        } catch(Exception ex) { ex.printStackTrace(); }
        Vector v = getLocaleList();
        System.out.println(v);
    }

}
