package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;
import it.smart.util.SmartUtil;

import org.apache.log4j.Category;

/** this is the interface between the UI and the UpgradeFirmwareLinearTask */
public class UpgradeFirmwareLinear {
	/** the category */
	static Category log = Category.getInstance(UpgradeFirmwareLinear.class.getName());

	/** the connection used */
	Connection connection;

	/** the firmware data */
	FirmwareData fwData;

	/** the port used */
	String port;

	/** UpgradeFirmwareLinearTask class */
	UpgradeFirmwareLinearTask uf = null;

	/** the pid */
	String pid = null;

	/**
	 * basic constructor
	 * 
	 * @param port
	 *            the port used
	 * @param fwData
	 *            the data for upgrade
	 */
	public UpgradeFirmwareLinear(String port, FirmwareData fwData) {
		this.port = port;
		this.fwData = fwData;
	}

	// --------------------------------
	// ==== private ====
	// --------------------------------

	/**
	 * Throw an exception with <b>msg</b>
	 * 
	 * @param msg
	 *            the message text
	 */
	private void stopUpgrade(String msg) throws Exception {
		throw new SmartException(msg);
	}

	/**
	 * Send by Boot
	 * 
	 * @throws Exception
	 * @param monitor
	 *            interface for change % of progression status
	 */
	private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
		String bootS = LRes.getString("UPGRADE_BOOT");
		for (java.util.Iterator i = fwData.getFirmwareBootPageList().iterator(); i.hasNext();) {
			FirmwarePage page = (FirmwarePage) i.next();
			for (java.util.Iterator j = page.getHPages().iterator(); j.hasNext();) {
				HexPage hexPage = (HexPage) j.next();
				sendHexPage(monitor, bootS, hexPage);
			}
		}
	}

	/**
	 * Send by Application
	 * 
	 * @throws Exception
	 * @param monitor
	 *            interface for change % of progression status
	 */
	private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
		String applS = LRes.getString("UPGRADE_APPLICATION");
		for (java.util.Iterator i = fwData.getFirmwareApplicationPageList().iterator(); i.hasNext();) {
			FirmwarePage page = (FirmwarePage) i.next();
			for (java.util.Iterator j = page.getHPages().iterator(); j.hasNext();) {
				HexPage hexPage = (HexPage) j.next();
				sendHexPage(monitor, applS, hexPage);
			}
		}
	}

	/**
	 * send the hex page
	 * 
	 * @param monitor
	 *            interface for change % of progression status
	 * @param labelS
	 *            the message to display
	 * @param hPage
	 *            the page for send
	 * @throws Exception
	 */
	private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage) throws Exception {
		int numBlock = hPage.getNumBlock();
		hPage.resetHexhBlock();
		HexBlock hBlock = null;
		// The loop runs at least once and stops only on a block flagged last, so getNextHexBlock
		// must hand back such a block before the page runs out. The reset before the loop restarts
		// the page's own cursor, which allows the same page to be sent again.
		do {
			hBlock = hPage.getNextHexBlock();
			// hBlock.numBlock is used as a position out of numBlock, so the block on a page with
			// 40 blocks at numBlock 10 shows 25%. A page with zero blocks divides by zero in
			// double arithmetic, and the cast turns the result into Integer.MAX_VALUE or 0 rather
			// than throwing.
			int perc = (int) (hBlock.numBlock * 100.0 / numBlock);
			monitor.setCurrent("[" + hPage.getNumPage() + "] " + labelS + " "
					+ LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", hBlock.numBlock);
			// sendData already tries up to three times, so false here means every attempt failed.
			// The upgrade aborts and names the failing block number.
			boolean ok = uf.sendData(hBlock.address, hBlock.data);
			if (!ok)
				stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame "
						+ hBlock.numBlock);
		} while (!hBlock.last);
	}

	// --------------------------------
	// ==== public ====
	// --------------------------------

	/**
	 * get the number of block to send
	 * 
	 * @return the number of block to send
	 */
	public int getNumBlock() {
		int n = 0;
		// The total must count exactly the pages that upgradeLinearDownload sends, so it follows
		// the same sendApplication and sendBoot flags.
		if (fwData.sendApplication) {
			n += fwData.getApplicationNumBlock();
		}
		if (fwData.sendBoot) {
			n += fwData.getBootNumBlock();
		}
		return n;
	}

	/**
	 * resets the device
	 * 
	 * @param monitor
	 *            interface for change % of progression status
	 * @return the pid
	 * @throws Exception
	 */
	public String resetDevice(ProgressMonitorInterface monitor) throws Exception {
		String defConnectionLine = fwData.getDefaultConnectionLine(port);
		connection = Connection.get(defConnectionLine);
		connection.suspendLog(true);
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEARCH_DEVICE_SPEED_LABEL"));
		uf = new UpgradeFirmwareLinearTask(connection, fwData.isMuseo, false);
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
		long time = System.currentTimeMillis();
		// Each outer pass resets the device and then polls up to 250 times. Every poll sleeps at
		// least 25 ms plus the 2 ms inside getPID, so the inner loop by itself can run past the 5
		// s bound, which is checked only between resets.
		while (System.currentTimeMillis() - time < (5 * 1000) && pid == null && !monitor.isStopped()) {
			uf.resetDevice();
			for (int j = 0; j < 250 && pid == null; j++) {
				pid = uf.getPID();
				Thread.sleep(25);
				log.debug("pid: " + pid);
			}
		}
		// Null means no PID arrived before the time ran out or the user stopped, and the caller
		// may then fall back to resetDeviceManually.
		return pid;
	}

	/**
	 * check the completion of the manual restart of power-on
	 * 
	 * @param monitor
	 *            interface for change % of progression status
	 * @return the pid
	 * @throws Exception
	 */
	public String resetDeviceManually(ProgressMonitorInterface monitor) throws Exception {
		if (fwData.isMuseo)
			monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
		else
			monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
		long timeS = System.currentTimeMillis();
		// This polls for up to 50 s while the user cycles power. It relies on uf being set by
		// resetDevice, and it keeps any pid already found.
		while (System.currentTimeMillis() - timeS < (50 * 1000) && pid == null && !monitor.isStopped()) {
			pid = uf.getPID();
			Thread.sleep(50);
		}
		return pid;
	}

	/**
	 * checks the pid and joins the Cradle
	 * 
	 * @param monitor
	 *            interface for change % of progression status
	 * @throws Exception
	 */
	public void joinDevice(ProgressMonitorInterface monitor) throws Exception {
		// inizio upgrade
		if (!fwData.byCradle) {
			// Without a cradle, pid must not be null when checkPid is set. The match ignores case
			// because the PID is a hex string.
			if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid))
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " "
						+ pid);
		} else {
			// verifica del pid della cradle
			boolean ok = false;
			for (int pi = 0; pi < fwData.validPidCradle.length && !ok; pi++) {
				if (fwData.validPidCradle[pi].equals(pid))
					ok = true;
			}
			if (!ok)
				stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " "
						+ pid);
			// join con la cradle
			monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL"));
			ok = false;
			// The join uses the expected device pid, not the cradle pid just checked.
			uf.join(fwData.pid);
			long time = System.currentTimeMillis();
			while (System.currentTimeMillis() - time < (35 * 1000) && !ok && !monitor.isStopped()) {
				Thread.sleep(5);
				byte[] b = uf.receiveFromGunByCradle();
				if (b == null)
					continue;
				log.debug("join answer: " + SmartUtil.bytesToHex(b));
				// Only the second byte of the answer is read, so the answer must have at least two
				// bytes. Codes 33 and 34 are progress and keep the loop waiting, 6 accepts, and
				// any other code aborts the upgrade.
				byte answer = b[1];
				switch (answer) {
				case 6:
					ok = true;
					break;
				case 21:
					stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
					break;
				case 33:
					monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
					break;
				case 34:
					monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
					break;
				case 35:
					stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
					break;
				default:
					stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
					break;
				}
			}
			// This is reached when 35 s pass or the user stops without code 6 arriving.
			if (!ok)
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
		}
		if (!fwData.isMuseo) {
			// imposta la velocità di upgrade
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
			// This step is skipped for the Museo device, which stays at the speed set during
			// resetDevice.
			uf.setMaxSpeed(fwData.maxSpeed);
		}
	}

	/**
	 * sends the firmware data to the device
	 * 
	 * @param monitor
	 *            interface for change % of progression status
	 * @throws Exception
	 */
	public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), 0);
		// Invia parametri Hash, devi inviarli solo se nel file hex sono presente campi, altrimenti non vengono inviati.
		if (fwData.sendBoot && fwData.sendSignature) {
			boolean ok = uf.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
			if (!ok)
				stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
		}

		// Application pages always go before boot pages.
		if (fwData.sendApplication) {
			sendApplication(monitor);
		}
		if (fwData.sendBoot) {
			sendBoot(monitor);
		}
	}

	/**
	 * end the upgrade
	 * 
	 * @throws Exception
	 */
	public boolean end() throws Exception {
		boolean end = uf.end();
		return end;
	}

	/**
	 * Attende finchè il dispositivo risponde per la scrittura della flash
	 */
	public void waitEnd(ProgressMonitorInterface monitor) throws Exception {
		// Attende finchè il dispositivo risponde per la scrittura della flash
		monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
		long time = System.currentTimeMillis();
		// The loop exits on the first byte received, on user stop, or after 40 s. A timeout is not
		// reported to the caller.
		while (System.currentTimeMillis() - time < (40 * 1000)) {
			if (uf.receiveEnd() || monitor.isStopped()) {
				break; // end upgrade
			}
			Thread.sleep(250);
		}
	}

	public static void main(String args[]) {

	}
}
