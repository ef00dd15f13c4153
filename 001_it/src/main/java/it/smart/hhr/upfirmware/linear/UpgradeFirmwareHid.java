/*
 * Drives a firmware upgrade over a USB HID link by combining FirmwareData settings with UsbHidTask
 * calls. joinDevice checks the reported PID and, for a cradle, joins the target and waits for its
 * reply; upgradeLinearDownload then sends the optional boot signature block, the application pages
 * and the boot pages in that order; end, startApp and waitEnd finish the session. Each failure
 * detected here goes through stopUpgrade, which throws SmartException with a localized message.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.util.Iterator;

import org.apache.log4j.Category;

public class UpgradeFirmwareHid {
    static Category log = Category.getInstance(UpgradeFirmwareHid.class.getName());
    private FirmwareData fwData;
    UsbHidTask usbHidTask;

    public UpgradeFirmwareHid(FirmwareData fwData, UsbHidTask usbHidTask) {
        this.fwData = fwData;
        this.usbHidTask = usbHidTask;
    }

    /**
     * Always throws, so code after a call to it in the callers never runs for that failure.
     */
    private void stopUpgrade(String message) throws Exception {
        throw new SmartException(message);
    }

    /**
     * Counts blocks only for the parts that will be sent, e.g. application 120 and boot 30 with
     * both flags set gives 150.
     */
    public int getNumBlock() {
        int n = 0;
        if (fwData.sendApplication) {
            n += fwData.getApplicationNumBlock();
        }
        if (fwData.sendBoot) {
            n += fwData.getBootNumBlock();
        }
        return n;
    }

    public void joinDevice(ProgressMonitorInterface monitor) throws Exception {
        boolean ok = false;
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
        String pidHID = usbHidTask.getPidHID();
        // A null PID skips all checks; for a direct link the PID is compared ignoring case and
        // only when checkPid is set, while a cradle PID must match one entry of validPidCradle
        // exactly.
        if (pidHID != null) {
            if (!fwData.byCradle) {
                if (fwData.checkPid) {
                    if (!pidHID.equalsIgnoreCase(fwData.pid)) {
                        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString(
                                "PID_LABEL") + " " + pidHID);
                    }
                }
            } else {
                for (int pi = 0; pi < fwData.validPidCradle.length && !ok; pi++) {
                    if (fwData.validPidCradle[pi].equals(pidHID)) {
                        ok = true;
                    }
                }
                if (!ok) {
                    stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString(
                            "PID_LABEL") + " " + pidHID);
                }
            }
        }
        if (fwData.byCradle) {
            usbHidTask.join(fwData.pid);
            ok = false;
            long time = System.currentTimeMillis();
            // Waits up to 35 seconds for the join reply, ending early on acceptance or when the
            // user stops the monitor; a stop leaves ok false and so ends in an error.
            while ((System.currentTimeMillis() - time) < 35000 && !ok && !monitor.isStopped()) {
                String rx = usbHidTask.readData();
                if (rx != null) {
                    // The answer code is the second hex byte of the reply string, characters 2 and
                    // 3, e.g. "0006..." gives 6.
                    String b = rx.substring(2, 4);
                    byte answer = (byte) Integer.parseInt(b, 16);
                    switch (answer) {
                    // 6 and 21 are the ACK and NAK values used by DeviceFrame; 0x21 and 0x22 only
                    // update the monitor and keep waiting, and any other code aborts.
                    case 6:
                        ok = true;
                        break;
                    case 21:
                        stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                        break;
                    case '!':
                        monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
                        break;
                    case '"':
                        monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
                        break;
                    case '#':
                        stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
                        break;
                    default:
                        stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
                        break;
                    }
                }
            }
            if (!ok) {
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }
        }
    }

    public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
        boolean ok;
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), 0);
        // The boot signature block is sent before anything else, and only when boot pages are also
        // being sent.
        if (fwData.sendBoot && fwData.sendSignature) {
            ok = usbHidTask.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
            if (!ok) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
            }
        }
        if (fwData.sendApplication) {
            sendApplication(monitor);
        }
        if (fwData.sendBoot) {
            sendBoot(monitor);
        }
    }

    private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
        String bootS = LRes.getString("UPGRADE_BOOT");
        for (Iterator ip = fwData.getFirmwareBootPageList().iterator(); ip.hasNext();) {
            FirmwarePage fp = (FirmwarePage) ip.next();
            for (Iterator it1 = fp.getHPages().iterator(); it1.hasNext();) {
                HexPage hp = (HexPage) it1.next();
                sendHexPage(monitor, bootS, hp);
            }
        }
    }

    private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
        String applS = LRes.getString("UPGRADE_APPLICATION");
        for (Iterator ip = fwData.getFirmwareApplicationPageList().iterator(); ip.hasNext();) {
            FirmwarePage fp = (FirmwarePage) ip.next();
            for (Iterator it1 = fp.getHPages().iterator(); it1.hasNext();) {
                HexPage hp = (HexPage) it1.next();
                sendHexPage(monitor, applS, hp);
            }
        }
    }

    private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage) throws Exception {
        int numBlock = hPage.getNumBlock();
        HexBlock hBlock = null;
        // Sends at least one block and stops after the block flagged last, so the page's own block
        // order decides what is sent.
        do {
            boolean ok;
            hBlock = hPage.getNextHexBlock();
            // Percent of the page sent so far, e.g. block 15 of 60 gives 25.
            int perc = (int) (hBlock.numBlock * 100.0 / numBlock);
            monitor.setCurrent("[" + hPage.getNumPage() + "] " + labelS + " " + LRes.getString(
                    "UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", hBlock.numBlock);
            ok = usbHidTask.sendData(hBlock.address, hBlock.data);
            if (!ok) {
                stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame " + hBlock.numBlock);
            }
        } while (!hBlock.last);
    }

    public boolean end() throws Exception {
        return usbHidTask.end();
    }

    public boolean startApp() throws Exception {
        return usbHidTask.startApp();
    }

    public void waitEnd(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
        long time = System.currentTimeMillis();
        // Polls every 250 ms for up to 40 seconds; a timeout or a user stop returns normally
        // without reporting failure.
        while ((System.currentTimeMillis() - time) < 40000) {
            if (usbHidTask.receiveEnd() || monitor.isStopped()) {
                break;
            }
            Thread.sleep(250);
        }
    }
}
