/*
 * Starts the whole program against a Python update server that serves files from a temporary root,
 * then checks file updates, the choice and start of a program installer, and the download of a
 * device model the program lacks. start() waits for the server's READY line before launching the
 * program; stop() ends the server and deletes the resource, installer and updater folders of the
 * working directory. Tests run in name order and share the server root, the working directory and
 * the main frame JFrameMain.jf.
 */
package it.smart.swing.updater;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.swing.Gui;
import it.smart.swing.JFrameMain;
import it.smart.swing.JMain;
import it.smart.swing.welcome.JDeviceConfigNotFoundDialog;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.util.FileUtil;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Updates against the update-server stand-in (stubs/update_server), from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateJobsTest {

	/**
	 * Server process, ended in stop().
	 */
	static Process server;
	/**
	 * Files put under this root are what the server offers.
	 */
	static File root;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("updates").toFile();
		// The server's errors go to this process's stderr; its stdout is kept to read the ready
		// line.
		server = new ProcessBuilder("python3", "stubs/update_server/update_server.py", "--root", root.getAbsolutePath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server writes its first line; the program starts only after that line
		// begins with READY.
		String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(ready, ready.startsWith("READY"));
		JMain.main(new String[] { "-nologconsol" });
	}

	@AfterClass
	public static void stop() {
		server.destroy();
		for (String dir : new String[] { "resource", "installer", "updater" }) {
			FileUtil.delDir(dir);
		}
	}

	/**
	 * Writes the text to base/path, creating the missing parent folders first.
	 */
	static void put(File base, String path, String text) throws Exception {
		File f = new File(base, path);
		f.getParentFile().mkdirs();
		FileUtil.writeEntireFile(f, text);
	}

	@Test
	public void t1_checkAndDownloadFileUpdates() throws Exception {
		// Server root vs working directory: notes.txt differs, extra/new.txt is new, same.txt is
		// equal, and the HR200 model below differs, so 3 files are expected.
		put(root, "resource/notes.txt", "new notes");
		put(root, "resource/extra/new.txt", "a new file");
		put(root, "resource/same.txt", "unchanged");
		put(new File("."), "resource/notes.txt", "old notes");
		put(new File("."), "resource/same.txt", "unchanged");
		// a changed copy of a model the program ships
		String hr200 = "resource/ConfigRepository/HR200_2.01/config_HR200_2.01.xml";
		// The HR200 model is the linear model with a comment inserted before its device element,
		// so its content differs and the marker can be found after reload.
		put(root, hr200, FileUtil.readFully(new File(DeviceStandIn.MODEL_LINEAR)).replace("<device ", "<!-- updated --><device "));
		Gui.perform(JFrameMain.jf.ACT_UPD);
		final Window upd = Gui.showing(JUpdaterFrame.class, 30000);
		Gui.await("the list of changed and new files", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return Gui.find(upd, JLabel.class, new Gui.Match<JLabel>() {
					public boolean is(JLabel l) {
						return "3 files to update".equals(l.getText());
					}
				}) != null;
			}
		});
		Gui.click(Gui.button(upd, "Update"));
		Gui.await("the files replaced", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new File("resource/extra/new.txt").isFile()
						&& "new notes".equals(FileUtil.readFully("resource/notes.txt"));
			}
		});
		// the old file is kept in the backup folder
		File[] backups = new File("updater/backup").listFiles();
		// updater/backup is expected to hold one entry, with the replaced file under its relative
		// path.
		assertEquals(1, backups.length);
		assertEquals("old notes", FileUtil.readFully(new File(backups[0], "resource/notes.txt")));
		Gui.await("the end", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return Gui.button(upd, "Update finished") != null;
			}
		});
		// the repository, reloaded at the end, gives the updated model
		String xml = ConfigRepository.get().getDeviceByNameAndSwRelease("HR200", "2.01").getXml();
		assertTrue(xml, FileUtil.readFully(xml).contains("<!-- updated -->"));
		Gui.click(Gui.button(upd, "Update finished"));
		Gui.await("the updater closed", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !upd.isShowing();
			}
		});
	}

	@Test
	public void t2_downloadTheNewestProgramInstaller() throws Exception {
		// Three builds are offered: 1.0.0_3, 1.0.1_5 and 1.0.2_12; only 1.0.2_12 may be
		// downloaded.
		put(root, "installer/HHRConfigurator_1.0.1_5.exe", "installer build 5");
		put(root, "installer/HHRConfigurator_1.0.2_12.exe", "installer build 12");
		put(root, "installer/HHRConfigurator_1.0.0_3.exe", "installer build 3");
		Gui.perform(JFrameMain.jf.ACT_UPD_PROGRAM);
		Gui.pressInDialog("Yes", 20000);
		// the newest build (12, not 5) is downloaded; starting it is a Windows installer's job, refused here
		Gui.await("the installer", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File("installer/HHRConfigurator_1.0.2_12.exe").length() > 0;
			}
		});
		// Closes the dialog that follows the download.
		Gui.pressInDialog("OK", 20000);
		assertEquals("installer build 12", FileUtil.readFully("installer/HHRConfigurator_1.0.2_12.exe"));
		assertFalse(new File("installer/HHRConfigurator_1.0.1_5.exe").exists());
		// a newer one already in ./installer is taken without downloading and started (here a
		// script standing for the installer); the program then exits
		File local = new File("installer/HHRConfigurator_1.0.3_13.exe");
		// A build 1.0.3_13, newer than any on the server, is written as a shell script that
		// records its own start.
		put(new File("."), local.getPath(), "#!/bin/sh\necho started > installer/started.txt\n");
		local.setExecutable(true);
		// trapExit stops System.exit from ending the test JVM and puts the exit status in exit[0],
		// which must become 0; the finally removes the security manager again so later tests and
		// JUnit can exit normally.
		final int[] exit = Gui.trapExit();
		try {
			Gui.perform(JFrameMain.jf.ACT_UPD_PROGRAM);
			Gui.pressInDialog("Yes", 20000);
			Gui.await("the installer started and the program leaving", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return exit[0] == 0 && new File("installer/started.txt").isFile();
				}
			});
		} finally {
			System.setSecurityManager(null);
		}
		// the trapped exit is reported as an error
		Gui.pressInDialog("OK", 20000);
	}

	@Test
	public void t3_loadAMissingModelByInternet() throws Exception {
		// The device model is copied with releaseSW 1.0.7, a release not in the local repository,
		// and the server offers it under the repository path.
		String model = FileUtil.readFully(new File(DeviceStandIn.MODEL_2D)).replace("releaseSW=\"1.0.0\"", "releaseSW=\"1.0.7\"");
		put(root, "resource/ConfigRepository/HR100 STD_1.0.7/config_HR100 STD_1.0.7.xml", model);
		File deviceModel = new File(root, "device_model.xml");
		FileUtil.writeEntireFile(deviceModel, model);
		DeviceStandIn d = new DeviceStandIn("2d", deviceModel.getAbsolutePath(), "/dev/ttyACM9");
		try {
			// The cached serial port list is cleared before lines are listed again, so the search
			// can reach this new reader's port.
			it.smart.hhr.connection.serial.HHRSerial.clearPortList();
			it.smart.hhr.connection.ConnectionLine.getConnectionLines();
			DeviceId id = (DeviceId) it.smart.hhr.connection.Connection.searchDevice(d.line()).get(0);
			// A null XML shows that no local model matches the reader.
			assertNull(id.getXml());
			WelcomeDeviceList.get().setDeviceId(id);
			Gui.perform(JFrameMain.jf.ACT_CONFIGURE_DEVICE);
			Window nf = Gui.showing(JDeviceConfigNotFoundDialog.class, 30000);
			Gui.click(Gui.button(nf, "Load by internet"));
			Gui.await("the editor on the downloaded model", 30000, new Callable<Boolean>() {
				public Boolean call() {
					// Success is the editor opening on a manager named "HR100 STD 1.0.7".
					return DeviceManagerList.get().getDeviceManagerSelected() != null
							&& DeviceManagerList.get().getDeviceManagerSelected().getDeviceId().getName().equals("HR100 STD 1.0.7");
				}
			});
			assertTrue(new File("resource/ConfigRepository/HR100 STD_1.0.7/config_HR100 STD_1.0.7.xml").isFile());
			assertNotNull(ConfigRepository.get().getDeviceByNameAndSwRelease("HR100 STD", "1.0.7"));
		} finally {
			// The reader is closed whatever the outcome.
			d.close();
		}
	}
}
