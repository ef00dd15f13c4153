/*
 * Groups child parameters of any kind, including nested groups, under one name. Its value is the
 * concatenation of the enabled children's actual or command values. Its change flags are true when
 * any child's flag is, checked in list order and stopping at the first true. It keeps no read,
 * default or device value of its own: those setters ignore their input and those getters return
 * empty strings, so that state lives only in the children. preCmd and postCmd are only stored and
 * returned here.
 */
package it.smart.hhr.configuration;

import it.smart.util.LRes;

import java.util.Iterator;

public class PackParameter extends Parameter {
	private String preCmd;
	private String postCmd;
	
	public PackParameter() {
		setParamType(Parameter.SET);
	}
	
	/**
	 * Ignored here; reads are applied to the child parameters directly.
	 */
	public void setReadValue(String readValue) {
	}
	public String getActualValueForCmd() {
		String aValue = "";
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext();) {
			Parameter param = (Parameter) iterator.next();
			if(param.isEnableState()) {
				// A disabled child adds nothing, so if no child is enabled the inherited
				// getCmdValue sees an empty value and yields no command.
				aValue= aValue + param.getActualValueForCmd();
			}
		}
		return aValue;
	}
	
	public String getActualValue() {
		String aValue = "";
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext();) {
			Parameter param = (Parameter) iterator.next();
			if(param.isEnableState()) {
				aValue= aValue + param.getActualValue();
			}
		}
		return aValue;
	}

	public void restoreDefault() {
		for (Iterator iterator = childParameters.iterator(); iterator.hasNext();) {
			Parameter param = (Parameter) iterator.next();
			// Delegates so each child restores in its own way, with nested groups recursing.
			param.restoreDefault();
		}
	}

	
	public boolean isValueToWrite() {
		boolean ret = false;
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext()
				&& !ret;) {
			Parameter param = (Parameter) iterator.next();
			ret = param.isValueToWrite();
		}
		return ret;
	}
	/**
	 * True se esiste almeno un parametro abilitato che ha l'actual value non di default
	 */
	public boolean isActualValueNotDefaultAndEnable() {
		boolean ret = false;
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext()
				&& !ret;) {
			Parameter param = (Parameter) iterator.next();
			// Unlike isActualValueNotDefault below, a disabled child never makes this true.
			ret = param.isActualValueNotDefault() && param.isEnableState();
		}
		return ret;
	}
	
	/**
	 * True se esiste almeno un parametro abilitato che ha l'device value non di default
	 */
	public boolean isDeviceValueNotDefaultAndEnable() {
		boolean ret = false;
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext()
				&& !ret;) {
			Parameter param = (Parameter) iterator.next();
			ret = param.isDeviceValueNotDefault() && param.isEnableState();
		}
		return ret;
	}
	
	public boolean isDeviceValueNotDefault() {
		boolean ret = false;
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext()
				&& !ret;) {
			Parameter param = (Parameter) iterator.next();
			ret = param.isDeviceValueNotDefault();
		}
		return ret;
	}
	public boolean isActualValueNotDefault() {
		boolean ret = false;
		for (Iterator iterator = getChildParameters().iterator(); iterator.hasNext()
				&& !ret;) {
			Parameter param = (Parameter) iterator.next();
			ret = param.isActualValueNotDefault();
		}
		return ret;
	}
	
	
	public String getPreCmd() {
		return preCmd;
	}
	
	public void setPreCmd(String preCmd) {
		this.preCmd = preCmd;
	}
	public String getPostCmd() {
		return postCmd;
	}
	public void setPostCmd(String postCmd) {
		this.postCmd = postCmd;
	}
	public String getDefaultValue() {
		return "";
	}
	public String getDeviceValue() {
		return "";
	}
	public void setDeviceValue(String deviceValue) {
	}
	public String getNameLang() {
		// The name serves both as the LRes key and as the second argument. getContext uses the
		// same lookup, so name and context resolve to the same text.
		return LRes.getString(getName(),getName());
	}
	public String getNameLangEditor() {
		return getNameLang();
	}
	
	public String getContext() {
		return LRes.getString(getName(),getName());
	}
	
}
