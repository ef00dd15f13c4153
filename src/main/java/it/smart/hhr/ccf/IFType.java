package it.smart.hhr.ccf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A host interface type of the museo readers: the 2-character code the device uses for it, its display
 * name, its class (types of one class share the committed settings) and the text written after $M.
 */
public class IFType {

	/**
	 * LinkedHashMap keeps insertion order, so iteration lists the types in the order they are
	 * added below.
	 */
	public static Map<String, IFType> ifTypeMap = new LinkedHashMap<String, IFType>();

	static {
		add("00", "RS232 Standard", "RS232");
		add("01", "RS232 Alternate", "RS232");
		add("05", "RS232 Host Terminal", "RS232");
		add("12", "Keyboard Wedge", "WEDGE");
		add("13", "Keyboard Wedge Alternate", "WEDGE");
		add("24", "USB Keyboard", "USB_KBD");
		add("35", "USB COM", "USB_COM");
		add("44", "USB Keyboard Alternate", "USB_KBD");
		add("45", "USB HID POS", "USB_OEM");
	}

	public String iF_Type;
	public String iF_Class;
	public String iF_Value;

	public IFType(String iF_Type, String iF_Class, String iF_Value) {
		this.iF_Type = iF_Type;
		this.iF_Class = iF_Class;
		this.iF_Value = iF_Value;
	}

	private static void add(String code, String type, String ifClass) {
		// The code is both the map key and iF_Value. A repeated code replaces the earlier entry.
		ifTypeMap.put(code, new IFType(type, ifClass, code));
	}
}
