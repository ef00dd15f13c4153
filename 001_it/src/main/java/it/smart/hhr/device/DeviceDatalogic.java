/*
 * Writes parameters as one "$+...$-" block in which each "$-" is followed by a carriage return, a
 * second "$-" and another carriage return. The block goes out in a single send, or one line at a
 * time with a delay when the device id is flagged onCraddle.
 */
package it.smart.hhr.device;

import it.smart.util.ARes;

import org.apache.commons.lang.StringUtils;

public abstract class DeviceDatalogic extends Device  {
	/**
	 * Joins commands with no separator between them.
	 */
	protected String addParamCmd(String cmd, String writeP) throws Exception {
        writeP += cmd;
		return writeP;

	}
	protected void writeParams(String paramsCodeList) throws Exception {
		if (paramsCodeList.length() > 0) {
			// aggiunge il salvataggio "$-" dopo ogni comando
			String cmdToWrite = "$+" + paramsCodeList + "$-";
			// For example, "$+AB$-" becomes "$+AB$-\r$-\r".
			cmdToWrite = StringUtils.replace(cmdToWrite, "$-", "$-\r$-\r");

			if (getDeviceId().isOnCraddle()){
				// gun su culla: invio riga per riga con delay
				int delay = ARes.getInt("GUN_RADIO_DELAY", 1000);
				String [] cmdCR = StringUtils.split(cmdToWrite,"\r");
				for (int i=0;i<cmdCR.length;i++){
					send(cmdCR[i]);
					Thread.sleep(delay);
				}
			} else {
				send(cmdToWrite);
			}
		}
		log.debug("end writeParams " + paramsCodeList);
		// A fixed 250 ms pause follows every call, even when nothing was sent.
		Thread.sleep(250);

	}


}
