/*
 * Combines several SimpleParameter children into one parameter whose value is a single string made
 * of the children's values laid end to end. Reading splits the text after the command code across
 * the children in list order. Display and command output rebuild the string from enabled children
 * only. Flags such as isValueToWrite are true as soon as any child reports true. restoreDefault
 * and setEnableState push their change down to every child.
 */
package it.smart.hhr.configuration;

import java.util.Iterator;
import java.util.List;

public class MultiParameter extends Parameter {

	public MultiParameter() {
		setParamType(Parameter.MULTI);
	}

	public void addChildParameter(Parameter param) {
		// The cast makes any child that is not a SimpleParameter fail with ClassCastException
		// before it gets a parent or joins the list, so the other methods can cast children
		// without checks.
		SimpleParameter sp = (SimpleParameter) param;
		param.setParentParameter(this);
		childParameters.add(param);
	}

	/**
	 * Assumes readValue begins with the command code and drops that many characters without
	 * comparing them. Each child in turn receives the whole remaining text, and the length of the
	 * actual value it then holds is cut from the front. For example, code "AB" and input "AB12 34"
	 * leave "12 34"; if the first child keeps "12", the rest becomes "34" after trimming.
	 */
	public void _setValue(String readValue, boolean writeOnDevice) {
		readValue = readValue.trim();
		String name = getCmdCode();
		String remaining = readValue.substring(name.length());
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			if (remaining.length() > 0) {
				param.setActualValue(remaining);
				if (writeOnDevice) {
					param.setDeviceValue(param.getActualValue());
				}
				int lenght = param.getActualValue().length();
				// Guards the substring when the child ended up holding more characters than it was
				// given.
				if (remaining.length() >= lenght) {
					remaining = remaining.substring(lenght, remaining
							.length());
				}
				remaining = remaining.trim();
			} else {
				// Children reached after the text runs out go back to their device value.
				param.setActualValue(param.getDeviceValue());
			}
		}
	}

	public void setReadValue(String readValue) {
		_setValue(readValue, true);
	}

	public void setActualValue(String value) {
		// The code is prefixed only so that _setValue can strip it again. With writeOnDevice
		// false, the children's device values stay unchanged.
		_setValue(getCmdCode() + value, false);
		super.setActualValue(value);
	}

	public void restoreDefault() {
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			param.setDeviceValue(param.getDefaultValue());
			param.setActualValue(param.getDefaultValue());
		}
	}

	public String getActualValueForCmd() {
		String aValue = "";
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			if (param.isEnableState()) {
				aValue = aValue + param.getActualValueForCmd();
			}
		}
		return aValue;
	}

	public String getActualValue() {
		String aValue = "";
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			if (param.isEnableState()) {
				aValue = aValue + param.getActualValue();
			}
		}
		return aValue;
	}

	public boolean isValueToWrite() {
		boolean ret = false;
		// The loop stops at the first child that reports true; the other aggregate flags below
		// work the same way.
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext()
				&& !ret;) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			ret = param.isValueToWrite();
		}
		return ret;
	}

	public boolean isDeviceValueNotDefault() {
		boolean ret = false;
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext()
				&& !ret;) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			ret = param.isDeviceValueNotDefault();
		}
		return ret;
	}

	public boolean isActualValueNotDefault() {
		boolean ret = false;
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext()
				&& !ret;) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			ret = param.isActualValueNotDefault();
		}
		return ret;
	}

	/**
	 * True se esiste almeno un parametro abilitato
	 */
	public boolean isEnableState() {
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			if (param.isEnableState()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Imposta il flag isEnable su tutti i figli
	 */
	public void setEnableState(boolean b) {
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			param.setEnableState(b);
		}
		super.setEnableState(b);
	}

	public String getDefaultValue() {
		String dValue = "";
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			if (param.isEnableState()) {
				dValue = dValue + param.getDefaultValue();
			}
		}
		return dValue;
	}

	public String getDeviceValue() {
		String dValue = "";
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			SimpleParameter param = (SimpleParameter) iterator.next();
			if (param.isEnableState()) {
				dValue = dValue + param.getDeviceValue();
			}
		}
		return dValue;
	}

	public void setDeviceValue(String deviceValue) {
		// Unlike setActualValue, this also copies each parsed piece into the child's device value
		// and does not call the superclass.
		_setValue(getCmdCode() + deviceValue, true);
	}
}
