/*
 * A string parameter that ignores null assignments and exposes ETX, a one-character string built
 * from the single byte 0x3 with the platform charset.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;

public class ParameterStringETX extends SimpleParameter {
	
	public final String ETX =  new String(new byte [] {0x3});
	
	public ParameterStringETX() {
		setParamType(8);
	}
	
	@Override
	public void setActualValue(String value) {
		if(value == null) return;
		
		super.setActualValue(value);
	}
}
