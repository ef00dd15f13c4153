/*
 * Drives the running program's firmware upgrade dialog and museo reset dialog through the Gui
 * helpers, against DeviceStandIn devices whose state text each test checks afterwards. The program
 * is started once in start with the museo device already open, and t1 and t2 share that device and
 * the main frame JFrameMain.jf. The tests run in name order, t1, t1b, then t2. The connection line
 * preference is saved before the run and put back in stop, so the line the reset leaves behind
 * does not outlast the tests.
 */
package it.smart.swing;

import static org.junit.Assert.*;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.light.FirmwareToolTest;
import it.smart.swing.editdevice.JEditorDevice;
import it.smart.swing.util.AppPreference;
import it.smart.swing.upfirmw.JDialogMuseoReset;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.swing.upfirmw.JResetLabel;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The firmware dialog and the museo reset dialog of the desktop program, on the museo stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirmwareDialogsTest {

	/**
	 * Museo-model device on /dev/ttyACM8, created before the program starts and closed only in
	 * stop, so every test sees the same device and its accumulated state.
	 */
	static DeviceStandIn museo;
	/**
	 * Connection line preference as found before this run; null when it was unset, in which case
	 * stop removes the property instead of setting it.
	 */
	static String lastLine;

	@BeforeClass
	public static void start() throws Exception {
		// Read before JMain.main runs, so the saved value cannot already be one written by this
		// run.
		lastLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
		museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		// The tests reach the started program through JFrameMain.jf and its actions.
		JMain.main(new String[] { "-nologconsol" });
	}

	@AfterClass
	public static void stop() throws Exception {
		// the reset leaves the museo line at its service speed as the last line used: the next start
		// of the program would look there first
		if (lastLine == null) {
			AppPreference.get().removeProperty(AppPreference.CONNECTION_LINE);
		} else {
			AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, lastLine);
		}
		museo.close();
	}

	/**
	 * Selects the port in the first JComboBox found depth-first in the dialog; invokeAndWait makes
	 * the selection complete on the event thread before the caller goes on to click a button.
	 */
	static void select(final JDialog dialog, final String port) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Gui.find(dialog, JComboBox.class, null).setSelectedItem(port);
			}
		});
	}

	@Test
	public void t1_firmwareDialogShowsTheResetLabelAndUpgradesTheReader() throws Exception {
		// The firmware description carries museo and resetLabel attributes, which is why a
		// JResetLabel is expected in the dialog once the file is loaded.
		File dfw = FirmwareToolTest.dfw("name=\"MX300\" release=\"Rel 3-01\" pid=\"0x4321\" linear=\"true\" museo=\"true\" resetLabel=\"MX300\"",
				FirmwareToolTest.APPLICATION, true);
		// perform returns at once because the action opens a modal dialog; showing then polls up
		// to 20 s for it.
		Gui.perform(JFrameMain.jf.ACT_UPGRADE_FIRMWARE);
		final JDialogUpgradeFirmware dialog = Gui.showing(JDialogUpgradeFirmware.class, 20000);
		Gui.click(Gui.button(dialog, "Load firmware"));
		Gui.chooseFile(dfw, 10000);
		Gui.await("the reset label", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return Gui.find(dialog, JResetLabel.class, null) != null;
			}
		});
		select(dialog, museo.port);
		Gui.click(Gui.button(dialog, "Upgrade on RS232"));
		// The upgrade can take long, so the final OK is awaited for up to 60 s before the device
		// state is checked.
		Gui.pressInDialog("OK", 60000);
		// The whole state text is the assertion message, so a failure shows what the device
		// actually holds.
		assertTrue(museo.state(), museo.state().contains("\"firmware\": \"0102030405060708\""));
	}

	@Test
	public void t1b_twoDUpgradeLeavesNoProgressWindow() throws Exception {
		File dfw = FirmwareToolTest.dfw("name=\"HR100\" release=\"Rel 1-00\" pid=\"0x1234\" linear=\"false\"",
				"<hex>00112233445566778899</hex>", true);
		// A second device of the 2D model on its own line at speed 115200; the finally block
		// closes it even when a wait times out.
		DeviceStandIn d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7", "--speed", "115200");
		try {
			Gui.perform(JFrameMain.jf.ACT_UPGRADE_FIRMWARE);
			JDialogUpgradeFirmware dialog = Gui.showing(JDialogUpgradeFirmware.class, 20000);
			Gui.click(Gui.button(dialog, "Load firmware"));
			Gui.chooseFile(dfw, 10000);
			select(dialog, d2.port);
			// the file is read in the background: the button is enabled once it is loaded
			final javax.swing.AbstractButton upgrade = Gui.button(dialog, "Upgrade on RS232");
			Gui.await("the upgrade button", 10000, new Callable<Boolean>() {
				public Boolean call() {
					return upgrade.isEnabled();
				}
			});
			Gui.click(upgrade);
			Gui.pressInDialog("OK", 90000);
			assertTrue(d2.state(), d2.state().contains("\"firmware\": \"00112233445566778899"));
			// After the closing OK, ProgressUtil must report no monitor within 10 s.
			Gui.await("no progress window", 10000, new Callable<Boolean>() {
				public Boolean call() {
					return it.smart.swing.component.monitor.ProgressUtil.getLastMonitor() == null;
				}
			});
		} finally {
			d2.close();
		}
	}

	@Test
	public void t2_museoResetWithAndWithoutDeletingTheConfigurationOpensTheEditor() throws Exception {
		// false runs first: the second pass changes a parameter of the device manager that the
		// first pass left selected with its editor open.
		for (final boolean delete : new boolean[] { false, true }) {
			ApplicationStatus.setIsDeveloper(delete);
			if (delete) {
				// a value that the reset with delete takes back to its default
				Gui.await("the editor to finish reading", 30000, new Callable<Boolean>() {
					public Boolean call() {
						return it.smart.swing.component.monitor.ProgressUtil.getLastMonitor() == null;
					}
				});
				// "033" is written with save-all, and the loop polls the museo state until key
				// "0102" holds it.
				DeviceManagerList.get().getDeviceManagerSelected().getConf().getParameterByName("ReadTimeout").setActualValue("033");
				Gui.perform(it.smart.swing.editdevice.JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER);
				Gui.await("the value on the device", 20000, new Callable<Boolean>() {
					public Boolean call() throws Exception {
						return museo.state().contains("\"0102\": \"033\"");
					}
				});
			}
			Gui.perform(JFrameMain.jf.MUSEO_PROG_RESET);
			final JDialogMuseoReset dialog = Gui.showing(JDialogMuseoReset.class, 20000);
			select(dialog, museo.port);
			if (delete) {
				// The first JCheckBox in the dialog is ticked only on the delete pass.
				Gui.click(Gui.find(dialog, JCheckBox.class, null));
			}
			Gui.click(Gui.button(dialog, "Connect"));
			// One second passes after Connect before museo.boot() is called.
			Thread.sleep(1000);
			museo.boot();
			// The reset counts as over once the dialog is no longer showing.
			Gui.await("the reset to end", 60000, new Callable<Boolean>() {
				public Boolean call() {
					return !dialog.isShowing();
				}
			});
			// After the reset the program must select a device named "MX300 STD 3.00" and show a
			// JEditorDevice tab under its key.
			Gui.await("the editor of the reset reader", 60000, new Callable<Boolean>() {
				public Boolean call() {
					DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
					return dm != null && dm.getDeviceId().getName().equals("MX300 STD 3.00")
							&& JFrameMain.jf.contenTabPanel.isPresent(dm.getDeviceId().getKey()) instanceof JEditorDevice;
				}
			});
			String state = museo.state();
			assertTrue(state, state.contains("\"boot\": null"));
			assertTrue(state, state.contains("\"service\": true"));
			// the value set before the reset with delete is back to its default
			assertTrue(state, state.contains(delete ? "\"0102\": \"050\"" : "\"service\""));
		}
	}
}
