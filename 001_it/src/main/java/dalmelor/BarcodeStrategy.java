package dalmelor;

/**
 * Interface defining contract for strategies encoding some data into a barcode structure.
 */
public interface BarcodeStrategy {
	
	/**
	 * Indicates that the encoding
	 * mechanism does not use a checksum.
	 */
	public static final int NO_CHECKSUM = 0;
	
	/**
	 * Indicates that the encoding mechanism
	 * uses a mandatory checksum.
	 */
	public static final int MANDATORY_CHECKSUM = 1;
	
	/**
	 * Indicates that the encoding mechanism
	 * optionally uses a checksum.
	 */
	public static final int OPTIONAL_CHECKSUM = 2;
	
	
	/**
	 * Encodes the given data into a barcode structure.
	 * 
	 * @param data the data to be encoded into barcode form
	 * @param checksum indicates whether a checksum should be used
	 * @return the encoded barcode ready to be printed
	 * @throws BarcodeException in case the input data is not valid
	 * @see #requiresChecksum()
	 */
	EncodedBarcode encode(String data, boolean checksum) throws BarcodeException;
	
	/**
	 * Indicates whether the concrete encoding mechanism uses a checksum.
	 * 
	 * @return one between {@link #NO_CHECKSUM}, {@link #OPTIONAL_CHECKSUM}
	 * and {@link #MANDATORY_CHECKSUM}
	 */
	int requiresChecksum();
}
