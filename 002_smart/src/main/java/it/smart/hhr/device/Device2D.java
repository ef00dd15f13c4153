/*
 * Reads parameters with a single "$?@READ" command followed by the space-separated codes. A blank
 * reply throws a communication error, unless the codes include DLB01, in which case the blank
 * reply is returned.
 */
package it.smart.hhr.device;

import it.smart.util.LRes;
import it.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public class Device2D extends DeviceDatalogic {

	public Device2D() {
		super();
	}

	protected String readParams(String paramsCodeList) throws Exception {
		String pV = "";
		if (StringUtils.isNotBlank(paramsCodeList)) {
			log.debug("$?@READ"+(String)paramsCodeList);
			pV = getConnection().sendReceive("$?@READ"+(String)paramsCodeList);
			boolean isDL = paramsCodeList.contains("DLB01");
			
			if(StringUtils.isBlank(pV)&&!isDL)
				throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
		}
		return pV;
	}
}
