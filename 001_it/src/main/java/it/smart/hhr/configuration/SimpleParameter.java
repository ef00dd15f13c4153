/*
 * Leaf parameter that holds a single value of its own, kept as an actual, a device and a default
 * value. A missing actual value falls back to the default, and that default is then cached. A read
 * strips the command code from the reply, stores the rest as the actual value and copies it to the
 * device value. After a read, isValueToWrite is false until the actual value changes again.
 */
package it.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.List;

public class SimpleParameter extends Parameter {

	private List simpleParameters;

	public String toString() {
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
		String oldActual = actualValue;
		// The default goes through setActualValue so that rules and any subclass handling apply.
		// The result is kept as the default and the previous actual field is put back, but
		// listeners have already seen events for the temporary change.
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
		firePropertyChange("deviceValue", oldValue, this.deviceValue);
		// The "value" event carries the old device value as its old value and the current actual
		// value as its new value, so "value" listeners also react to device updates.
		firePropertyChange("value", oldValue, actualValue);
	}

	public boolean isValueToWrite() {

		if (enableState == false) {
			return false;
		}
		String actual = getActualValue();
		String device = getDeviceValue();
		// A null device value counts as changed, because equals(null) is false.
		boolean changed = !actual.equals(device);
		if (changed) System.out.println("");
		return changed;
	}
	
	public boolean isDeviceValueNotDefault() {
		String defaultValue = getDefaultValue();
		String device = getDeviceValue();
		return !device.equals(defaultValue);
	}
	
	public boolean isActualValueNotDefault () {
		String defaultValue = getDefaultValue();
		String actual = getActualValue();
		return !defaultValue.equals(actual);
	}

	public String getActualValue() {
		if (actualValue == null) {
			// The default is cached on first access, so later default changes no longer reach this
			// parameter.
			actualValue = getDefaultValue();
		}

		return actualValue;
	}

	public String getActualValueForCmd() {
		if (actualValue == null) {
			actualValue = super.getActualValueForCmd();
		}
		return actualValue;
	}

	public void setActualValueByCode(String value) {
		String name = getCmdCode();
		// Null replies, replies shorter than the code and "KO_CMD" replies leave the value
		// unchanged. With command code "P1", the reply "P17" sets "7".
		if (value != null && value.length() >= name.length()
				&& value.startsWith("KO_CMD") == false) {
			value = value.substring(name.length());
			this.setActualValue(value);
		}
	}

	/**
	 * Imposta il read value
	 */
	public void setReadValue(String readValue) {
		setActualValueByCode(readValue);
		setDeviceValue(getActualValue());
	}

	public void restoreDefault() {
		setDeviceValue(getDefaultValue());
		setActualValue(getDefaultValue());
	}

	public List getSingleParameters() {
		// Builds a one-element list holding this parameter on the first call and returns the same
		// list afterwards.
		if (simpleParameters == null) {
			simpleParameters = new ArrayList();
			simpleParameters.add(this);
		}
		return simpleParameters;
	}

}
