/*
 * Serves one client socket on its own thread: each incoming message is parsed into a command and
 * answered while holding a lock shared by every session, and is then dispatched by its type.
 * Messages that arrive before INIT are answered but otherwise ignored. After INIT the loop runs
 * until BYE, a read failure or TERM. On exit the session stops its terminal, disconnects its
 * ClientSession and removes it from the static list, then closes the streams and the socket.
 */
package it.smart.remote;

import it.smart.remote.command.ByeCommand;
import it.smart.remote.command.ConnectCommand;
import it.smart.remote.command.DisconnectCommand;
import it.smart.remote.command.InitCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.remote.command.StopCommand;
import it.smart.remote.command.TermCommand;
import it.smart.remote.command.TerminalCommand;
import it.smart.remote.command.search.SearchCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class AladdinRemoteSession extends Thread {
	static Category log = Category.getInstance("ALADDIN_REMOTE");

	private Socket socket = null;

	private InitCommand ic;

	private ClientSession clientSession = new ClientSession();

	/**
	 * Holds the ClientSession of each live session; an entry is added when the session object is
	 * built and removed when run ends.
	 */
	public static List<ClientSession> clientSessionList = new ArrayList<ClientSession>();

	/**
	 * At most one running terminal per session; it is set only when none is active and cleared
	 * when the client sends OFF.
	 */
	private TerminalCommand terminal = null;

	public AladdinRemoteSession(Socket socket) {
		super("AladdinRemoteSession");
		this.socket = socket;
		clientSessionList.add(clientSession);
	}

	public void run() {
		log.debug("start a client linstener");
		PrintWriter out = null;
		BufferedReader in = null;

		try {
			out = new PrintWriter(this.socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(this.socket
					.getInputStream()));
			RemoteCommand rc;
			// wait for the INIT command before starting the session
			do {
				// Commands sent before INIT still get their immediate response inside elabCommand,
				// but their tasks are never started.
				rc = elabCommand(in, out);
			} while (!(rc instanceof InitCommand));

			ic = (InitCommand) rc;
			log.debug("\n------\nstart session "
					+ clientSession.getSessionId());

			for (;;) {
				RemoteCommand rc1 = elabCommand(in, out);
				if (rc1 instanceof ByeCommand) {
					break;
				} else if (rc1 instanceof SearchCommand) {
					rc1.startTask(new TaskComplete() {
						public void complete(RemoteCommand rc) {

						}
					});
				} else if (rc1 instanceof StopCommand) {
					String idRequest = rc1.getIdRequest();
					// Finds a running command by the id it was registered under with
					// RemoteUtil.puCommand; an unknown id is silently ignored.
					RemoteCommand toStop = RemoteUtil.getCommandById(idRequest);
					if (toStop != null)
						toStop.stopTask(null);
				} else if (rc1 instanceof TerminalCommand) {
					// OFF, in any case, stops the active terminal. Any other value starts one only
					// if none is running, so a second request is answered but not started.
					if (StringUtils.equalsIgnoreCase("OFF", rc1
							.getValue("TERMINAL"))) {
						if (terminal != null) {
							terminal.stopTask(null);
							terminal = null;
						}
					} else {
						if (terminal == null) {
							terminal = (TerminalCommand) rc1;
							rc1.startTask(null);
						}
					}
				} else if (rc1 instanceof ConnectCommand
						|| rc1 instanceof DisconnectCommand) {

				} else if (rc1 instanceof TermCommand) {
					log.error("Term Command by client!");
					// Ends the whole process, and with it every other client session.
					System.exit(0);
				} else {
					rc1.startTask(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Stops the terminal task this session started so that it does not go on after the
			// connection ends.
			if (terminal != null)
				terminal.stopTask(null);

			clientSession.disconnect();

			clientSessionList.remove(clientSession);

			if (out != null) {
				try {
					out.close();
				} finally {

				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// ic is set only once INIT has arrived, which decides which closing line is logged.
			if (ic != null)
				log.debug("\nend session " + clientSession.getSessionId()
						+ "\n------");
			else
				log.debug("\nend client listener");
		}

	}

	private RemoteCommand elabCommand(BufferedReader in, PrintWriter out)
			throws Exception {

		String message;
		RemoteCommand rc = null;
		// waiting for the client's next message holds no lock, so other clients are served meanwhile
		message = RemoteUtil.readMessage(in);
		// Parsing the message, attaching the I/O and session, and sending the immediate reply are
		// serialized across all sessions by one global lock, so only one session builds and
		// answers a command at a time.
		synchronized (RemoteUtil.getSynchElabCommand()) {
			rc = RemoteUtil.getCommand(message);
			rc.setIO(in, out);
			rc.setClientSession(clientSession);
			rc.sendImmediateResponse();
		}
		return rc;
	}

}
