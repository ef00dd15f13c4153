/*
 * Wraps a USBport opened on the DLBulkUsb device as one shared Connection. Every command goes
 * through parseLog, which logs the outgoing text, runs it through hw.parse with a timeout chosen
 * from the command's shape, and logs and returns the reply bytes. The String send paths hold the
 * reader lock, so one command runs at a time. Replies come only as the result of parse, so the
 * receive methods return an empty array. USBExist probes for the device, getHHRUsb hands out the
 * instance, and end discards it.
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
	 * Returns true at once if the current instance answers "$?$0" with non-blank text. Otherwise
	 * it drops the instance and reports whether the device can be opened, closing it right away.
	 * Any exception gives false.
	 */
	public static boolean USBExist() {
		boolean ris = false;
		try {
			if(hhrUsb!=null){
				try{
					String ret = hhrUsb.sendReceive("$?$0");
					if(StringUtils.isNotBlank(ret))return true;
				} catch (Exception ex) {}
			}
			// Clearing the instance makes the next getHHRUsb build and open a new one.
			hhrUsb = null;
			USBport hw = new USBport();
			ris = hw.openDevice(DEVICE_NAME);
			hw.closeDevice();

		} catch (Exception x) {
		}
		return ris;
	}
	
	public static HHRUsb getHHRUsb() throws Exception{
		if(hhrUsb==null)
			hhrUsb = new HHRUsb();
		return hhrUsb;
	}

	private HHRUsb() throws Exception {
		hw = new USBport();
		hw.openDevice(DEVICE_NAME);
		open();
		log.debug("create " + CONN_NAME);
	}
	
	public boolean isOpen() {
		return true;
	}

	public void open() throws Exception {
		log.debug("open " + CONN_NAME);

	}
	
	/**
	 * Closes the device and clears the shared instance, so the next getHHRUsb opens a fresh one.
	 */
	public void end() {
		try {
			hw.closeDevice();
			hhrUsb = null;
			
		}finally {
		}
	}

	public void close() {
		log.debug("close USB");
	}

	public String getConnName() {
		return CONN_NAME;
	}
	
	@SuppressWarnings("unused")
	private byte[] parseLog(String cmd) throws Exception {
		
		cmd = cmd.trim();
		// 1 = transmitted data
		notifyLogEvent(cmd.getBytes(), 1);
		
		boolean progCmd = cmd.indexOf("$+")>=0 && cmd.indexOf("$-")>2;
		if(!progCmd) progCmd = cmd.startsWith("$?") && !cmd.startsWith("$?@");

		if(progCmd)
			hw.setTimeout(1000);
		else 
			hw.setTimeout(5000);
		
		long time = System.currentTimeMillis();
		byte[] b = hw.parse(cmd); 
		time = System.currentTimeMillis()-time;
		log.debug("ms. " + time + " for " + cmd+", tmo: "+hw.getTimeout());
		hw.setTimeout(5000);

		// 0 = received data
		notifyLogEvent(b, 0);
		return b;
	}
	
	public byte[] sendReceive(byte[] cmd) throws Exception {
		return parseLog(new String(cmd));
	}
	private byte[] nullRx = new byte[0];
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


	public String sendReceive(String cmd) throws Exception {
		synchronized (reader) {
			byte[] b = parseLog(cmd);
			String s = new String(b);
			return s;
		}
	}

	public void send(String cmd) throws Exception {
		synchronized(reader){
			parseLog(cmd);
		}
	}
	public void startXM1K() throws Exception {
	}
	public void stopXM1K() throws Exception{
	}
	public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception{
		byte[] b = new byte[0];
		synchronized (reader) {
			b = parseLog(cmd);
			return b;
		}
	}
	public boolean hasParameter() {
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
	
	@SuppressWarnings("unused")
	private void readScanCode(){
	}	
	public static void main(String args[]) throws Exception{
		Connection connection = null;
		if(HHRUsb.USBExist()){
			connection = HHRUsb.getHHRUsb();
		}
		System.out.println(connection);
	}


}
