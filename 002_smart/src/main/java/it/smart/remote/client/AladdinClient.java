/*
 * Talks to a server on localhost over TCP, using the port from ARes key "remotePort", by sending
 * tag-delimited text messages and reading back RemoteCommand replies. init must run first: it
 * opens the socket and the two streams that every other method uses, and stores the session id
 * taken from the INIT reply. Each command method sends one message through
 * RemoteUtil.sendReceiveMessage. Many then read a second reply with RemoteUtil.getCommand, keeping
 * the first reply in rc1 and returning the second in rc. bye sends the session id and then closes
 * the streams and the socket.
 */
package it.smart.remote.client;

import it.smart.remote.RemoteUtil;
import it.smart.remote.command.InitCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.ARes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class AladdinClient {

	/**
	 * These stay null until init succeeds; sendMessage synchronizes on out, so calling it before
	 * init throws NullPointerException.
	 */
	private Socket kkSocket = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	private String sessionId = null;
	/**
	 * In two-reply exchanges rc1 holds the reply from sendReceiveMessage and rc holds the one read
	 * afterwards; single-reply methods assign whichever of the two they return, so getRC and
	 * getRC1 show the latest value of each.
	 */
	private RemoteCommand rc1;
	private RemoteCommand rc;
	private volatile boolean go = false;

	/**
	 * Runs the file upgrade twice on COM20 with the USB-COM flag "TRUE", pausing 7 seconds after
	 * each, then once on COM1 with an empty flag; the outer loop runs only once.
	 */
	public static void main(String[] args) throws Exception {
		String filexml ="C:/temp/aladdin/test.xml";
		String fileccfWrite ="C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\ccf\\CCF9022.txt";
		String fileccfRead ="C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\ccf\\CCF9022Read.txt";
		String xmlFileDirectConnect = "c:\\documents and settings\\operator\\documenti\\aladdin\\config_Gryphon-D41xx_R96-9022.xml";
		String fileDfw = "c:\\temp\\aladdin\\R96-9554 (HP).dfw";
		String fileDfwMarciano = "c:\\temp\\aladdin\\GFS4150-9_R96-9506.1.0.0.1.dfw";

		AladdinClient ac = new AladdinClient();

		ac.init();
		for(int i = 0; i< 1;i++){
			for(int j = 0;j<2;j++){
				RemoteCommand rc = ac.upgradeFirmwareFile(fileDfw, "APPLICATION","COM20","TRUE");
				System.out.println(rc);
				Thread.sleep(7000);
			}
			RemoteCommand rc = ac.upgradeFirmwareFile(fileDfwMarciano, "APPLICATION","COM1","");
			System.out.println(rc);
		}
		ac.bye();

		// Exits the JVM explicitly, so the process ends even if other threads are still running.
		System.exit(0);
	}



	public RemoteCommand getRC(){
		return rc;
	}

	public RemoteCommand getRC1(){
		return rc1;
	}

	public RemoteCommand init() throws Exception {
		try {
			// 4440 is the fallback value passed to ARes.getInt.
			int port = ARes.getInt("remotePort", 4440);
			kkSocket = new Socket("localhost", port);
			// Autoflush makes each println reach the socket at once, without an explicit flush.
			out = new PrintWriter(kkSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(kkSocket
					.getInputStream()));

		} catch (UnknownHostException e) {
			// A connection failure ends the process with status 1 instead of throwing to the
			// caller.
			System.err.println("Don't know about host: localhost.");
			System.exit(1);
		} catch (IOException e) {
			System.err
			.println("Couldn't get I/O for the connection to: localhost.");
			System.exit(1);
		}

		String init = "<INIT>\nFactoryuser</INIT>\n";

		rc = RemoteUtil.sendReceiveMessage(in, out, init);
		// If the reply is not an InitCommand, sessionId stays null, and bye and configReport then
		// embed the text "null" through string concatenation.
		if (rc instanceof InitCommand) {
			InitCommand ic = (InitCommand) rc;
			setSessionId(ic.getValue("SESSIONID"));
		}
		return rc;
	}
	public RemoteCommand directConnection(String port,String xml) throws Exception{
		// Serial settings are fixed at 9600 baud, no parity, 8 data bits and 1 stop bit; only the
		// port and the config-file text vary.
		String search = "<DIRECTCONNECTION>\n"
			+ "<CONNECTION>\n" + port + "\n"
			+ "</CONNECTION>\n"
			+ "<TYPE value=\"SERIAL\">\n"
			+ "<BAUD>\n" + "9600" + "</BAUD>\n"
			+ "<PARITY>\n" + "N\n" + "</PARITY>\n"
			+ "<DATABITS>\n" + "8" + "</DATABITS>\n"
			+ "<STOPBITS>\n" + "1" + "</STOPBITS>\n"
			+ "</TYPE>\n"
			+ "<CONFIGFILE>\n"
			+	xml
			+ "</CONFIGFILE>\n"
			+ "</DIRECTCONNECTION>";
		rc = RemoteUtil.sendReceiveMessage(in, out, search);
		return rc;
	}

	public RemoteCommand readCCF(String file) throws Exception {
		String message = "<READCCF>\n<FILENAME>\n"
			+ file
			+ "</FILENAME>\n"
			+ "</READCCF>\n";
		// The first reply is printed and kept in rc1; the method returns the second reply, read
		// directly from the stream.
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		System.out.println(rc1);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	public RemoteCommand showprogessbar(String onFoff) throws Exception {
		String message = "<SHOWPROGRESSBAR>"
			+ onFoff
			+ "</SHOWPROGRESSBAR>>\n";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		return rc1;
	}
	public RemoteCommand writeCCF(String file) throws Exception {
		String message = "<WRITECCF>\n<FILENAME>\n"
			+ file
			+ "</FILENAME>\n"
			+ "</WRITECCF>\n";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		System.out.println(rc1);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	/**
	 * The connection is always COM1; Boolean.toString upper-cased gives "TRUE" or "FALSE", and a
	 * null argument throws NullPointerException.
	 */
	public RemoteCommand forceDeviceConfig(Boolean deleteconfig) throws Exception {
		String message = "<FORCECONNECTION>\n<CONNECTION>\n"
			+ "COM1"
			+ "</CONNECTION>\n"
			+ "<DELETECONFIG>\n"
			+ deleteconfig.toString().toUpperCase()
			+ "</DELETECONFIG>\n"
			+ "</FORCECONNECTION>\n";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		System.out.println(rc1);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	public RemoteCommand bye() throws Exception {
		String bye = "<BYE>\n"
			+ "<SESSIONID>\n"
			+ sessionId
			+ "</SESSIONID>\n"
			+ "</BYE>\n";
		// If sending fails, the exception propagates before the close block runs; IOExceptions
		// raised while closing are printed and swallowed.
		rc = RemoteUtil.sendReceiveMessage(in, out, bye);
		try {
			out.close();
			in.close();
			kkSocket.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return rc;
	}

	public RemoteCommand termCommand() throws Exception {
		String message = "<TERM></TERM>";

		rc = RemoteUtil.sendReceiveMessage(in, out, message);

		return rc;
	}
	public RemoteCommand scannerCommand(String cmd) throws Exception {
		String message = "<SENDSCANNERCOMMAND>\n"
			+ cmd
			+ "</SENDSCANNERCOMMAND>\n";
		// The raw scanner command is placed between the tags without escaping, and the second
		// reply is returned.
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	public RemoteCommand configReport() throws Exception {
		String message = "<GETCONFIGREPORT>\n"
		+ "<SESSIONID>\n"
		+ sessionId
		+ "</SESSIONID>\n"
		+ "</GETCONFIGREPORT>\n";

		rc = RemoteUtil.sendReceiveMessage(in, out, message);

		return rc;
	}
	public RemoteCommand readConfig() throws Exception {
		String message = "<DEVICEREADCONFIG/>";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}

	/**
	 * For example, main sends COM20 with isUsbCom "TRUE" and block "APPLICATION"; CHECKPID is
	 * always "FALSE".
	 */
	public RemoteCommand upgradeFirmwareFile(String file,String block,String port,String isUsbCom) throws Exception {

		String message ="<FIRMWAREUPGRADE>\n"+
		"<FILEFORMAT>\n"+
		"XML\n"+
		"<FILENAME>\n"+
		 file +"</FILENAME>\n"+
		"</FILEFORMAT>\n"+
		"<CONNECTION>\n"+
		port+"</CONNECTION>\n"+
		"<IS_USB_COM>\n"+
		isUsbCom+"</IS_USB_COM>\n"+
		"<CHECKPID>\n"+
		"FALSE "+"</CHECKPID>\n"+
		"<BLOCK>\n"+block+"</BLOCK>\n"+
		"</FIRMWAREUPGRADE>\n";

		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		System.out.println("RC1");
		System.out.println(rc1);
		// The method blocks until the second reply arrives.
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	/**
	 * Same message as the file variant, but the firmware content goes inline in STREAM, and no
	 * IS_USB_COM or CHECKPID tags are sent.
	 */
	public RemoteCommand upgradeFirmwareStream(String stream,String block,String port) throws Exception {

		String message ="<FIRMWAREUPGRADE>\n"+
		"<FILEFORMAT>\n"+
		"XML\n"+
		"<STREAM>\n"+
		stream+"</STREAM>\n"+
		"</FILEFORMAT>\n"+
		"<CONNECTION>\n"+
		port +"</CONNECTION>\n"+
		"<BLOCK>\n"+block+"</BLOCK>\n"+
		"</FIRMWAREUPGRADE>\n";

		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}

	public RemoteCommand sendMessage(String message) throws Exception {
		// Writes the message as-is under the lock on out, then reads exactly one reply with
		// getCommand.
		synchronized (out) {
			out.println(message);
		}
		rc = RemoteUtil.getCommand(in);
		return rc;
	}

	public RemoteCommand writeConfigFile(String file) throws Exception {
		String message = "<DEVICEWRITECONFIG>\n"+
		"<FILEFORMAT>\n"+"XML\n"+
		"<FILENAME>\n"+
		file+
		"</FILENAME>\n"+
		"</FILEFORMAT>\n"+
		"</DEVICEWRITECONFIG>\n";
		// Unlike readConfig, this returns only the first reply and reads nothing more from the
		// stream.
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);

		return rc1;
	}
	public RemoteCommand writeConfig(String stream) throws Exception {
		String message = "<DEVICEWRITECONFIG>\n"+
		"<FILEFORMAT>\n"+"XML\n"+
		"<STREAM>\n"+
		stream +"</STREAM>\n"+
		"</FILEFORMAT>\n"+
		"</DEVICEWRITECONFIG>\n";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		return rc1;
	}

	public RemoteCommand loadConfig(String filename) throws Exception {
		String message = "<FILELOADDEVICECONFIG>\n"
			+ "<FILENAME>\n"
			+ filename
			+ "</FILENAME>\n"
			+ "</FILELOADDEVICECONFIG>\n";

		rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}



	public RemoteCommand restoreDefault() throws Exception {
		String scanVersion = "<RESTOREDEFAULT/>";

		rc = RemoteUtil.sendReceiveMessage(in, out, scanVersion);
		return rc;
	}

	public RemoteCommand connect(String device) throws Exception {
		String connect = "<CONNECT>\n"
			+ "<DEVICENAME>\n"
			+ device
			+ "</DEVICENAME>\n"
			+ "</CONNECT>\n";
		rc = RemoteUtil.sendReceiveMessage(in, out, connect);

		return rc;
	}



	public RemoteCommand disconnect() throws Exception {
		// The value is discarded, but rc must be non-null, so at least one command must have
		// returned a reply before disconnect.
		rc.getValue("ITEM");

		String connect = "<DISCONNECT>\n"
			+ "</DISCONNECT>\n";

		rc = RemoteUtil.sendReceiveMessage(in, out, connect);
		return rc;
	}
	public RemoteCommand searchOne() throws Exception {
		String listPort = "<SEARCHFORONE/>";

		rc1 = RemoteUtil.sendReceiveMessage(in, out, listPort);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	 public RemoteCommand searchonConnection(String port) throws Exception{
		// Same layout as directConnection but at 115200 baud and without a config file; the second
		// reply is returned.
		String search = "<SEARCHONCONNECTION>\n"
			+ "<CONNECTION>\n" + port + "\n"
			+ "</CONNECTION>\n"
			+ "<TYPE value=\"SERIAL\">\n"
			+ "<BAUD>\n" + "115200" + "</BAUD>\n"
			+ "<PARITY>\n" + "N\n" + "</PARITY>\n"
			+ "<DATABITS>\n" + "8" + "</DATABITS>\n"
			+ "<STOPBITS>\n" + "1" + "</STOPBITS>\n"
			+ "</TYPE>\n"
			+ "</SEARCHONCONNECTION>";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, search);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}
	public RemoteCommand listPort() throws Exception {
		String listPort = "<LISTCOMMPORTS/>";
		rc1 = RemoteUtil.sendReceiveMessage(in, out, listPort);
		rc = RemoteUtil.getCommand(in);
		return rc;
	}

	/**
	 * Called only by searchAll, which ignores the reply except that it overwrites rc.
	 */
	private RemoteCommand status(String id) throws Exception {
		String status = "<STATUS>\n"
			+ "<COMMANDID>\n"
			+ id
			+ "</COMMANDID>\n"
			+ "</STATUS>\n";

		rc = RemoteUtil.sendReceiveMessage(in, out, status);
		return rc;
	}

	// GETSCANVERSION
	public RemoteCommand scanVersion() throws Exception {
		String scanVersion = "<GETSCANVERSION/>";

		rc= RemoteUtil.sendReceiveMessage(in, out, scanVersion);
		return rc;

	}

	public RemoteCommand modifiedParams() throws Exception {
		String message = "<GETMODIFIEDPARAMS/>";

		rc = RemoteUtil.sendReceiveMessage(in, out, message);
		return rc;
	}

	public RemoteCommand notDefaultParams() throws Exception {
		String message = "<GETNONDEFAULTPARAMS/>";

		rc = RemoteUtil.sendReceiveMessage(in, out, message);
		return rc;
	}

	public RemoteCommand searchAll() throws Exception {
		String searchAll = "<SEARCHFORALL/>";
		String id;


		rc= RemoteUtil.sendReceiveMessage(in, out, searchAll);

		// The request id from the first reply identifies the running search in every STATUS poll
		// and in the final STOPCOMMAND.
		id = rc.getIdRequest();

		// poll the running search a fixed number of times, then stop it
		for (int i = 0; i < 25; i++) {
			status(id);

		try {
            // 25 polls with 500 ms pauses take at least 12.5 seconds plus the round trips; an
            // interrupt is printed and polling continues.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
		}

		String stop = "<STOPCOMMAND>\n"
			+ "<COMMANDID>\n"
			+ id
			+ "</COMMANDID>\n"
			+ "</STOPCOMMAND>\n";

		rc = RemoteUtil.sendReceiveMessage(in, out, stop);
		// The reply to the stop message is replaced by the next reply read from the stream, and
		// that second reply is what searchAll returns.
		rc = RemoteUtil.getCommand(in);

		return rc;

	}
	/**
	 * Also set by init from the INIT reply; bye and configReport read it when they build their
	 * messages.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getSessionId() {
		return sessionId;
	}

}
