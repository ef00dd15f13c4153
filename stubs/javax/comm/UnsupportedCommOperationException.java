/*
 * Stand-in for Sun's Java Communications API (javax.comm): the port refuses the settings.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
