/*
 * Keeps an integer parameter as a zero-padded hexadecimal string bounded by min and max. setMax
 * fixes the string width that setActualValue uses to cut and pad, so it has to run before any
 * value is set; with width 0 the value is cut to "" and parsing throws.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;

import org.apache.commons.lang.StringUtils;

public class ParameterHexIntRange extends SimpleParameter {
	private int min;
	private int max;
	private int lenStringValue;


	public ParameterHexIntRange(){
		setParamType(10);
	}

	public void setActualValue(String value) {
		if(value == null) return;
		
		value = value.trim();

		value = StringUtils.replace(value,".","");
		value = StringUtils.replace(value,",","");

		if(value.length()> lenStringValue) {
			value = value.substring(0, lenStringValue);
		}
		
		// Text that is not hex throws NumberFormatException here. An out-of-range number is
		// replaced by the previous value, or by min written in hex when nothing is stored yet.
		int intValue = Integer.parseInt(value, 16);
		
		if(intValue < min || intValue > max) {
			String oldValue = getActualValue();
			if(StringUtils.isBlank(oldValue)) {
				value = Integer.toHexString(min);
			}else {
				value = oldValue;
			}
		}
		
		value = StringUtils.leftPad( value, lenStringValue , "0");

		super.setActualValue(value);
	}

	/**
	 * When actualValue is still null, it is filled once from the superclass and kept in the field
	 * for later calls.
	 */
	public String getActualValueForCmd(){
		if(actualValue == null) {
			actualValue = super.getActualValueForCmd();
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
		
		// The width is the number of hex digits of max, rounded up to an even count: max 255
		// ("ff") gives 2, and max 4095 ("fff") gives 4.
		String maxValueS = Integer.toHexString(max);
		setLenStringValue(String.valueOf(maxValueS).length());

		int max1 = lenStringValue / 2;
		if((max1 * 2) != lenStringValue) {
			lenStringValue= lenStringValue + 1;
		}
		
	}
	
	/**
	 * @param lenStringValue The lenStringValue to set.
	 */
	public void setLenStringValue(int lenStringValue) {
		this.lenStringValue = lenStringValue;
	}
}
