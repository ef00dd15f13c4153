/*
 * Starts the desktop application and, on request, relaunches it. main parses the command-line
 * flags and sends stdout and stderr into log4j. It then starts a background device search and
 * applies the look and feel and resource colours, and builds the main frame while a modal progress
 * monitor is shown. The search thread sets endSerach in its finally block, and main polls that
 * flag before it registers the shutdown hook, builds the menu, optionally starts the remote
 * server, shows the frame and starts preloading.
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
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class JMain {
	/**
	 * Command-line flag that turns developer mode on. Arguments are lowercased before they are
	 * compared.
	 */
	public static final String DEVELOPER_INPUT = "+d";
	static Category log = Category.getInstance(JMain.class.getName());
	public static final Preferences mainPreferences = Preferences.userNodeForPackage(JMain.class);
	/**
	 * Written only by the search thread in searchDevice and polled by main, which waits until it
	 * is true.
	 */
	static boolean endSerach = false;
	/**
	 * When true, main wraps both standard streams around the root log4j category.
	 */
	static boolean logconsole = true;

	public static void main(String[] args) {
		MTime.resetmTime();
		String toDeveloper = null;
		boolean aladdinRemote = false;
		boolean aladdinGui = true;
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// Lowercasing first means that "-REMOTE:5000" also matches, and the port text is
				// stored in lowercase.
				String arg = args[i].toLowerCase();
				if (arg.equalsIgnoreCase(DEVELOPER_INPUT)) {
					toDeveloper = arg;
				} else if (arg.startsWith("-remote")) {
					aladdinRemote = true;
					// Anything after the first colon is stored as remotePort, so "-remote:5000"
					// stores "5000". A bare "-remote" leaves the setting unchanged.
					int index = arg.indexOf(":");
					if (index > 0) {
						String port = arg.substring(index + 1);
						ARes.setString("remotePort", port);
					}
				} else if (arg.startsWith("-nogui")) {
					aladdinGui = false;
				} else if (arg.startsWith("-testdfw")) {
					FirmwareData.testDFW();
					System.exit(0);
				}
			}
		}
		if (logconsole) {
			// Error output goes to the root category at ERROR and standard output at INFO.
			// Autoflush is on, so each println reaches the log.
			System.setErr(new PrintStream(new LOS(Category.getRoot(), Priority.ERROR), true));
			System.setOut(new PrintStream(new LOS(Category.getRoot(), Priority.INFO), true));
		}

		String banner = "\n============================================================\n";
		banner += ARes.getApplicationNameAndVersionAndBuilNamber();
		banner += "\n============================================================\n";

		log.error(banner);
		// After the redirect, this dumps every system property into the log at ERROR priority.
		System.getProperties().list(System.err);
		initComm();
		JmProgressMonitor monitor = null;
		JFrameMain jf = null;
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
			// The SearchThread constructor loads the config repository on the main thread before
			// the search starts. The UI setup below runs while the search is in progress.
			new SearchThread().start();
			Enumeration keys = ARes.getResourceBundle().getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// A key such as "UIColor_Panel.background" becomes the UIManager default
				// "Panel.background". The colour is wrapped in ColorUIResource so that it is
				// treated as a look-and-feel default.
				if (key.startsWith("UIColor_")) {
					Color color = ARes.getColor(key);
					String propName = key.substring("UIColor_".length());
					UIManager.getDefaults().put(propName, new ColorUIResource(color));
				}
			}
			UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
			// The developer value from the command line may be null here. It is filled in from the
			// monitor's hidden input after the search.
			ApplicationStatus.setDeveloper(toDeveloper);
			jf = new JFrameMain();
			ActiveWindowTracker.activeWindow = jf;
			monitor = ProgressUtil.createModalProgressMonitor(jf);
			monitor.setCurrent(LRes.getString("APPLICATION_LOAD_LABEL"));

			// init preference
			AppPreference.get();

			log.debug("lang: " + Locale.getDefault());

			MTime.mTime("start locale list");
			LRes.getLocaleList();
			MTime.mTime("end locale list");

			jf.initJFrameMain();
			MTime.mTime("end initJFrameMain");

			jf.setContent(0);
			MTime.mTime("end content JFrameMain");
			// Blocks startup in 100 ms steps until searchDevice finishes. That happens on success,
			// on timeout or on an exception, because the flag is set in a finally block.
			while (!endSerach) {
				Thread.sleep(100);
			}

			Runtime.getRuntime().addShutdownHook(new ShutdownHook());

			// run time set developer
			if (toDeveloper == null) {
				// Only when +d was not given does the text typed into the progress monitor decide
				// developer mode.
				toDeveloper = monitor.hiddenUserInput;
				ApplicationStatus.setDeveloper(toDeveloper);
			}

			jf.makeMenu();
			if (ApplicationStatus.isDeveloper()) {
				jf.setTitle(jf.getTitle() + " " + "developer");
			}

			if (aladdinRemote) {
				AladdinMultiServer.start();
			}

			// With -nogui the frame is built but never shown.
			if (aladdinGui) {
				jf.setVisible(true);
			}

			VelocityHelper.init();

			new PreloadingThread().start();

		} catch (Throwable x) {
			// Any startup failure is shown to the user and ends the process with status -1.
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
	 * Constructs a file chooser and the address/send-mail dialog off the main thread and discards
	 * them, so only the side effects of construction remain. Failures are only logged at debug
	 * level.
	 */
	static class PreloadingThread extends Thread {
		public void run() {
			try {
				MTime.mTime("start preloader worker");
				new JFileChooser();
				JAddressSendmailPanel.get();
				MTime.mTime("end preloader worker");
			} catch (Exception x) {
				log.debug(x);
			}
		}
	}

	static class ShutdownHook extends Thread {
		public void run() {
			// The connection shutdown and the Velocity cleanup sit in a block that ignores
			// exceptions, so a failure there does not stop the JVM from exiting.
			AladdinMultiServer.stop();
			try {
				Connection.shutDown();
				VelocityHelper.clear(false);
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Copies javax.comm.properties into the running JRE's lib directory, and only when no file
	 * exists there yet. An IOException is printed and startup continues.
	 */
	public static void initComm() {
		String javaHome = System.getProperty("java.home");
		String comm_properties = javaHome + "/lib/javax.comm.properties";
		try {
			if (new File(comm_properties).exists() == false) {
				log.info("copying javax.comm.properties file " + comm_properties);
				FileUtil.copyFile("javax.comm.properties", comm_properties, true, true);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	static class SearchThread extends Thread {
		SearchThread() {
			ConfigRepository.get().getRepository();
			setPriority(MAX_PRIORITY);
		}

		public void run() {
			searchDevice();
		}
	}

	/**
	 * Tries each connection line in turn and stops at the first one that finds devices, or once
	 * the time limit has passed. The time limit defaults to 3000 ms and is replaced by the
	 * autoDetectionStartup resource when that is an integer.
	 */
	private static void searchDevice() {
		MTime.mTime("start search device");
		long maxTime = 3000;
		String timeout = ARes.getString("autoDetectionStartup");
		try {
			maxTime = Integer.parseInt(timeout);
		} catch (NumberFormatException x) {
		}
		log.debug("autodetection time: " + maxTime);
		try {
			long endTime, startTime = System.currentTimeMillis();
			String oldConnectionLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
			// The last saved connection line is passed in, so the lines to try depend on the
			// user's previous choice.
			List lines = ConnectionLine.getConnectionLines(oldConnectionLine);
			Iterator linesIterator = lines.iterator();
			while (linesIterator.hasNext()) {
				String connectionLine = (String) linesIterator.next();
				log.debug("search on : " + connectionLine);
				try {
					List devices = Connection.searchDevice(connectionLine);
					if (devices.size() > 0) {
						WelcomeDeviceList.get().addAllDevice(devices);
						log.debug("device found on startup");
						break;
					}
				} catch (Exception x) {
				}
				endTime = System.currentTimeMillis();
				// Elapsed time is checked only after each line, so a slow search can overrun the
				// limit. With a 3000 ms limit and lines that take 2000 ms each, the loop stops
				// after the second line at about 4000 ms.
				if (endTime - startTime > maxTime) {
					log.debug("device not found on startup for timeout");
					break;
				}
			}
		} catch (Exception x) {
			log.error("", x);
		} finally {
			JMain.endSerach = true;
		}
		MTime.mTime("end search device");
	}

	/**
	 * Starts a new instance and then exits this JVM. If the named executable is in the working
	 * directory it is launched; otherwise a java process is run with the same classpath and the
	 * JMainSplasher class.
	 */
	public static void restart() throws Exception {
		String exeName = "aladdin.exe";
		File exeFile = new File(exeName);
		if (exeFile.exists()) {
			log.debug("start " + exeName);
			Runtime.getRuntime().exec(exeFile.getAbsolutePath());
		} else {
			String start = "it.smart.swing.JMainSplasher";
			String jHome = System.getProperty("java.home") + "/bin/java";
			String cp = System.getProperty("java.class.path");
			String startJmau = jHome + " -Xms64m -Xmx512m -cp " + cp + " " + start;
			System.out.println("jmstart: " + startJmau);
			// startJmau is only printed. The array form passes the classpath as a single argument,
			// so spaces in it are not split.
			Runtime.getRuntime().exec(new String[] { jHome, "-Xms64m", "-Xmx512m", "-cp", cp, start });
		}
		System.exit(0);
	}
}
