package it.smart.swing.util;

import com.jgoodies.binding.beans.Model;

import it.smart.util.ARes;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * 
 * Theese class a standard Singleton that manage application preference like: <br>
 * 
 * font and color for
 * <ul>
 * <li><b>color</b></li>
 * <ul>
 * <li><b>Back </b>: background color in generalused for common background of table and other</li>
 * <li><b>TextUp </b>: <br>
 * color used for Table Header</li>
 * <li><b>Text</b>: <br>
 * color of log text, input text-field ..</li>
 * <li><b>Title</b>: <br>
 * color for title in log</li>
 * </ul>
 * <li><b>font</b></li>
 * <ul>
 * <li><b>Text</b>: <br>
 * font used for log text, input text-field ..</li>
 * <li><b>Title</b>: <br>
 * font used for title in log And Label open Panel</li>
 * </ul>
 * </ul>
 * The view suppor<br>
 * <ul>
 * <li>position of the main window</li>
 * <li>dimensione of the main window</li>
 * <li>languages</li>
 * </ul>
 * note that the first time you run the application you need to call the method : <br>
 * setPreferenceFrame (JFrame _ jFrame) to the created frame <br>
 * 
 */

public class AppPreference extends Model {
    /**
     * Every preference key below is this prefix plus a fixed suffix, read once at class load, so
     * changing it later has no effect on the keys.
     */
    static String appName = "";
    public static Color colorBackground, colorText, colorTitle, colorTextUp;
    static {
        colorBackground = ARes.getColor("colorBackground");
        colorText = ARes.getColor("colorText");
        colorTextUp = colorText;
        // colorTextUp falls back to colorText when the resource lookup throws; the exception is
        // swallowed on purpose so that the entry can be absent.
        try {
            colorTextUp = ARes.getColor("colorTextUp");
        }
        catch (Exception x) {
        }
        colorTitle = ARes.getColor("colorTitle");
    }
    public static Font fontText, fontTitle;
    static {
        fontText = ARes.getFont("fontText");
        fontTitle = ARes.getFont("fontTitle");
    }
    private static final int DEFAULT_WINDOW_X = 50;
    private static final int DEFAULT_WINDOW_Y = 50;
    private static final int DEFAULT_WINDOW_WIDTH = 800;
    private static final int DEFAULT_WINDOW_HEIGHT = 600;
    private static final String WINDOW_X_KEY;
    private static final String WINDOW_Y_KEY;
    private static final String WINDOW_WIDTH_KEY;
    private static final String WINDOW_HEIGHT_KEY;
    private static final String WINDOW_EXT_KEY;
    private static final String LANG_KEY;
    /**
     * These public keys are built in field initialisers and the window keys in the static block,
     * so both groups see appName as set at this point in class initialisation.
     */
    public static final String CONNECTION_LINE = appName + "CONNECTION_LINE";
    public static final String LANG_CHANGE = appName + "LANG_CHANGE";
    public static final String DEVELOPER = appName + "DEVELOPER";
    public static final String EXPERT_MODE = appName + "EXPERT_MODE";

    static {
        WINDOW_X_KEY = appName + "WINDOW_X";
        WINDOW_Y_KEY = appName + "WINDOW_Y";
        WINDOW_WIDTH_KEY = appName + "WINDOW_WIDTH";
        WINDOW_HEIGHT_KEY = appName + "WINDOW_HEIGHT";
        WINDOW_EXT_KEY = appName + "WINDOW_EXT";
        LANG_KEY = appName + "LANG";
    }
    /**
     * The node is keyed on the runtime class's package, so a subclass in another package would
     * read and write a different node.
     */
    private Preferences myPreferences = Preferences.userNodeForPackage(getClass());
    /**
     * Lazy singleton with no synchronisation, so the first call to get() should happen on one
     * thread (normally the event thread).
     */
    private static AppPreference appPreference = null;

