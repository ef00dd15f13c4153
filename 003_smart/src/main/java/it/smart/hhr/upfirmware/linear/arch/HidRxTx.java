/*
 * Abstract base for talking to a USB HID device through feature commands, data writes and timed
 * reads, with every result returned as a String. get() picks the platform implementation at run
 * time. Callers then call FindTheHid, SendFeature, optionally WriteData, and ReadData on the
 * returned object.
 */
package it.smart.hhr.upfirmware.linear.arch;

import it.smart.util.Os;

import org.apache.log4j.Category;

public abstract class HidRxTx {

	static Category log = Category.getInstance(HidRxTx.class.getName());

	/** The HID class field.*/
	public static final byte HID_CLASS = 0x03;

	public static final short DEVICE_ID_1[] = { 0x05F9, 0x5204 };
	public static final short DEVICE_ID_2[] = { 0x080C, 0x0700 };

	static public HidRxTx get() {

		HidRxTx mobile = null;
		// Any exception while building the implementation is only printed, so get() can return
		// null and callers must check for it.
		try {
			if (Os.isOs("windows", null, null, null)) {
				log.error("loading HidRxTx windows");
				mobile = new HidRxTxWindows();
			} 
			else {
				log.error("loading HidRxTx linux");
				mobile = new HidRxTxLinux();
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}

		return mobile;
	}

	abstract  public String FindTheHid();

	abstract public String SendFeature(String writeString);

	abstract public String SendFeature(String writeString,boolean end);	

	abstract public void WriteData(String writeString);

	abstract public String ReadData(int readTimeoutInSeconds);    	

}
