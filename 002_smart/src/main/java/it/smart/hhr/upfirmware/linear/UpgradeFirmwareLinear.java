/*
 * Runs a firmware upgrade and reports progress and status text through the monitor. resetDevice
 * opens the connection, builds an UpgradeFirmwareLinearTask and polls until the device reports a
 * PID, and resetDeviceManually keeps polling while the user resets the device by hand. joinDevice
 * checks that PID against FirmwareData, either directly or through a cradle join handshake, and
 * then raises the link speed. upgradeLinearDownload streams boot and application hex pages block
 * by block, and end and waitEnd close the session and wait for the flash write. The uf and pid
 * fields are set only by resetDevice, so it must run before any other step; failures surface as a
 * thrown SmartException carrying a localized message.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;
import it.smart.util.SmartUtil;

import java.util.Iterator;

import org.apache.log4j.Category;

public class UpgradeFirmwareLinear {
    /**
     * Return codes of waitEnd: flash written, stopped from the monitor, or timed out.
     */
    public static final int WRITE_FLASH_OK = 0;
    public static final int WRITE_FLASH_STOP_BY_USER = 1;
    public static final int WRITE_FLASH_TIMEOUT = 2;
    static Category log = Category.getInstance(UpgradeFirmwareLinear.class.getName());
    Connection connection;
    FirmwareData fwData;
    String port;
    /**
     * Created by resetDevice; every later step sends through this task.
     */
    UpgradeFirmwareLinearTask uf = null;
    /**
     * Stays null until a device answers, and nothing clears it, so a second resetDevice call skips
     * its polling loop and returns the stored PID at once.
     */
    String pid = null;

    public UpgradeFirmwareLinear(String port, FirmwareData fwData) {
        this.port = port;
        this.fwData = fwData;
    }

    /**
     * Always throws, so statements after a call to it never run.
     */
    private void stopUpgrade(String message) throws Exception {
        throw new SmartException(message);
    }

    /**
     * Counts blocks only for the parts that upgradeLinearDownload will actually send, because both
     * check the same sendApplication and sendBoot flags.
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

    public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect) throws Exception {
        return this.resetDevice(monitor, skipAutodetect, true);
    }

    /**
     * For a port starting with RS232, the port string is already the full connection line and only
     * the default line is looked up by its port name. For any other port, both lines come from the
     * FirmwareData defaults. When withReset is false on a Museo device, the line is switched to
     * the Museo service line.
     */
    public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect, boolean withReset) throws Exception {
        String deviceConnectionLine;
        String defaultConnectionLine;
        if (this.port.startsWith("RS232")) {
            deviceConnectionLine = this.port;
            String p = ConnectionLine.getPortName(deviceConnectionLine);
            defaultConnectionLine = this.fwData.getDefaultConnectionLine(p);
        } else {
            deviceConnectionLine = this.fwData.getDefaultConnectionLine(this.port);
            defaultConnectionLine = this.fwData.getDefaultConnectionLine(this.port);
            if (!withReset && this.fwData.isMuseo) {
                deviceConnectionLine = ConnectionLine.setMuseoService(deviceConnectionLine);
            }
        }
        this.connection = Connection.get(deviceConnectionLine);
        this.connection.suspendLog(true);
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEARCH_DEVICE_SPEED_LABEL"));
        // The task probes the device's speed here unless skipAutodetect is set, so this call can
        // take a while.
        this.uf = new UpgradeFirmwareLinearTask(this.connection, this.fwData.isMuseo, false, skipAutodetect);
        if (this.port.startsWith("RS232")) {
            // The task's non-Museo reset switches back to this line after sending RESET, so an
            // RS232 device returns to the FirmwareData default rather than the line given as port.
            this.uf.defConnectionLine = defaultConnectionLine;
        }
        this.uf.setTimeout(this.fwData.timeout);
        // Without a reset no polling happens, and the stored pid, which may be null, is returned.
        if (!withReset) {
            return this.pid;
        }
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
        long time = System.currentTimeMillis();
        // Repeats reset-then-poll for up to 10 s. Each round makes up to 25 getPID calls about 25
        // ms apart, plus each call's own wait.
        while (System.currentTimeMillis() - time < 10000L && this.pid == null && !monitor.isStopped()) {
            this.uf.resetDevice();
            if (this.port.startsWith("RS232")) {
                // On RS232 only the first round may stop after one poll; later rounds poll the
                // full 25 times.
                skipAutodetect = false;
            }
            for (int j = 0; j < 25 && this.pid == null; j++) {
                this.pid = this.uf.getPID();
                Thread.sleep(25);
                System.out.println("receive pid: " + this.pid);
                if (skipAutodetect) {
                    break;
                }
            }
        }
        return this.pid;
    }

    public String resetDevice(ProgressMonitorInterface monitor) throws Exception {
        return this.resetDevice(monitor, false);
    }

    /**
     * Requires resetDevice to have created uf. Polls every 50 ms for up to 50 s, or until a PID
     * arrives or the user stops.
     */
    public String resetDeviceManually(ProgressMonitorInterface monitor) throws Exception {
        if (this.fwData.isMuseo) {
            monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
        } else {
            monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
        }
        long timeS = System.currentTimeMillis();
        while (System.currentTimeMillis() - timeS < 50000L && this.pid == null && !monitor.isStopped()) {
            this.pid = this.uf.getPID();
            Thread.sleep(50);
        }
        return this.pid;
    }

    public void joinDevice(ProgressMonitorInterface monitor) throws Exception {
        log.debug("check pid : " + this.fwData.checkPid);
        if (!this.fwData.byCradle) {
            // Without a cradle, the PID is compared case-insensitively with the expected one, and
            // only when checkPid is set.
            if (this.fwData.checkPid && !this.pid.equalsIgnoreCase(this.fwData.pid)) {
                this.stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + this.pid);
            }
        } else {
            // With a cradle and checkPid false, any PID is accepted. Otherwise it must exactly
            // match one entry of validPidCradle, which is case-sensitive.
            boolean ok = !this.fwData.checkPid;
            for (int pidIndex = 0; pidIndex < this.fwData.validPidCradle.length && !ok; pidIndex++) {
                if (this.fwData.validPidCradle[pidIndex].equals(this.pid)) {
                    ok = true;
                }
            }
            if (!ok) {
                this.stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + this.pid);
            }
            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL"));
            ok = false;
            // Asks the cradle to join the device with the firmware's expected PID, not with the
            // cradle's own PID.
            this.uf.join(this.fwData.pid);
            long time = System.currentTimeMillis();
            // 86,400,000 ms is 24 hours, so in practice the loop ends on an answer or a user stop.
            long timeout = 86400000;
            while (System.currentTimeMillis() - time < timeout && !ok && !monitor.isStopped()) {
                Thread.sleep(5);
                byte[] b = this.uf.receiveFromGunByCradle();
                if (b == null) {
                    continue;
                }
                log.debug("join answer: " + SmartUtil.bytesToHex(b));
                // Byte 1 of the reply is the answer code. 6 accepts, 21 accepts only when checkPid
                // is off, 33 and 34 only update the status and keep waiting, and 35 or any other
                // code aborts.
                byte answer = b[1];
                switch (answer) {
                    case 6:
                        ok = true;
                        break;
                    case 21:
                        if (this.fwData.checkPid) {
                            this.stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                            break;
                        }
                        ok = true;
                        break;
                    case 33:
                        monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
                        break;
                    case 34:
                        monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
                        break;
                    case 35:
                        this.stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
                        break;
                    default:
                        this.stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
                        break;
                }
            }
            // Reached when the user stopped before an accepting answer arrived.
            if (!ok) {
                this.stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }
        }
        // Museo devices keep their current speed.
        if (!this.fwData.isMuseo) {
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
            this.uf.setMaxSpeed(this.fwData.maxSpeed);
        }
    }

    public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), 0);
        // An extra boot block is sent before everything else, and only when both the boot and the
        // signature are requested.
        if (this.fwData.sendBoot && this.fwData.sendSignature) {
            boolean ok = this.uf.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
            if (!ok) {
                this.stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
            }
        }
        // The application is always sent before the boot part.
        if (this.fwData.sendApplication) {
            System.out.println("upgrade firmare: send application");
            this.sendApplication(monitor);
        }
        if (this.fwData.sendBoot) {
            System.out.println("upgrade firmare: send boot");
            this.sendBoot(monitor);
        }
    }

    /**
     * Same as sendApplication apart from the page list and the label. totPage counts the hex pages
     * of the current FirmwarePage, so the page counter shown restarts for each FirmwarePage.
     */
    private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
        String bootS = LRes.getString("UPGRADE_BOOT");
        Iterator ip = this.fwData.getFirmwareBootPageList().iterator();
        while (ip.hasNext()) {
            FirmwarePage fp = (FirmwarePage) ip.next();
            int totPage = fp.getHPages().size();
            Iterator it1 = fp.getHPages().iterator();
            while (it1.hasNext()) {
                HexPage hp = (HexPage) it1.next();
                this.sendHexPage(monitor, bootS, hp, totPage);
            }
        }
    }

    private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
        String applS = LRes.getString("UPGRADE_APPLICATION");
        Iterator ip = this.fwData.getFirmwareApplicationPageList().iterator();
        while (ip.hasNext()) {
            FirmwarePage fp = (FirmwarePage) ip.next();
            int totPage = fp.getHPages().size();
            Iterator it1 = fp.getHPages().iterator();
            while (it1.hasNext()) {
                HexPage hp = (HexPage) it1.next();
                this.sendHexPage(monitor, applS, hp, totPage);
            }
        }
    }

    /**
     * Sends blocks in order until the block marked last has gone out. Each block already gets up
     * to three attempts inside sendData, and a final failure aborts the upgrade and names the
     * block number. The percentage is block number over block count, for example block 5 of 20
     * shows 25%.
     */
    private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage, int totPage) throws Exception {
        int numBlock = hPage.getNumBlock();
        hPage.resetHexhBlock();
        HexBlock hBlock = null;
        String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");
        do {
            hBlock = hPage.getNextHexBlock();
            int perc = (int)((double)hBlock.numBlock * 100.0 / (double)numBlock);
            monitor.setCurrent("<html>" + UPGRADE_DONT_REMOVE_CABLE + "<br>" + labelS + " " + LRes.getString("UPGRADE_PAGE") + " " + hPage.getNumPage() + "/" + totPage + ": " + perc + "%" + "</html>", hBlock.numBlock);
            boolean ok = this.uf.sendData(hBlock.address, hBlock.data);
            if (!ok) {
                this.stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame " + hBlock.numBlock);
            }
            if (!hBlock.last) continue;
            break;
        } while (true);
    }

    /**
     * Returns true while the device reports that it is still writing flash. In that case the
     * connection stays open so waitEnd can read the completion signal.
     */
    public boolean end() throws Exception {
        boolean wait = this.uf.end();
        if (!wait && this.connection.isOpen()) {
            this.connection.close();
        }
        return wait;
    }

    /**
     * Polls every 250 ms. Any received bytes count as success, checked before the stop flag. The
     * timeout comes from the timeout_wait_flash_write setting, which defaults to 40000 ms.
     */
    public int waitEnd(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
        long time = System.currentTimeMillis();
        long timeout = ARes.getInt("timeout_wait_flash_write", 40000);
        System.out.println("timeout write flash: " + timeout);
        while (System.currentTimeMillis() - time < timeout) {
            if (this.uf.receiveEnd()) {
                System.out.println("write flash ok");
                return 0;
            }
            if (monitor.isStopped()) {
                System.out.println("stop by user");
                return 1;
            }
            Thread.sleep(250);
        }
        System.out.println("timeout");
        return 2;
    }

    public static void main(String[] args) {
    }
}
