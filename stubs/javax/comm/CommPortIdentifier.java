/*
 * Stand-in for Sun's Java Communications API (javax.comm), which no package registry serves.
 * It has only the members the project calls and hands the work on to gnu.io (nrjavaserial).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	private final gnu.io.CommPortIdentifier id;

	private CommPortIdentifier(gnu.io.CommPortIdentifier id) {
		this.id = id;
	}

	/** The ports gnu.io sees now. */
	public static Enumeration getPortIdentifiers() {
		Vector list = new Vector();
		Enumeration e = gnu.io.CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements()) {
			list.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) e.nextElement()));
		}
		return list.elements();
	}

	public String getName() {
		return id.getName();
	}

	public int getPortType() {
		return id.getPortType() == gnu.io.CommPortIdentifier.PORT_SERIAL ? PORT_SERIAL : PORT_PARALLEL;
	}

	public boolean isCurrentlyOwned() {
		return id.isCurrentlyOwned();
	}

	public String getCurrentOwner() {
		return id.getCurrentOwner();
	}

	public CommPort open(String owner, int timeout) throws PortInUseException {
		try {
			gnu.io.CommPort port = id.open(owner, timeout);
			if (port instanceof gnu.io.SerialPort) {
				return new SerialPort((gnu.io.SerialPort) port);
			}
			return new CommPort(port);
		} catch (gnu.io.PortInUseException e) {
			throw new PortInUseException(e.getMessage());
		}
	}
}
