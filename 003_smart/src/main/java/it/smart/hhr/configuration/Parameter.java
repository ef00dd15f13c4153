/*
 * Abstract base for a configuration parameter that holds a string value, its command codes and its
 * place in a parent/child tree, and reports changes as bean property events through the JGoodies
 * Model it extends. Subclasses decide how actual, default and device values are stored and
 * compared. This class turns the actual value into command text by prefixing the write code, or
 * the code plus post-code when no write code is set. Setting the actual value fires "actualValue"
 * and "value" events and runs every registered Rule. When the value really changed it also runs
 * each RuleTest, rolling back to the previous value on the first failed test. View values pair a
 * stored value with display text; by default the two are equal, and subclasses override the
 * getters to build richer text.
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
	
	/* Tipi di parametro */
	public static final int DEFAULT = -1;	
	
	public static final int INT_ENUM = 1;
	public static final int INT_RANGE = 2;
	public static final int STRING_HEXRANGE = 3;
	public static final int CHAR_HEX = 4;
	public static final int COMMAND= 5;
	public static final int ADV= 6;
	public static final int SCANCODE = 7;
	public static final int STRING_ETX = 8;
	public static final int STRINGFILLED_HEXRANGE = 9;
	public static final int HEXINT_RANGE = 10;

	
	// composto dai caratteri di parsing speciali (cod,prefix,suffix)
	// <sp> viene rappresentato da stringa vuota
	public static final int MULTI = 10;

	public static final int SET = 11;
	
	// campo licensed urban europe
	public static final int ULE = 44;
	
	// campo adv museo
	public static final int ADVMUSEO = 66;
	
	public static final int DRIVER_LICENSE= 33;
	public static final int DRIVER_LICENSE_MUSEO= 34;
	
	
	
	/**
	 * Starts at -1, the same as DEFAULT; subclass constructors replace it with one of the type
	 * constants through setParamType.
	 */
	protected int paramType = -1;
	
	protected String name;
	protected String context;
	
	private String code;
	private String postCode;
	private String writeCode;
	
	private String protection;
	public String pageTitle="";			// titolo per la finestra di dialogo
	
	private boolean readBack=false;
	/**
	 * Set only while setActualValue puts back a rejected value, so that the restore skips the rule
	 * tests; being transient, it is not serialized with the parameter.
	 */
	private transient boolean restoringValue = false;
		
	private String type;
	private String tableRefName; 
	
	private Parameter parentParameter = null;
	/**
	 * Filled through addChildParameter, which also sets each child's parent link.
	 */
	protected List childParameters = new ArrayList();

	
	public void init1() {
		// possibile prima inizializzazione
	}
	public void init2() {
		// possibile seconda inizializzazione
	}
	
	
	public String toString(){
		return name; 
	}
	
	public String getName(){
		return name; 
	}
	public void setName(String name){
		this.name=name; 
	}
	public String getNameLang(){
		return LRes.getString(getName(),getContext()); 
	}

	public String getNameLangEditor() {
		return getNameLang();
	}
	
	public String getContext(){
		return LRes.getString(getName()+".context",context); 
	}
	public void setContext(String context){
		this.context = context; 
	}
	
	public String getCode(){
		return code; 
	}
	
	public void setCode(String code){
		this.code=code; 
	}
	
	public String getPostCode(){
		return postCode; 
	}
	
	public void setPostCode(String postCode){
		// A null post-code is stored as an empty string, so getCmdCode appends nothing rather than
		// the text "null".
		if (postCode==null)
			postCode ="";
		this.postCode=postCode; 
	}
	
	
	public String getProtection(){
		return protection; 
	}
	
	public String getType(){
		return type; 
	}
	
	public String getTableRefName(){
		return tableRefName; 
	}
	
	public void setType(String type){
		this.type = type; 
	}
	
	public void setTableRefName(String refName){
		this.tableRefName = refName; 
	}
	
	
	public void setProtection(String protection){
		this.protection = protection; 
	}
	
	
	public boolean isReadBack() {
		return readBack;
	}
	public void setReadBack(boolean readBack) {
		this.readBack = readBack;
	}
	
	
	
	
	
	public boolean isDeveloper() {
		
		return protection.equals("DEVELOPER");
	}
	
	public void setActualValue(String value) {
		
		// The old value is read before the assignment so that both events and any rollback get the
		// previous value.
		String oldValue = getActualValue();
		actualValue =value;
		firePropertyChange("actualValue",oldValue,actualValue);	
		firePropertyChange("value",oldValue,actualValue);	
		
		
		// verifica rule
		for (int i=0;i<rules.size();i++){
			// Rules are verified on every call, including the restore of a rejected value, so on a
			// rejected change they run twice: first with the rejected value and then with the
			// restored one.
			Rule rule = (Rule)rules.get(i);
			
			rule.verifyRule(actualValue);
		}

		// verifica rule test
		
		if (!restoringValue && actualValue != null && !actualValue.equals(oldValue)){
			// Tests run only outside a restore, and only when the new value is non-null and
			// differs from the old one, so setting the same value again does not trigger them.
			for (int i=0;i<rulesTest.size();i++){
				RuleTest rule = (RuleTest)rulesTest.get(i);
				// The first failing test ends the method: the user is warned with the old value,
				// the value is restored, and no later test is run.
				if (!rule.test()){
					ShowMessage.showWarningRuleTest(this,rule,oldValue);
					// Puts the previous value back through this same method, which fires change
					// events again with the values swapped; the tests are not run on the restore.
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
	
	
	public abstract void setReadValue(String value);
	public abstract void setDeviceValue(String value);
	
	
	public String getReadValue() 
	{
		String code = getCmdCode();
		// Unlike getCmdValue, this ignores the write code and does not drop an empty value: code
		// "A", post-code "1" and value "05" give "A105".
		return code+getActualValue(); 
	}
	
	
	/**
	 * getCmdValue calls this, so a subclass can override it to send a different form of the value
	 * in commands.
	 */
	public String getActualValueForCmd(){
		return getActualValue(); 
	}
	
	
	public String getCmdValue()
	{
		String aValue = getActualValueForCmd();
		
		// An empty or null value yields an empty command. Otherwise the write code prefixes the
		// value, or code plus post-code when no write code is set: with write code null, code "P",
		// post-code "" and value "3", the result is "P3".
		if (aValue==null || aValue.length()==0)
			return "";
		
		String write = getWriteCode();
		
		if (write==null)
			write = getCmdCode();
		return write+aValue; 
	}
	
	
	
	public String getCmdCode() 
	{
		return getCode()+getPostCode();
	}	
	
	public abstract String getActualValue();
	public abstract String getDefaultValue();
	public abstract String getDeviceValue();
	public abstract void restoreDefault();
	
	
	public abstract boolean isValueToWrite();
	public abstract boolean isDeviceValueNotDefault();
	public abstract boolean isActualValueNotDefault();
	
	
	
	
	
	
	// gestione gerarchia ---------------------------------------------------------------------
	
	public void setParentParameter(Parameter _parentParameter) 
	{
		parentParameter = _parentParameter;
	}
	
	public boolean hasParent() 
	{
		return (parentParameter != null);
	}
	
	
	public Parameter getParent() 
	{
		return parentParameter;
	}
	
	
	public boolean hasChilds() 
	{
		return (childParameters.size() >0);
	}
	
	public void addChildParameter(Parameter param) 
	{
		// The child's parent link is set here, so callers need not set it themselves.
		param.setParentParameter(this);
		childParameters.add(param);
	}
	
	public List getChildParameters() 
	{
		// Returns the list held by this parameter, so callers that add to it directly change the
		// children without setting their parent link.
		return childParameters;
	}
	
	// gestione gerarchia ---------------------------------------------------------------------
	
	
	
	// override Object ------------------------------------------
	
	public boolean equals(Object object) {
        // Equality rests only on the name, matching hashCode, so two parameters with the same name
        // are treated as the same entry by lists and hash-based collections.
        if ((object == null) || !(object instanceof Parameter)) {
            return false;
        }

        Parameter other = (Parameter) object;
        
        return other.getName().equals(getName());
    }
	
	
	@Override 
	public int hashCode() {
        return getName().hashCode();
	}
	
	//-----------------------------------------------------------------------------
	
	
	
	
	public int getParamType() {
		return paramType;
	}

	public void setParamType(int paramType) {
		this.paramType = paramType;
	}

	
	
	public static final String ENABLE_CHANGE = "enable";
	
	protected boolean enableState =true;
	
	 public boolean isEnableState() {
		 return enableState;
	 }
	 
	 public void setEnableState(boolean enabled) {
		 enableState = enabled;
		 // The old value passed is the negation of the new one, so the event carries two distinct
		 // values and is delivered on every call, even when the state is set to what it already
		 // was.
		 firePropertyChange(ENABLE_CHANGE,!enableState,enableState);
	 }
	 
	 
	 
	 /*****************************************************
	  * 	RULES RELATIVE A VALUECOMBOBOX
	  */
	 
	 protected List rules = new ArrayList();
	 /**
	  * Rules are checked on every setActualValue; rule tests run only on real changes and can undo
	  * them.
	  */
	 protected List rulesTest = new ArrayList();
		
	 public void addRule(Rule rule) {
	 
			rules.add(rule);
	 }
	 
	 public void addRuleTest(RuleTest rule) {
		 
			rulesTest.add(rule);
	 }
	 
	 /****************************************************************/
	 
	 
	 

	 // marcatura ulteriore per gruppi di parametri -----------------------------------------------
	 private String mark="";
	 
	 public boolean isInterfaceParam()
	 {
		 return mark.equals(MARK_INTERFACE); 
	 }
	 
	 public boolean isSlotParam()
	 {
		 // This is a prefix match, so any mark beginning with MARK_SLOT counts, while an interface
		 // mark must equal MARK_INTERFACE exactly; the default empty mark matches neither.
		 return mark.startsWith(MARK_SLOT); 
	 }
	 
	 public String getWriteCode() {
		return writeCode;
	}

	public void setWriteCode(String writeCode) {
		this.writeCode = writeCode;
	}

	 /*****************************************************
	  * 	Gestione special values
	  */
	 
	 protected List specialValues = new ArrayList();
	 
	 public void addSecialValue(SpecialValue sv)
	 {
		 specialValues.add(sv);
	 }
	 
	 public List getSpecialValues()
	 {
		 return specialValues;
	 }
	 /*
	  * fine
	  *****************************************************/
	 
	 public String getMark() 
	 {
		return mark;
	 }

	 
	 public void setMark(String mark) 
	 {
		this.mark = mark;
	 }

	 protected String actualValue=null;
	 protected String defaultValue=null;
	 protected String deviceValue=null;
	 
	 
	 
	 /**
	  * Each of the three view getters reads its value through the abstract getter and wraps it
	  * with getViewValue, so a subclass that overrides getViewValue changes all three.
	  */
	 public ViewValue getActualViewValue()
	 {
		 String value = getActualValue();
		 return getViewValue(value);
	 }
	 
	 public ViewValue getDefaultViewValue()
	 {
		 String value = getDefaultValue();
		 return getViewValue(value);
	 }
	 
	 public ViewValue getDeviceViewValue()
	 {
		 String value = getDeviceValue();
		 return getViewValue(value);
	 }
	 
	 
	 /**
	  * Di default il testo visualizzato coincide con il valore
	  */
	 protected ViewValue getViewValue(String value)
	 {
		 return new ViewValue(value,value);
	 }
	 
	 /**
	  * Permette di sollecitare il fireProperyChanged dall'esterno del parametro
	  */
	 public void _firePropertyChange(String propertyName,String oldValue, String newValue)
	 {
		 // Model's firePropertyChange is protected; this public wrapper passes the three arguments
		 // through unchanged.
		 firePropertyChange(propertyName,oldValue,newValue);
	 }

	 
	 
	 
	 // per esclusione di parametri nel write di configurazione
	 private boolean sendToDevice = true;

	
	public boolean isSendToDevice() {
		return sendToDevice;
	}

	public void setSendToDevice(boolean sendToDevice) {
		this.sendToDevice = sendToDevice;
	}

	
	
	public boolean museo=false;
	
	
	
	private boolean hideValue = false;

	public boolean isHideValue() {
		return hideValue;
	}

	public void setHideValue(boolean hideValue) {
		this.hideValue = hideValue;
	}
	
	
}
