/*
 * Upgrades device firmware from a DFW file. upgradeFirmware loads the file into a FirmwareData
 * object, sets its three send/check flags, and then picks a path from fwData.linear and the port
 * name prefix. Linear firmware on COM/RS232 goes to upgradeCom, linear firmware on USB-HID goes to
 * upgradeHid, and 2D firmware goes to upgrade2D, but only on COM/RS232. Each path returns a
 * boolean that is mapped to one of the int result codes. The caller's monitor receives status
 * text, and its isStopped() is checked between steps so that a stop request ends the path with
 * false.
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

import org.apache.log4j.Category;

public class Upgrade {
    /**
     * These are the result codes of upgradeFirmware. Any path helper returning false becomes
     * FIRMWARE_UPGRADE_ERROR.
     */
    public static final int FIRMWARE_UPGRADE_OK = 0;
    public static final int FIRMWARE_DATA_ERROR = 1;
    public static final int PORT_ERROR= 2;
    public static final int FIRMWARE_UPGRADE_ERROR= 3;
    static Category log = Category.getInstance(Upgrade.class.getName());

    /**
     * Runs the linear serial sequence in this order: reset, join, download, end, then an optional
     * wait. It returns true only when the download completes and any wait returns 0. A stop
     * request, a missing PID or an exception gives false.
     */
    private static boolean upgradeCom(ProgressMonitorInterface monitor, String port, FirmwareData fwData) {
        UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
        try {
            String pid = upgradeFirmware.resetDevice(monitor);
            if (monitor.isStopped())
                return false;
            // On non-RS232 ports the user is asked to restart the device by hand when the
            // automatic reset reads no PID. On RS232 ports a null PID falls straight to the
            // failure check below.
            if (!port.startsWith("RS232") && pid == null) {
                // P3 - linear - usb - restart manuale
                pid = upgradeFirmware.resetDeviceManually(monitor);
                if (monitor.isStopped())
                    return false;
            }
            if (pid == null) {
                return false;
            }
            upgradeFirmware.joinDevice(monitor);
            if (monitor.isStopped())
                return false;
            upgradeFirmware.upgradeLinearDownload(monitor);
            // end() reports whether the device still needs to be waited on. false means the
            // upgrade is already finished.
            boolean wait = upgradeFirmware.end();
            if (!wait)
                return true;
            int result = upgradeFirmware.waitEnd(monitor);
            if (result == 0)
                return true;
            else
                return false;
        } catch (Exception x) {
            x.printStackTrace();
            // IOExceptions skip this cleanup. Any other exception tries to end the device session,
            // and errors during cleanup are only printed.
            if (upgradeFirmware != null && !(x instanceof IOException)) {
                try {
                    upgradeFirmware.end();
                    upgradeFirmware.end();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Shared between the discovery callback, which writes it, and the polling loop in upgradeHid,
     * which reads it. Each call resets it first so that a PID left over from an earlier run is not
     * taken as a new device.
     */
    private static String pidHID = null;

    private static boolean upgradeHid(ProgressMonitorInterface monitor, FirmwareData fwData) {
        pidHID = null;
        UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
            public void hidFound(String pid) {
                log.debug("hidFound: " + pid);
                Upgrade.pidHID = pid;
            }

            public void hidLose() {
                log.debug("hidLose");
                Upgrade.pidHID = null;
            }
        });
        // Enables HID discovery, then polls every 250 ms for at most 15000 ms, which is about 60
        // polls. The loop ends early when a PID arrives or the monitor is stopped.
        usbHidTask.setSuspendFind(false);
        long time = System.currentTimeMillis();
        while (System.currentTimeMillis() - time < 15000 && pidHID == null && !monitor.isStopped()) {
            try {
                monitor.setCurrent("wait HID");
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        // Discovery is suspended again before the check. A null PID here means a timeout or a
        // stop, so the upgrade fails.
        usbHidTask.setSuspendFind(true);
        if (pidHID == null)
            return false;

        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
        try {
            ufHid.joinDevice(monitor);
            if (monitor.isStopped())
                return false;
            ufHid.upgradeLinearDownload(monitor);
            boolean wait = ufHid.end();
            // The result of waitEnd is not checked. Only a stop request during the wait turns the
            // outcome into false.
            if (wait) {
                ufHid.waitEnd(monitor);
                if (monitor.isStopped())
                    return false;
            }
            // Discovery is re-enabled before returning, but the finally block then runs and ends
            // the task and suspends discovery again.
            usbHidTask.setSuspendFind(false);
            return true;
        } catch (Exception x) {
            x.printStackTrace();
            try {
                ufHid.end();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }finally{
            try {
                usbHidTask.end();
                usbHidTask.setSuspendFind(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }            
        }
        return false;
    }

    /**
     * The thrown SmartException is caught by upgrade2D's catch block, so the message is printed
     * and upgrade2D returns false.
     */
    private static void stopUpgrade(String message) throws Exception {
        throw new SmartException(message);
    }

    private static boolean upgrade2D(FirmwareData fwData, String port,
		ProgressMonitorInterface monitor) {
        // RS232 ports are used as given. Any other port name is mapped to a connection line by the
        // firmware data.
        String defConnectionLine = port.startsWith("RS232") ? port : fwData.getDefaultConnectionLine(port);
        Connection connection = null;
        Upgrade2D u = null;
        try {
        	connection = Connection.get(defConnectionLine);        	
			((it.smart.hhr.connection.Connection)connection).suspendLog(true);

			ConnectionLine.readParamList();
			boolean isUsb;
			u = new Upgrade2D(connection,monitor);
			
			// A USB virtual COM port is rejected with a localized error that includes the port
			// name.
			isUsb = u.isUsbCom();
			if (isUsb) {
				String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
				Upgrade.stopUpgrade(text);
			}
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
			String pid = u.searchPid();
			if (pid == null)
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			// The PID is compared only when checkPid is set, and the comparison ignores case.
			if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
				Upgrade.stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL")
						+ " " + pid);
			}
			boolean menuFound = false;
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
			// If the automatic reset does not reach the menu, the user is prompted and
			// resetDeviceManually is polled every 50 ms for up to 50000 ms or until a stop.
			menuFound = u.resetDevice();
			if (!menuFound) {
				// P2 - parse2d - usb - restart manuale
				if (fwData.isMuseo)
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
				else
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				long timeS = System.currentTimeMillis();
				while (System.currentTimeMillis() - timeS < 50000 && !menuFound && !monitor.isStopped()) {
					menuFound = u.resetDeviceManually();
					Thread.sleep(50);
				}
			}
			if (!menuFound)
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			u.startUpgrade();
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

			// Strips every non-hex character from fwData.hex, overwriting the field, and then
			// parses pairs of hex digits into bytes. For example "0A FF" becomes "0AFF", which
			// gives {0x0A, (byte)0xFF}. A trailing odd digit is dropped: a length of 5 gives a
			// 2-byte array, filled at ii = 0 and 2.
			fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
			byte[] dataToSend = new byte[fwData.hex.length() / 2];			
			for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
				String b = fwData.hex.substring(ii, ii + 2);
				dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
			}
			// The division is done on ints before widening. For example, 2500 bytes gives 2.0, and
			// the progress percent is then current * 100 / 2.
			final double totBlocks = dataToSend.length / 1024;
			HHRSerial serial = ((HHRSerial) connection);
			serial.getInputStream();
			serial.getOutputStream();
			// Sends the bytes with XModem-1K over the connection's raw streams. The cast requires
			// the connection to be an HHRSerial.
			HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
			xm1k.open();
			xm1k.setProperty("BLOCKSIZE", "1024");
			// This adapter turns the block count into a percentage on the caller's monitor. Its
			// isStopped returns false, so a user stop does not reach the transfer.
			xm1k.setMonitor(new ProgressMonitorInterface() {
				public void setCurrent(String status, int current) {
					int perc = (int) (current * 100.0 / totBlocks);
					monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
				}

				public void setCurrent(String status) {
				}

				public boolean isStopped() {
					return false;
				}
			});
			// Writes the whole image, flushes and closes the transfer, then waits 1000 ms before
			// reading the device's reply.
			xm1k.getOutputStream().write(dataToSend);
			xm1k.getOutputStream().flush();
			xm1k.close();
			Thread.sleep(1000);
			byte rxBuff[] = connection.receive();
			String s = new String(rxBuff);
			return true;
        }catch(Exception x){
        	x.printStackTrace();
        	return false;
        }finally{
            // Runs after both success and failure, as long as the Upgrade2D object was created, so
            // the device is sent back to its application.
            if (u != null)
                u.start2DAppl();
        }
	}

    /**
     * 
     * @param port "COM1"
     * @param fileDFW "C:\\firmware\\dbbacser.dfw"
     * @param withApplicatrion true|false
     * @param withBoot true|false
     * @param checkPid true|false
     * @param monitor 
     * @return Upgrade.FIRMWARE_UPGRADE_OK = 0; FIRMWARE_DATA_ERROR = 1; PORT_ERROR= 2; FIRMWARE_UPGRADE_ERROR= 3;
     */
    public static int upgradeFirmware(String port, String fileDFW, boolean withApplicatrion, boolean withBoot, boolean checkPid,
        ProgressMonitorInterface monitor) {
        System.out.println("upgrade firmware on port " + port + ": application " + withApplicatrion + ", boot " + withBoot);
        FirmwareData fwData = null;
        try {
            // Any error while loading the DFW file returns FIRMWARE_DATA_ERROR before the port is
            // looked at.
            fwData = new FirmwareData(new File(fileDFW));
            fwData.sendApplication = withApplicatrion;
            fwData.sendBoot=withBoot;
            fwData.checkPid=checkPid;
        } catch (Exception ex) {
            ex.printStackTrace();
            return FIRMWARE_DATA_ERROR;
        }
        if (fwData.linear) {
            if (port.startsWith("COM") || port.startsWith("RS232")) {
                // P0 - linear - com
                boolean ok = upgradeCom( monitor, port, fwData);
                if (!ok)
                    return FIRMWARE_UPGRADE_ERROR;
            } else if (port.startsWith("USB-HID")) {
                // P1 - linear - usb - restart automatico
                boolean ok = upgradeHid(monitor, fwData);
                if (!ok)
                    return FIRMWARE_UPGRADE_ERROR;
            } else
                return PORT_ERROR;
        } else // 2d
        {
            // 2D firmware is only supported on COM or RS232 ports. Any other port name gives
            // PORT_ERROR.
            if (!port.startsWith("COM") && !port.startsWith("RS232")) {
                return PORT_ERROR;
            } else {
        		boolean ok = upgrade2D(fwData, port,monitor);
        		if (!ok) {        			
        			return FIRMWARE_UPGRADE_ERROR;
        		}
            }
        }
		return FIRMWARE_UPGRADE_OK;
	}
    
    public static void upgradeFirmwareTask(final String port, final String fileDFW, final boolean withApplication, final boolean withBoot, final boolean checkPid,
            final ProgressMonitorInterface monitor) {
        
        // Runs the upgrade on a new thread and returns at once. The result code is only printed,
        // so the caller must follow progress through the monitor.
        Thread upgradeTask = new Thread() {
            public void run() {
        		int ret = Upgrade.upgradeFirmware(port, fileDFW, withApplication, withBoot, checkPid, monitor);
        		System.out.println("upgradeFirmwareTask end: " + ret);
            }
        };
        upgradeTask.start();
    }

    /**
     * Manual test driver: upgrades through the first port three times with a 1 s pause between
     * runs. The finally block exits the JVM even if a run throws.
     */
    public static void main(String[] args) throws Exception {
        try {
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
            String[] ports = new String[] { "COM1",  "USB-HID" };
            String file =  "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\testDfw\\WCA-0254.dfw";
            boolean withApplication=false;
            boolean withBoot=false;
            boolean checkPid=true;
            for (int i = 0; i < 3; i++) {
            	upgradeFirmware(ports[0], file, withApplication, withBoot, checkPid, monitor);
                        System.out.println("reset device");
                        Thread.sleep(1000);
            }
        } finally {
            System.exit(0);
        }
    }
}
