/*
 * Wraps a USB bulk device as a Connection in which every exchange is one synchronous USBport.parse
 * call, so no separate receive path exists. One shared instance is created lazily by getHHRUsb and
 * dropped by end. USBExist first probes an existing instance with "$?$0"; if there is no answer,
 * it discards that instance and tries a throwaway open of the device. The String send methods and
 * sendReceiveXM1K lock on a private object and funnel into parseLog. parseLog picks a timeout from
 * the command's shape and reports both the outgoing and the returned bytes to the log listeners.
 */
package it.smart.hhr.connection.usb;

import TelveRel.Hardware.USBport;

import it.smart.hhr.connection.Connection;
import it.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class HHRUsb extends Connection {
	static Category log = Category.getInstance(HHRUsb.class.getName());
	USBport hw;
	private Object reader = new Object();
	public static final String CONN_NAME = "USB BULK";
	public static final String DEVICE_NAME = "DLBulkUsb";
	private static HHRUsb hhrUsb;
	/**
	 * Returns true when the cached instance answers the probe with non-blank text. Otherwise it
	 * clears the cached instance and reports whether a fresh USBport can open the device by name.
	 * Exceptions from the probe are swallowed and treated as no answer.
	 */
	public static boolean USBExist(){
		if (hhrUsb!=null){
			// gia' inizializzato, rifaccio il PORT ID
			try {
				String ret = hhrUsb.sendReceive("$?$0");
				if (StringUtils.isNotBlank(ret)) return true;
			} catch (Exception ex){};
		}
		// resetto il flag!
		if (hhrUsb!=null) hhrUsb.end();
		hhrUsb=null;
		USBport hw = new USBport();
		boolean ris = hw.openDevice(DEVICE_NAME);
		
			hw.closeDevice();
		return ris;
	}
	/**
	 * Lazily creates the single instance, whose constructor opens the device, so the first call
	 * may throw.
	 */
	public static HHRUsb getHHRUsb() throws Exception{
		if (hhrUsb==null) hhrUsb = new HHRUsb();
		return hhrUsb;
	}
	private HHRUsb() throws Exception {
		super();
		hw = new USBport();
		hw.openDevice(DEVICE_NAME);
		open();
		log.debug("create " + CONN_NAME);
	}
	public boolean isOpen() {
		return true;
	}
	public void open() throws Exception {
		// ora vuoto
		log.debug("open " + CONN_NAME);
	}
	public void end() {
		try {
			hw.closeDevice();
			hhrUsb = null;
		} finally {
		}	
	}
	
	public void close() {
		// ora non fa' nulla....!
		log.debug("close " + "USB");
	}
	public String getConnName() {
		return CONN_NAME;
	}
	private byte [] parseLog(String cmd) throws Exception {
		cmd = cmd.trim();
		notifyLogEvent(cmd.getBytes(),1);
		// A command counts as programming when it contains "$+" and has a "$-" past index 2, or
		// when it starts with "$?" but not "$?@". Those get a 1000 ms timeout and all others 5000
		// ms. For example, in "$+AB$-" the "$-" sits at index 4, so it gets 1000 ms.
		boolean progCmd= cmd.indexOf("$+")>=0 && cmd.indexOf("$-")>2;
		if (!progCmd) progCmd = cmd.startsWith("$?") && !cmd.startsWith("$?@"); // lettura relativa (XM1k) non e' parametri!
		if (progCmd){
			hw.setTimeout(1000);
		} else {
			hw.setTimeout(5000);
		}


		long time = System.currentTimeMillis();
		byte[] b = hw.parse(cmd);
		time = System.currentTimeMillis() - time;
		log.debug("ms. " + time + " for " + cmd + ", tmo: " + hw.getTimeout());
		// Puts back the 5000 ms default so a short timeout does not carry over to the next
		// command.
		hw.setTimeout(5000);
		notifyLogEvent(b,0);
		return b;
		
	}
			
	public byte[] sendReceive(byte[] cmd) throws Exception {
		return parseLog(new String(cmd));
	}
	/**
	 * receive and receiveFast return this shared empty array because replies already come back
	 * from parse.
	 */
	private byte [] nullRx = new byte[0];
	public byte[] receive() throws Exception {
		return nullRx;
	}
	public byte[] receiveFast() throws Exception {
		return nullRx;		
	}
	public void sendBytes(byte[] b) throws Exception {
		send(new String(b));
	}
	public void clearRx() throws Exception {
	}
	/**
	 * Holding the reader lock keeps concurrent callers from interleaving commands on the device.
	 */
	public String sendReceive(String cmd) throws Exception {
		synchronized (reader){
			byte [] b = parseLog(cmd);
			return new String(b);
		}
	}
	public void send(String cmd) throws Exception {
		synchronized (reader){
			parseLog(cmd);
		}
	}
	public void startXM1K() throws Exception {
		// ora niente!
	}
	public void stopXM1K() throws Exception {
	}

	/**
	 * The monitor is not used; this is the same locked parse as sendReceive but returns the raw
	 * bytes.
	 */
	public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception {
		byte [] b = new byte[0];
		synchronized (reader){
			b = parseLog(cmd);
		}
		return b;
	}
	public boolean hasParameter(){
		return false;
	}
	public boolean isUSBCOM() {
		return false;
	}
	public boolean isUSB() {
		return true;
	}
	public String toString(){
		return DEVICE_NAME;
	}
	private void readScanCode(){
	}
	/**
	 * Prints the device name when the USB device is found, otherwise null.
	 */
	public static void main(String[] args) throws Exception {
		Connection connection = null;
		if (HHRUsb.USBExist()) {
			connection = getHHRUsb();
		}
		System.out.println(connection);
	}
}
