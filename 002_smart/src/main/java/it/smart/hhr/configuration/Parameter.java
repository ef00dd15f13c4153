/*
 * Base model for one device setting: it holds the actual, default and device values and turns them
 * into command strings. Values enter through setActualValue, which fires bound-property events on
 * the JGoodies model, runs each Rule, and rolls the change back when a RuleTest fails. Subclasses
 * decide how values are stored, read back and compared. A command is the write code, or else the
 * code plus post code, followed by the value. Parameters form a tree through parent and child
 * links, and equality and hashing rest on the name alone.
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

public abstract class Parameter extends Model implements Serializable {

	public static Category log = Category.getInstance(Parameter.class.getName());

	public static final String MARK_INTERFACE = "I";
	public static final String MARK_SLOT = "S";

	public static final int DEFAULT = -1;
	public static final int INT_ENUM = 1;
	public static final int INT_RANGE = 2;
	public static final int STRING_HEXRANGE = 3;
	public static final int CHAR_HEX = 4;
	public static final int COMMAND = 5;
	public static final int ADV = 6;
	public static final int SCANCODE = 7;
	public static final int STRING_ETX = 8;
	public static final int STRINGFILLED_HEXRANGE = 9;
	public static final int HEXINT_RANGE = 10;
	public static final int MULTI = 10;
	public static final int SET = 11;

	public static final int ULE = 44;

	public static final int ADVMUSEO = 66;
	public static final int DRIVER_LICENSE = 33;

	/**
	 * Holds one of the int constants above; the subclasses shown set it in their constructors, and
	 * it stays DEFAULT otherwise.
	 */
	protected int paramType = DEFAULT;
	protected String name;
	protected String context;
	private String code;
	private String postCode;
	private String writeCode;
	private String protection;
	private String mark = "";

	private String type;
	private String tableRefName;

	public String pageTitle = "";
	private boolean readBack = false;
	/**
	 * Set only while setActualValue rolls back a failed RuleTest, so the nested call skips the
	 * tests; transient, so it is not serialized.
	 */
	private transient boolean restoringValue = false;

	private Parameter parentParameter = null;
	/**
	 * Filled through addChildParameter, which also sets each child's parent link.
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
		// The resolved context from getContext is passed as the second argument of the lookup.
		return LRes.getString(getName(), getContext());
	}

	public String getNameLangEditor() {
		return getNameLang();
	}

	public String getContext() {
		// Looked up under the key name + ".context", with the stored context as the second
		// argument.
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
		// Null becomes "" so that getCmdCode does not append the text "null" to the code.
		if (postCode == null)
			postCode = "";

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

	public boolean isDeveloper() {
		// Protection must be set before this is called; the comparison with "DEVELOPER" is
		// case-sensitive.
		return protection.equals("DEVELOPER");
	}

	public void setActualValue(String value) {
		// The old value is read through getActualValue before the field changes, so a subclass
		// that fills the field lazily reports its default as the old value.
		String oldValue = getActualValue();
		actualValue = value;
		firePropertyChange("actualValue", oldValue, actualValue);
		firePropertyChange("value", oldValue, actualValue);
		
		// Every Rule sees the new value, even when it equals the old one and during a rollback.
		for (int i = 0; i < rules.size(); i++) {
			Rule rule = (Rule) rules.get(i);
			rule.verifyRule(actualValue);
		}

		// Outside a restore, throws if the new value is null, since equals is called on it.
		if (restoringValue || actualValue.equals(oldValue))
			return;

		// Tests run in order. The first failure shows a warning and puts the old value back
		// through a nested call with restoringValue set, so the tests do not run again; then the
		// loop stops. The finally clears the flag even if the nested call throws.
		for (int i = 0; i < rulesTest.size(); i++) {
			RuleTest rule = (RuleTest) rulesTest.get(i);
			if (rule.test() == false) {
				ShowMessage.showWarningRuleTest(this, rule, oldValue);
				// Ripristino nuovamente il valore precendete
				restoringValue = true;
				try {
					setActualValue(oldValue);
				} finally {
					restoringValue = false;
				}
				return;
			}
		}
	}// setActualValue

	public abstract void setReadValue(String value);

	public abstract void setDeviceValue(String value);

	public String getReadValue() {
		// Example: code "AB", post code "1" and actual "05" give "AB105".
		String code = getCmdCode();
		return code + getActualValue();
	}// getReadValue

	public String getActualValueForCmd() {
		return getActualValue();
	}

	public String getCmdValue() {
		String aValue = getActualValueForCmd();
		// An empty or missing value yields "", so nothing is sent.
		if (aValue == null || aValue.length() == 0)
			return "";
		// A write code, when set, replaces code plus post code: write code "W" and value "05" give
		// "W05".
		String write = getWriteCode();
		if (write == null)
			write = getCmdCode();

		return write + aValue;
	}// getCmdValue

	public String getCmdCode() {
		return getCode() + getPostCode();
	}

	public void setParentParameter(Parameter _parentParameter) {
		this.parentParameter = _parentParameter;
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
		// The back link is set before the add so getParent works on each child; duplicates are not
		// checked.
		param.setParentParameter(this);
		childParameters.add(param);
	}

	public List getChildParameters() {
		return childParameters;
	}

	public boolean equals(Object object) {

		// Two parameters with the same name are equal whatever their subclass or values; both
		// names must be set.
		if (object == null || (object instanceof Parameter == false))
			return false;

		Parameter other = (Parameter) object;
		return other.getName().equals(this.getName());

	}// equals

	public int hashCode() {
		// Matches equals by hashing only the name.
		return this.getName().hashCode();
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

	public abstract void restoreDefault();

	public abstract boolean isValueToWrite();

	public abstract boolean isDeviceValueNotDefault();

	public abstract boolean isActualValueNotDefault();

	protected boolean enableState = true;

	public boolean isEnableState() {
		return enableState;
	}

	public void setEnableState(boolean b) {
		enableState = b;
		// The old value passed is the negation of the new one, so an event fires on every call,
		// even when the state does not change.
		firePropertyChange(ENABLE_CHANGE, !enableState, enableState);
	}

	/**
	 * Rules run on every setActualValue; rulesTest entries run only on a real change outside a
	 * rollback.
	 */
	protected List rules = new ArrayList();
	protected List rulesTest = new ArrayList();

	public void addRule(Rule rule) {
		rules.add(rule);
	}

	public void addRuleTest(RuleTest rule) {
		rulesTest.add(rule);
	}

	public boolean isInterfaceParam() {
		// Only the exact mark "I" counts here, while any mark that begins with "S" counts as a
		// slot mark.
		return mark.equals(MARK_INTERFACE);
	}

	public boolean isSlotParam() {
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
		specialValues.add(sv);
	}

	public List getSpecialValues() {
		return specialValues;
	}

	public static final String ENABLE_CHANGE = "enable";

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public boolean museo = false;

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
		// By default the raw value serves as both value and display text; list-valued subclasses
		// override the three view getters.
		return new ViewValue(value, value);
	}

	/**
	 * Public wrapper that lets other classes fire events through the protected JGoodies method.
	 */
	public void _firePropertyChange(String propertyName, String oldValue,
			String newValue) {
		firePropertyChange(propertyName, oldValue, newValue);
	}

	//Se false non viene mandato al device.
	private boolean sendToDevice = true;

	public boolean isSendToDevice() {
		return sendToDevice;
	}

	public void setSendToDevice(boolean sendToDevice) {
		this.sendToDevice = sendToDevice;
	}

}
