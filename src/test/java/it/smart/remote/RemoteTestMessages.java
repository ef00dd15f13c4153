package it.smart.remote;

import it.smart.remote.client.AladdinClient;
import it.smart.remote.command.RemoteCommand;

/** Test helper: raw messages for the commands AladdinClient has no method for. */
public class RemoteTestMessages {

	public static String doc(String body) {
		return RemoteUtil.XML_START + "\n" + RemoteUtil.DOC_START + "\n" + body + RemoteUtil.DOC_END;
	}

	/** Reads the next message the server sends (as the terminal's). */
	public static RemoteCommand next(AladdinClient client) throws Exception {
		// AladdinClient keeps its reader in the private field in, so this reads the next message
		// from the same stream the client reads.
		java.lang.reflect.Field f = AladdinClient.class.getDeclaredField("in");
		f.setAccessible(true);
		return RemoteUtil.getCommand((java.io.BufferedReader) f.get(client));
	}
}
