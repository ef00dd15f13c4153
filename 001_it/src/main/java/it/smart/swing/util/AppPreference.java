/*
 * Keeps a Swing application's user settings in a java.util.prefs node and exposes them through one
 * shared instance that is created lazily. Creating that instance reads the stored language
 * (default "en") and makes it the JVM default locale. Each language change fires a LANG_CHANGE
 * event to listeners on the Model base. setPreferenceFrame restores a frame's last bounds or
 * maximized state, and a closing listener saves them again. Generic string properties, key listing
 * and clearing all go to the same node.
 */
package it.smart.swing.util;

import com.jgoodies.binding.beans.Model;

import it.smart.util.ARes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class AppPreference extends Model {

    /**
     * Prefix for every key below. The static key constants are built from it once, at class
     * initialization, while it is still empty, so assigning it later does not change them.
     */
    static String appName = "";

    public static Color
    colorBackground = ARes.getColor("colorBackground"),
    colorText = ARes.getColor("colorText"),
    colorTitle = ARes.getColor("colorTitle");


    public static Font
    fontText = ARes.getFont("fontText"),
    fontTitle = ARes.getFont("fontTitle");


    /**
     * Fallback bounds (50,50 and 800x600), used when nothing has been stored yet.
     */
    private static final int DEFAULT_WINDOW_X = 50;
    private static final int DEFAULT_WINDOW_Y = 50;
    private static final int DEFAULT_WINDOW_WIDTH = 800;
    private static final int DEFAULT_WINDOW_HEIGHT = 600;
    private static final String WINDOW_X_KEY = appName + "WINDOW_X";
    private static final String WINDOW_Y_KEY = appName + "WINDOW_Y";
    private static final String WINDOW_WIDTH_KEY = appName + "WINDOW_WIDTH";
    private static final String WINDOW_HEIGHT_KEY = appName + "WINDOW_HEIGHT";
    private static final String WINDOW_EXT_KEY = appName + "WINDOW_EXT";
    private static final String LANG_KEY = appName + "LANG";

    public static final String CONNECTION_LINE = appName + "CONNECTION_LINE";
    public static final String LANG_CHANGE = appName + "LANG_CHANGE";
    public static final String DEVELOPER = appName + "DEVELOPER";
    public static final String EXPERT_MODE = appName + "EXPERT_MODE";


    /**
     * The node is chosen by this class's package, so every key here lives in the user node for
     * it.smart.swing.util.
     */
    private Preferences myPreferences = Preferences.userNodeForPackage(getClass());
    private static AppPreference appPreference = null;


    /**
     * Private, so instances come only from get(). No listener can be registered yet, so the event
     * fired by setLang here reaches nobody.
     */
    private AppPreference() {
        String lang = myPreferences.get(LANG_KEY, "en");
        setLang(lang);
    }

    /**
     * The first call creates the instance, and so also changes the default locale. Later calls
     * return the same object.
     */
    public static AppPreference get() {
        if (appPreference == null) {
            appPreference = new AppPreference();
        }
        return appPreference;
    }

    public static Preferences getPreferences() {
        return get().myPreferences;
    }

    public void clear() {
        try {
            myPreferences.clear();
        } catch (BackingStoreException ex) {
        }
    }

    public String[] getKeys() {
        // Stays empty if the backing store fails, so callers get a zero-length array instead of an
        // exception.
        String[] keys = new String[0];
        try {
            keys = myPreferences.keys();
        } catch (BackingStoreException ex) {
        }
        return keys;
    }

    public void setLang(String lang) {
        Locale locale = new Locale(lang);
        setLang(locale);
    }

    public void removeProperty(String key) {
        myPreferences.remove(key);
    }

    public void setProperty(String key, String value) {
        // A null value for DEVELOPER deletes the entry. For any other key the value is passed to
        // put as it is.
        if (key.equals(AppPreference.DEVELOPER) && value == null) {
            myPreferences.remove(key);
        } else {
            myPreferences.put(key, value);
        }
    }

    public String getProperty(String key, String defaultValue) {
        return myPreferences.get(key, defaultValue);
    }

    /**
     * Captures the old default language first, so the event carries both values, for example "en"
     * to "it". The choice is persisted before Locale.setDefault applies it.
     */
    public void setLang(Locale lang) {
        String oldLang = Locale.getDefault().getLanguage();
        myPreferences.put(LANG_KEY, lang.getLanguage());
        Locale.setDefault(lang);
        firePropertyChange(LANG_CHANGE, oldLang, lang.getLanguage());
    }

    public void setPreferenceFrame(final JFrame frame) {
        // salva posizione alla chiusura
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                exitApp(frame, myPreferences);
            }
        });
        // When nothing is stored, this uses the frame's current extended state.
        int ext = myPreferences.getInt(WINDOW_EXT_KEY, frame.getExtendedState());
        if (ext == Frame.MAXIMIZED_BOTH) {
            // A normal size is set before maximizing, so un-maximizing later has 800x600 to return
            // to. In this branch the stored position and size are ignored.
            frame.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            return;
        }
        int windowX = myPreferences.getInt(WINDOW_X_KEY, DEFAULT_WINDOW_X);
        int windowY = myPreferences.getInt(WINDOW_Y_KEY, DEFAULT_WINDOW_Y);
        int windowWidth = myPreferences.getInt(WINDOW_WIDTH_KEY, DEFAULT_WINDOW_WIDTH);
        int windowHeight = myPreferences.getInt(WINDOW_HEIGHT_KEY, DEFAULT_WINDOW_HEIGHT);
        frame.setBounds(windowX, windowY, windowWidth, windowHeight);
    }

    /**
     * Called only from the closing listener, and it does not close or exit anything. It stores the
     * bounds the frame has at that moment, which are the maximized ones if it is maximized, plus
     * the extended state that setPreferenceFrame checks first.
     */
    private void exitApp(JFrame frame, Preferences myPreferences) {
        myPreferences.putInt(WINDOW_WIDTH_KEY, frame.getWidth());
        myPreferences.putInt(WINDOW_HEIGHT_KEY, frame.getHeight());
        myPreferences.putInt(WINDOW_X_KEY, frame.getX());
        myPreferences.putInt(WINDOW_Y_KEY, frame.getY());
        myPreferences.putInt(WINDOW_EXT_KEY, frame.getExtendedState());
    }

    /**
     * Prints every stored key, then deletes them all from the node.
     */
    public static void main(String[] args) throws Exception {
        String[] arr = AppPreference.get().getKeys();
        System.out.println(Arrays.asList(arr));
        AppPreference.get().clear();
    }
}
