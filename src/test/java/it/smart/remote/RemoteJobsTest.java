package it.smart.remote;

import static org.junit.Assert.*;

import it.smart.hhr.ccf.CustomConfigurationFile;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.remote.client.AladdinClient;
import it.smart.remote.command.RemoteCommand;
import it.smart.swing.JFrameMain;
import it.smart.swing.JMain;
import it.smart.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The remote-control server (JMain -remote -nogui) driven through AladdinClient, with the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteJobsTest {

	/**
	 * Tests share one server and session and run in name order: t01 opens the session, and t10
	 * ends the server.
	 */
	static DeviceStandIn d2;
	static AladdinClient client;
	static File dir;
	static final String LINE = "RS232:/dev/ttyACM7:9600:N:8:1";

	@BeforeClass
	public static void start() throws Exception {
		d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7");
		dir = Files.createTempDirectory("remote").toFile();
		// The server runs inside this JVM, so the tests can check JFrameMain.jf and trap its exit.
		JMain.main(new String[] { "-nologconsol", "-remote:4447", "-nogui" });
		// No session exists until t01 calls init.
		client = new AladdinClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Only the reader is closed here; the server was ended by t10.
		d2.close();
	}

	static String text(RemoteCommand rc) {
		// A null reply becomes "null", so building an assertion message never throws.
		return rc == null ? "null" : rc.toString();
	}

	@Test(timeout = 60000)
	public void t01_initAndASecondClientMeanwhile() throws Exception {
		RemoteCommand rc = client.init();
		assertNotNull(text(rc), client.getSessionId());
		// a second client is served while the first one waits
		AladdinClient other = new AladdinClient();
		other.init();
		assertNotNull(other.getSessionId());
		assertNotEquals(client.getSessionId(), other.getSessionId());
		// The second client's bye does not end the first session, which later tests still use.
		assertTrue(text(other.bye()), text(other.getRC()).contains("ACK"));
	}

	@Test
	public void t02_listCommPorts() throws Exception {
		RemoteCommand rc = client.listPort();
		assertTrue(text(rc), text(rc).contains("/dev/ttyACM7"));
	}

	@Test
	public void t03_searches() throws Exception {
		// a port other than COMn is given as a whole connection line
		RemoteCommand rc = client.searchonConnection(LINE);
		assertTrue(text(rc), text(rc).contains("HR100 STD 1.0.0"));
		rc = client.searchOne();
		assertTrue(text(rc), text(rc).contains("HR100 STD 1.0.0"));
		// the client polls the search's status for a while, then stops it; the session keeps what it found
		client.searchAll();
		assertTrue(text(client.scanVersion()), text(client.getRC()).contains("HR100 STD 1.0.0"));
	}

	@Test
	public void t04_scanVersionConnectStatusAndStop() throws Exception {
		assertTrue(text(client.scanVersion()), text(client.getRC()).contains("HR100 STD 1.0.0"));
		// The name must match the search's listing exactly.
		RemoteCommand rc = client.connect("HR100 STD 1.0.0");
		assertTrue(text(rc), text(rc).contains("<ACK/>"));
		rc = client.sendMessage(RemoteTestMessages.doc("<STATUS>\n<COMMANDID>\n999999</COMMANDID>\n</STATUS>"));
		assertTrue(text(rc), text(rc).contains("COMMANDID_ERRROR"));
		rc = client.sendMessage(RemoteTestMessages.doc("<STOPCOMMAND>\n<COMMANDID>\n999999</COMMANDID>\n</STOPCOMMAND>"));
		assertTrue(text(rc), text(rc).contains("STOPCOMMAND"));
	}

	@Test(timeout = 60000)
	public void t05_scannerCommandAndReports() throws Exception {
		// Relies on the connection made in t04.
		RemoteCommand rc = client.scannerCommand("$?$0");
		assertTrue(text(rc), text(rc).contains("0x1234"));
		rc = client.restoreDefault();
		assertTrue(text(rc), text(rc).contains("<ACK/>"));
		assertTrue(text(client.configReport()), text(client.getRC()).contains("<REPORT>"));
		assertTrue(text(client.modifiedParams()), text(client.getRC()).contains("PARAMETERLIST"));
		assertTrue(text(client.notDefaultParams()), text(client.getRC()).contains("PARAMETERLIST"));
	}

	@Test
	public void t06_readLoadWriteAndSaveConfigurations() throws Exception {
		RemoteCommand rc = client.readConfig();
		String content = rc.getXMLValue("CONTENT");
		assertTrue(text(rc), content != null && content.contains("HR100 STD"));
		// a configuration with another gain, written to the device
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ content.replaceAll("(?s)^<CONTENT>\\s*", "").replaceAll("(?s)</CONTENT>\\s*$", "")
						.replace("<value code=\"GN\">10</value>", "<value code=\"GN\">4B</value>");
		File f = new File(dir, "config_remote.xml");
		FileUtil.writeEntireFile(f, xml);
		rc = client.loadConfig(f.getAbsolutePath());
		// Loading gives two replies: the ACK in getRC1 and the loaded values in rc.
		assertTrue(text(client.getRC1()), text(client.getRC1()).contains("ACK"));
		// the reply holds the loaded values
		assertTrue(text(rc), text(rc).contains("<value code=\"GN\">4B</value>"));
		rc = client.writeConfigFile(f.getAbsolutePath());
		assertTrue(text(rc), text(rc).contains("ACK"));
		// Writing finishes after the ACK, so the reader's state is polled for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!d2.state().contains("\"GN\": \"4B\"") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(d2.state(), d2.state().contains("\"GN\": \"4B\""));
		File saved = new File(dir, "saved.xml");
		// STREAM takes the text from "<device" on, without the XML declaration.
		rc = client.sendMessage(RemoteTestMessages.doc("<FILESAVECONFIG>\n<FILENAME>\n" + saved.getAbsolutePath()
				+ "</FILENAME>\n<STREAM>" + xml.substring(xml.indexOf("<device")) + "</STREAM>\n</FILESAVECONFIG>"));
		assertTrue(text(rc), saved.isFile() && FileUtil.readFully(saved).contains("HR100 STD"));
	}

	@Test
	public void t06b_sendConfigMailsTheConfiguration() throws Exception {
		com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(
				new com.icegreen.greenmail.util.ServerSetup(25, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			it.smart.swing.util.AppPreference.get().setProperty("sendMail.smtp", "localhost");
			it.smart.swing.util.AppPreference.get().setProperty("sendMail.fromEmail", "sender@example.org");
			RemoteCommand rc = client.sendMessage(RemoteTestMessages.doc("<SENDCONFIG>\n<EMAILADDRESS>\nto@example.org</EMAILADDRESS>\n"
					+ "<SUBJECT>\nremote configuration</SUBJECT>\n<MESSAGE>\nthe reader's configuration</MESSAGE>\n</SENDCONFIG>"));
			assertTrue(text(rc), text(rc).contains("ACK"));
			// The ACK comes first; completion arrives later as its own message.
			rc = RemoteTestMessages.next(client);
			assertTrue(text(rc), text(rc).contains("COMPLETE"));
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			assertEquals("remote configuration", smtp.getReceivedMessages()[0].getSubject());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void t07_pdfBarcodeHostFileAndWindowCommands() throws Exception {
		RemoteCommand rc = client.sendMessage(RemoteTestMessages.doc("<PDFBARCODE/>"));
		String bin = rc.getValue("BIN");
		// ISO-8859-1 maps each byte to one character, so the "%PDF" header is compared as is.
		assertTrue(text(rc), bin != null && new String(java.util.Base64.getDecoder().decode(bin), "ISO-8859-1").startsWith("%PDF"));
		File f = new File(dir, "host.txt");
		FileUtil.writeEntireFile(f, "host file");
		rc = client.sendMessage(RemoteTestMessages.doc("<HOSTFILEREAD>\n<FILENAME>\n" + f.getAbsolutePath() + "</FILENAME>\n</HOSTFILEREAD>"));
		assertEquals("host file", new String(java.util.Base64.getDecoder().decode(rc.getValue("BIN")), "UTF-8"));
		rc = client.sendMessage(RemoteTestMessages.doc("<SETVISIBLE>ON</SETVISIBLE>"));
		assertTrue(text(rc), text(rc).contains("ACK"));
		// The frame exists in this JVM even though the server was started with -nogui.
		assertTrue(JFrameMain.jf.isVisible());
		rc = client.showprogessbar("ON");
		assertTrue(text(rc), text(rc).contains("ACK"));
		rc = client.showprogessbar("OFF");
		assertTrue(text(rc), text(rc).contains("ACK"));
	}

	@Test
	public void t08_terminalOnAndOff() throws Exception {
		RemoteCommand rc = client.sendMessage(RemoteTestMessages.doc("<TERMINAL>ON<CONNECTION>\n" + LINE + "</CONNECTION>\n</TERMINAL>"));
		assertTrue(text(rc), text(rc).contains("ACK"));
		d2.scan("SCANNED123");
		// The scanned code arrives as an unsolicited message that next reads.
		rc = RemoteTestMessages.next(client);
		assertTrue(text(rc), text(rc).contains("SCANNED123"));
		rc = client.sendMessage(RemoteTestMessages.doc("<TERMINAL>OFF</TERMINAL>"));
		assertTrue(text(rc), text(rc).contains("ACK"));
	}

	@Test
	public void t09_disconnectAndDirectConnection() throws Exception {
		RemoteCommand rc = client.disconnect();
		assertTrue(text(rc), text(rc).contains("ACK"));
		// The line and model file are given directly, so no search is needed.
		rc = client.directConnection(LINE, new File(DeviceStandIn.MODEL_2D).getAbsolutePath());
		assertTrue(text(rc), text(rc).contains("ACK"));
	}

	@Test
	public void t09b_firmwareUpgradeOfALinearReader() throws Exception {
		File dfw = it.smart.light.FirmwareToolTest.dfw("name=\"HR200\" release=\"Rel 2-05\" pid=\"0x1234\" linear=\"true\"",
				it.smart.light.FirmwareToolTest.APPLICATION, true);
		DeviceStandIn linear = new DeviceStandIn("linear", DeviceStandIn.MODEL_LINEAR, "/dev/ttyACM9");
		try {
			// the reader plugged in after the server started: the port list is read again
			assertTrue(text(client.getRC()), text(client.listPort()).contains("/dev/ttyACM9"));
			// Only the APPLICATION part is sent, so the reader's firmware is just the application
			// bytes.
			RemoteCommand rc = client.upgradeFirmwareFile(dfw.getAbsolutePath(), "APPLICATION", "RS232:/dev/ttyACM9:9600:N:8:1", "FALSE");
			assertTrue(text(rc), text(rc).contains("ACK"));
			assertTrue(linear.state(), linear.state().contains("\"firmware\": \"0102030405060708\""));
		} finally {
			linear.close();
		}
	}

	@Test
	public void t09c_museoCustomConfigurationFilesAndForcedConnection() throws Exception {
		DeviceStandIn museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		try {
			assertTrue(text(client.getRC()), text(client.listPort()).contains("/dev/ttyACM8"));
			assertTrue(text(client.getRC()), text(client.disconnect()).contains("ACK"));
			// connected, read and disconnected: the reader is found again on its line
			RemoteCommand rc = client.searchonConnection(museo.line());
			assertTrue(text(rc), text(rc).contains("MX300 STD 3.00"));
			assertTrue(text(client.getRC()), text(client.connect("MX300 STD 3.00")).contains("<ACK/>"));
			assertTrue(text(client.readConfig()), text(client.getRC()).contains("MX300"));
			assertTrue(text(client.getRC()), text(client.disconnect()).contains("ACK"));
			rc = client.searchonConnection(museo.line());
			assertTrue(text(rc), text(rc).contains("MX300 STD 3.00"));
			rc = client.directConnection(museo.line(), new File(DeviceStandIn.MODEL_MUSEO).getAbsolutePath());
			assertTrue(text(rc), text(rc).contains("ACK"));
			File ccf = new File(dir, "museo.txt");
			rc = client.readCCF(ccf.getAbsolutePath());
			assertTrue(text(rc), FileUtil.readFully(ccf).contains("$AE"));
			// an item whose value is cut short is not the default it is a prefix of
			assertEquals(java.util.Arrays.asList("0201"), CustomConfigurationFile.compareConf("0102033,0201", "0102033,0201AB"));
			// The new lines go before the end marker, and 0102 then reads 033 on the reader.
			FileUtil.writeEntireFile(ccf, FileUtil.readFully(ccf).replace(";------< End >", "$C0102033\n$As\n;------< End >"));
			rc = client.writeCCF(ccf.getAbsolutePath());
			assertTrue(text(rc), text(rc).contains("ACK"));
			assertTrue(museo.state(), museo.state().contains("\"0102\": \"033\""));
			// FORCECONNECTION (the client's method names COM1): the reader is reset into its boot loader
			// and started again, with its configuration deleted
			rc = client.sendMessage(RemoteTestMessages.doc("<FORCECONNECTION>\n<CONNECTION>\n" + museo.port
					+ "</CONNECTION>\n<DELETECONFIG>\nTRUE</DELETECONFIG>\n</FORCECONNECTION>"));
			assertTrue(text(rc), text(rc).contains("ACK"));
			// Gives the server time to start its wait before the reader is switched into its boot
			// loader.
			Thread.sleep(1000);
			museo.boot();
			rc = RemoteTestMessages.next(client);
			assertTrue(text(rc), text(rc).contains("<ACK/>"));
			String state = museo.state();
			// With its configuration deleted, 0102 is back at 050 and the reader is in service
			// mode.
			assertTrue(state, state.contains("\"service\": true") && state.contains("\"0102\": \"050\""));
		} finally {
			museo.close();
		}
	}

	@Test(timeout = 120000)
	public void t09d_aReaderHeldWhileAnotherSessionUsesItsOwn() throws Exception {
		DeviceStandIn museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		AladdinClient other = new AladdinClient();
		try {
			// The reply is ignored because a session may be left unconnected here.
			client.disconnect();
			assertTrue(text(client.searchonConnection(LINE)), text(client.getRC()).contains("HR100 STD 1.0.0"));
			assertTrue(text(client.getRC()), text(client.connect("HR100 STD 1.0.0")).contains("<ACK/>"));
			// session B connects, reads and disconnects its reader while A holds the 2d one
			other.init();
			assertTrue(text(other.getRC()), text(other.searchonConnection(museo.line())).contains("MX300 STD 3.00"));
			assertTrue(text(other.getRC()), text(other.connect("MX300 STD 3.00")).contains("<ACK/>"));
			assertTrue(text(other.readConfig()), text(other.getRC()).contains("MX300"));
			assertTrue(text(other.getRC()), text(other.disconnect()).contains("ACK"));
			assertTrue(text(client.getRC()), text(client.disconnect()).contains("ACK"));
			// both readers are found again
			assertTrue(text(client.searchonConnection(LINE)), text(client.getRC()).contains("HR100 STD 1.0.0"));
			assertTrue(text(client.getRC()), text(client.connect("HR100 STD 1.0.0")).contains("<ACK/>"));
			assertTrue(text(other.searchonConnection(museo.line())), text(other.getRC()).contains("MX300 STD 3.00"));
		} finally {
			// The second session is ended even if an assertion failed.
			other.bye();
			museo.close();
		}
	}

	@Test
	public void t10_byeAndTerm() throws Exception {
		assertTrue(text(client.bye()), text(client.getRC()).contains("ACK"));
		// The term command is expected to end the server with status 0; trapExit catches that
		// instead of ending this JVM.
		final int[] exit = it.smart.swing.Gui.trapExit();
		try {
			AladdinClient last = new AladdinClient();
			last.init();
			RemoteCommand rc = last.termCommand();
			assertTrue(text(rc), text(rc).contains("ACK"));
			long end = System.currentTimeMillis() + 10000;
			while (exit[0] != 0 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals(0, exit[0]);
		} finally {
			// The security manager is removed so the trap does not outlast this test.
			System.setSecurityManager(null);
		}
	}
}
