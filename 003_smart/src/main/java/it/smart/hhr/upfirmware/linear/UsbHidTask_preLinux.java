/*
 * Drives a USB HID device through the COM class "USBHID.Smart", called with JACOB's
 * ActiveXComponent.invoke. A static initializer registers and loads the USBHID native library
 * before the single instance is built. A Timer thread polls every 500 ms: when a device shows up,
 * it sends the echo report, stores the pid parsed from the reply and notifies the UsbHidFindEvent
 * listener, and it clears the pid when the device goes away. Firmware frames, join and the
 * start/end commands go out through invoke, and replies come back through readData; the
 * synchronized methods serialize these calls with the polling.
 */
package it.smart.hhr.upfirmware.linear;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import it.smart.util.SmartUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class UsbHidTask_preLinux {
	static Category log=Category.getInstance(UsbHidTask_preLinux.class.getName());
	/**
	 * Seconds handed to the COM ReadData method by readData(); setTimeout divides milliseconds by
	 * 1000 to set it.
	 */
	public int timeout=70;

	static ActiveXComponent activex;
	String dllClassName="USBHID.Smart";
	char ECHO[] = {  'E', 'i', (char) 0x0d };
	char END [] = {  'E', 'l', (char) 0x0d };
	char START_APP [] = {  'E', 'p', (char) 0x0d }; 
	char START_APP_AND_DELETE [] = {  'E', 'q', (char) 0x0d }; 
	char REJECT[] = {  'E', 'n', (char) 0x0d };
	char JOIN[] = {  'E', 'm', (char) 0, (char) 0, (char) 0x0d };

	String endVar=new String(END);
	String startApp=new String(START_APP);
	String startAppAndDelete=new String(START_APP_AND_DELETE);
	String echoVar=new String(ECHO);
	String rejectVar=new String(REJECT);
	/**
	 * Holds the Variant returned by the last SendFeature invoke, kept only for logging.
	 */
	Variant tx;
	String r;
	String pidHID=null;

	UsbHidFindEvent usbHidFindEvent;
	
	
	private boolean suspendFind=false;
	
	Timer timer;
	
	private int countWr=0;
	
	private static UsbHidTask_preLinux usbHid=null;;
	
	static{
		try {
			Process regsvr=Runtime.getRuntime().exec("regsvr32 /s USBHID.dll");
			System.out.println("Register USBHID.dll");
			try {
				regsvr.waitFor();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			System.loadLibrary("USBHID");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		activex=null;
		usbHid=null;
	}
	
	
	/**
	 * The instance is created lazily; each call rebinds the listener, so events go to the last
	 * caller only.
	 */
	public static UsbHidTask_preLinux activeUsbHidTask(UsbHidFindEvent _usbHidFind){
		
		if (usbHid==null) {
			usbHid=new UsbHidTask_preLinux();
		}
		usbHid.usbHidFindEvent=_usbHidFind;
		return usbHid;		
	}
	
	/*
	 *  thread find hid
	 */
	private UsbHidTask_preLinux() {
		activex=new ActiveXComponent(dllClassName);
		timer=new Timer();
		
		// A found device with no pid leads to getPid, and hidFound fires only if a pid was read; a
		// vanished device with a pid clears it and fires hidLose, as does any exception.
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
		timer.schedule(task, (long) 1, (long) 500);
	}
	


	public void setTimeout(int _timeout) {
		// For example, 70000 ms becomes 70, and anything under 1000 becomes 0.
		this.timeout=_timeout/1000;
		System.out.println("HID timeout: "+ timeout +".sec");		
	}

	
	public synchronized String getPidHID() {
		return pidHID;
	}
	

	private synchronized boolean findHid() throws Exception {
		r=activex.invoke("FindTheHid").toString();

		return r.equals("true");
	}

	/**
	 * Resets the write counter and sends the echo report; a blank reply gives null, and one
	 * shorter than 8 characters throws, which the polling task handles as a lost device.
	 */
	private synchronized String getPid() throws Exception {
		String rx;
		countWr=0;

		String _pidHID = null;
		tx = activex.invoke("SendFeature", echoVar);
		log.debug("SendFeature: " + tx);
		
		rx = readData();
		if (StringUtils.isNotBlank(rx)) {
			// the pid is carried in characters 4..8 of the echo reply
			_pidHID="0x"+rx.substring(4,8);
		}
		return _pidHID;
	}

	/**
	 * Strips an optional "0x" and packs two hex pairs into the JOIN array, for example "1A2B" into
	 * 0x1A and 0x2B; fewer than four digits or non-hex input throws.
	 */
	public synchronized void join(String pid) throws Exception {
		if (pid.startsWith("0x"))
			pid=pid.substring(2);
		
		String b=pid.substring(0,2);
		JOIN[2] = (char) Integer.parseInt(b, 16);
		b=pid.substring(2,4);
		JOIN[3] = (char) Integer.parseInt(b, 16);

		String joinVar=new String(JOIN);

		tx = activex.invoke("SendFeature", joinVar);
		log.debug("SendFeature: " + tx);

	}
	


	/**
	 * The length field is the data's byte count (hex characters / 2), passed through
	 * SmartUtil.bigEndian and padded with '0' to four characters; the frame ends with "0D".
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

		activex.invoke("WriteData", frame.toString());

		boolean ok=false;

				
		rx = readData();

		// A first reply whose characters 2 and 3 are not "03" returns false; otherwise the second
		// reply's "06" check decides, and if that second read is blank, ok keeps the true it got
		// from the first check.
		if (StringUtils.isNotBlank(rx)  ) {
			ok = rx.substring(2, 4).equals("03");
			if (!ok) {
				return false;
			}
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
	 * Converts the Variant to text and turns a "TIMEOUT..." reply into null.
	 */
	public synchronized String readData(int xtimeout) throws Exception {
		Variant rx=activex.invoke("ReadData",xtimeout);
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
	 * The command is sent only when a pid is known, but the 5-unit wait for a reply always
	 * happens.
	 */
	public synchronized boolean startApp() throws Exception {
		
		if (pidHID!=null)
			activex.invoke("SendFeature",startApp);
		
		String rx=readData(5);
		
		log.error("startApp HID: "+rx);
		return StringUtils.isNotEmpty(rx);		
	}


	public synchronized boolean startAppAndDelete() throws Exception {
		
		if (pidHID!=null)
			activex.invoke("SendFeature",startAppAndDelete);
		
		String rx=readData(5);
		
		log.error("startApp HID: "+rx);
		
		return StringUtils.isNotEmpty(rx);
	}
	
	
		
	/**
	 * Fire-and-forget: it never reads a reply and always returns true; xreceiveEnd also returns
	 * true without reading.
	 */
	public synchronized boolean xend() throws Exception {
		log.error("send HID end; "+endVar);
		
		if (pidHID!=null)
			activex.invoke("SendFeature",endVar);
		return true;
	}
	public synchronized boolean xreceiveEnd() throws Exception {
		return true;
	}

	
	/**
	 * Waits up to 10 after sending end and returns whether any reply arrived.
	 */
	public synchronized boolean end() throws Exception {

		
		if (pidHID!=null)
			activex.invoke("SendFeature",endVar);
		
		String rx=readData(10);
		
		return StringUtils.isNotEmpty(rx);
	}
	
	/**
	 * Sends nothing; it reports whether a non-empty reply arrives within 5.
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
	 * While set, the polling task skips every run, leaving pidHID and the listener untouched.
	 */
	public void setSuspendFind(boolean suspendFind) {
		this.suspendFind=suspendFind;
	}
	

}
