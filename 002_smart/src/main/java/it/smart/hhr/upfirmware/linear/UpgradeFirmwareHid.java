/*
 * Runs a firmware upgrade through a UsbHidTask, driven by the flags in FirmwareData. joinDevice
 * checks the device PID and, through a cradle, sends a join and waits for an acknowledge.
 * upgradeLinearDownload then sends an optional signature block, the application pages and the boot
 * pages, block by block, updating the monitor. end, startApp or startAppAndDelete and waitEnd
 * finish the run. end clears fwData, so the methods that read it must run first. Every failure is
 * raised as a SmartException through stopUpgrade.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.util.Iterator;

import org.apache.log4j.Category;

public class UpgradeFirmwareHid {
    static Category log = Category.getInstance(UpgradeFirmwareHid.class.getName());
    private  FirmwareData fwData;

	UsbHidTask usbHidTask;

    public UpgradeFirmwareHid(FirmwareData _fwData, UsbHidTask _usbHidTask) {
        fwData    = _fwData;
        usbHidTask	= _usbHidTask;
        // The per-firmware timeout is used when settings exist, otherwise 7000 ms.
        if(_fwData!=null)
        	_usbHidTask.setTimeout(_fwData.timeout);
        else
        	_usbHidTask.setTimeout(7000);
    }

    /**
     * Every error path ends here, so callers get one exception type carrying localised text.
     */
    private void stopUpgrade(String msg) throws Exception {
        throw new SmartException(msg);
    }

    /**
     * Counts only the parts that will be sent; the signature block is not included.
     */
    public int getNumBlock(){
    	int n=0;
        if(fwData.sendApplication)
        	n += fwData.getApplicationNumBlock();
    	if(fwData.sendBoot)
    		n += fwData.getBootNumBlock();
    	return n;
    }

    public void joinDevice(ProgressMonitorInterface monitor) throws Exception{

        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
    	String pidHID = usbHidTask.getPidHID();
    	// When the task returns no PID, every PID check is skipped.
    	if(pidHID!=null){//check pid
	    	if(!fwData.byCradle){
		    	// Direct connection: the PID must match fwData.pid, ignoring case, when checkPid
		    	// is set.
		    	if(fwData.checkPid && !pidHID.equalsIgnoreCase(fwData.pid)) {
		    		stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pidHID);
		    	}
			}else{
				// With checks off, ok starts true and the loop is skipped; otherwise the PID must
				// equal, case-sensitively, one entry of validPidCradle.
				boolean ok = !fwData.checkPid;
				for(int pi=0;pi<fwData.validPidCradle.length && !ok;pi++){
					if(fwData.validPidCradle[pi].equals(pidHID))
						ok=true;
				}
				if(!ok)
					stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pidHID);
			}
		}

    	if(fwData.byCradle){
	    	usbHidTask.join(fwData.pid);
			boolean ok=false;
			long time = System.currentTimeMillis();
			// The loop ends on acknowledge, on a user stop, or after 35 s; a null read loops again
			// at once without sleeping.
			while((System.currentTimeMillis()-time) < 35 * 1000 && !ok && !monitor.isStopped()){
				String rx = usbHidTask.readData();
				byte answer;
				if(rx==null)
					continue;

					// The reply is hex text whose second digit pair is the status, e.g. "0A06"
					// gives 0x06.
					String b = rx.substring(2,4);
					answer = (byte) Integer.parseInt(b, 16);

	    		// 0x06 accepts; 0x21 and 0x22 only update the message and keep polling; 0x15, 0x23
	    		// and any other value abort.
	    		switch(answer){
		    		case 0x06:
    	    			ok=true;
		    			break;
		    		case 0x15:
						stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
						break;
		    		case 0x21:
						monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
		    			break;
		    		case 0x22:
						monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
		    			break;
		    		case 0x23:
						stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
		    			break;
		    		default:
						stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
	    		}
    		}
    		// A user stop also lands here and raises the same error as a timeout.
    		if(!ok)
    			stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
    	}
    }
    public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"),0);
        // The signature block is written only when the boot is also being sent, and before the
        // application.
        if(fwData.sendBoot && fwData.sendSignature){
        	boolean ok = usbHidTask.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
        	if(!ok)
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
        }
        if(fwData.sendApplication)
        	sendApplication(monitor);

        if(fwData.sendBoot)
        	sendBoot(monitor);
    }

    private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
    	String bootS = LRes.getString("UPGRADE_BOOT");
    	Iterator ip = fwData.getFirmwareBootPageList().iterator();
    	while(ip.hasNext()) {
    		FirmwarePage fp = (FirmwarePage) ip.next();
    		// The count of hex pages in this firmware page becomes the denominator of the progress
    		// text.
    		int totPage = fp.getHPages().size();
    		Iterator it1 = fp.getHPages().iterator();
    		while(it1.hasNext()) {
    			HexPage hp = (HexPage) it1.next();
    			sendHexPage(monitor, bootS, hp, totPage);
    		}
    	}
    }

    private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
    	String applS = LRes.getString("UPGRADE_APPLICATION");
    	Iterator ip = fwData.getFirmwareApplicationPageList().iterator();
    	while(ip.hasNext()) {
    		FirmwarePage fp = (FirmwarePage) ip.next();
    		int totPage = fp.getHPages().size();
    		Iterator it1 = fp.getHPages().iterator();
    		while(it1.hasNext()) {
    			HexPage hp = (HexPage) it1.next();
                sendHexPage(monitor, applS, hp, totPage);
    		}
    	}
    }

    private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage, int totPage) throws Exception {
        int numBlock = hPage.getNumBlock();
        HexBlock hBlock = null;
        String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");
        do {
			hBlock = hPage.getNextHexBlock();
			// Multiplying by 100d avoids integer division: block 5 of 20 gives 25%.
			int perc = (int) (hBlock.numBlock*100d/numBlock);
			monitor.setCurrent("<html>" + UPGRADE_DONT_REMOVE_CABLE + "<br>" + labelS + " "+ LRes.getString("UPGRADE_PAGE")+" "+hPage.getNumPage()+"/"+totPage + ": " + perc + "%"+"</html>", hBlock.numBlock);
			boolean ok = usbHidTask.sendData(hBlock.address, hBlock.data);
        	if(!ok)
                stopUpgrade(labelS + " "+ LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame " + hBlock.numBlock);
        }while(!hBlock.last);
    }


	public boolean end() throws Exception {
		fwData = null;
		boolean out = usbHidTask.end();
		return out;
	}

	public boolean startApp() throws Exception {
		return usbHidTask.startApp();
	}

	public boolean startAppAndDelete() throws Exception {
		return usbHidTask.startAppAndDelete();
	}

	public void waitEnd(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));

	    long time = System.currentTimeMillis();
        // The wait comes from the resource key, defaulting to 40000 ms.
        long timeout = ARes.getInt("timeout_wait_flash_write", 40000);
        System.out.println("timeout write flash: "+timeout);
        while ((System.currentTimeMillis() - time) < timeout) {
	        // Polls every 250 ms and returns normally whether the device signals the end, the user
	        // stops or the time runs out.
	        if(usbHidTask.receiveEnd() || monitor.isStopped())
	        	break;
			Thread.sleep(250);
        }
	}

}
