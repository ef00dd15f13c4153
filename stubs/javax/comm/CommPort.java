/*
 * Stand-in for Sun's Java Communications API (javax.comm): an open port, handed on to gnu.io.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommPort {

	protected final gnu.io.CommPort port;

	CommPort(gnu.io.CommPort port) {
		this.port = port;
	}

	public String getName() {
		return port.getName();
	}

	public void close() {
		port.close();
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}
}
