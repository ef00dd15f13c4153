package it.smart.swing;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.swing.editdevice.JEditorDevice;
import it.smart.swing.editdevice.JEditorDeviceAction;
import it.smart.swing.welcome.JAutodetection;
import it.smart.swing.welcome.JChooseDevice;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.swing.welcome.JSelectConnectionDialog;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import it.smart.swing.editdevice.JPage;
import it.smart.swing.util.AppPreference;
import it.smart.swing.welcome.JDeviceConfigNotFoundDialog;
import it.smart.swing.xmlcompare.JDialogFileCompare;
import it.smart.swing.xmlcompare.JXMLCompare;
import it.smart.util.FileUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The desktop program from its start (JMain), with the device stand-in, driven through its actions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopJobsTest {

	/**
	 * Shared by every test: d2 serves the 2D model on ACM7 and museo serves the museo model on
	 * ACM8. Writes are checked against their state() text.
	 */
	static DeviceStandIn d2, museo;
	/**
	 * Holds the files the tests save: configurations, comparisons and the report.
	 */
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7");
		museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		dir = Files.createTempDirectory("desktop").toFile();
		// the pages are opened through the expert selection (the 2D model also has a basic one)
		AppPreference.get().setProperty(AppPreference.EXPERT_MODE, "1");
		// Launched once, the main frame is reached afterwards only through the static
		// JFrameMain.jf.
		JMain.main(new String[] { "-nologconsol" });
	}

	@AfterClass
	public static void stop() throws Exception {
		d2.close();
		museo.close();
	}

	static JFrameMain jf() {
		return JFrameMain.jf;
	}

	/**
	 * This is null when no editor is selected; only awaitEditor and t07 guard against that.
	 */
	static DeviceManager selected() {
		return DeviceManagerList.get().getDeviceManagerSelected();
	}

	/**
	 * Reads from the selected editor's configuration, so an editor must be selected before this is
	 * called.
	 */
	static Parameter p(String name) {
		return selected().getConf().getParameterByName(name);
	}

	/** Waits until the selected editor is the one of that device name. */
	static void awaitEditor(final String name) throws Exception {
		// The check needs both the selected name to match and an editor tab under that device's
		// key, so it keeps waiting after the selection changes until the editor has been built.
		Gui.await("the editor of " + name, 30000, new Callable<Boolean>() {
			public Boolean call() {
				DeviceManager dm = selected();
				return dm != null && dm.getDeviceId().getName().equals(name)
						&& jf().contenTabPanel.isPresent(dm.getDeviceId().getKey()) instanceof JEditorDevice;
			}
		});
	}

	/**
	 * Waits until no progress monitor is open, then pauses briefly so the next action does not
	 * start right as the monitor closes.
	 */
	static void awaitIdle() throws Exception {
		Gui.await("the progress window to close", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return it.smart.swing.component.monitor.ProgressUtil.getLastMonitor() == null;
			}
		});
		Thread.sleep(300);
	}

	@Test
	public void t01_startShowsTheHomeScreenWithTheDeviceFound() throws Exception {
		assertTrue(jf().isShowing());
		// The home screen is the tab stored under the key of the go-home action.
		assertNotNull(jf().contenTabPanel.isPresent(jf().ACT_GOHOME.getKey()));
		// the start-up search stops at the first device found (the last line used comes first)
		String found = WelcomeDeviceList.get().getDeviceIdSelected().getName();
		// Either device is accepted, because which line is tried first depends on the stored
		// last-used line.
		assertTrue(found, found.equals("HR100 STD 1.0.0") || found.equals("MX300 STD 3.00"));
	}

	@Test
	public void t02_autodetectionSearchesFirstAllAndOneConnection() throws Exception {
		Gui.perform(jf().ACT_AUTODETECTION);
		Gui.await("the autodetection tab", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return jf().contenTabPanel.isPresent(jf().ACT_AUTODETECTION.getKey()) != null;
			}
		});
		final JAutodetection auto = (JAutodetection) jf().contenTabPanel.isPresent(jf().ACT_AUTODETECTION.getKey());
		final JList found = Gui.find(auto, JList.class, null);
		Gui.click(Gui.button(auto, "Search all"));
		Gui.await("both devices", 90000, new Callable<Boolean>() {
			public Boolean call() {
				return found.getModel().getSize() == 2;
			}
		});
		awaitIdle();
		// The 500 ms pause lets the new search open its monitor, so that awaitIdle does not see no
		// monitor and return before the search has started.
		Gui.click(Gui.button(auto, "Search first"));
		Thread.sleep(500);
		awaitIdle();
		assertEquals(1, found.getModel().getSize());
		assertEquals("HR100 STD 1.0.0", ((DeviceId) found.getModel().getElementAt(0)).getName());

		Gui.click(Gui.button(auto, "Search on a connection"));
		Gui.await("the connection dialog", 5000, new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JSelectConnectionDialog && w.isShowing()) {
						((JSelectConnectionDialog) w).setConnectionLine("RS232:/dev/ttyACM8:9600:N:8:1");
						return true;
					}
				}
				return false;
			}
		});
		Gui.pressInDialog("OK", 5000);
		// A search on that one line must replace the list with just the museo device.
		Gui.await("the museo device", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return found.getModel().getSize() == 1
						&& ((DeviceId) found.getModel().getElementAt(0)).getName().equals("MX300 STD 3.00");
			}
		});
		awaitIdle();
	}

	@Test
	public void t03_configureTheFoundDevice() throws Exception {
		// This reuses the autodetection tab left by t02, where the museo device is the one found.
		final JAutodetection auto = (JAutodetection) jf().contenTabPanel.isPresent(jf().ACT_AUTODETECTION.getKey());
		Gui.perform(auto.ACT_CONFIGURE_DEVICE_AUTODETECTION);
		awaitEditor("MX300 STD 3.00");
		awaitIdle();
		assertEquals("050", p("ReadTimeout").getActualValue());
		// read, change, write all and read back
		p("ReadTimeout").setActualValue("066");
		Gui.perform(JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER);
		Gui.await("the value on the device", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return museo.state().contains("\"0102\": \"066\"");
			}
		});
		awaitIdle();
		// The local value is changed first so that seeing 066 afterwards proves the read-all came
		// back from the device.
		p("ReadTimeout").setActualValue("001");
		Gui.perform(JEditorDeviceAction.ACT_READ_ALL_PARAMETER);
		Gui.await("the value read back", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return "066".equals(p("ReadTimeout").getActualValue());
			}
		});
		awaitIdle();
	}

	@Test
	public void t03b_museoImageCaptureBesideTheEditor() throws Exception {
		// the editor (and its Terminal tab) stays open while an image is captured on each trigger
		Gui.perform(JEditorDeviceAction.ACT_VIEW_IMAGE);
		final it.smart.swing.component.JViewImageMuseoPanel view = Gui.showing(it.smart.swing.component.JViewImageMuseoPanel.class, 30000);
		Gui.click(Gui.find(view, javax.swing.JToggleButton.class, new Gui.Match<javax.swing.JToggleButton>() {
			public boolean is(javax.swing.JToggleButton b) {
				return "Capture on each trigger".equals(b.getText());
			}
		}));
		Thread.sleep(1000);
		museo.trigger();
		// The image pane appears inside the view only after a captured image has been shown.
		Gui.await("the image tab", 60000, new Callable<Boolean>() {
			public Boolean call() {
				return Gui.find(view, it.smart.swing.imagevisualizer.ImageVisualizerPane.class, null) != null;
			}
		});
		awaitIdle();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.setVisible(false);
			}
		});
		awaitIdle();
	}

	static JEditorDevice editor() {
		// Throws ClassCastException if the tab under the selected device's key is not an editor.
		return (JEditorDevice) jf().contenTabPanel.isPresent(selected().getDeviceId().getKey());
	}

	/** Opens a page of the selected editor through its page tree and returns it. */
	static JPage openPage(final String title) throws Exception {
		// the tree of the selection shown (a model with a basic selection has two)
		final JTree tree = Gui.find(editor(), JTree.class, new Gui.Match<JTree>() {
			public boolean is(JTree t) {
				return t.isShowing();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// getRowCount counts only visible rows, so the title must be on an expanded level;
				// if several rows match, the last one is selected.
				for (int i = 0; i < tree.getRowCount(); i++) {
					TreePath path = tree.getPathForRow(i);
					if (path.getLastPathComponent().toString().equals(title)) {
						tree.setSelectionPath(path);
					}
				}
			}
		});
		// The one-element array lets the anonymous callback hand back the page it found.
		final JPage[] page = new JPage[1];
		Gui.await("the page " + title, 10000, new Callable<Boolean>() {
			public Boolean call() {
				page[0] = Gui.find(editor(), JPage.class, new Gui.Match<JPage>() {
					public boolean is(JPage p) {
						// A page counts only if it is showing and has its own Write page button.
						return p.isShowing() && Gui.button(p, "Write page") != null;
					}
				});
				return page[0] != null;
			}
		});
		return page[0];
	}

	/**
	 * getDeclaredField looks only at the object's exact class, not its superclasses, and the cast
	 * to T is unchecked.
	 */
	static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	@Test
	public void t04_editorPagesReadWriteRestoreAndConnection() throws Exception {
		// The autodetection is rerun with search-first, so that the device on d2's port is the one
		// configured.
		Gui.perform(jf().ACT_AUTODETECTION);
		Thread.sleep(500);
		final JAutodetection auto = (JAutodetection) jf().contenTabPanel.isPresent(jf().ACT_AUTODETECTION.getKey());
		Gui.click(Gui.button(auto, "Search first"));
		Thread.sleep(500);
		awaitIdle();
		Gui.perform(auto.ACT_CONFIGURE_DEVICE_AUTODETECTION);
		awaitEditor("HR100 STD 1.0.0");
		awaitIdle();
		JPage page = openPage("General settings");
		// a parameter editor of each type of the page
		for (String editor : new String[] { "JEditorIntEnum", "JEditorIntRange", "JEditorHexIntRange", "JEditorCommand",
				"JEditorStringHexRange", "JEditorStringFilledHexRange", "JEditorCharHex" }) {
			final String name = editor;
			assertNotNull(editor, Gui.find(page, java.awt.Component.class, new Gui.Match<java.awt.Component>() {
				public boolean is(java.awt.Component c) {
					return c.getClass().getSimpleName().equals(name);
				}
			}));
		}
		p("Gain").setActualValue("2A");
		Gui.click(Gui.button(page, "Write page"));
		Gui.await("the gain on the device", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return d2.state().contains("\"GN\": \"2A\"");
			}
		});
		awaitIdle();
		// The local value is reset first so that reading 2A back proves it came from the device.
		p("Gain").setActualValue("01");
		Gui.click(Gui.button(page, "Read page"));
		Gui.await("the gain read back", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return "2A".equals(p("Gain").getActualValue());
			}
		});
		awaitIdle();
		// Restore defaults must reach both the device and the editor before the wait ends.
		Gui.click(Gui.button(page, "Restore defaults"));
		Gui.await("the defaults on the device", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return d2.state().contains("\"GN\": \"10\"") && "10".equals(p("Gain").getActualValue());
			}
		});
		awaitIdle();
		// disconnect, then connect again on the device's line
		Gui.perform(JEditorDeviceAction.ACT_CONNECT_CLOSE_DEVICE);
		Gui.await("offline", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return selected().isOffline();
			}
		});
		Gui.perform(JEditorDeviceAction.ACT_CONNECT_DEVICE);
		final JSelectConnectionDialog cd = Gui.showing(JSelectConnectionDialog.class, 30000);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				cd.setConnectionLine(d2.line());
			}
		});
		Gui.click(Gui.button(cd, "OK"));
		Gui.await("online", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return !selected().isOffline();
			}
		});
		awaitIdle();
	}

	@Test
	public void t05_chooseAModelOfflineAndEditIt() throws Exception {
		Gui.perform(jf().ACT_CHOOSE_DEVICE);
		Gui.await("the choose tab", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return jf().contenTabPanel.isPresent(jf().ACT_CHOOSE_DEVICE.getKey()) != null;
			}
		});
		final JChooseDevice choose = (JChooseDevice) jf().contenTabPanel.isPresent(jf().ACT_CHOOSE_DEVICE.getKey());
		// The two combo boxes are private, so they are read by reflection and set on the event
		// thread.
		final JComboBox device = field(choose, "jcSelectDevice");
		final JComboBox release = field(choose, "jcSelectSwRelease");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				device.setSelectedItem("HR200");
				release.setSelectedItem("2.01");
			}
		});
		Gui.perform(choose.ACT_CONFIGURE_DEVICE_CHOOSE);
		// An offline editor is named after the model and release chosen.
		awaitEditor("HR200 2.01");
		awaitIdle();
		assertTrue(selected().isOffline());
		// t06 relies on 033 being the value saved in its files.
		p("ReadTimeout").setActualValue("033");
		assertEquals("033", p("ReadTimeout").getActualValue());
	}

	@Test
	public void t06_saveLoadAndOpenConfigurations() throws Exception {
		// the offline HR200 editor of t05 is selected
		for (String name : new String[] { "saved.xml", "saved.zip" }) {
			File f = new File(dir, name);
			Gui.perform(JEditorDeviceAction.ACT_SAVE_CONFIG_FILE);
			Gui.chooseFile(f, 10000);
			awaitFile(f);
			awaitIdle();
		}
		// Changing the value to 020 and then loading saved.zip shows the loaded file's 033
		// replacing it.
		p("ReadTimeout").setActualValue("020");
		Gui.perform(JEditorDeviceAction.ACT_LOAD_CONFIG_FILE);
		Gui.chooseFile(new File(dir, "saved.zip"), 10000);
		Gui.await("the loaded value", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return "033".equals(p("ReadTimeout").getActualValue());
			}
		});
		awaitIdle();
		// open a saved configuration: a 2D one, saved from the model
		DeviceManager dm2d = ConfigurationEditorFixture.offline("HR100 STD", "1.0.0");
		dm2d.getConf().getParameterByName("Gain").setActualValue("3C");
		File xml = new File(dir, "config_open.xml");
		new ConfigurationRW(dm2d).saveAllActual(xml.getAbsolutePath());
		Gui.perform(jf().ACT_OPEN_XML_CONF);
		Gui.chooseFile(xml, 10000);
		awaitEditor("HR100 STD 1.0.0");
		Gui.await("the opened value", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return "3C".equals(p("Gain").getActualValue());
			}
		});
		awaitIdle();
	}

	static void awaitFile(final File f) throws Exception {
		Gui.await(f.getName(), 20000, new Callable<Boolean>() {
			public Boolean call() {
				// A file that exists but is still empty is not accepted.
				return f.isFile() && f.length() > 0;
			}
		});
	}

	@Test
	public void t07_configurationNotFoundUsesASimilarModelOrAFile() throws Exception {
		String model = FileUtil.readFully(new File(DeviceStandIn.MODEL_2D)).replace("releaseSW=\"1.0.0\"", "releaseSW=\"1.0.9\"");
		File unknown = new File(dir, "config_HR100 STD_1.0.9.xml");
		FileUtil.writeEntireFile(unknown, model);
		DeviceStandIn d9 = new DeviceStandIn("2d", unknown.getAbsolutePath(), "/dev/ttyACM9");
		try {
			// Round 0 answers the not-found dialog with a similar model, and round 1 loads the
			// copied file instead.
			for (int round = 0; round < 2; round++) {
				// The device found on d9's line is made the welcome selection, and configuring it
				// opens the not-found dialog.
				WelcomeDeviceList.get().setDeviceId((DeviceId) it.smart.hhr.connection.Connection.searchDevice(d9.line()).get(0));
				Gui.perform(jf().ACT_CONFIGURE_DEVICE);
				JDeviceConfigNotFoundDialog nf = Gui.showing(JDeviceConfigNotFoundDialog.class, 30000);
				if (round == 0) {
					final JComboBox device = field(nf, "jcSelectDevice");
					final JComboBox release = field(nf, "jcSelectSwRelease");
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							device.setSelectedItem("HR100 STD");
							release.setSelectedItem("1.0.0");
						}
					});
					Gui.click(Gui.button(nf, "OK"));
					awaitEditor("HR100 STD 1.0.9");
					// The choice is stored as a preference keyed by the unknown device's name,
					// with the value model;release.
					assertEquals("HR100 STD;1.0.0", AppPreference.get().getProperty("XMLFOR_HR100 STD 1.0.9", null));
					awaitIdle();
					// close it, without changes nothing is asked
					Gui.perform(JEditorDeviceAction.ACT_CLOSE_EDITOR);
					Gui.await("the editor closed", 10000, new Callable<Boolean>() {
						public Boolean call() {
							return selected() == null || !selected().getDeviceId().getName().equals("HR100 STD 1.0.9");
						}
					});
					// the editor leaves the list before its connection is closed in the event thread
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
						}
					});
				} else {
					Gui.click(Gui.button(nf, "Load by file"));
					Gui.chooseFile(unknown, 10000);
					awaitEditor("HR100 STD 1.0.9");
					// Loading by file gives an editor whose XML path contains the release's own
					// folder.
					assertTrue(selected().getXml().contains("HR100 STD_1.0.9"));
					awaitIdle();
				}
			}
		} finally {
			d9.close();
			// Only a folder named for this release is deleted, so the program's copy made in round
			// 1 is removed.
			File created = new File(selected().getXml()).getParentFile();
			if (created.getName().equals("HR100 STD_1.0.9")) {
				FileUtil.delDir(created);
			}
		}
	}

	/** Waits for the comparison window, saves it and closes it; returns the saved text. */
	static String saveComparison(String name) throws Exception {
		// The Terminator row's value cell is rendered on the event thread; if there is no such
		// row, the colour stays null and the assertion fails.
		final JXMLCompare cmp = Gui.showing(JXMLCompare.class, 30000);
		// the row that differs is coloured by the compare renderer
		final javax.swing.JTable table = field(cmp, "jTable1");
		final java.awt.Color[] colour = new java.awt.Color[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int r = 0; r < table.getRowCount(); r++) {
					if (String.valueOf(table.getValueAt(r, 0)).contains("Terminator")) {
						colour[0] = table.prepareRenderer(table.getCellRenderer(r, 1), r, 1).getForeground();
					}
				}
			}
		});
		assertEquals(it.smart.swing.xmlcompare.JCompareTableCellRenderer.diffColor, colour[0]);
		File out = new File(dir, name);
		// The print button saves the comparison through a file chooser, and the saved text is
		// returned after the window is disposed.
		Gui.click((AbstractButton) field(cmp, "jButtonPrint"));
		Gui.chooseFile(out, 10000);
		awaitFile(out);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				cmp.dispose();
			}
		});
		return FileUtil.readFully(out);
	}

	@Test
	public void t08_compareTwoFilesAndTheDeviceWithAFile() throws Exception {
		// The two files differ only in Terminator, so that is the one row expected to differ.
		DeviceManager dm = ConfigurationEditorFixture.offline("HR100 STD", "1.0.0");
		File f1 = new File(dir, "config_c1.xml");
		new ConfigurationRW(dm).saveAllActual(f1.getAbsolutePath());
		dm.getConf().getParameterByName("Terminator").setActualValue("0A");
		File f2 = new File(dir, "config_c2.xml");
		new ConfigurationRW(dm).saveAllActual(f2.getAbsolutePath());

		Gui.perform(jf().ACT_COMPARE_CONF);
		JDialogFileCompare fc = Gui.showing(JDialogFileCompare.class, 30000);
		Gui.click((AbstractButton) field(fc, "jbOpenFile1"));
		Gui.chooseFile(f1, 10000);
		// Pauses after each chooser before the next button is clicked.
		Thread.sleep(500);
		Gui.click((AbstractButton) field(fc, "jbOpenFile2"));
		Gui.chooseFile(f2, 10000);
		Thread.sleep(500);
		Gui.click((AbstractButton) field(fc, "jbOk"));
		String text = saveComparison("files.xls");
		// The saved comparison has a tab between the first file's value and the second's for the
		// Terminator row.
		assertTrue(text, text.contains("Terminator") && text.contains("{TE0D}\t[LF] [0A] {TE0A}"));

		// the HR100 editor of t06 is selected: compare it with a file
		// with more editors open it asks for another editor or a file
		Gui.perform(JEditorDeviceAction.COMPARE_CONF_WITH);
		Window dc = Gui.showing(it.smart.swing.xmlcompare.JDialogDeviceCompare.class, 30000);
		// The comparison against a file uses f2, so the same Terminator difference is expected.
		Gui.click((AbstractButton) field(dc, "jbOpenFile"));
		Gui.chooseFile(f2, 10000);
		Thread.sleep(500);
		Gui.click((AbstractButton) field(dc, "jbOkFile"));
		text = saveComparison("device.xls");
		assertTrue(text, text.contains("Terminator") && text.contains("{TE0D}\t[LF] [0A] {TE0A}"));
	}

	@Test
	public void t09_textReportViewAndSave() throws Exception {
		// The value is not written, which leaves the unsaved change t10 depends on.
		p("Gain").setActualValue("3D");
		Gui.perform(JEditorDeviceAction.ACT_VIEW_REPORT);
		final JDialog[] found = new JDialog[1];
		Gui.await("the report", 10000, new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// The report dialog is recognised by its title ending.
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().endsWith("Text report")) {
						found[0] = (JDialog) w;
					}
				}
				return found[0] != null;
			}
		});
		final JDialog report = found[0];
		javax.swing.JEditorPane area = Gui.find(report, javax.swing.JEditorPane.class, null);
		assertTrue(area.getText(), area.getText().contains("Gain"));
		// a name typed without an extension gets the filter's
		File out = new File(dir, "report.txt");
		// The report's first button is the one that saves it.
		Gui.click(Gui.find(report, AbstractButton.class, null));
		Gui.chooseFile(new File(dir, "report"), 10000);
		awaitFile(out);
		// The saved file must hold exactly the text shown in the report.
		assertEquals(area.getText(), FileUtil.readFully(out));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				report.dispose();
			}
		});
	}

	@Test
	public void t09b_terminalConnectsToASerialPortOfThisPlatform() throws Exception {
		Gui.perform(jf().ACT_TERMINAL);
		final it.smart.swing.component.terminal.JDialogTerminal term = Gui.showing(it.smart.swing.component.terminal.JDialogTerminal.class, 20000);
		// The connection button's text shows the port once the terminal is connected.
		final AbstractButton connection = field(term, "jbConnection");
		Gui.click(connection);
		JSelectConnectionDialog cd = Gui.showing(JSelectConnectionDialog.class, 30000);
		final JComboBox ports = field(cd, "jcbPort");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ports.setSelectedItem(d2.port);
			}
		});
		// This confirms the port combo actually lists d2's port.
		assertEquals(d2.port, ports.getSelectedItem());
		Gui.click(Gui.button(cd, "OK"));
		Gui.await("the terminal on the port", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return connection.getText().contains(d2.port + ":");
			}
		});
		Gui.click((AbstractButton) field(term, "cancelButton"));
	}

	@Test
	public void t10_exitAsksEachEditorWithChangesFirst() throws Exception {
		// the HR100 editor has an unwritten change (t09): the editors without changes close, this one
		// asks, and Cancel keeps it and the program
		final DeviceManager changed = selected();
		// Confirms the selected editor holds an unwritten change before exit is tried.
		assertFalse(changed.isOkToClose());
		Gui.perform(jf().ACT_FILE_EXIT);
		Gui.pressInDialog("Cancel", 20000);
		// Pauses after Cancel, then checks that the program window is still showing.
		Thread.sleep(1000);
		assertTrue(jf().isShowing());
		// stopped at the editor that refused, which stays open with its change
		assertTrue(DeviceManagerList.get().getDeviceManagerList().contains(changed));
	}
}
