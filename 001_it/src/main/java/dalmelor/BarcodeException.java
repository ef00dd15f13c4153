package dalmelor;

/**
 * Barcode exception.
 */
public class BarcodeException extends Exception {
	/**
	 * Generates a new exception with no descriptive text
	 */
	public BarcodeException() {
		super();
	}

	/**
	 * Generates a new exception with a descriptive text
	 * @param msg the descriptive text
	 */
	public BarcodeException(String msg) {
		super(msg);
	}
}
