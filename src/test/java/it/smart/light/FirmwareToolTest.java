package it.smart.light;

import static org.junit.Assert.*;

import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.XMLMD5;
import it.smart.util.FileUtil;
import it.smart.util.MD5Util;

import java.io.File;
import java.io.PrintStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/** The .dfw reader, the command-line tool's version compare and help, and JMain -testdfw. */
public class FirmwareToolTest {

	/** Writes a .dfw with the given device attributes and parts, sealed with its MD5 (or a wrong one). */
	public static File dfw(String device, String parts, boolean goodMd5) throws Exception {
		// The md5 element starts as "0" and is swapped for the digest once it is known.
		String xml = "<dfw><device " + device + "/>" + parts + "<md5>0</md5></dfw>";
		Document doc = DocumentHelper.parseText(xml);
		// testMD5 is relied on to leave the hashed text in the temporary md5.txt, whose MD5 then
		// seals the file.
		XMLMD5.testMD5(doc, "");
		// The wrong digest is a fixed 32-hex value.
		String md5 = goodMd5 ? MD5Util.MD5File(FileUtil.tmpFile("md5.txt")) : "0123456789abcdef0123456789abcdef";
		File f = File.createTempFile("firmware", ".dfw");
		// Only the md5 element changes, so the rest stays byte for byte as it was hashed.
		FileUtil.writeEntireFile(f, xml.replace("<md5>0</md5>", "<md5>" + md5 + "</md5>"));
		return f;
	}

	/**
	 * The release "Rel 2-05" is compared against versions given as "2-05".
	 */
	static final String LINEAR = "name=\"HR200\" release=\"Rel 2-05\" pid=\"0x1234\" linear=\"true\"";
	static final String BOOT = "<boot><page address=\"00000000\">A1A2A3A4</page></boot>";
	public static final String APPLICATION = "<application><page address=\"00004000\">0102030405060708</page></application>";