    private AppPreference() {
        // The constructor re-applies the saved language, or "en" on first run, which also changes
        // the JVM default Locale and fires LANG_CHANGE.
        String lang = myPreferences.get(LANG_KEY, "en");
        setLang(lang);
    }

    public static AppPreference get() {
        if (appPreference == null)
            appPreference = new AppPreference();
        return appPreference;
    }

    public static Preferences getPreferences() {
        return get().myPreferences;
    }

    /**
     * A backing store failure is ignored, leaving the node as it was.
     */
    public void clear() {
        try {
            myPreferences.clear();
        }
        catch (BackingStoreException ex) {
        }
    }

    /**
     * Returns an empty array rather than null when the backing store can't be read.
     */
    public String[] getKeys() {
        String[] k = new String[0];
        try {
            k = myPreferences.keys();
        }
        catch (BackingStoreException ex) {
        }
        return k;
    }

    public void setLang(String lang) {
        Locale locale = new Locale(lang);
        setLang(locale);
    }

    public void removeProperty(String key) {
        myPreferences.remove(key);
    }

    public void setProperty(String key, String value) {
        // Only DEVELOPER accepts a null value, which deletes it; a null value for any other key
        // reaches Preferences.put, which throws NullPointerException.
        if (key.equals(AppPreference.DEVELOPER) && value == null)
            myPreferences.remove(key);
        else
            myPreferences.put(key, value);
    }

    public String getProperty(String key, String _default) {
        return myPreferences.get(key, _default);
    }

    public void setLang(Locale lang) {
        // The old value is taken from the JVM default Locale, not from the stored key, so
        // listeners see what was actually active.
        String oldLang = Locale.getDefault().getLanguage();
        myPreferences.put(LANG_KEY, lang.getLanguage());
        Locale.setDefault(lang);
        firePropertyChange(LANG_CHANGE, oldLang, lang.getLanguage());
    }

    /**
     * Call this once per frame after it is built: each call adds another closing listener. The
     * saved state is also applied here, so the frame's size should be set before this call, not
     * after.
     */
    public void setPreferenceFrame(final JFrame frame) {
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                exitApp(frame, myPreferences);
            }
        });
        // With nothing stored, the frame's current extended state is the default.
        int ext = myPreferences.getInt(WINDOW_EXT_KEY, frame.getExtendedState());
        if (ext == JFrame.MAXIMIZED_BOTH) {
            // A normal-size 800x600 is set first so that un-maximising has a sensible size; the
            // saved x, y, width and height are ignored in this branch.
            frame.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            return;
        } else {
            int windowX = myPreferences.getInt(WINDOW_X_KEY, DEFAULT_WINDOW_X);
            int windowY = myPreferences.getInt(WINDOW_Y_KEY, DEFAULT_WINDOW_Y);
            int windowWidth = myPreferences.getInt(WINDOW_WIDTH_KEY, DEFAULT_WINDOW_WIDTH);
            int windowHeight = myPreferences.getInt(WINDOW_HEIGHT_KEY, DEFAULT_WINDOW_HEIGHT);
            frame.setBounds(windowX, windowY, windowWidth, windowHeight);
        }
    }

    private void exitApp(JFrame frame, Preferences myPreferences) {
        // This runs on windowClosing, before the frame is disposed, so the bounds are still valid.
        // When the frame is maximised, the maximised bounds are stored.
        myPreferences.putInt(WINDOW_WIDTH_KEY, frame.getWidth());
        myPreferences.putInt(WINDOW_HEIGHT_KEY, frame.getHeight());
        myPreferences.putInt(WINDOW_X_KEY, frame.getX());
        myPreferences.putInt(WINDOW_Y_KEY, frame.getY());
        myPreferences.putInt(WINDOW_EXT_KEY, frame.getExtendedState());
    }

    /**
     * Prints every stored key and then clears the whole node.
     */
    public static void main(String[] args) throws Exception {
        String[] arr = AppPreference.get().getKeys();
        System.out.println(Arrays.asList(arr));
        AppPreference.get().clear();
    }
}
