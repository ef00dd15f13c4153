/*
 * Runs one static loopback server socket whose daemon thread accepts clients and hands each to its
 * own AladdinRemoteSession. start and stop are synchronized, and each does nothing when the server
 * is already in that state.
 */
package it.smart.remote;

import it.smart.util.ARes;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * The remote-control server: listens on the loopback address at the remotePort setting and starts an
 * AladdinRemoteSession for each client.
 */
public class AladdinMultiServer {
	static Category log = Category.getInstance("ALADDIN_REMOTE");

	private static ServerSocket serverSocket;

	public static synchronized void start() {
		if (serverSocket != null) {
			return;
		}
		int port = ARes.getInt("remotePort", 4440);
		try {
			// A port that cannot be bound is only logged; serverSocket stays null, so a later
			// start tries again.
			final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			serverSocket = ss;
			Thread accept = new Thread("AladdinMultiServer") {
				public void run() {
					while (!ss.isClosed()) {
						try {
							Socket socket = ss.accept();
							new AladdinRemoteSession(socket).start();
						} catch (IOException e) {
							// stop closes the socket, which ends a blocked accept with an
							// exception; that exception is not logged.
							if (!ss.isClosed()) {
								log.error("accept", e);
							}
						}
					}
				}
			};
			accept.setDaemon(true);
			accept.start();
			log.info("remote server listening on port " + port);
		} catch (IOException e) {
			log.error("remote server cannot listen on port " + port, e);
		}
	}

	public static synchronized void stop() {
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.error("stop", e);
		}
		serverSocket = null;
	}
}
