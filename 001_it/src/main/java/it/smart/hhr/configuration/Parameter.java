/*
 * Abstract base of every configuration parameter. It holds the command codes, the actual, default
 * and device values, the enable state, child links and validation rules, and publishes changes as
 * bean property events through the JGoodies Model superclass. Command strings are built from code
 * plus postCode, and writeCode replaces them for writes when it is set. setActualValue is the
 * central path: it fires the "actualValue" and "value" events, applies every Rule to the new
 * value, then runs the RuleTests and reverts on the first failure. Subclasses define how values
 * are read, stored, defaulted and compared, while equality and hashing use the name only.
 */
package it.smart.hhr.configuration;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.ShowMessage;
import it.smart.hhr.configuration.parametertype.SpecialValue;
import it.smart.hhr.configuration.rules.Rule;
import it.smart.hhr.configuration.rules.RuleTest;
import it.smart.util.LRes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public abstract class Parameter extends Model
		implements Serializable {
	/**
	 * Shared log4j logger for the parameter classes.
	 */
	public static Category log = Category.getInstance(Parameter.class.getName());
	public final static String MARK_INTERFACE = "I";
	public final static String MARK_SLOT = "S";
	/**
	 * Type codes kept in paramType; DEFAULT is the value paramType starts with until a constructor
	 * sets one.
	 */
	public final static int DEFAULT = -1;
	public final static int INT_ENUM = 1;
	public final static int INT_RANGE = 2;
	public final static int STRING_HEXRANGE = 3;
	public final static int CHAR_HEX = 4;
	public final static int COMMAND = 5;
	public final static int ADV = 6;
	public final static int SCANCODE = 7;
	public final static int STRING_ETX = 8;
	public final static int STRINGFILLED_HEXRANGE = 9;
	public final static int HEXINT_RANGE = 10;
	public final static int MULTI = 10;
	public final static int SET = 11;

	protected int paramType = DEFAULT;

	protected String name;


	protected String context;

	private String code;
	private String postCode;

	private String writeCode;

	
	private String protection;
	
	/**
	 * Starts empty, so neither isInterfaceParam nor isSlotParam holds until a mark is set.
	 */
	private String mark = "";

	private String type;

	private String tableRefName;

	public String pageTitle = "";

	private boolean readBack = false;

	private Parameter parentParameter = null;

	/**
	 * Kept in insertion order; composite subclasses walk this list to split, join and aggregate
	 * values.
	 */
	protected List childParameters = new ArrayList();

	public void init1() {

	}

	public void init2() {

	}

	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameLang() {
		return LRes.getString(getName(), getContext());
	}

	public String getNameLangEditor() {
		return getNameLang();
	}

	public String getContext() {
		return LRes.getString(getName() + ".context", context);
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		// Null is stored as "" so that getCmdCode appends nothing for it.
		if (postCode == null) {
			postCode = "";
		}
		this.postCode = postCode;
	}

	public String getProtection() {
		return protection;
	}

	public String getType() {
		return type;
	}

	public String getTableRefName() {
		return tableRefName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTableRefName(String tableRefName) {
		this.tableRefName = tableRefName;
	}

	public void setProtection(String protection) {
		this.protection = protection;
	}

	public boolean isReadBack() {
		return readBack;
	}

	public void setReadBack(boolean readBack) {
		this.readBack = readBack;
	}

	/**
	 * True se è protetto solo per gli sviluppatori
	 */
	public boolean isDeveloper() {
		// Requires protection to have been set, because it has no default value.
		return protection.equals("DEVELOPER");
	}

	/**
	 * Transient, so it is left out of serialization; it is true only while setActualValue is
	 * putting the old value back.
	 */
	private transient boolean restoringValue = false;

	/**
	 * Imposta l'actual value, verifica le regole e ripristina il valore
	 * precedente se un test fallisce
	 */
	public void setActualValue(String value) {
		String oldValue = getActualValue();
		actualValue = value;
		// Listeners on these events, such as the slot check on "value", run before the rules and
		// tests below and may change the value themselves.
		firePropertyChange("actualValue", oldValue, actualValue);
		firePropertyChange("value", oldValue, actualValue);

		// Rules run on every call, including the call that restores the old value.
		for (int i = 0; i < rules.size(); i++) {
			Rule rule = (Rule) rules.get(i);
			rule.verifyRule(actualValue);
		}
		// Test rules run only when the value actually changed. On the first failing test the old
		// value is restored through a recursive call; that call does not rerun the
		// tests.
		if (!restoringValue && !actualValue.equals(oldValue) == true) {
			for (int i = 0; i < rulesTest.size(); i++) {
				RuleTest rule = (RuleTest) rulesTest.get(i);
				if (!rule.test()) {
					ShowMessage.showWarningRuleTest(this, rule, oldValue);
					restoringValue = true;
					try {
						setActualValue(oldValue);
					} finally {
						restoringValue = false;
					}
					return;
				}
			}
		}

	}

	/**
	 * Imposta il read value
	 */
	public abstract void setReadValue(String readValue);

	/**
	 * Imposta il device value
	 */
	public abstract void setDeviceValue(String deviceValue);

	public String getReadValue() {
		String code = getCmdCode();
		// The read form is the command code followed by the actual value. For example, code "P",
		// postCode "1" and actual "5" give "P15".
		return code + getActualValue();
	}

	public String getActualValueForCmd() {
		return getActualValue();
	}

	/**
	 * Restituisce il comando da mandare al device
	 */
	public String getCmdValue() {

		String aValue = getActualValueForCmd();
		// A null or empty value produces no command, so callers can skip parameters with nothing
		// to send.
		if (aValue == null || aValue.length() == 0) {
			return "";
		}
		String write = getWriteCode();
		if (write == null) {
			// Falls back to the read command code when no write code is set. For example,
			// writeCode "W" with value "5" gives "W5"; without it, the example above gives "P15".
			write = getCmdCode();
		}
		String cmdValue = write + aValue;
		return cmdValue;

	}

	/**
	 * Restituisce il codice del comando (codice parametro)
	 */
	public String getCmdCode() {
		return getCode() + getPostCode();
	}

	public void setParentParameter(Parameter parent) {
		parentParameter = parent;
	}

	public boolean hasParent() {
		return parentParameter != null;
	}

	public Parameter getParent() {
		return parentParameter;
	}

	public boolean hasChilds() {
		return childParameters.size() > 0;
	}

	public void addChildParameter(Parameter param) {
		// The back link is set first, so hasParent and getParent work for every child added this
		// way.
		param.setParentParameter(this);
		childParameters.add(param);
	}

	public List getChildParameters() {
		return childParameters;
	}

	public boolean equals(Object object) {
		if (object == null || object instanceof Parameter == false) {
			return false;
		}
		Parameter other = (Parameter) object;
		// Name-based, so separate objects with equal names are treated as the same parameter;
		// contains in Page and TestSlot depends on this.
		return other.getName().equals(getName());
	}

	public int hashCode() {
		return getName().hashCode();
	}

	public int getParamType() {
		return paramType;
	}

	public void setParamType(int paramType) {
		this.paramType = paramType;
	}

	public abstract String getActualValue();

	public abstract String getDefaultValue();

	public abstract String getDeviceValue();

	/**
	 * Imposta il valore di default
	 */
	public abstract void restoreDefault();

	public abstract boolean isValueToWrite();

	public abstract boolean isDeviceValueNotDefault();

	public abstract boolean isActualValueNotDefault();

	/**
	 * Stato di abilitazione del parametro
	 */
	protected boolean enableState = true;
	public static final String ENABLE_CHANGE = "enable";
	
	public boolean museo = false;

	/**
	 * Stato di abilitazione del parametro
	 */
	public boolean isEnableState() {
		return enableState;
	}

	public void setEnableState(boolean b) {
		enableState = b;
		// The old value is passed as the negation of the new one, so the two always differ and the
		// event fires even when the state was already the same.
		firePropertyChange(ENABLE_CHANGE, !enableState, enableState);

	}

	/**
	 * Le regole
	 */
	protected List rules = new ArrayList();

	/**
	 * Le regole di test
	 */
	protected List rulesTest = new ArrayList();

	/**
	 * Aggiunge una regola
	 */
	public void addRule(Rule rule) {
		rules.add(rule);
	}

	public void addRuleTest(RuleTest rule) {
		rulesTest.add(rule);
	}

	public boolean isInterfaceParam() {
		return mark.equals(MARK_INTERFACE);
	}

	public boolean isSlotParam() {
		// This is a prefix match, so marks such as "S1" and "S2" all count as slot parameters,
		// while an interface parameter needs exactly "I".
		return mark.startsWith(MARK_SLOT);
	}

	public String getWriteCode() {
		return writeCode;
	}

	public void setWriteCode(String writeCode) {
		this.writeCode = writeCode;
	}

	protected List specialValues = new ArrayList();

	public void addSecialValue(SpecialValue sv) {
		// Only stored here; this class does not read the list itself.
		specialValues.add(sv);
	}

	public List getSpecialValues() {
		return specialValues;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
	

	protected String actualValue = null;

	protected String defaultValue = null;

	protected String deviceValue = null;


	public ViewValue getActualViewValue() {
		return getViewValue(getActualValue());
	}

	public ViewValue getDefaultViewValue() {
		return getViewValue(getDefaultValue());
	}

	public ViewValue getDeviceViewValue() {
		return getViewValue(getDeviceValue());
	}

	protected ViewValue getViewValue(String value) {
		// The base version passes the raw value for both arguments; subclasses can override it to
		// show different text.
		return new ViewValue(value, value);
	}

	public void _firePropertyChange(String propertyName, String oldValue,
			String newValue) {
		// Public wrapper around the protected Model method, so outside code can fire a change
		// event on this parameter.
		firePropertyChange(propertyName, oldValue, newValue);
	}
	
	
}
