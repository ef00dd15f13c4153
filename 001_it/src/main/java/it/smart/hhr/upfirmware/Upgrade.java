/*
 * Upgrades device firmware from a .dfw file over a serial port or a USB HID link, reporting
 * progress and checking for stop requests through a ProgressMonitorInterface. upgradeFirmware
 * loads the file into FirmwareData and picks one of three paths. Linear firmware goes to
 * upgradeCom for ports starting with COM, or to upgradeHid for ports starting with USB-HID. Any
 * other firmware goes to upgrade2D, which needs a COM port. Each path returns a boolean that
 * upgradeFirmware maps to one of the int result codes, and upgradeFirmwareTask runs the same call
 * on a new thread.
 */
package it.smart.hhr.upfirmware;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRXModem1K;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class Upgrade {

	// ERRORS for start firmware upgrade mathod
	public static final int FIRMWARE_UPGRADE_OK = 0;
	/**
	 * FIRMWARE_DATA_ERROR means the file could not be read into FirmwareData. PORT_ERROR means the
	 * port prefix does not suit the firmware type. FIRMWARE_UPGRADE_ERROR means the transfer
	 * failed or was stopped.
	 */
	public static final int FIRMWARE_DATA_ERROR = 1;
	public static final int PORT_ERROR = 2;
	public static final int FIRMWARE_UPGRADE_ERROR = 3;

	/**
	 * Linear upgrade over a COM port. It resets the device, joins it, downloads the firmware, then
	 * optionally waits for completion. After each step that can be stopped, a stop request makes
	 * it return false.
	 */
	private static boolean upgradeCom(ProgressMonitorInterface monitor,
			String port, FirmwareData fwData,boolean withBoot) {
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port,
				fwData);

		try {

			// resetDevice returns the device PID or null. A null leads to a second attempt through
			// resetDeviceManually, and a null from that attempt too ends the upgrade as failed.
			String pid = upgradeFirmware.resetDevice(monitor);

			if(monitor.isStopped()) return false;
			
			if (pid == null) {
				// Proviamo ad una seconda tentativo
				pid = upgradeFirmware.resetDeviceManually (monitor);
				
				if(monitor.isStopped()) return false;
			}
			
			if (pid == null) {
				return false;
			}
			
			upgradeFirmware.joinDevice(monitor);
			if(monitor.isStopped()) return false;
			
			upgradeFirmware.upgradeLinearDownload(monitor);
			
			// end() reports whether the device still needs waiting on. False ends the upgrade as
			// successful without calling waitEnd.
			boolean wait = upgradeFirmware.end();
			if (!wait)
				return true;

			upgradeFirmware.waitEnd(monitor);
			
			if(monitor.isStopped()){
				return false;
			}

			return true;

		} catch (Exception x) {
			x.printStackTrace();
			// An IOException skips the closing call to end(). Any other failure gets end() inside
			// its own try, so a second error is only printed and the method still returns false.
			if (upgradeFirmware != null && !(x instanceof IOException)) {
				try {
					upgradeFirmware.end ();
					upgradeFirmware.end();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	 * Set by the UsbHidFindEvent callbacks to the found PID, or to null after the device is lost.
	 * upgradeHid polls it while waiting for a device.
	 */
	private static String pidHID = null;
	/**
	 * Linear upgrade over USB HID. It waits for a HID device to be found, then joins, downloads
	 * and optionally waits for the end, like upgradeCom but without a reset step.
	 */
	private static boolean upgradeHid(ProgressMonitorInterface monitor, FirmwareData fwData,boolean withBoot){

		UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent(){
			@Override
			public void hidFound(String pid) {
				pidHID = pid;
			}
			@Override
			public void hidLose() {
				pidHID = null;
			}
		});
		
		// Finding runs only during the wait below. It is suspended again after the wait and once
		// more in the finally block.
		usbHidTask.setSuspendFind(false);
		
		long time = System.currentTimeMillis();
		// Polls every 250 ms for up to 15000 ms, about 60 checks. It leaves early once a PID
		// arrives or the monitor is stopped.
		while(System.currentTimeMillis() - time < 15000){
			if(pidHID != null) break;
			if(monitor.isStopped()) break;
			try{
				monitor.setCurrent("wait HID");
				Thread.sleep(250);
			}
			catch(InterruptedException ex){
				ex.printStackTrace();
				return false;
			}
		}
		
		usbHidTask.setSuspendFind(true);
		if(pidHID == null) return false;
		
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
		
		try{
			
			ufHid.joinDevice(monitor);
			if(monitor.isStopped()) return false;
			
			ufHid.upgradeLinearDownload(monitor);
			
			boolean wait = ufHid.end();
			
			if (!wait)
				return true;

			ufHid.waitEnd(monitor);
			
			if(monitor.isStopped()){
				return false;
			}

			return true;

		} catch (Exception x) {
			x.printStackTrace();
			try {
				ufHid.end();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		} finally {
			usbHidTask.setSuspendFind(true);
		}
	}
	

	/**
	 * Throws a SmartException with the message. Inside upgrade2D the method's own catch turns it
	 * into a false result.
	 */
	private static void stopUpgrade(String message) throws Exception {
		throw new SmartException(message);
	}
	
	/**
	 * Non-linear upgrade over a serial line. It finds the PID, gets the device into its menu,
	 * starts upgrade mode and sends the firmware bytes by XModem 1K.
	 */
	private static boolean upgrade2D (final FirmwareData fwData,String port, final ProgressMonitorInterface monitor) {
		String defConnectionLine = fwData.getDefaultConnectionLine(port);
		Connection connection = null;
		Upgrade2D upgrader = null;
		try {
			connection = Connection.get(defConnectionLine);
			connection.suspendLog(true);
			
			ConnectionLine.readParamList();
			
			upgrader = new Upgrade2D ( connection,monitor );
			// USB-COM connections are refused with a localized message naming the port.
			boolean isUsb = upgrader.isUsbCom ();
			if(isUsb){
				String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), new Object[]{port});
				stopUpgrade(text);
			}
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
			// A null PID aborts the upgrade. When checkPid is set, the PID must also equal
			// fwData.pid, ignoring case.
			String pid = upgrader.searchPid ();
			if( pid == null){
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}
			else {
				if (fwData.checkPid){
					if (!pid.equalsIgnoreCase (fwData.pid)){
						stopUpgrade (LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
					}
				}
			}
			boolean menuFound = false;
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
			menuFound = upgrader.resetDevice ();
			
			// If the automatic reset finds no menu, a prompt is shown, with its text chosen by
			// isMuseo. resetDeviceManually is then retried every 50 ms for up to 50 s, or until
			// the monitor is stopped.
			if(!menuFound){
				// Premi il tasto ON/OFF...
				if(fwData.isMuseo){
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));	
				}
				else {
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				}
				long timeS = System.currentTimeMillis();
				while(System.currentTimeMillis() - timeS < 50 * 1000){
					if(menuFound) break;
					if(monitor.isStopped()) break;
					
					menuFound = upgrader.resetDeviceManually ();

					Thread.sleep(50);		
				}
			}
			
			if(!menuFound){
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}

			upgrader.startUpgrade ();

			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			
			// Every non-hex character is stripped, then pairs of digits are packed into bytes, so
			// "0A 1F" becomes "0A1F" and then {0x0A, 0x1F}. With an odd count the last digit is
			// dropped, since the array holds length/2 entries and the loop needs two digits.
			fwData.hex = fwData.hex.replaceAll ("[^0-9A-Fa-f]","");

			byte dataToSend [] = new byte [fwData.hex.length()/ 2];
			for(int i = 0; (i + 2 ) <= fwData.hex.length(); i += 2){
				String b = fwData.hex.substring (i,i + 2);
				dataToSend[i / 2] = (byte)Integer.parseInt(b, 16);
			}
			
		   // Counts whole 1024-byte blocks by integer division. For example, 3000 bytes give 2.0,
		   // so block 1 shows as 50%.
		   final double totBlocks = (double)(dataToSend.length / 1024);

			// The cast requires the connection to be an HHRSerial. Its streams feed the XModem 1K
			// sender, which is set to 1024-byte blocks.
			HHRSerial serial = (HHRSerial) connection;

			serial.getInputStream();
			serial.getOutputStream();

			HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial
					.getOutputStream());
			xm1k.open();
			xm1k.setProperty("BLOCKSIZE", "1024");
			
			// Only progress is forwarded: the sender's block count becomes a percentage on the
			// caller's monitor.
			xm1k.setMonitor(new ProgressMonitorInterface(){
				public void setCurrent(String status, int current) {
					
					int perc = (int)(current * 100.0 / totBlocks);
					
					monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
				}
				public void setCurrent(String status) {
				}
				@Override
				public boolean isStopped() {
					return false;
				}
			});
			xm1k.getOutputStream().write(dataToSend);
			xm1k.getOutputStream().flush();
			xm1k.close();

			// After a 1 s pause, whatever the device sent back is read, and the upgrade counts as
			// successful.
			Thread.sleep (1000);
			byte []rxBuff = connection.receive ();
			String rxString = new String (rxBuff);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		} finally {
			// Runs whenever the Upgrade2D object was created, on success or failure, to send the
			// start-application command.
			if(upgrader != null) upgrader.start2DAppl ();
		}
	}
	
	/**
	 * A file that cannot be read returns FIRMWARE_DATA_ERROR before any port is used. The port
	 * prefix checks are case sensitive.
	 */
	public static int upgradeFirmware(String port, String fileDFW,boolean withBoot, ProgressMonitorInterface monitor) {

		FirmwareData fwData = null;
		try {
			fwData = new FirmwareData(new File(fileDFW));
		} catch (Exception ex) {
			ex.printStackTrace();
			return FIRMWARE_DATA_ERROR;
		}
		
		if(fwData.linear){

			if (port.startsWith("COM")) {
	
				boolean ok = upgradeCom(monitor, port, fwData,withBoot);
	
				if (!ok)
					return FIRMWARE_UPGRADE_ERROR;
	
			} else if(port.startsWith("USB-HID")){
				
				boolean ok = upgradeHid(monitor, fwData,withBoot);
				
				if (!ok)					return FIRMWARE_UPGRADE_ERROR;
			}
			else{
				return PORT_ERROR;
			}
		}
		else{
			if(!port.startsWith("COM")) return PORT_ERROR;
			
			boolean ok = upgrade2D (
					fwData, port, monitor
			);

			if (!ok)
				return FIRMWARE_UPGRADE_ERROR;
		};
		

		return FIRMWARE_UPGRADE_OK;
	}
	

	/**
	 * Starts upgradeFirmware on a new thread and returns at once. The result code is only printed
	 * to standard output.
	 */
	public static void upgradeFirmwareTask (
			final String port, 
			final String fileDFW,
			final boolean withBoot,
			final ProgressMonitorInterface monitor) {
		Thread upgradeTask = new Thread() {
			public void run() {
				int ret = upgradeFirmware (
						port, fileDFW, withBoot, monitor);
				System.out.println ("upgradeFirmwareTask end: " + ret);
			}
		};
		upgradeTask.start();
	}
	
	/**
	 * Manual run that upgrades the first file on COM1 once with a console monitor, then opens a
	 * connection at 9600 baud. It always ends the JVM through System.exit in finally.
	 */
	public static void main (String []args) throws Exception {
		try{
			ProgressMonitorInterface monitor =  new ProgressMonitorInterface(){

				@Override
				public void setCurrent(String status, int current) {
					System.out.println(status);
				}

				@Override
				public void setCurrent(String status) {  
					System.out.println(status);
				}

				@Override
				public boolean isStopped() {  return false;	}
				};
			
			String[] ports = new String[]{
					"COM1",
					"USB-HID",
			};

			String[] files = new String[]{
					"C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\BugUpgrade2su30\\WCA-0058.dfw",
					"C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\firmware\\HERON D130_1.0.1.dfw",
					"C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\firmware\\GRYPHON D432_1.02.000.dfw",
					"C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\firmware\\LYNX_D632.dfw",
					"C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\firmware\\CATCHER D531 - DLL2220_1.1.0.001.DFW"
			};
			String port = ports[0];
			String file = files[0];
			boolean withBoot = false;
			for(int i = 0; i < 1; i++){
				Upgrade.upgradeFirmware(ports[0], files[0], withBoot, monitor);
				System.out.println("reset device");
				Thread.sleep(1000);
				
				String defConnectionLine = "RS232:COM1:9600:N:8:1";
				Connection connection = Connection.get(defConnectionLine);
			}
		}
		finally{
			System.exit(0);
		}
	}

}
