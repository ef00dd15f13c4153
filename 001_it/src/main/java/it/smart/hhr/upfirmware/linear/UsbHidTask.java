/*
 * Wraps a USB HID device reached through a COM/ActiveX component via JACOB. A static block
 * registers and loads the DLL, activeUsbHidTask hands out one shared instance, and a timer polls
 * every 500 ms for the device, reporting PID changes to the current listener unless polling is
 * suspended. The other methods send short feature commands (echo, join, end, start application) or
 * data frames and read the reply through ReadData, where a reply starting with "TIMEOUT" becomes
 * null. Most methods are synchronized on the instance, so timer polling and upgrade calls do not
 * interleave on the component.
 */
package it.smart.hhr.upfirmware.linear;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import it.smart.util.SmartUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class UsbHidTask {

	static Category log = Category.getInstance(UsbHidTask.class.getName());
	
	static {
    // Registers the DLL with regsvr32 and waits for it before loading the library; failures are
    // only printed.
    try {
      Process regsvr = Runtime.getRuntime().exec("regsvr32 /s USBHID.dll");
      System.out.println("Register");
      try {
        regsvr.waitFor();
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      System.loadLibrary("USBHID");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  static ActiveXComponent activex = null;
  
  String dllClassName = "USBHID.Smart";

  /**
   * Commands are 'E', a letter and CR. The two zero slots in JOIN are filled with the PID bytes by
   * join().
   */
  char[] ECHO = {'E', 'i', '\r'};
  char[] END = {'E', 'l', '\r'};
	char[] START_APP = {'E', 'p', '\r'};
	char[] REJECT = {'E', 'n', '\r'};
	char[] JOIN = {'E', 'm', 0, 0, '\r'};
  
  String endVar = new String(END);
	String startApp = new String(START_APP);
	String echoVar = new String(ECHO);
	String rejectVar = new String(REJECT);
	
	Variant tx;
	
	String r;
	
	String pidHID = null;
	
	UsbHidFindEvent usbHidFindEvent;
	
	private boolean suspendFind = false;
	
	Timer timer;
	
  private static UsbHidTask usbHid = null;
  
  /**
   * Each call replaces the listener on the single instance, so only the latest caller receives
   * events.
   */
  public static UsbHidTask activeUsbHidTask(UsbHidFindEvent _usbHidFind) {
  	if (usbHid==null) usbHid = new UsbHidTask();
  	usbHid.usbHidFindEvent = _usbHidFind;
  	return usbHid;
  }
  
  private UsbHidTask() {
	  activex = new ActiveXComponent(dllClassName);
	  timer = new Timer();
		// polls for the HID device every 500 ms and notifies the listener when it appears or disappears
		TimerTask task = new TimerTask() {
			public void run() {
				
				// While suspended, a tick does nothing and pidHID keeps its last value.
				if (suspendFind) return;
				
				try {
					
					boolean findHid = findHid();
					// Device appearing with no known PID: read the PID and report hidFound. Device
					// gone while a PID is known: clear it and report hidLose.
					if (pidHID==null) {
						if (findHid) pidHID = getPid();
						if (pidHID!=null) usbHidFindEvent.hidFound(pidHID);
					}
					else if (!findHid && pidHID!=null) {
							pidHID = null;
							usbHidFindEvent.hidLose();
						
					}
				}
				catch (Exception x) {
					// Any failure while polling is treated as the device being lost.
					log.debug("HID init", x);
					pidHID = null;
					usbHidFindEvent.hidLose();
				}
			}
		};
		
		
		// The first check runs after 1 ms, then every 500 ms.
		timer.schedule(task, 1, 500);

  }
  
  public synchronized String getPidHID() {
  	return pidHID;
  }
  
  private synchronized boolean findHid() throws Exception {
  	r = activex.invoke("FindTheHid").toString();
  	return r.equals("true"); 	
  }

  private synchronized String getPid() throws Exception {
  	String rx;
  	String _pidHID = null; 
  	
  	tx = activex.invoke("SendFeature", echoVar);
		
		log.debug("SendFeature: "+tx);
			
		rx = readData();
		if (StringUtils.isNotBlank(rx)) {
			// Characters 4 to 7 of the echo reply are taken as the PID, e.g. "45691A2B0D" gives
			// "0x1A2B"; the reply must be at least 8 characters.
			_pidHID = "0x"+rx.substring(4, 8);
		}
		
		return _pidHID;
	}
	
	/**
	 * "0x1A2B" or "1A2B" sets JOIN[2] to 0x1A and JOIN[3] to 0x2B, so pid needs at least four hex
	 * digits. JOIN is changed in place on the instance.
	 */
	public synchronized void join(String pid) throws Exception {
		String b;
		if (pid.startsWith("0x")) pid = pid.substring(2);
		b = pid.substring(0, 2);
		JOIN[2] = (char)Integer.parseInt(b, 16);
		b = pid.substring(2, 4);
		JOIN[3] = (char)Integer.parseInt(b, 16);
		String joinVar = new String(JOIN);
		tx = activex.invoke("SendFeature", joinVar);
		log.debug("SendFeature: "+tx);
	}
	
	public synchronized boolean sendData(String address, String data) throws Exception {
		boolean ok = false;
		
		// The frame is "456B", the length, the address, the data and "0D". The length is the byte
		// count, half the number of hex characters, passed through SmartUtil.bigEndian and
		// right-padded with '0' to at least 4 characters.
		int len = data.length()/2;
		String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
		lenS = StringUtils.rightPad(lenS, 4, "0");
		StringBuilder frame = new StringBuilder(2057);
		frame.append("456B");
		frame.append(lenS);
		frame.append(address);
		frame.append(data);
		frame.append("0D");
		
		log.debug("WriteData");
		
		tx = activex.invoke("WriteData", frame.toString());
		
		String rx = readData();
		// Reply code at hex characters 2–3: "03" (ETX) must be followed by a second reply with
		// "06" (ACK); otherwise the first reply itself must be "06". A blank reply leaves the
		// result false.
		if (StringUtils.isNotBlank(rx)) {
			ok = rx.substring(2, 4).equals("03");
			if (ok) {
				
				log.debug("rx ETX");
				
				rx = readData();
				if (StringUtils.isNotBlank(rx)) {
					ok = rx.substring(2, 4).equals("06");
					if (ok) log.debug("rx ACK");
					else log.debug("not rx ACK");
				}
			}
			else {
				ok = rx.substring(2, 4).equals("06");
				log.debug("rx ACK senza ETX!!!");
			}
		}
		
		return ok;
		
	}
	
	public synchronized String readData() throws Exception {
		Variant rx;
		
		rx = activex.invoke("ReadData");
		log.debug("ReadData HID: "+rx);
		if (rx.toString().startsWith("TIMEOUT")) return null;
		
		return rx.toString();
		
	}
	
	/**
	 * The feature is sent only while a PID is known, but a reply is read either way; any non-empty
	 * reply counts as success.
	 */
	public synchronized boolean startApp() throws Exception {
		if (pidHID!=null) {
			activex.invoke("SendFeature", startApp);
		}
		String rx = readData();
		log.debug("startApp HID: "+rx);
		
		return StringUtils.isNotEmpty(rx);
	}
	
	public synchronized boolean end() throws Exception {
		if (pidHID!=null) {
			activex.invoke("SendFeature", endVar);
		}
		String rx = readData();
		log.debug("rxEnd HID: "+rx);
		// Success needs a reply starting with "4C240D"; a timeout or any other reply gives false.
		return StringUtils.isNotEmpty(rx) && rx.startsWith("4C240D");
	}
	
	public synchronized boolean receiveEnd() throws Exception {
		String rx = readData();
		return StringUtils.isNotEmpty(rx);
	}

	public boolean isSuspendFind() {
		return suspendFind;
	}


	public void setSuspendFind(boolean suspendFind) {
		this.suspendFind = suspendFind;
	}
}
