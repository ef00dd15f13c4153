/*
 * Stand-in for Sun's Java Communications API (javax.comm): the port is owned by another program.
 */
package javax.comm;

public class PortInUseException extends Exception {

	public PortInUseException(String message) {
		super(message);
	}
}
