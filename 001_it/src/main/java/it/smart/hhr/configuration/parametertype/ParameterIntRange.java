/*
 * Keeps a decimal integer parameter as a zero-padded string between min and max, and can send it
 * to commands as hex. setMax sets the width to the digit count of max, and setActualValue uses
 * that width to cut and pad, so the bounds have to be set before any value.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;

import org.apache.commons.lang.StringUtils;

public class ParameterIntRange extends SimpleParameter {
	private int min;
	private int max;
	private float viewScale;
	private int lenStringValue;
	private boolean toHex;
	
	public ParameterIntRange(){
		setParamType(2);
	}

	public void setActualValue(String value) {
		if(value == null) return;
		
		value = value.trim();

		value = StringUtils.replace(value,".","");
		value = StringUtils.replace(value,",","");
		if(value.length()> lenStringValue) {
			value = value.substring(0, lenStringValue);
		}
		
		// Parsing happens after the cut to the width of max. With max 100, the input "1234" is
		// read as 123 and rejected for being above max. A rejected value keeps the previous one,
		// or becomes min when none is stored. Non-numeric text throws NumberFormatException.
		int intValue = Integer.parseInt(value);
		
		if(intValue < min || intValue > max) {
			String oldValue = getActualValue();
			if(StringUtils.isBlank(oldValue)) {
				value = min+"";
			}else {
				value = oldValue;
			}
		}
		
		value = StringUtils.leftPad( value, lenStringValue , "0");

		super.setActualValue(value);
	}
	
	public String getActualValueForCmd(){
		if(actualValue == null) {
			actualValue = super.getActualValueForCmd();
		}

		// In hex mode the stored decimal is written as upper-case hex padded to two digits, so
		// "010" gives "0A". Values above 255 give three or more digits.
		if(toHex) {
			int v = Integer.parseInt(actualValue);
			String retValue = Integer.toHexString(v).toUpperCase();
			return org.apache.commons.lang.StringUtils.leftPad(retValue, 2, "0");
		}
		return actualValue;
	}

	/**
	 * @return Returns the min.
	 */
	public int getMin() {
		return min;
	}
	/**
	 * @param min The min to set.
	 */
	public void setMin(int min) {
		this.min = min;
		
	}
	/**
	 * @return Returns the max.
	 */
	public int getMax() {
		return max;
	}
	/**
	 * @param max The max to set.
	 */
	public void setMax(int max) {
		this.max = max;
		
		lenStringValue = String.valueOf(max).length();
	}
	/**
	 * @return Returns the viewScale.
	 */
	public float getScale() {
		return viewScale;
	}
	/**
	 * @param scale The viewScale to set.
	 */
	public void setScale(float scale) {
		this.viewScale = scale;
	}
	public boolean getToHex() {
		return toHex;
	}
	public void setToHex(boolean toHex) {
		this.toHex = toHex;
	}
}
