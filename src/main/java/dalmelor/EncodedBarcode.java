package dalmelor;

import java.io.Serializable;

/**
 * A barcode ready to be drawn: its bars and spaces, and the text printed under it.
 */
public class EncodedBarcode implements Serializable {

	/** The bars and spaces, from the left. */
	public final BarcodeElement[] elements;

	/** The human-readable text. */
	public final String label;

	public EncodedBarcode(BarcodeElement[] elements, String label) {
		// The array is kept as passed, so later changes to it show here.
		this.elements = elements;
		this.label = label;
	}
}
