/*
 * Runs a firmware upgrade on a device attached to a serial or USB-HID port, using the firmware
 * file parsed into FirmwareData. upgradeFirmware picks the path. Linear firmware goes over COM
 * through UpgradeFirmwareLinear or over USB-HID through UpgradeFirmwareHid, and other firmware
 * goes over COM through Upgrade2D plus an XMODEM-1K transfer. Each path checks the monitor's
 * isStopped between steps and returns false to give up, which becomes an integer status code. The
 * HID path shares the static pidHID with a listener fed by UsbHidTask's polling timer.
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
	
	/**
	 * Status codes from upgradeFirmware. FIRMWARE_UPGRADE_ERROR has the same value as
	 * FIRMWARE_DATA_ERROR, so a caller receives 1 both for an unreadable file and for a failed
	 * transfer.
	 */
	static final int FIRMWARE_UPGRADE_OK = 0;
	static final int FIRMWARE_DATA_ERROR = 1;
	static final int PORT_ERROR = 2;
	static final int FIRMWARE_UPGRADE_ERROR = FIRMWARE_DATA_ERROR;
	
	/**
	 * Tries an automatic reset first and a manual one only if no PID came back, then join,
	 * download and end. Returns true when end() says no wait is needed or waitEnd finishes without
	 * a stop request.
	 */
	private static boolean upgradeCom(ProgressMonitorInterface monitor, String port, FirmwareData fwData, boolean withBoot) {

		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
		try {
		    String pid = upgradeFirmware.resetDevice(monitor);
		    if (monitor.isStopped()) return false;
		    if (pid==null) {
		    	pid = upgradeFirmware.resetDeviceManually(monitor);
			    if (monitor.isStopped()) return false;
		    }
		    // A null PID after both reset attempts means no device answered, so nothing is sent.
		    if (pid==null) return false;
		    upgradeFirmware.joinDevice(monitor);
		    if (monitor.isStopped()) return false;
		    upgradeFirmware.upgradeLinearDownload(monitor);
			// The result of end() decides whether the device's completion must still be awaited
			// with waitEnd.
			boolean wait = upgradeFirmware.end();
			if (!wait) return true;
			upgradeFirmware.waitEnd(monitor);
			if (!monitor.isStopped()) return true;
		}
		catch(Exception x) {
			x.printStackTrace();
			// For any exception other than IOException, end() is tried before returning false;
			// errors from it are only printed.
			if(upgradeFirmware!=null && (x instanceof IOException)==false)
				try {upgradeFirmware.end();
					upgradeFirmware.end();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			return false;
		}
		return false;
	}
	
	/**
	 * Written by the listener callbacks on UsbHidTask's timer thread and read by the wait loop in
	 * upgradeHid; null means no HID device is known.
	 */
	private static String pidHID=null;
	
	/**
	 * Installs a listener, resumes polling and waits up to 15 s in 250 ms steps (about 60 checks)
	 * for a PID. Polling is then suspended so the timer tick does nothing while the transfer uses
	 * the device.
	 */
	private static boolean upgradeHid(ProgressMonitorInterface monitor, FirmwareData fwData, boolean withBoot) {
		
		UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
			
			@Override
			public void hidFound(String pid) {
				pidHID=pid;
				
			}
			
			@Override
			public void hidLose() {
				pidHID = null;
				
			}
		});
		usbHidTask.setSuspendFind(false);
		long time=System.currentTimeMillis();
		while (System.currentTimeMillis()-time<15000 && pidHID==null && !monitor.isStopped()) {
			try {
				monitor.setCurrent("wait HID");
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		
		usbHidTask.setSuspendFind(true);
		// Timeout, stop request or device lost before the loop ended: the upgrade is not
		// attempted.
		if (pidHID==null) {
			return false;
		}
		
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
		try {
		    ufHid.joinDevice(monitor);
		    if (monitor.isStopped()) return false;
		    ufHid.upgradeLinearDownload(monitor);
			boolean wait = ufHid.end();
			if (!wait) return true;
			ufHid.waitEnd(monitor);
			if (!monitor.isStopped()) return true;
		}
		catch(Exception x) {
			x.printStackTrace();
			try {ufHid.end();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
		finally {
			// Leaves polling suspended on every exit from the try, including early returns.
			usbHidTask.setSuspendFind(true);
		}
		
		return false;
	}
	
	private static void stopUpgrade(String message) throws Exception {
		throw new SmartException(message);
	}
	
		
	/**
	 * Opens the default connection, refuses USB-COM ports and reads the PID, checking it against
	 * the file when checkPid is set. It then resets the device, automatically or else by retrying
	 * a manual reset for up to 50 s, and sends the image with XMODEM-1K. The finally block calls
	 * start2DAppl whenever Upgrade2D was created, even after a failure.
	 */
	private static boolean upgrade2D(FirmwareData fwData, String port, ProgressMonitorInterface monitor) {
		
		String defConnectionLine = fwData.getDefaultConnectionLine(port);
		Connection connection = null;
		Upgrade2D u = null;
		try {
			connection = Connection.get(defConnectionLine);
			connection.suspendLog(true);
			ConnectionLine.readParamList();
			u = new Upgrade2D(connection, monitor);
			
			boolean isUsb = u.isUsbCom();
			if (isUsb) {
				String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
				// stopUpgrade always throws, so the catch below turns this into a false result.
				stopUpgrade(text);
			}
			
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
			String pid = u.searchPid();
			if (pid==null) {
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}
				
			if (fwData.checkPid) {
				if (!pid.equalsIgnoreCase(fwData.pid)) {
					stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")+" - "+LRes.getString("PID_LABEL")+" "+pid);
				}
			}
			
				
			boolean menuFound = false;
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
			menuFound = u.resetDevice();

			if (!menuFound) {

				if (fwData.isMuseo) {
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
				}
				else {
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				}
				
				long timeS = System.currentTimeMillis();
				while (System.currentTimeMillis() - timeS < 50000
						&& !menuFound
						&& !monitor.isStopped()) {
					menuFound = u.resetDeviceManually();

					Thread.sleep(50);
				}
			}
			if (!menuFound) {
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
				
			u.startUpgrade();

			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			
			// Keeps only hex digits, e.g. "0A 1F\r\n" becomes "0A1F" and gives the bytes 0x0A,
			// 0x1F. An odd final digit is dropped, because the length is halved with integer
			// division and the loop needs two characters.
			fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
			byte[] dataToSend = new byte[fwData.hex.length()/2];
			for (int ii=0; ii+2<=fwData.hex.length(); ii+=2) {
				String b = fwData.hex.substring(ii, ii+2);
				dataToSend[ii/2] = (byte)Integer.parseInt(b, 16);
			}
			// The division is done on ints before widening, e.g. 3000 bytes gives 2.0 blocks.
			double totBlocks = dataToSend.length / 1024;

			HHRSerial serial = (HHRSerial)connection;
			java.io.InputStream is = serial.getInputStream();
			java.io.OutputStream os = serial.getOutputStream();
			HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
			xm1k.open();
			
			xm1k.setProperty("BLOCKSIZE", "1024");
			// Turns the XMODEM block counter into a percentage, e.g. block 5 of 10.0 shows 50%.
			// Its isStopped always returns false, so the outer monitor cannot interrupt the
			// transfer.
			xm1k.setMonitor(new ProgressMonitorInterface() {
				@Override
				public void setCurrent(String status, int current) {
					int perc = (int)(current*100./totBlocks);
					monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL")+": "+perc+"%", current);
				}
				
				@Override
				public void setCurrent(String status) {}
				
				@Override
				public boolean isStopped() {
					return false;
				}
			});
			// The whole image is written through the XMODEM stream, and close() ends the transfer.
			xm1k.getOutputStream().write(dataToSend);
			xm1k.getOutputStream().flush();
			xm1k.close();
			
			// Pauses a second before reading whatever the device sent after the transfer.
			Thread.sleep(1000);
			byte[] rxBuff = connection.receive();
			String rxEnd = new String(rxBuff);
			
		}
		catch(Exception x) {
			x.printStackTrace();
			return false;
		}
		finally {
			if (u!=null) u.start2DAppl();
		}
		
		return true;
		
	}
	
	/*Valori di ritorno : UPGRADE_FIRMWARE_OK = 0; UPGRADE_FIRMWARE_ERROR = 1; PORT_ERROR = 2.*/

	public static int upgradeFirmware(String port, String fileDFW, boolean withBoot, final ProgressMonitorInterface monitor) {
		
		// A file that FirmwareData cannot parse yields 1 before any port is touched.
		FirmwareData fwData = null;
		try {
			fwData = new FirmwareData(new File(fileDFW));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return FIRMWARE_DATA_ERROR;
		}
		
		// Linear firmware accepts ports starting with "COM" or "USB-HID"; other firmware needs
		// "COM". For example, "USB-HID" with non-linear firmware returns PORT_ERROR.
		if (fwData.linear) {
			if (port.startsWith("COM")) {
				boolean ok = upgradeCom(monitor, port, fwData, withBoot);
				if (!ok) return FIRMWARE_UPGRADE_ERROR;
			}
			else if (port.startsWith("USB-HID")) {
				boolean ok = upgradeHid(monitor, fwData, withBoot);
				if (!ok) return FIRMWARE_UPGRADE_ERROR;
			}
			else return PORT_ERROR;
		}
		else {
			if (port.startsWith("COM")==false) return PORT_ERROR;
			boolean ok = upgrade2D(fwData, port, monitor);
			if (!ok) return FIRMWARE_UPGRADE_ERROR;
		}
		
		return FIRMWARE_UPGRADE_OK;
		
	}
	
	/**
	 * Returns at once. The status code is only printed by the thread, so the caller follows
	 * progress through the monitor alone.
	 */
	public static void upgradeFirmwareTask(final String port, final String fileDFW, 
			final boolean withBoot, final ProgressMonitorInterface monitor) {
		Thread upgradeTask = new Thread() {@Override
			public void run() {
				int ret = upgradeFirmware(port, fileDFW, withBoot, monitor);
				System.out.println("upgradeFirmwareTask end: "+ret);
			}
		};
		
		upgradeTask.start();
		
	}

	/**
	 * Starts two upgrades at the same time, on COM1 and on USB-HID, with a console monitor that
	 * never asks to stop.
	 */
	public static void main(String args[]) {
		
		ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
			public void setCurrent(String status, int current) {
				System.out.println(status);
			}
			
			public void setCurrent(String status) {
				System.out.println(status);
			}
			
			public boolean isStopped() {
				return false;
			}
		};
		
		String ports[] = {"COM1", "USB-HID"};
		String files[] = {	"C:\\Documents and Settings\\operatore\\Documenti\\Aladdin\\firmware\\HERON D130_1.0.1.dfw",
													"C:\\Documents and Settings\\operatore\\Documenti\\Aladdin\\firmware\\GRYPHON D432_1.02.000.dfw",
													"C:\\Documents and Settings\\operatore\\Documenti\\Aladdin\\firmware\\LYNX_D632.dfw",
													"C:\\Documents and Settings\\operatore\\Documenti\\Aladdin\\firmware\\CATCHER D531 - DLL2220_1.1.0.001.DFW"
		};
		String port = ports[1];
		String file = files[0];
		boolean withBoot = false; 
		upgradeFirmwareTask(ports[0], files[3], withBoot, monitor);
		upgradeFirmwareTask(ports[1], files[0], withBoot, monitor);
		
	}

}
