/*
 * Upgrades device firmware from a firmware file, over a serial COM port or a USB HID link.
 * upgradeFirmware loads FirmwareData, then picks upgradeCom, upgradeHid or upgrade2D from the
 * file's linear flag and the port prefix, and maps each path's boolean result to a status code.
 * Each path resets or finds the device, joins it, sends the image and ends the session, checking
 * the monitor's stop flag between steps. The HID path shares the static pidHID field with a
 * listener that the UsbHidTask timer thread calls. upgradeFirmwareTask runs the same call on a new
 * thread.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRXModem1K;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.Upgrade2D;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class UpgradeLinearCommand {


  static final int FIRMWARE_UPGRADE_OK    = 0;
  static final int FIRMWARE_DATA_ERROR    = 1;
  static final int PORT_ERROR    = 2;

  /**
   * Aliasing means callers get 1 both for a file that fails to load and for a transfer that fails,
   * so the two cannot be told apart by code.
   */
  static final int FIRMWARE_UPGRADE_ERROR = FIRMWARE_DATA_ERROR;

  /**
   * The application is always sent, and the boot part only when withBoot is set. If the automatic
   * reset yields no PID, a manual reset is tried, and a null PID after both aborts with false.
   */
  private static boolean upgradeCom(ProgressMonitorInterface monitor, String port, FirmwareData fwData,boolean withBoot) {
    fwData.sendApplication = true;
    fwData.sendBoot = withBoot;
    UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
    try {
      String pid = upgradeFirmware.resetDevice(monitor);
      if (monitor.isStopped()) return false;
      if (pid == null) {
        pid = upgradeFirmware.resetDeviceManually(monitor);
        if (monitor.isStopped()) return false;
      }
      if (pid == null) return false;
      upgradeFirmware.joinDevice(monitor);
      if (monitor.isStopped()) return false;
      upgradeFirmware.upgradeLinearDownload(monitor);
      // A false from end() counts as success without waiting; otherwise waitEnd must return 0.
      boolean wait = upgradeFirmware.end();
      if (!wait) return true;
      int result = upgradeFirmware.waitEnd(monitor);
      if (result == 0) return true;
      return false;
    }
    catch (Exception x) {
      x.printStackTrace();
      // After an IOException the session is left as is; any other exception first tries to end the
      // session, and every branch returns false.
      if (upgradeFirmware != null && !(x instanceof IOException)) {
        try {
          upgradeFirmware.end();
          upgradeFirmware.end();
          return false;
        }
        catch (Exception ex) {
          ex.printStackTrace();
          return false;
        }
      }
      return false;
    }
  }


  /**
   * The listener callbacks write this field from the UsbHidTask timer thread, and the polling loop
   * below reads it; it is static, so every call shares it.
   */
  private static String pidHID = null;
  private static boolean upgradeHid(ProgressMonitorInterface monitor, FirmwareData fwData,boolean withBoot) {
    UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent(){
      public void hidFound(String pid){
        pidHID = pid;
      }
      public void hidLose(){
        pidHID = null;
      }
    });
    // Resumes device discovery so the timer can report a PID. The loop then waits up to 15 s in
    // 250 ms steps, about 60 rounds, and ends early when a PID arrives or the monitor stops.
    usbHidTask.setSuspendFind(false);
    long time = System.currentTimeMillis();
    while(System.currentTimeMillis() - time < 15000L && pidHID == null && !monitor.isStopped()){
      try {
        monitor.setCurrent("wait HID");
        Thread.sleep(250);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
        return false;
      }
    }
    // Discovery is suspended again before the transfer, so timer polls cannot change pidHID or
    // fire events mid-upgrade.
    usbHidTask.setSuspendFind(true);
    if(pidHID == null) return false;
    fwData.sendApplication = true;
    fwData.sendBoot = withBoot;
    UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData,usbHidTask);
    try {
      ufHid.joinDevice(monitor);
      if (monitor.isStopped()) return false;
      ufHid.upgradeLinearDownload(monitor);
      boolean wait = ufHid.end();
      if (!wait) return true;
      // Unlike the COM path, the value from waitEnd is not checked here; only the stop flag
      // decides the outcome.
      ufHid.waitEnd(monitor);
      if (monitor.isStopped()) return false;
      return true;
    }
    catch (Exception x) {
      x.printStackTrace();
      try {
        ufHid.end();
        return false;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return false;
      }
    }
    finally {
      // Runs on every exit from the try, including the early returns.
      usbHidTask.setSuspendFind(true);
    }
  }

  /**
   * Always throws; inside upgrade2D the SmartException is caught by its catch block, which turns
   * it into a false result.
   */
  private static void stopUpgrade(String message)throws Exception {
    throw new SmartException(message);
  }

  /**
   * Sequence: open the default connection, refuse a USB virtual COM port, read and optionally
   * check the PID, reach the device menu, send the hex image with XModem 1K, then restart the
   * application in finally.
   */
  private static boolean upgrade2D(FirmwareData fwData,String port, ProgressMonitorInterface monitor) {
    String defConnectionLine = fwData.getDefaultConnectionLine(port);
    Connection connection = null;
    Upgrade2D u = null;
    try {
      connection = Connection.get(defConnectionLine);
      // Connection logging is turned off for the session, then the connection parameter list is
      // read before Upgrade2D uses the connection.
      connection.suspendLog(true);
      ConnectionLine.readParamList();

      u = new Upgrade2D(connection, monitor);

      boolean isUsb = u.isUsbCom();
      if (isUsb) {
        String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
        stopUpgrade(text);
      }
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));

      String pid = u.searchPid();
      if (pid == null) {
        throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
      }

      // PIDs are compared ignoring case, and only when the firmware data asks for the check.
      if(fwData.checkPid) {
        if (!pid.equalsIgnoreCase(fwData.pid)) {
          stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
        }
      }

      boolean menuFound = false;
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
      // If the automatic reset does not reach the menu, the user is prompted, and
      // resetDeviceManually is polled every 50 ms for up to 50 s or until the monitor stops.
      menuFound = u.resetDevice();
      if (!menuFound) {
        if (fwData.isMuseo)
          monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
        else
          monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));

        long timeS = System.currentTimeMillis();
        // wait for the user to reset the device manually
        while (System.currentTimeMillis() - timeS < 50000 && !menuFound && !monitor.isStopped()) {
          menuFound = u.resetDeviceManually();
          Thread.sleep(50);
        }
      }
      if (!menuFound) {
        throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
      }

      u.startUpgrade();
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
      // send the firmware hex data via XModem 1K

      fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
      // Characters other than hex digits are stripped first, and each pair becomes one byte. For
      // example, "0A:FF" becomes "0AFF", which gives the bytes 0x0A and 0xFF (-1 as a signed
      // byte). An odd last digit is dropped by both the length/2 and the ii + 2 bound.
      byte[] dataToSend = new byte[fwData.hex.length() / 2];
      for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
        String b = fwData.hex.substring(ii, ii + 2);
        dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
      }

      // Used by the progress adapter as percent = current * 100 / totBlocks; e.g. 10240 bytes give
      // 10 blocks, and block 5 reports 50%.
      final double totBlocks = dataToSend.length / 1024;

      // The cast assumes a serial connection; a ClassCastException lands in the catch block and
      // returns false.
      HHRSerial serial = (HHRSerial) connection;
      serial.getInputStream();
      serial.getOutputStream();

      HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
      xm1k.open();
      xm1k.setProperty("BLOCKSIZE", "1024");
      // The adapter turns XModem block counts into a percentage message. It ignores XModem's own
      // status text and never reports a stop.
      xm1k.setMonitor(new ProgressMonitorInterface(){
        public void setCurrent(String status, int current){
          int perc = (int) (current * 100.0 / totBlocks);
          monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
        }
        public void setCurrent(String status) {}
        public boolean isStopped() {return false;}
      });
      xm1k.getOutputStream().write(dataToSend);
      xm1k.getOutputStream().flush();
      xm1k.close();

      // Waits 1 s, then reads whatever the device has sent back before returning success.
      Thread.sleep(1000);
      byte[] rxBuff = connection.receive();
      String RX = new String(rxBuff);
      return true;
    }
    catch (Exception x) {
      x.printStackTrace();
      return false;
    }
    finally {
      // The 2D application is restarted whenever Upgrade2D was created, on success or failure
      // alike.
      if (u != null) u.start2DAppl();
    }
  }

  /*
  Return 
  FIRMWARE_UPGRADE_OK     if ok   
  FIRMWARE_DATA_ERROR     if file firmware error
  PORT_ERROR              if invalid port string (not COMx or USB-HID) 
   */
  public static int upgradeFirmware(String port, String fileDFW,boolean withBoot, ProgressMonitorInterface monitor) {
    FirmwareData fwData = null;
    try {
      // A file that FirmwareData cannot load returns FIRMWARE_DATA_ERROR before any port is
      // opened.
      fwData = new FirmwareData(new File(fileDFW));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return FIRMWARE_DATA_ERROR;
    }
    // Linear firmware accepts "COM…" or "USB-HID…" ports; other firmware accepts only "COM…". For
    // example, "USB-HID" with non-linear firmware gives PORT_ERROR.
    if (fwData.linear) {
      if(port.startsWith("COM")){
        boolean ok = upgradeCom(monitor,port,fwData,withBoot);
        if (!ok) return FIRMWARE_UPGRADE_ERROR;
      }
      else if(port.startsWith("USB-HID")){
        boolean ok = upgradeHid(monitor,fwData,withBoot);
        if (!ok) return FIRMWARE_UPGRADE_ERROR;
      }
      else
        return PORT_ERROR;
    }
    else {
      if(port.startsWith("COM")){
        boolean ok = upgrade2D(fwData,port,monitor);
        if (!ok) return FIRMWARE_UPGRADE_ERROR;
      }
      else
        return PORT_ERROR;
    }
    return FIRMWARE_UPGRADE_OK;
  }

  public static void upgradeFirmwareTask(final String port, final String fileDFW, final boolean withBoot, final ProgressMonitorInterface monitor){
    // The thread is not joined; its result code is only printed.
    Thread upgradeTask = new Thread(){
      public void run(){
        int ret = upgradeFirmware(port,fileDFW,withBoot,monitor);
        System.out.println("upgradeFirmwareTask end: "+ret);
      }
    };
    upgradeTask.start();
  }

  /**
   * Starts two upgrades at once, one on COM1 and one on USB-HID, each on its own thread.
   */
  public static void main(String[] args) {
    ProgressMonitorInterface monitor = new ProgressMonitorInterface(){
      public void setCurrent(String status, int current) { System.out.println(status); }
      public void setCurrent(String status) { System.out.println(status); }
      public boolean isStopped() {return false; }
    };
    String[] ports = {"COM1","USB-HID"};
    String[] files = {
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\HERON D130_1.0.1.dfw",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\GRYPHON D432_1.02.000.dfw",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\LYNX_D632.dfw",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\CATCHER D531 - DLL2220_1.1.0.001.DFW",
    };
    String port = ports[1];
    String file = files[0];
    boolean withBoot = false;
    upgradeFirmwareTask(ports[0],files[3],withBoot,monitor);
    upgradeFirmwareTask(ports[1],files[0],withBoot,monitor);
  }
}
