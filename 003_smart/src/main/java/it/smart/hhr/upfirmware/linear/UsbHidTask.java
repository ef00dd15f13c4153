/*
 * Keeps one shared connection to a USB HID device through a HidRxTx bridge, and polls it every 500
 * ms on a Timer thread to report to a UsbHidFindEvent listener when the device appears or
 * disappears. On discovery it sends the echo feature report and reads the pid from the reply into
 * pidHID, which then gates the start and end commands. Callers use join, sendData and the
 * start/end methods, each of which writes through the bridge and waits for a reply via readData.
 * The synchronized methods keep these exchanges from interleaving with the polling task's findHid
 * and getPid calls.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.upfirmware.linear.arch.HidRxTx;
import it.smart.util.SmartUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class UsbHidTask {
	static Category log=Category.getInstance(UsbHidTask.class.getName());
	/**
	 * Seconds passed to the bridge's ReadData by readData(); setTimeout converts milliseconds into
	 * this unit.
	 */
	public int timeout=70;
	static HidRxTx activex=null;
	char ECHO[] = {  'E', 'i', (char) 0x0d };
	char END [] = {  'E', 'l', (char) 0x0d };
	char START_APP [] = {  'E', 'p', (char) 0x0d }; 
	char START_APP_AND_DELETE [] = {  'E', 'q', (char) 0x0d }; 
	char REJECT[] = {  'E', 'n', (char) 0x0d };
	/**
	 * Bytes 2 and 3 are placeholders that join overwrites with the two pid bytes, so each join
	 * call replaces the previous pid in this shared array.
	 */
	char JOIN[] = {  'E', 'm', (char) 0, (char) 0, (char) 0x0d };

	String endVar=new String(END);
	String startApp=new String(START_APP);
	String startAppAndDelete=new String(START_APP_AND_DELETE);
	String echoVar=new String(ECHO);
	String rejectVar=new String(REJECT);
	String tx;
	String r;
	/**
	 * "0x"-prefixed pid from the echo reply, or null while no device is known; only a non-null
	 * value lets startApp, startAppAndDelete, xend and end send their command.
	 */
	String pidHID=null;

	UsbHidFindEvent usbHidFindEvent;
	
	
	private boolean suspendFind=false;
	
	Timer timer;
	
	/**
	 * Counts sendData frames since the last getPid reset and is used only to log every 50th write.
	 */
	private int countWr=0;
	
	private static UsbHidTask usbHid=null;;
	
	
	/**
	 * Creates the single instance on first use; every call replaces the listener, so only the most
	 * recent caller receives found/lost events.
	 */
	public static UsbHidTask activeUsbHidTask(UsbHidFindEvent _usbHidFind){
		
		if (usbHid==null) {
			usbHid=new UsbHidTask();
		}
		usbHid.usbHidFindEvent=_usbHidFind;
		return usbHid;		
	}
	
	/*
	 *  thread find hid
	 */
	private UsbHidTask() {
		activex=HidRxTx.get();	
		timer=new Timer();
		
		// With no pid, a detected device triggers getPid, and hidFound fires only if a pid came
		// back; with a pid, a missing device clears it and fires hidLose; any exception also
		// clears the pid and fires hidLose.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				if (suspendFind)
					return;
				try {
					boolean findHid=findHid();
					
					if (pidHID==null) {
						if (findHid)
							pidHID=getPid();
						
						if (pidHID!=null) {
							usbHidFindEvent.hidFound(pidHID);
						}	
					}
					else if (!findHid) {
						if (pidHID!=null) {
							pidHID=null;
							usbHidFindEvent.hidLose();
						}
					}
				} catch (Exception x) {
					log.debug("HID init",x);
					pidHID=null;
					usbHidFindEvent.hidLose();
				}
			}
		};
		// The first run happens after 1 ms and then every 500 ms on the Timer's own thread.
		timer.schedule(task, (long) 1, (long) 500);
	}
	

	public void setTimeout(int _timeout) {
		// Integer division: 70000 gives 70, and any value under 1000 gives 0.
		this.timeout=_timeout/1000;
		System.out.println("HID timeout: "+ timeout +".sec");		
	}

	
	public synchronized String getPidHID() {
		return pidHID;
	}
	

	private synchronized boolean findHid() throws Exception {
		r=activex.FindTheHid();

		return r.equals("true");
	}

	/**
	 * Resets the write counter, sends the echo report and waits the default timeout; a blank or
	 * timed-out reply yields null, and a reply shorter than 8 characters throws, which the polling
	 * task treats as a lost device.
	 */
	private synchronized String getPid() throws Exception {
		String rx;
		countWr=0;

		String _pidHID = null;
		tx = activex.SendFeature(echoVar);
		log.debug("SendFeature: " + tx);
		
		rx = readData();
		if (StringUtils.isNotBlank(rx)) {
			// the pid is carried in characters 4..8 of the echo reply
			_pidHID="0x"+rx.substring(4,8);
		}
		return _pidHID;
	}

	/**
	 * Accepts a pid with or without "0x" and parses its first two pairs of hex digits; for example
	 * "0x1A2B" puts 0x1A into byte 2 and 0x2B into byte 3. No reply is read.
	 */
	public synchronized void join(String pid) throws Exception {
		if (pid.startsWith("0x"))
			pid=pid.substring(2);
		
		String b=pid.substring(0,2);
		JOIN[2] = (char) Integer.parseInt(b, 16);
		b=pid.substring(2,4);
		JOIN[3] = (char) Integer.parseInt(b, 16);

		String joinVar=new String(JOIN);

		tx = activex.SendFeature(joinVar);
		log.debug("SendFeature: " + tx);

	}
	


	/**
	 * The data is a hex string, so the byte count is half its length; that count goes through
	 * SmartUtil.bigEndian, is right-padded with '0' to four characters and framed as prefix,
	 * length, address, data and the "0D" terminator.
	 */
	public synchronized boolean sendData(String address,String data ) throws Exception {

		int len = data.length() / 2;

		String rx;

		String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
							
		lenS = StringUtils.rightPad(lenS, 4, "0");
		StringBuilder frame=new StringBuilder(2048+9);
		frame.append("456B");
		frame.append(lenS);
		frame.append(address);
		frame.append(data);
		frame.append("0D");

		countWr++;
		if ((countWr % 50) == 0)
			log.debug("WriteData " + countWr);

		activex.WriteData(frame.toString());
		boolean ok=false;

				
		rx = readData();

		// A blank first reply leaves ok false; after a "03" acknowledgement, only a "06" second
		// reply returns true.
		if (StringUtils.isNotBlank(rx)  ) {
			// The reply's status is read from characters 2 and 3.
			ok = rx.substring(2, 4).equals("03");
			if (!ok) {
				return false;
			}
			ok=false;
			rx = readData();		
			if (StringUtils.isNotBlank(rx)) {
				ok = rx.substring(2, 4).equals("06");
				if (!ok) {
					log.error("not rx ACK");
				}
			}
		}
		
		
	
		return ok;
	}


	/**
	 * Maps the bridge's "TIMEOUT..." reply to null, so callers only need to test for a blank or
	 * empty result.
	 */
	public synchronized String readData(int xtimeout) throws Exception {
		String rx=activex.ReadData(xtimeout);
		if (rx.toString().startsWith("TIMEOUT")) {
			log.error("ReadData HID: " + rx);
			return null;
		}
		return rx.toString();
	}

	
	public synchronized String readData() throws Exception {
		return readData(timeout);
	}
	
	/**
	 * Sends only when a pid is known, but always waits up to 5 for a reply and returns true on any
	 * non-empty reply.
	 */
	public synchronized boolean startApp() throws Exception {
		
		if (pidHID!=null) 
			activex.SendFeature(startApp,true);
		
		String rx=readData(5);
		
		log.error("startApp HID: "+rx);
		return StringUtils.isNotEmpty(rx);		
	}


	public synchronized boolean startAppAndDelete() throws Exception {
		
		if (pidHID!=null)
			activex.SendFeature(startAppAndDelete);
		
		String rx=readData(5);
		
		log.error("startApp HID: "+rx);
		
		return StringUtils.isNotEmpty(rx);
	}
	
	
		
	/**
	 * Sends the end command without waiting for any reply and returns true in every case;
	 * xreceiveEnd likewise returns true without reading.
	 */
	public synchronized boolean xend() throws Exception {
		log.error("send HID end; "+endVar);
		
		if (pidHID!=null)
			activex.SendFeature(endVar);
		return true;
	}
	public synchronized boolean xreceiveEnd() throws Exception {
		return true;
	}

	
	/**
	 * Unlike xend, this waits up to 10 for a reply and reports whether one arrived.
	 */
	public synchronized boolean end() throws Exception {

		
		if (pidHID!=null)
			activex.SendFeature(endVar,true);
		
		String rx=readData(10);
		
		return StringUtils.isNotEmpty(rx);
	}
	
	/**
	 * Only reads; it sends nothing before waiting up to 5 for a reply.
	 */
	public synchronized boolean receiveEnd() throws Exception {
		String rx=readData(5);
		
		boolean end=StringUtils.isNotEmpty(rx);		
		
		if (end)
			log.error("receive end: "+rx);
		return end;	
	}


	public boolean isSuspendFind() {
		return suspendFind;
	}
	/**
	 * While this is true, each polling run returns at once, so pidHID keeps its last value and no
	 * events fire.
	 */
	public void setSuspendFind(boolean suspendFind) {
		this.suspendFind=suspendFind;
	}
	
}
