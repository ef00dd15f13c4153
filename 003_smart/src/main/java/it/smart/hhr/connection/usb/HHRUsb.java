/*
 * Wraps a bulk-USB device driven through USBport as a Connection, with one shared instance that
 * getHHRUsb creates lazily and that USBExist probes or resets. Every outgoing command passes
 * through parseLog, which logs the command text, picks a timeout, calls hw.parse and logs the
 * reply. The public send methods hold the reader lock around that call, so only one hw.parse runs
 * at a time. Replies are returned only by the parse call inside the send methods. The receive
 * methods hand back an empty array and the open, close and XM1K hooks only log or do nothing.
 */
package it.smart.hhr.connection.usb;

import TelveRel.Hardware.USBport;

import it.smart.hhr.connection.Connection;
import it.smart.util.Os;
import it.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class HHRUsb extends Connection {
	static Category  log = Category.getInstance( HHRUsb.class.getName() );
	USBport hw;
	
	/**
	 * Lock object held by every public send method around parseLog, so commands and their replies
	 * from different threads never interleave on the device.
	 */
	private Object reader = new Object();
	
	public static final String CONN_NAME = "USB BULK";
	public static final String DEVICE_NAME = "DLBulkUsb";

	/**
	 * simple singleton pattern
	 */
	private static HHRUsb hhrUsb;

	/**
	 * Returns false on non-Windows systems and whenever anything is thrown. If the cached instance
	 * answers "$?$0" with non-blank text, it returns true without reopening the device.
	 */
	public static boolean USBExist(){
		boolean ris = false;
		try{
			if(Os.isOs("windows", null, null, null)){
				if(hhrUsb!=null){ 
					try{
						String ret=hhrUsb.sendReceive("$?$0");
						if(StringUtils.isNotBlank(ret))
							return true;
					}catch(Exception e){ }
				}
				// The probe failed or there was no instance, so the cache is ended and dropped and a
				// fresh open/close test decides the result.
				if(hhrUsb!=null) hhrUsb.end();
				hhrUsb = null;

				// The test uses a separate USBport that is opened and closed at once, so the
				// result only says the device can be opened. The shared instance stays null until
				// the next getHHRUsb call.
				USBport hw = new USBport();
				ris =  hw.openDevice(HHRUsb.DEVICE_NAME);
				hw.closeDevice();
			}
		}catch(Throwable x){
		   // fail too
		}
		return ris;
	}

	/**
	 * The constructor opens the device. After end() clears the field, the next call builds and
	 * opens a fresh instance.
	 */
	public static HHRUsb getHHRUsb() throws Exception{
		if(hhrUsb==null){
			hhrUsb = new HHRUsb();
		}
		return hhrUsb;
	}
	
	private HHRUsb() throws Exception {
		hw = new USBport();
		hw.openDevice(DEVICE_NAME);
		open();
		log.debug("create USB BULK");
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void open() throws Exception {
		log.debug("open USB BULK");
	}

	public void end(){
		try{
			hw.closeDevice();
			hhrUsb = null;
		}catch(Throwable e){
			throw e;
		}
	}
	
	@Override
	public void close() {
		log.debug("close USB");
	}

	public String getConnName(){
		return HHRUsb.CONN_NAME;
	}

	private byte[] parseLog(String cmd) throws Exception{
		cmd=cmd.trim();
		notifyLogEvent(cmd.getBytes(), 1);
		
		// Decides the short 1000 ms timeout. For example, "$+AB$-" has "$+" at 0 and "$-" at 4,
		// which is past 2, so it is short. "$?$0" starts with "$?" but not "$?@", so it is short
		// too. "$?@1" uses 5000 ms.
		boolean progCmd = cmd.indexOf("$+")>=0 && cmd.indexOf("$-")>2 ;
		if(!progCmd) 
			progCmd = cmd.startsWith("$?") && !cmd.startsWith("$?@") ;

		if(progCmd)
			hw.setTimeout(1000);
		else
			hw.setTimeout(5000);
		
		long time = System.currentTimeMillis();
		
		byte[] b = hw.parse(cmd );
		
		time= System.currentTimeMillis()-time;
		log.debug("ms. "+time+" for "+cmd+", tmo: "+hw.getTimeout());
        // Restores the default timeout after every command, so a short timeout never carries over
        // to the next call.
        hw.setTimeout(5000);
		notifyLogEvent(b, 0);
		
		return b;
	}

	public byte[] sendReceive(byte[] cmd) throws Exception {
		synchronized (reader) {
			return parseLog(new String(cmd));
		}
	}

	/**
	 * Shared zero-length array that every receive variant returns.
	 */
	private byte[] nullRx = new byte[0];
	@Override
	public byte[] receive() throws Exception {
		return nullRx;
	}

	@Override
	public byte[] receiveFast() throws Exception {
		return nullRx;
	}

	@Override
	public byte[] receiveImage() throws Exception {
		return nullRx;
	}

	@Override
	public void sendBytes(byte[] b) throws Exception {
		// The bytes are decoded with the platform charset and the device reply is discarded.
		send(new String(b));
	}

	@Override
	public void clearRx() throws Exception {
	}

	@Override
	public String sendReceive(String cmd) throws Exception {
		String s;
		synchronized (reader) {
			byte[] b = parseLog(cmd);
			s = new String(b);
		}
		return s;
	}

	@Override
	public void send(String cmd) throws Exception {
		synchronized (reader) {
			parseLog(cmd);
		}
	}

	@Override
	public void startXM1K() throws Exception {
	}

	@Override
	public void stopXM1K() throws Exception {
	}

	@Override
	public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception {
		byte[] b=new byte[0];
		synchronized (reader) {
			b = parseLog(cmd);
		}
		return b;
	}

	@Override
	public boolean hasParameter() {
		return false;
	}

	@Override
	public boolean isUSBCOM() {
		return false;
	}

	@Override
	public boolean isUSB() {
		return true;
	}
	
	public String toString() {
		return DEVICE_NAME;
	}

	private void readScanCode(){
		
	}

	/**
	 * Probes for the device and prints the opened connection, or "null" when the probe fails.
	 */
	public static void main(String[] args) throws Exception {
		Connection connection = null;
		if(HHRUsb.USBExist()){
				connection = HHRUsb.getHHRUsb();
		}
		System.out.println(connection);
	}
}
