/*
 * Exercises the museo reader's ULE, advanced-ULE and custom-configuration pages, its service-mode
 * action and the raw terminal against a DeviceStandIn on a serial line, checking both the editor
 * text and the reader's reported state. start() builds one DeviceManager for the reader found on
 * that line, reads its whole configuration and registers it in the shared list; every test uses
 * that manager and reader, and stop() unregisters and closes them. Tests run in name order, and t4
 * runs last because it takes the reader out of configuration mode. Actions run on the event thread
 * through perform(), background work is awaited with awaitIdle(), and file dialogs are answered by
 * Gui.chooseFile while the action blocks on another thread.
 */
package it.smart.swing.specialpanel;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.Page;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.Gui;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.component.terminal.JPanelTerminal;
import it.smart.swing.editdevice.JEditorDeviceAction;
import it.smart.swing.editdevice.JPage;
import it.smart.util.FileUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The museo reader's special pages (ULE, custom configuration file), its service mode, and the terminals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MuseoPanelsTest {

	/**
	 * Simulated reader shared by all tests; its state() text is what the assertions search for
	 * written values.
	 */
	static DeviceStandIn museo;
	/**
	 * Manager of the single reader found on the simulated line, shared by every test.
	 */
	static DeviceManager dm;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Created before the lines are listed, since the search below looks on this reader's line.
		museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		dir = Files.createTempDirectory("museo").toFile();
		ConnectionLine.getConnectionLines();
		// The first device found on that line is taken; an empty result throws and fails every
		// test of the class.
		DeviceId id = (DeviceId) Connection.searchDevice(museo.line()).get(0);
		dm = new DeviceManager(id.getDevice(), id.getXml());
		// The configuration is read before all parameters, so the pages built later start from the
		// reader's current values.
		dm.readConfiguration();
		dm.readAllParam();
		DeviceManagerList.get().addDeviceManager(dm);
	}

	@AfterClass
	public static void stop() throws Exception {
		// removeDeviceManger is the list's method as it is spelled; the manager is removed before
		// the reader is closed.
		DeviceManagerList.get().removeDeviceManger(dm);
		museo.close();
	}

	/**
	 * Linear scan of the top-level pages; the first page with the exact name wins, and null comes
	 * back when none matches.
	 */
	static Page page(String name) {
		for (Object o : dm.getConf().rootPage.pages) {
			if (((Page) o).getName().equals(name)) {
				return (Page) o;
			}
		}
		return null;
	}

	/**
	 * The match compares the button text exactly, so "Send" would not match "Send " or "send".
	 */
	static javax.swing.JButton button(java.awt.Container c, final String text) {
		return Gui.find(c, javax.swing.JButton.class, new Gui.Match<javax.swing.JButton>() {
			public boolean is(javax.swing.JButton b) {
				return text.equals(b.getText());
			}
		});
	}

	/**
	 * invokeAndWait returns once actionPerformed has returned; work the action hands to a
	 * background monitor may still be running, which is why awaitIdle follows the calls that start
	 * it.
	 */
	static void perform(final Action a) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(this, 0, "test"));
			}
		});
	}

	/**
	 * The 300 ms pause lets the action register its progress monitor; without it the check could
	 * see no monitor before the work began and return at once. The wait then lasts up to 30 s.
	 */
	static void awaitIdle() throws Exception {
		Thread.sleep(300);
		Gui.await("the work to end", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return ProgressUtil.getLastMonitor() == null;
			}
		});
	}

	@Test
	public void t1_uleEditorReadEditWriteLoadAndSave() throws Exception {
		JPage jpage = new JPage(page("Ule"), dm);
		final JEditUle ule = Gui.find(jpage, JEditUle.class, null);
		final JTextComponent text = Gui.find(ule, JTextComponent.class, null);
		// The program holds the "{}" line and one command; only the command's bytes are looked for
		// on the reader.
		final String program = "{}\n$C0102099\n";
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text.setText(program);
			}
		});
		perform(ule.ACT_WRITE_ULE);
		awaitIdle();
		// The reader's state shows received bytes as hex, so the expected command is hex-encoded
		// the same way before the search.
		assertTrue(museo.state(), museo.state().contains(it.smart.util.HexUtil.byteArrayToHexString("$C0102099".getBytes())));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clearing the editor first makes the later read prove that the text came back
				// from the reader.
				text.setText("");
			}
		});
		perform(ule.ACT_READ_ULE);
		awaitIdle();
		assertTrue(text.getText(), text.getText().contains("$C0102099"));
		// save and load a file
		final File f = new File(dir, "label.ule");
		// The save action opens a modal file chooser and blocks, so it runs on its own thread
		// while chooseFile answers the dialog from this one.
		new Thread() {
			public void run() {
				ule.ACT_SAVE_ULE.actionPerformed(null);
			}
		}.start();
		Gui.chooseFile(f, 10000);
		// Saving ends after the chooser closes, so the test polls until the file has content.
		Gui.await("the saved file", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return f.length() > 0;
			}
		});
		// A different command is written into the file, so a successful load can be told apart
		// from the text already in the editor.
		FileUtil.writeEntireFile(f, "{}\n$C0101001\n");
		new Thread() {
			public void run() {
				ule.ACT_LOAD_ULE.actionPerformed(null);
			}
		}.start();
		Gui.chooseFile(f, 10000);
		Gui.await("the loaded text", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().contains("$C0101001");
			}
		});
	}

	@Test
	public void t1b_uleAdvFieldsFillTheTemplateWhenWritten() throws Exception {
		JPage jpage = new JPage(page("UleAdv"), dm);
		JEditUleADV adv = Gui.find(jpage, JEditUleADV.class, null);
		// The fields belong to the manager's configuration for uleadv.txt, not to the page, so
		// setting them here feeds the template at write time.
		for (it.smart.hhr.ule.UleParameter p : dm.getConf().getListUleParameter("uleadv.txt")) {
			if (p.getName().equals("Prefix")) {
				p.setActualValue("V7PX");
			} else if (p.getName().equals("Repeat")) {
				p.setActualValue("2");
			}
		}
		// Expected program with Prefix V7PX and Repeat 2: "$C0201V7PX" followed by "$C01032",
		// hex-encoded like the reader's state.
		String program = it.smart.util.HexUtil.byteArrayToHexString("$C0201V7PX\n$C01032".getBytes());
		perform(adv.ACT_WRITE_ULEADV);
		awaitIdle();
		assertTrue(museo.state(), museo.state().contains(program));
		// the page opened a second time writes the program with its fields
		adv = Gui.find(new JPage(page("UleAdv"), dm), JEditUleADV.class, null);
		// Only Repeat changes to 3; Prefix keeps V7PX from the first pass, giving
		// "$C0201V7PX\n$C01033".
		for (it.smart.hhr.ule.UleParameter p : dm.getConf().getListUleParameter("uleadv.txt")) {
			if (p.getName().equals("Repeat")) {
				p.setActualValue("3");
			}
		}
		perform(adv.ACT_WRITE_ULEADV);
		awaitIdle();
		assertTrue(museo.state(), museo.state().contains(it.smart.util.HexUtil.byteArrayToHexString("$C0201V7PX\n$C01033".getBytes())));
	}

	@Test
	public void t2_customConfigurationFileReadSaveLoadAndWrite() throws Exception {
		JPage jpage = new JPage(page("CustomConfig"), dm);
		final JEditCustomConfigFile ccf = Gui.find(jpage, JEditCustomConfigFile.class, null);
		// The match picks the RSyntaxTextArea out of the panel's text components.
		final JTextComponent text = Gui.find(ccf, JTextComponent.class, new Gui.Match<JTextComponent>() {
			public boolean is(JTextComponent t) {
				return t instanceof org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
			}
		});
		perform(ccf.ACT_READ_CUSTOMCONFIG);
		// Reading the whole script may take long, hence 60 s; the end marker line shows that the
		// last part has arrived.
		Gui.await("the script read from the device", 60000, new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().contains(";------< End >");
			}
		});
		awaitIdle();
		String script = text.getText();
		// $AE and $YFCFG1 are checked as commands the script read from the reader must contain.
		assertTrue(script, script.contains("$AE"));
		assertTrue(script, script.contains("$YFCFG1"));
		final File f = new File(dir, "device.txt");
		new Thread() {
			public void run() {
				ccf.ACT_SAVE_CUSTOMCONFIG.actionPerformed(null);
			}
		}.start();
		Gui.chooseFile(f, 10000);
		Gui.await("the saved file", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return f.length() > 0;
			}
		});
		// a file setting another timeout, loaded and written to the device
		FileUtil.writeEntireFile(f, FileUtil.readFully(f).replace(";------< End >", "$C0102033 ; timeout\n$As\n;------< End >"));
		// The file now ends with a command setting key 0102 to 033 before the end marker, and the
		// load below must bring it into the editor.
		new Thread() {
			public void run() {
				ccf.ACT_LOAD_CUSTOMCONFIG.actionPerformed(null);
			}
		}.start();
		Gui.chooseFile(f, 10000);
		Gui.await("the loaded file", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().contains("$C0102033");
			}
		});
		perform(ccf.ACT_WRITE_CUSTOMCONFIG);
		// The reader reports its settings as JSON-like text, so success shows as key "0102" with
		// value "033".
		Gui.await("the value on the device", 30000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return museo.state().contains("\"0102\": \"033\"");
			}
		});
		// The dialog shown after the write is dismissed, or it would stay open for the tests that
		// follow.
		Gui.pressInDialog("OK", 20000);
	}

	@Test
	public void t3_serviceModeToggle() throws Exception {
		// MUSEO_PROG acts on the selected manager, so this one is selected first.
		DeviceManagerList.get().setDeviceManagerSelected(dm);
		DeviceMuseo device = (DeviceMuseo) dm.getDevice();
		// The starting mode is recorded, so the check holds either way; toggling twice leaves the
		// reader as it was.
		boolean before = device.isServiceMode();
		perform(JEditorDeviceAction.MUSEO_PROG);
		assertEquals(!before, device.isServiceMode());
		// The reader's state text shows the mode as "service": true or false.
		assertTrue(museo.state().contains("\"service\": " + !before));
		perform(JEditorDeviceAction.MUSEO_PROG);
		assertEquals(before, device.isServiceMode());
	}

	@Test
	public void t4_rawTerminalReplyScanAndSavedLog() throws Exception {
		// the terminal talks to the reader in its normal mode
		((DeviceMuseo) dm.getDevice()).exitConfig();
		// The terminal opens on the same connection the manager uses.
		final JPanelTerminal terminal = new JPanelTerminal();
		terminal.setConnection(Connection.get(museo.line()));
		final JTextPane pane = Gui.find(terminal, JTextPane.class, null);
		final javax.swing.JTextField field = Gui.find(terminal, javax.swing.JTextField.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Typing and clicking run together on the event thread; the reply to "$?$0" is
				// expected to contain "PID".
				field.setText("$?$0");
				button(terminal, "Send").doClick();
			}
		});
		Gui.await("the reply", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return pane.getText().contains("PID");
			}
		});
		// The simulated reader sends this code as if it had been scanned, and it must then appear
		// in the terminal.
		museo.scan("9780201633610");
		Gui.await("the scanned code", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return pane.getText().contains("9780201633610");
			}
		});
		final File log = new File(dir, "terminal.txt");
		// Clicking "Save log" opens a modal chooser inside invokeAndWait, so the click runs from a
		// separate thread and this thread stays free to answer the chooser.
		new Thread() {
			public void run() {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							button(terminal, "Save log").doClick();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		Gui.chooseFile(log, 10000);
		Gui.await("the saved log", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// isFile is checked first, so the file is only read once it exists.
				return log.isFile() && FileUtil.readFully(log).contains("9780201633610");
			}
		});
	}
}