	/** Runs a program in its own JVM (it ends with System.exit) and returns what it printed. */
	static String run(String... command) throws Exception {
		// The child uses this test's class path. All its output is read before waitFor, so a full
		// pipe cannot stall it.
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList("java", "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(java.util.Arrays.asList(command));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void theReaderChecksTheMd5AndTheParts() throws Exception {
		FirmwareData fd = new FirmwareData(dfw(LINEAR, APPLICATION, true));
		assertEquals("0x1234", fd.pid);
		assertTrue(fd.getApplicationNumBlock() > 0);
		// With only an application part there are no boot blocks, and sendBoot stays false.
		assertEquals(0, fd.getBootNumBlock());
		assertFalse(fd.sendBoot);
		try {
			new FirmwareData(dfw(LINEAR, APPLICATION, false));
			fail("a wrong MD5 was accepted");
		} catch (Exception expected) {
		}
		try {
			new FirmwareData(dfw(LINEAR, "", true));
			fail("a linear firmware without application or boot part was accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void compareGivesSameNewerOlderDifferentAndBadFile() throws Exception {
		String f = dfw(LINEAR, APPLICATION, true).getPath();
		// System.out and System.err are put back afterwards, whatever the tool set them to.
		PrintStream out = System.out, err = System.err;
		try {
			assertEquals(LightMain.JPOS_CFV_FIRMWARE_SAME, compare(f, "HR200", "2-05"));
			assertEquals(LightMain.JPOS_CFV_FIRMWARE_NEWER, compare(f, "HR200", "2-04"));
			assertEquals(LightMain.JPOS_CFV_FIRMWARE_OLDER, compare(f, "HR200", "2-06"));
			// A different first part is DIFFERENT, not newer or older.
			assertEquals(LightMain.JPOS_CFV_FIRMWARE_DIFFERENT, compare(f, "HR200", "3-05"));
			// the second parts are numbers: 10 is newer than 9
			assertEquals(LightMain.JPOS_CFV_FIRMWARE_NEWER, compare(dfw(LINEAR.replace("2-05", "2-10"), APPLICATION, true).getPath(), "HR200", "2-9"));
			// Both a model mismatch and a bad MD5 give BAD_FILE.
			assertEquals(LightMain.JPOS_EFIRMWARE_BAD_FILE, compare(f, "HR100", "2-05"));
			assertEquals(LightMain.JPOS_EFIRMWARE_BAD_FILE, compare(dfw(LINEAR, APPLICATION, false).getPath(), "HR200", "2-05"));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	public void firmwareUpgradeSendsApplicationAndBootToTheLinearReader() throws Exception {
		// The expected firmware is the application bytes then the boot bytes: 0102030405060708 +
		// A1A2A3A4.
		String f = dfw(LINEAR, APPLICATION + BOOT, true).getPath();
		DeviceStandIn linear = new DeviceStandIn("linear", DeviceStandIn.MODEL_LINEAR, "/dev/ttyACM9");
		PrintStream out = System.out, err = System.err;
		try {
			// "-boot 1" asks for the boot part to be sent as well.
			assertEquals(LightMain.JPOS_ALADDIN_LIGHT_OK, _LightMain.exec(new String[] { "-firmwareupgrade", "-port",
					linear.port, "-baudrate", "9600", "-waittime", "0", "-boot", "1", "-dfw", f }));
			assertTrue(linear.state(), linear.state().contains("\"firmware\": \"0102030405060708A1A2A3A4\""));
		} finally {
			System.setOut(out);
			System.setErr(err);
			linear.close();
		}
	}

	@Test
	public void firmwareUpgradeSendsTheImageToThe2DReaderBootMenu() throws Exception {
		String image = "00112233445566778899AABBCCDDEEFF";
		String f = dfw("name=\"HR100\" release=\"Rel 1-00\" pid=\"0x1234\"", "<hex>" + image + "</hex>", true).getPath();
		// The 2D reader answers at 115200, and no -baudrate is passed here.
		DeviceStandIn d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7", "--speed", "115200");
		PrintStream out = System.out, err = System.err;
		try {
			assertEquals(LightMain.JPOS_ALADDIN_LIGHT_OK, _LightMain.exec(new String[] { "-firmwareupgrade", "-port",
					d2.port, "-waittime", "0", "-dfw", f }));
			String state = d2.state();
			assertTrue(state, state.contains("\"firmware\": \"" + image));
			// A null boot shows the reader has left its boot menu.
			assertTrue(state, state.contains("\"boot\": null"));
		} finally {
			System.setOut(out);
			System.setErr(err);
			d2.close();
		}
	}

	/**
	 * The time limit keeps the search for a missing USB HID reader from hanging the run.
	 */
	@Test(timeout = 60000)
	public void firmwareUpgradeOverUsbHidReportsAnErrorWhenNoReaderIsThere() throws Exception {
		String f = dfw(LINEAR, APPLICATION, true).getPath();
		PrintStream out = System.out, err = System.err;
		try {
			assertEquals(LightMain.JPOS_ALADDIN_LIGHT_ERROR, _LightMain.exec(new String[] { "-firmwareupgrade", "-port",
					"USB-HID", "-waittime", "0", "-dfw", f }));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	static int compare(String dfw, String model, String version) {
		return _LightMain.exec(new String[] { "-compare", "-dfw", dfw, "-model", model, "-version", version });
	}

	@Test
	public void helpListsTheOptionsAndReturnCodes() throws Exception {
		// Runs in its own JVM because help ends with System.exit.
		String out = run("it.smart.light._LightMain", "-h");
		assertTrue(out, out.contains("-firmwareupgrade"));
		assertTrue(out, out.contains("281:JPOS_EFIRMWARE_BAD_FILE"));
	}

	@Test
	public void testdfwReportsEachFile() throws Exception {
		File good = dfw(LINEAR, APPLICATION, true);
		File bad = dfw(LINEAR, APPLICATION, false);
		// Several files go in the dfw property, separated by the path separator.
		String out = run("-Ddfw=" + good.getPath() + File.pathSeparator + bad.getPath(), "it.smart.swing.JMain", "-testdfw");
		assertTrue(out, out.contains(good.getName() + ": OK HR200 Rel 2-05"));
		assertTrue(out, out.contains(bad.getName() + ": Bad MD5"));
		// a 2D image written over lines: its size is the bytes of the image
		File image = dfw("name=\"HR100\" release=\"Rel 1-00\" pid=\"0x1234\"", "<hex>00112233\n44556677\n8899</hex>", true);
		out = run("-Ddfw=" + image.getPath(), "it.smart.swing.JMain", "-testdfw");
		// The line breaks are not counted: 4 + 4 + 2 = 10 bytes.
		assertTrue(out, out.contains(image.getName() + ": OK HR100 Rel 1-00 pid 0x1234 image bytes 10"));
	}

	@Test
	public void aCallerOfTheToolEndsByItself() throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "it.smart.light_example.AladdinLightExample")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		boolean ended = p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
		// Killed in any case so a hung example does not outlive the test.
		p.destroyForcibly();
		assertTrue("the example still runs after 60 s", ended);
	}
}
