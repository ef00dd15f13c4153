/*
 * Starts the desktop application. It reads the command-line switches and sends stdout and stderr
 * to the log. It sets up the look and feel, builds the main frame and waits for a startup device
 * search that runs on its own thread. Then it starts the optional remote server and shows the
 * frame. The search and main share the static flag endSerach: main polls it, and searchDevice
 * always sets it when it ends. A shutdown hook stops the server, disconnects the device and clears
 * the Velocity pool. restart launches a new process and then exits.
 */
package it.smart.swing;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.remote.AladdinMultiServer;
import it.smart.swing.addressbook.JAddressSendmailPanel;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LOS;
import it.smart.util.LRes;
import it.smart.util.MTime;
import it.smart.util.VelocityHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class JMain {
    /**
     * Matched against the lowercased argument, so "+D" is accepted too.
     */
    public static final String DEVELOPER_INPUT = "+d";

    static Category log = Category.getInstance(JMain.class.getName());

    public static final Preferences mainPreferences = Preferences.userNodeForPackage(JMain.class);
    
    static boolean endSerach = false;

    static boolean logconsole = true; // per LOS
    
    /**
     * Puts f in place of every UIManager default whose value is a FontUIResource, so all standard
     * components use one font.
     */
    public static void setUIFont (FontUIResource f){
	    java.util.Enumeration keys = UIManager.getDefaults().keys();
	    while (keys.hasMoreElements()) {
	      Object key = keys.nextElement();
	      Object value = UIManager.get (key);
	      if (value != null && value instanceof FontUIResource)  {
	        UIManager.put (key, f);
	        }
	      }
	    } 
    
    public static void main(String argv[]) {
	MTime.resetmTime();
	String toDeveloper = null;
	boolean aladdinRemote = false;
	boolean aladdinGui = true;

	if (argv != null && argv.length > 0) {
	    for (int i = 0; i < argv.length; i++) {
		// Arguments are lowercased, so a port argument such as "-remote:5000" gives the substring
		// "5000" after the colon; "-remote" with no colon keeps the default port.
		String arg = argv[i].toLowerCase();
		if (arg.equalsIgnoreCase(DEVELOPER_INPUT)) {
		    toDeveloper = arg;
		}else if (arg.startsWith("-remote")) {
		    aladdinRemote = true;
		    int index = arg.indexOf(":");
		    if (index > 0) {
			String port = arg.substring(index + 1);
			ARes.setString("remotePort", port);
		    }
		}else if (arg.startsWith("-nogui")) {
		    aladdinGui = false;
		}else if (arg.startsWith("-testdfw")) {
		    FirmwareData.testDFW();
		    // Runs the firmware test and exits at once, without starting the GUI.
		    System.exit(0);
		}else if (arg.equalsIgnoreCase("-nologconsol")){
		    logconsole = false;
		}
	    }
	}
	
	// create log consle
	if (logconsole){
		// Set the Error Listener.
        System.setErr(new PrintStream(new LOS(Category.getRoot(), Priority.ERROR), true));
        // Set the Standard Output.
        System.setOut(new PrintStream(new LOS(Category.getRoot(), Priority.INFO), true));
	}

	String header = "\n============================================================\n";
	header += ARes.getApplicationNameAndVersionAndBuilNamber();
	header += "\n============================================================\n";
	log.error(header);
	// After the redirect above, this dump of system properties goes to the log at ERROR level.
	System.getProperties().list(System.err);

	initComm();

	JmProgressMonitor monitor = null;
	JFrameMain jf = null;
	try {
	    UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
	    FontUIResource fui =new FontUIResource("Thaoma", Font.PLAIN, 14);
	    setUIFont(fui);
		if (ARes.isHP()) {
		}
		// The constructor loads the configuration repository on the main thread before the search
		// begins in the background.
		new SearchThread().start();

		Enumeration keys = ARes.getResourceBundle().getKeys();
		while( keys.hasMoreElements() ) {
		    String key = (String )keys.nextElement();
		    // A key such as "UIColor_Panel.background" sets the UI default "Panel.background" to
		    // that key's color.
		    if( key.startsWith("UIColor_") ) {
			Color color = ARes.getColor(key);
			String propName =key.substring( "UIColor_".length() );
			UIManager.getDefaults().put(propName,new ColorUIResource(color));
		    }
		}
		UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
		ApplicationStatus.setDeveloper(toDeveloper);


		jf = new JFrameMain();
		ActiveWindowTracker.activeWindow = jf;
		// The modal monitor stays up until the finally block stops it.
		monitor = ProgressUtil.createModalProgressMonitor(jf);
		monitor.setCurrent(LRes.getString("APPLICATION_LOAD_LABEL"));
		// prima esegue la lettura delle preferenze
		AppPreference.get();
		// poi esegue la lettura delle lingue
		LRes.getLocaleList();
		jf.initJFrameMain();
		MTime.mTime("end initJFrameMain");
		jf.setContent(0);
		MTime.mTime("end content JFrameMain");
		
		// wait for the startup device search to finish
		while(endSerach != true){
		    Thread.sleep(100);
		}
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());

		    // With no "+d" argument, developer mode comes from what the user typed into the
		    // progress monitor.
		    if (toDeveloper == null) {
			toDeveloper = monitor.hiddenUserInput;
			ApplicationStatus.setDeveloper(toDeveloper);
		    }
			jf.makeMenu();
		if (ApplicationStatus.isDeveloper()){
			jf.setTitle(" " + jf.getTitle() + " " + "developer");
		}
		

		if (aladdinRemote) {
		    AladdinMultiServer.start();
		}
		// With "-nogui" the frame is built but never shown, so only the remote server, if started,
		// serves the user.
		if (aladdinGui) {
		    jf.setVisible(true);
		}
		// contetualmente inizializza il velocitypooler
		VelocityHelper.init();
		new PreloadingThread().start();
	} catch (Throwable x) {
	    JException jfe = new JException(jf, new Exception(x));
	    jfe.showException();
	    System.exit(-1);
	} finally {
		if (monitor != null) {
		    ProgressUtil.stopMonitor(monitor);
		}
	}
    }

    /**
     * Distribuisce il file javax.comm.properties per la libreria Comm
     */
    public static void initComm() {
	// Copies the properties file into the running JRE's lib folder only when none is there; a
	// failed copy is printed and startup goes on.
	String javaHome = System.getProperty("java.home");
	String comm_properties = javaHome + "/lib/javax.comm.properties";
	try {
	    if (!new File(comm_properties).exists()) {
		log.info("copying javax.comm.properties file " + comm_properties);
		FileUtil.copyFile("javax.comm.properties", comm_properties, true, true);
	    }
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    
    }

    static class PreloadingThread extends Thread {
	public void run() {
	    try {
		MTime.mTime("start preloader worker");
		JAddressSendmailPanel.get();
		MTime.mTime("end preloader worker");
	    } catch (Exception x) {
		log.debug(x);
	    }
	}
    }

    /**
     * A failure to stop the remote server is ignored; the finally block still disconnects the
     * device and clears the Velocity pool.
     */
    static class ShutdownHook extends Thread {
	public void run() {
	    try {
		AladdinMultiServer.stop();
	    } catch (Exception x) {
	    } finally {
		try {
		    // disconnect device
		    Connection.shutDown();
		    // shutdown velocity pool
		    VelocityHelper.clear(false);
		} catch (Exception x) {
		}

	    }
	}
    }

    static class SearchThread extends Thread {

	SearchThread() {
	    ConfigRepository.get().getRepository();
	    this.setPriority(Thread.MAX_PRIORITY);
	}

	public void run() {
	    searchDevice();
	}
    }

    private static void searchDevice() {
    	MTime.mTime("start search device");
	long deltaTime = 0;
	long startTime = 0;
	// The default of 3000 ms stays when autoDetectionStartup is not a number.
	long maxTime = 3000;
	String timeout = ARes.getString("autoDetectionStartup");
	try {
	    maxTime = Integer.parseInt(timeout);
	} catch (NumberFormatException ex) {
	}
	log.debug("autodetection time: " + maxTime);

	try {
	    startTime = System.currentTimeMillis();
	    String oldConnectionLine=AppPreference.get().getProperty(AppPreference.CONNECTION_LINE,null);
	    List lines = ConnectionLine.getConnectionLines(oldConnectionLine);
	    Iterator it = lines.iterator();
	    // Tries each connection line in turn; the first line that finds any device hands them to
	    // the welcome list and ends the search.
	    while(it.hasNext() ){
	    	String connectionLine = (String) it.next();
		    log.debug("search on : " + connectionLine );
		    try{
		    	List devices = Connection.searchDevice(connectionLine);
		    	if (devices.size() > 0) {
		    		WelcomeDeviceList.get().addAllDevice(devices);
		    		log.debug("device found on startup");
		    		break;
		    	}
		    } catch (Exception x) {
		    }
		    // The timeout is checked only after each line's attempt, so it can be overrun. With
		    // maxTime 3000 and lines taking 2000 ms each, the second line still runs and the
		    // search stops at about 4000 ms.
		    deltaTime = System.currentTimeMillis() - startTime;
		    if (deltaTime > maxTime) {

	    	    log.debug("device not found on startup for timeout");
	    	break;
		    }
		}

	} catch (Exception x) {
	    log.error("", x);
	} finally {
	    // Set in finally so main's wait loop ends even when the search throws.
	    endSerach = true;
	}
	MTime.mTime("end search device");
    }

    public static void restart() throws Exception {
	String exeName = "aladdin.exe";
	File exeFile = new File(exeName);
	// A launcher executable in the working directory is used when present; otherwise a new JVM
	// starts the splash class with the current classpath.
	if (exeFile.exists()) {
		log.debug("start " + exeName);
	    Runtime.getRuntime().exec(exeFile.getAbsolutePath());
	} else {
	    String start = "it.smart.swing.JMainSplasher";

	    String jHome = System.getProperty("java.home") + "/bin/java";
	    String cp = System.getProperty("java.class.path");
	    String startJmau = "\"" + jHome + "\"" + " -Xms64m -Xmx512m -cp " + "\"" + cp + "\""
		    + " " + start;
	    System.out.println("jmstart: " + startJmau);
	    // The arguments are passed one by one: quotes in a single command line would reach the
	    // program literally off Windows.
	    Runtime.getRuntime().exec(new String[] { jHome, "-Xms64m", "-Xmx512m", "-cp", cp, start });
	}
	// Exits right after launching, so the old and new instances never run the GUI side by side for
	// long.
	System.exit(0);
    }
    
     
}
