package dalmelor;

import java.io.Serializable;

/**
 * Represents one bar (or space) of a barcode.
 * Used to build an {@link EncodedBarcode}.
 */
public class BarcodeElement implements Serializable {
	/**
	 * Should be used as a relative width, that is, the ratio between the bar width and a single pixel.
	 */
	public byte width; 
	
	/**
	 * Indicates whether this represents a bar or a blank space between bars.
	 */
	public boolean bar; 
}
