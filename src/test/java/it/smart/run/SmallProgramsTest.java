package it.smart.run;

import static org.junit.Assert.*;

import it.smart.hhr.connection.DeviceStandIn;
import it.smart.swing.Gui;
import it.smart.swing.component.JPanelDetectConnections;
import it.smart.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.swing.JTextArea;

import org.junit.Test;

/** The small programs whose output can be read, and the connection list. */
public class SmallProgramsTest {

	/**
	 * Returns everything main printed, decoded with the platform's default charset; System.out is
	 * restored in finally even if main throws.
	 */
	static String run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void libVersionListsTheClassPathJarsAndSkipsFolders() {
		String out = run(new Runnable() {
			public void run() {
				try {
					LibVersion.main(new String[0]);
				} catch (Exception e) {
					// Runnable.run cannot throw checked exceptions, so they are wrapped and leave
					// run only after System.out has been restored.
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(out, out.contains("commons-lang-2.6.jar: 2.6"));
		// A class-path folder is printed as a bare line with no version after it.
		assertTrue(out, out.contains("target/classes\n"));
	}

	@Test
	public void readMemDumpDecodesADumpOfTheLinearStandIn() throws Exception {
		final File dump = File.createTempFile("dump", ".txt");
		DeviceStandIn linear = new DeviceStandIn("linear", DeviceStandIn.MODEL_LINEAR, "/dev/ttyACM9");
		try {
			String state = linear.state();
			FileUtil.writeEntireFile(dump, state.replaceAll(".*\"dump\": \"([0-9A-F]+)\".*", "$1"));
		} finally {
			linear.close();
		}
		String out = run(new Runnable() {
			public void run() {
				try {
					// The first argument is the model file and the second is the dump file.
					ReadMemDump.main(new String[] { new File(DeviceStandIn.MODEL_LINEAR).getAbsolutePath(), dump.getAbsolutePath() });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(out, out.contains("BV:2"));
		assertTrue(out, out.contains("RT:020"));
		assertTrue(out, out.contains("TE:0D"));
		assertTrue(out, out.contains("name:HR200"));
	}

	@Test
	public void theConnectionListShowsTheStandInPort() throws Exception {
		DeviceStandIn d = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM9");
		try {
			JPanelDetectConnections panel = new JPanelDetectConnections();
			// The text area is found before detection starts, so the await below polls that same
			// component.
			final JTextArea text = Gui.find(panel, JTextArea.class, null);
			Gui.button(panel, "start Detection Connections");
			Gui.find(panel, javax.swing.JButton.class, new Gui.Match<javax.swing.JButton>() {
				public boolean is(javax.swing.JButton b) {
					return "start Detection Connections".equals(b.getText());
				}
			}).doClick();
			Gui.await("the stand-in's port", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return text.getText().contains("/dev/ttyACM9");
				}
			});
		} finally {
			d.close();
		}
	}
}
