/*
 * Reads parameters by sending "$?@READ" followed by the code list. A blank reply raises a
 * localized communication error, while a blank code list returns "" without any exchange.
 */
package it.smart.hhr.device;

import it.smart.util.LRes;
import it.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public class Device2D extends DeviceDatalogic {

	protected String readParams(String paramsCodeList) throws Exception {
		String pV = "";
		if (StringUtils.isNotBlank(paramsCodeList)) {
			log.debug("$?@READ" + paramsCodeList);
			pV=getConnection().sendReceive("$?@READ" + paramsCodeList);
			if (StringUtils.isBlank(pV)){
				throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
			}
		}
		
		return pV;
	}

}
