/*
 * Wraps a USB HID ActiveX component for firmware transfer and runs a background timer that detects
 * when the device is attached or detached. One shared instance comes from activeUsbHidTask; unless
 * suspendFind is set, its timer calls findHid and getPid every 500 ms and tells the registered
 * UsbHidFindEvent. Upgrade code then calls join, sendData, readData and the end or start commands
 * on the same object. Every ActiveX call after construction goes through a synchronized method, so
 * timer polls and transfer calls never interleave.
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

  /**
   * Passed to ReadData by readData(). setTimeout stores its argument divided by 1000, so 5000
   * becomes 5.
   */
  public int timeout = 70;

  static{
    // Registers USBHID.dll silently with regsvr32, waits for it to finish, then loads the native
    // library. Any failure is only printed, and class loading goes on.
    try {
      Process regsvr = Runtime.getRuntime().exec("regsvr32 /s USBHID.dll");
      System.out.println("Register USBHID.dll");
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
   * Command frames sent as strings through SendFeature by the methods below.
   */
  char[] ECHO = {'E','i','\r'};
  char[] END = {'E','l','\r'};
  char[] START_APP = {'E','p','\r'};
  char[] START_APP_AND_DELETE = {'E','q','\r'};
  char[] REJECT = {'E','n','\r'};
  /**
   * join overwrites bytes 2 and 3 of this shared array with the PID before each send.
   */
  char[] JOIN = {'E','m',0,0,'\r'};
  String endVar = new String(END);
  String startApp = new String(START_APP);
  String startAppAndDelete = new String(START_APP_AND_DELETE);
  String echoVar = new String(ECHO);
  String rejectVar = new String(REJECT);

  Variant tx;
  String r;

  /**
   * Set and cleared by the timer task; start, end and startApp commands are sent only while it is
   * non-null.
   */
  String pidHID = null;

  UsbHidFindEvent usbHidFindEvent;
  private boolean suspendFind = false;

  Timer timer;
  private int countWr = 0;

  private static UsbHidTask usbHid = null;
  /**
   * Creates the instance on first use; each later call replaces the listener, so only the latest
   * caller receives events.
   */
  public static UsbHidTask  activeUsbHidTask(UsbHidFindEvent _usbHidFind){
    if(usbHid == null)
      usbHid = new UsbHidTask();
    usbHid.usbHidFindEvent = _usbHidFind;
    return usbHid;
  }

  private UsbHidTask() {
    activex = new ActiveXComponent(dllClassName);
    timer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        // While discovery is suspended, each tick does nothing and pidHID keeps its last value.
        if (suspendFind) return;
        try {
          boolean findHid = findHid();
          // The PID is read only on the change from absent to found, and hidLose fires only on the
          // change from found to absent. Polls with no change fire nothing.
          if (pidHID == null) {
            if (findHid)
              pidHID = getPid();
            if (pidHID != null)
              usbHidFindEvent.hidFound(pidHID);
          }
          else if (!findHid && pidHID != null) {
            pidHID = null;
            usbHidFindEvent.hidLose();
          }
        }
        catch (Exception x) {
          // Any failure during a poll is reported as the device being lost.
          log.debug("HID init",x);
          pidHID = null;
          usbHidFindEvent.hidLose();
        }
      }
    };
    // First run after 1 ms, then every 500 ms on the timer's own thread.
    timer.schedule(task, 1, 500);


  }

  public void setTimeout(int _timeout){
    timeout = _timeout/1000;
    System.out.println("HID timeout: "+timeout+".sec");
  }

  public synchronized String getPidHID() {
    return pidHID;
  }

  private synchronized boolean findHid() throws Exception {
    r = activex.invoke("FindTheHid").toString();
    return r.equals("true");
  }

  private synchronized String getPid() throws Exception {
    // Resets the write counter, so sendData's log count starts over for each newly found device.
    countWr = 0;
    String _pidHID = null;
    tx = activex.invoke("SendFeature",echoVar);
    log.debug("SendFeature: "+tx);
    String rx = readData();
    if(StringUtils.isNotBlank(rx)){
      // The PID is "0x" plus characters 4 to 7 of the reply; a blank or timed-out reply leaves it
      // null.
      _pidHID = "0x" + rx.substring(4, 8);
    }
    return _pidHID;
  }

  public  synchronized void join(String pid) throws Exception{
     // For example, "0x1A2B" becomes "1A2B", which sets JOIN[2] to 0x1A and JOIN[3] to 0x2B. The
     // PID needs at least four hex digits, or substring throws.
     if(pid.startsWith("0x")) pid = pid.substring(2);
     String b = pid.substring(0, 2);
     JOIN[2] = (char)Integer.parseInt(b, 16);
     b = pid.substring(2, 4);
     JOIN[3] = (char)Integer.parseInt(b, 16);
     String joinVar = new String(JOIN);
     tx = activex.invoke("SendFeature", joinVar);
     log.debug("SendFeature: "+tx);
  }

  public synchronized boolean sendData(String address,String data)throws Exception{
    // The frame is "456B", a four-character length field, the address, the data and "0D". The
    // length is the byte count of the hex data: it is converted to upper-case hex, passed through
    // SmartUtil.bigEndian, then right-padded with "0" to four characters.
    int len = data.length()/2;
    String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
    lenS = StringUtils.rightPad(lenS,4,"0");
    StringBuilder frame = new StringBuilder(2056+1);
    frame.append("456B");
    frame.append(lenS);
    frame.append(address);
    frame.append(data);
    frame.append("0D");
    boolean ok = false;
    countWr++;
    // Logs progress every 50 writes.
    if(countWr % 50 == 0){
      log.debug("WriteData "+countWr);
    }
    activex.invoke("WriteData", frame.toString());
    String rx = readData();
    // Two replies are needed. The first must have "03" at characters 2 to 3, or the method returns
    // false at once; the second must have "06" there. A timeout on either reply also gives false.
    if(StringUtils.isNotBlank(rx)){
      ok = rx.substring(2,4).equals("03");
      if(!ok) return false;
      ok = false;
      rx = readData();
      if(StringUtils.isNotBlank(rx)){
        ok = rx.substring(2,4).equals("06");
        if(!ok)
          log.error("not rx ACK");
      }
    }
    return ok; // ack
  }

  public synchronized String readData(int xtimeout) throws Exception {
    Variant rx = activex.invoke("ReadData",xtimeout);
    // A reply starting with "TIMEOUT" becomes null, which callers test with isNotBlank or
    // isNotEmpty.
    if (rx.toString().startsWith("TIMEOUT")) {
      log.error("ReadData HID: " + rx);
      return null;
    }
    return rx.toString();
  }

  public synchronized String readData() throws Exception {
    return readData(timeout);
  }

  public synchronized boolean startApp() throws Exception {
    // The feature is sent only when a PID is known, but a reply is awaited either way; a reply
    // within the timeout of 5 means success.
    if(pidHID != null)
      activex.invoke("SendFeature",startApp);
    String rx = readData(5);
    log.error("startApp HID: " + rx);
    return StringUtils.isNotEmpty(rx);
  }

  public synchronized boolean startAppAndDelete() throws Exception {
    if(pidHID != null)
      activex.invoke("SendFeature",startAppAndDelete);
    String rx = readData(5);
    log.error("startApp HID: " + rx);
    return StringUtils.isNotEmpty(rx);
  }

  public synchronized boolean xend() throws Exception {
    log.error("send HID end; "+endVar);
    if(pidHID != null)
      activex.invoke("SendFeature",endVar);
    return true;
  }

  /**
   * Always returns true without reading anything.
   */
  public synchronized boolean xreceiveEnd() throws Exception {
    return true;
  }

  public synchronized boolean end() throws Exception {
    if(pidHID != null)
      activex.invoke("SendFeature",endVar);
    // Waits with a timeout of 10, longer than the start commands use.
    String rx = readData(10);
    return StringUtils.isNotEmpty(rx);
  }

  public synchronized boolean receiveEnd() throws Exception {
    String rx = readData(5);
    boolean end = StringUtils.isNotEmpty(rx);
    if(end)
      log.error("receive end: " + rx);
    return end;
  }

  public boolean isSuspendFind() {
    return suspendFind;
  }

  public void setSuspendFind(boolean suspendFind) {
    this.suspendFind = suspendFind;
  }
}
