/*
 * Concrete parameter whose value is a single string. It keeps the default and device values and
 * falls back from the actual value to the default when the actual value is null. It compares the
 * three values to decide what must be written. A reply from a read is parsed by cutting the
 * command code off the front, and the result is copied into both the actual and the device value.
 */
package it.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.List;

public class SimpleParameter extends Parameter {

	private List simpleParameters;

	public String toString() {
		// Output looks like "Name [type,AB:1,table]".
		StringBuffer sb = new StringBuffer(20);
		sb.append(getNameLang());
		sb.append(" [");

		sb.append(getType());
		sb.append(",");
		sb.append(getCode());
		sb.append(":");
		sb.append(getPostCode());
		sb.append(",");
		sb.append(getTableRefName());
		sb.append("]");

		return sb.toString();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		// The default goes through setActualValue so that subclass normalization and rules shape
		// it. The result is kept as the default, and the old actual field is then put back without
		// an event.
		String oldActual = actualValue;
		setActualValue(defaultValue);
		this.defaultValue = actualValue;
		actualValue = oldActual;
	}

	public String getDeviceValue() {
		return deviceValue;
	}

	public void setDeviceValue(String deviceValue) {
		Object oldValue = getDeviceValue();
		this.deviceValue = deviceValue;

		// Event fire per tutti i binding tra device e actual
		firePropertyChange("deviceValue", oldValue, this.deviceValue);
		// Per tutti gli altri risulta sempre come actual
		firePropertyChange("value", oldValue, actualValue);
	}

	public boolean isValueToWrite() {
		// A disabled parameter is never written; otherwise a write is needed when the actual and
		// device values differ.
		if (!enableState)
			return false;
		String actualVal = getActualValue();
		String deviceVal = getDeviceValue();
		boolean ok = !actualVal.equals(deviceVal);
		return ok;
	}

	public boolean isDeviceValueNotDefault() {
		String defaultVal = getDefaultValue();
		String deviceVal = getDeviceValue();
		// Two nulls count as equal and a single null as different; the same holds in
		// isActualValueNotDefault.
		if (deviceVal == null && defaultVal == null)
			return false;
		if (deviceVal == null || defaultVal == null) {
			return true;
		}
		return deviceVal.equals(defaultVal) == false;
	}

	public boolean isActualValueNotDefault() {
		String defaultVal = getDefaultValue();
		String actualVal = getActualValue();
		if (defaultVal == null && actualVal == null)
			return false;
		if (defaultVal == null || actualVal == null) {
			return true;
		}
		return defaultVal.equals(actualVal) == false;
	}

	public String getActualValue() {
		// The first read copies the default into the field, so a later change of default does not
		// reach an actual value that was already read.
		if (actualValue == null)
			actualValue = getDefaultValue();

		return actualValue;
	}

	public String getActualValueForCmd() {
		if (actualValue == null)
			actualValue = super.getActualValueForCmd();
		return actualValue;
	}

	public void setActualValueByCode(String value) {
		String name = getCmdCode();
		// Null replies, replies shorter than the code and "KO_CMD" replies are ignored. The prefix
		// is cut by length without checking its text: code "AB", post code "1" and reply "AB105"
		// set "05".
		if (value == null || value.length() < name.length()) {
			return;
		} else {
			if (value.startsWith("KO_CMD"))
				return;

			value = value.substring(name.length());

			setActualValue(value);
		}
	}// setActualValueByCode

	public void setReadValue(String readValue) {
		setActualValueByCode(readValue);
		// The device value copies the parsed actual value, so isValueToWrite is false right after
		// a read.
		setDeviceValue(getActualValue());
	}

	public void restoreDefault() {
		setDeviceValue(getDefaultValue());
		setActualValue(getDefaultValue());
	}

	public List getSingleParameters() {
		// Built on first call as a one-element list that holds this parameter.
		if (simpleParameters == null) {
			simpleParameters = new ArrayList();
			simpleParameters.add(this);
		}
		return simpleParameters;
	}

}// SimpleParameter
