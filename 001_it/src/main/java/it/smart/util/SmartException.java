/*
 * Checked exception with a message and an integer type code that defaults to 0.
 */
package it.smart.util;

public class SmartException extends Exception {

	public int type = 0;
	
	public SmartException(String message) {
		super(message);
	}

	public SmartException(String message,int type) {
		super(message);
		this.type = type;
	}
}
