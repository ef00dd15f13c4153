/*
 * Converts between XML wire messages and command objects for the remote sessions. readMessage
 * frames incoming text by reading until the closing DOCUMENT tag. getCommand then parses that text
 * and picks a RemoteCommand subclass from the name of the first child element. sendMessage wraps
 * outgoing bodies in the XML declaration and the DOCUMENT root. A static map registers running
 * commands by id so that a later STOP request can find them, and one static object serves as the
 * lock that sessions hold while building and answering commands.
 */
package it.smart.remote;

import it.smart.remote.command.ByeCommand;
import it.smart.remote.command.ConnectCommand;
import it.smart.remote.command.DirectConnectionCommand;
import it.smart.remote.command.DisconnectCommand;
import it.smart.remote.command.EmptyCommand;
import it.smart.remote.command.ForceDeviceConnectionCommand;
import it.smart.remote.command.InitCommand;
import it.smart.remote.command.ListCommportCommand;
import it.smart.remote.command.PdfBarCodeCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.remote.command.RestoreDefaultCommand;
import it.smart.remote.command.ScanVersionCommand;
import it.smart.remote.command.ScannerCommand;
import it.smart.remote.command.StatusCommand;
import it.smart.remote.command.StopCommand;
import it.smart.remote.command.TermCommand;
import it.smart.remote.command.TerminalCommand;
import it.smart.remote.command.UpgradeFirmwareCommand;
import it.smart.remote.command.ccf.ReadCCFCommand;
import it.smart.remote.command.ccf.WriteCCFCommand;
import it.smart.remote.command.cfg.LoadCfgCommand;
import it.smart.remote.command.cfg.ReadCfgCommand;
import it.smart.remote.command.cfg.SaveCfgCommand;
import it.smart.remote.command.cfg.SendCfgCommand;
import it.smart.remote.command.cfg.WriteCfgCommand;
import it.smart.remote.command.report.ConfigurationReportCommand;
import it.smart.remote.command.report.ModifiedParamsCommand;
import it.smart.remote.command.report.NotDefaultParams;
import it.smart.remote.command.search.SearchForAllCommand;
import it.smart.remote.command.search.SearchForOneCommand;
import it.smart.remote.command.search.SearchOnConnectionCommand;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.util.Base64;
import it.smart.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RemoteUtil {
	static Category log = Category.getInstance("ALADDIN_REMOTE");

	/**
	 * Maps running commands by getId(). puCommand fills it, removeCommand empties it and
	 * getCommandById reads it; a duplicate id replaces the earlier entry.
	 */
	static Map<String, RemoteCommand> commandMap = new HashMap<String, RemoteCommand>();

	public static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static final String DOC_START = "<DOCUMENT>";

	public static final String DOC_END = "</DOCUMENT>";

	/**
	 * A single lock for all sessions, held while a command is built and its immediate response is
	 * sent.
	 */
	public static final Object syncObjElabCommand = new Object();

	public static Object getSynchElabCommand() {
		return syncObjElabCommand;
	}

	/**
	 * Reads and parses without taking the global lock; sendReceiveMessage uses it to fetch a
	 * reply.
	 */
	public static RemoteCommand getCommand(BufferedReader in) throws Exception {
		String message;
		RemoteCommand rc = null;
		message = readMessage(in);
		rc = getCommand(message);
		return rc;
	}

	public static void sendMessage(PrintWriter out, String message)
			throws Exception {
		// There is no line break before DOC_END. readMessage stops at the first DOC_END, so the
		// newline that println adds stays in the peer's stream and is dropped by the trim of the
		// next message. For the same reason the body must not itself contain the text </DOCUMENT>.
		message = XML_START + "\n" + DOC_START + "\n" + message + DOC_END;
		log.debug("sending message: \n" + message);
		// Locking on the writer keeps concurrent sends to one client from mixing within a message.
		synchronized (out) {
			out.println(message);
		}
	}

	public static RemoteCommand sendReceiveMessage(BufferedReader in,
			PrintWriter out, String message) throws Exception {
		// Blocks until the peer's next complete message arrives and takes that message as the
		// reply, whatever command it holds.
		sendMessage(out, message);
		return getCommand(in);
	}

	public static RemoteCommand getCommand(String message) throws Exception {
		// EmptyCommand is returned for unparseable text, for a root with no child nodes, and for
		// an element name that none of the branches below matches.
		RemoteCommand rc = new EmptyCommand();
		Document document = null;
		try {
			// messages come from the network: no DOCTYPE / external entities
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = reader.read(new StringReader(message));
		} catch (DocumentException e) {
			e.printStackTrace();
			return rc;
		}
		Element root = document.getRootElement();
		if (root.nodeCount() == 0) {
			return rc;
		}
		Element element = (Element) root.elementIterator().next();
		// The command is chosen by the first child element of DOCUMENT, compared ignoring case;
		// for example, <getScanVersion> and <SCANVERSION> both give ScanVersionCommand.
		String commandType = element.getQualifiedName();

		if (commandType.equalsIgnoreCase("INIT")) {
			rc = new InitCommand(document);
		} else if (commandType.equalsIgnoreCase("BYE")) {
			rc = new ByeCommand(document);
		} else if (commandType.equalsIgnoreCase("TERM")) {
			rc = new TermCommand(document);
		} else if (commandType.equalsIgnoreCase("SCANVERSION")
				|| commandType
						.equalsIgnoreCase("GETSCANVERSION")) {
			rc = new ScanVersionCommand(document);
		} else if (commandType.equalsIgnoreCase("STATUS")) {
			rc = new StatusCommand(document);
		} else if (commandType.equalsIgnoreCase("LISTCOMMPORTS")) {
			rc = new ListCommportCommand(document);
		} else if (commandType
				.equalsIgnoreCase("SEARCHONCONNECTION")) {
			rc = new SearchOnConnectionCommand(document);
		} else if (commandType.equalsIgnoreCase("SEARCHFORONE")) {
			rc = new SearchForOneCommand(document);
		} else if (commandType.equalsIgnoreCase("SEARCHFORALL")) {
			rc = new SearchForAllCommand(document);
		} else if (commandType.equalsIgnoreCase("STOPCOMMAND")) {
			rc = new StopCommand(document);
		} else if (commandType.equalsIgnoreCase("CONNECT")) {
			rc = new ConnectCommand(document);
		} else if (commandType.equalsIgnoreCase("DISCONNECT")) {
			rc = new DisconnectCommand(document);
		} else if (commandType
				.equalsIgnoreCase("RESTOREDEFAULT")) {
			rc = new RestoreDefaultCommand(document);
		} else if (commandType
				.equalsIgnoreCase("GETCONFIGREPORT")) {
			rc = new ConfigurationReportCommand(document);
		} else if (commandType
				.equalsIgnoreCase("SENDSCANNERCOMMAND")) {
			rc = new ScannerCommand(document);
		} else if (commandType
				.equalsIgnoreCase("GETMODIFIEDPARAMS")) {
			rc = new ModifiedParamsCommand(document);
		} else if (commandType
				.equalsIgnoreCase("GETNONDEFAULTPARAMS")) {
			rc = new NotDefaultParams(document);
		} else if (commandType
				.equalsIgnoreCase("DEVICEREADCONFIG")) {
			rc = new ReadCfgCommand(document);
		} else if (commandType
				.equalsIgnoreCase("FILELOADDEVICECONFIG")) {
			rc = new LoadCfgCommand(document);
		} else if (commandType
				.equalsIgnoreCase("DEVICEWRITECONFIG")) {
			rc = new WriteCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("FILESAVECONFIG")) {
			rc = new SaveCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("SENDCONFIG")) {
			rc = new SendCfgCommand(document);
		} else if (commandType
				.equalsIgnoreCase("FIRMWAREUPGRADE")) {
			rc = new UpgradeFirmwareCommand(document);
		} else if (commandType.equalsIgnoreCase("TERMINAL")) {
			rc = new TerminalCommand(document);
		} else if (commandType.equalsIgnoreCase("PDFBARCODE")) {
			rc = new PdfBarCodeCommand(document);
		} else if (commandType
				.equalsIgnoreCase("FORCECONNECTION")) {
			rc = new ForceDeviceConnectionCommand(document);
		} else if (commandType.equalsIgnoreCase("WRITECCF")) {
			rc = new WriteCCFCommand(document);
		} else if (commandType.equalsIgnoreCase("READCCF")) {
			rc = new ReadCCFCommand(document);
		} else if (commandType
				.equalsIgnoreCase("DIRECTCONNECTION")) {
			rc = new DirectConnectionCommand(document);
		} else if (commandType.equalsIgnoreCase("HOSTFILEREAD")) {
			/*
			 * <hostfileread> <filename>c:\\configuration\\file.cfg</filename>
			 * </hostfileread>
			 */
			rc = new RemoteCommand(document) {
				// Reads the named file whole and returns it Base64-encoded in a CDATA BIN element
				// after ACK. An IOException while reading becomes a NACK carrying FILE ERROR.
				public String getImmediateResponse() {
					try {
						String filenameReq = this.getValue("FILENAME");
						byte[] bytes = FileUtil.readByteFully(new File(
								filenameReq));
						String fileBase64 = Base64.encodeBytes(bytes);
						String response = "<" + this.getCommandName() + ">\n"
								+ "<ACK/>\n" + "<BIN><![CDATA["
								+ fileBase64 + "]]></BIN>\n" + "</"
								+ this.getCommandName() + ">";
						return response;
					} catch (IOException e) {
						return getStandardImmediateResponseNack("FILE ERROR");
					}
				}
			};
		} else if (commandType.equalsIgnoreCase("SETVISIBLE")) {
			/*
			 * <setvisible> <![CDATA[ OFF ]]> </setvisible>
			 */
			rc = new RemoteCommand(document) {
				public String getImmediateResponse() {
					// Any value other than OFF, with case ignored, makes the main frame visible.
					String onOffS = this.getValue("SETVISIBLE");
					boolean onOff = !StringUtils.equalsIgnoreCase("OFF" ,onOffS);
					JFrameMain.jf.setVisible(onOff);
					return getStandardImmediateResponse();
				}
			};
		} else if (commandType
				.equalsIgnoreCase("SHOWPROGRESSBAR")) {
			rc = new RemoteCommand(document) {
				public String getImmediateResponse() {
					String onOffS = this.getValue("SHOWPROGRESSBAR");
					boolean onOff = !StringUtils.equalsIgnoreCase("OFF" ,onOffS);
					// Refuses to open a second monitor while ProgressUtil still reports one; OFF
					// stops the monitor in every case.
					if (onOff) {
						if (ProgressUtil.getLastMonitor() != null) {
							return getStandardImmediateResponseNack("PROGRESS ALREADY SHOW");
						}
						ProgressUtil.createModalProgressMonitor();
					} else {
						ProgressUtil.stop();
					}
					return getStandardImmediateResponse();
				}
			};
		}
		return rc;
	}

	public static String readMessage(BufferedReader in) throws Exception {
		// read chunks until the closing document tag or end of stream
		char[] buffer = new char[1024];
		int bufferLength = 0;
		String text = null;
		StringBuffer textBuffer = null;

		// bufferLength becomes -1 only at end of stream, which ends the loop with whatever has
		// been read so far.
		while (bufferLength != -1) {
			// one character at a time, so a message that follows at once stays in the stream for
			// the next read
			bufferLength = in.read(buffer, 0, 1);

			if (bufferLength == -1)
				continue;

			if (textBuffer == null)
				textBuffer = new StringBuffer(new String(buffer, 0, bufferLength));
			else
				textBuffer.append(new String(buffer, 0, bufferLength));

			if (textBuffer.length() >= DOC_END.length()
					&& textBuffer.lastIndexOf(DOC_END) == textBuffer.length() - DOC_END.length())
				break;
		}

		// Stays null when the stream ended before any character was read. Otherwise the trim
		// removes the line break left by the previous message's println, so the XML declaration
		// comes first.
		if (textBuffer != null)
			text = textBuffer.toString().trim();

		return (text);
	}

	/**
	 * Line-based reader that skips lines until one contains the XML declaration (case ignored),
	 * then appends lines, without their line breaks, up to one that contains </DOCUMENT>. When
	 * readLine returns null it sleeps 250 ms and tries again, so it returns only once a full
	 * message has arrived.
	 */
	public static String _readMessage(BufferedReader in) throws Exception {
		log.debug("start read a message");
		StringBuffer sb = new StringBuffer();
		// Locking the reader lets only one thread at a time read a message from it.
		synchronized (in) {
			boolean end = false;
			boolean startMessage = false;
			for (; !end;) {

				String inputLine = in.readLine();
				if (inputLine == null) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}
				if (!startMessage) {
					int index = inputLine.toUpperCase().indexOf(
							XML_START.toUpperCase());
					if (index >= 0) {
						startMessage = true;
						sb.append(inputLine);
					}
				} else {
					sb.append(inputLine);
					if (inputLine.toUpperCase().indexOf(DOC_END.toUpperCase()) >= 0) {
						end = true;
					}
				}
			}
		}
		log.debug("read a message:\n " + sb.toString());
		return sb.toString().trim();
	}

	public static RemoteCommand getCommandById(String id) {
		// Returns null when no command is registered under the id.
		return (RemoteCommand) commandMap.get(id);
	}

	public static void puCommand(RemoteCommand rc) {
		commandMap.put(rc.getId(), rc);
	}

	public static void removeCommand(RemoteCommand rc) {
		commandMap.remove(rc.getId());
	}

	public static String getDocumentString(String xml) throws Exception {
		// Looks for a classpath resource first, then falls back to treating the name as a file
		// path. Returns the root element serialized without an XML declaration, since sendMessage
		// adds its own.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(xml);
		if (url == null)
			url = new File(xml).toURI().toURL();
		SAXReader reader = new SAXReader();
		Document document = reader.read(url);
		return document.getRootElement().asXML();
	}

}
