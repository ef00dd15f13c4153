/*
 * Holds one composite advanced-formatting setting as a tree of child parameters and keeps two
 * string forms of it in step: a stored value that can be parsed back, and a device command string.
 * The children are built by init1 and named by init2. Each child's "value" event triggers
 * makeValue, which rebuilds the stored value. setActualValue, setDeviceValue and setDefaultValue
 * parse a stored-format string back into the children. adjustSortValue keeps the
 * transmission-order child matching which fields and additional fields are enabled.
 * getActualValueForCmd turns the children into command tokens.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.util.LRes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Set numField, numAdd, fpTypes, addSpecialKeys and listForView before init1, because init1 reads
 * them to size and fill the child lists. Every parse and build loop indexes those lists by the
 * same counts, so changing a count after init1 makes those loops index past the list ends.
 */
public class ParameterADV extends SimpleParameter {
	/**
	 * Insertion-ordered choices for the code-type child; init1 hands this same map object to that
	 * child, so replacing it through the setter after init1 no longer affects the child.
	 */
	private Map listForView = new LinkedHashMap();
	/**
	 * Read only while init1 builds the hex character choices, so changing it later has no effect
	 * on lists already built.
	 */
	private boolean addSpecialKeys=false;
	/**
	 * Cleared while setActualValue pushes parts into the children, so that their value events do
	 * not run makeValue on a half-updated set of children.
	 */
	private boolean makeValueOn =true;
	// --------Parameters
	private ParameterIntEnum codeTypeP;
	private ParameterIntRange codeLenthP;
	private ParameterIntRange firstPosP;
	private ParameterStringHexRange matchCharP;
	private SimpleParameter standardP;
	private ParameterStringHexRange txOrderP;
	/**
	 * One ParameterFP per field, each with type, char, length, terminator and include children;
	 * its size must equal numField.
	 */
	private List fieldsPropP = new ArrayList();
	/**
	 * One hex-string child per additional field, holding up to 6 bytes each; its size must equal
	 * numAdd.
	 */
	private List fieldsAddP = new ArrayList();
	
	/**
	 * With the defaults of 5 fields and 2 additional fields, the transmission order holds 7
	 * one-character slots.
	 */
	private int numField = 5;
	private int numAdd = 2;
	/**
	 * Text placed before and after the command produced by getActualValueForCmd.
	 */
	private String begin = "";
	private String end = "";
	/**
	 * Field kinds offered in each field's type list; entry "0" becomes UI type "1", so these codes
	 * are one below the FP_TYPE values.
	 */
	private String[] fpTypes = { "0", "1", "2", "3"};
	private boolean ordTxTypeDuplication = false;
	/**
	 * Command token prefixes by index: 0–3 are header items, 4 is the field count, 5 is the field
	 * type, 6 is the terminator, 7 onward are the additional fields, 9 is the order and 10 is the
	 * standard flag.
	 */
	private String[] cmds = new String[] { "HB", "HC", "HD", "HE", "HF", "HG",
			"HH", "HI", "HJ", "HK", "HL" };
	/**
	 * UI codes for a field's type; "0" marks a disabled field, which is left out of the stored
	 * value and out of the command.
	 */
	private final String FP_TYPE_DISABLE_0="0";
	private final String FP_TYPE_SEPATATOR_1="1";
	private final String FP_TYPE_LENGTH_2="2";
	private final String FP_TYPE_LAST_3="3";
	private final String FP_TYPE_MATCH_4="4";

	/**
	 * Every child in registration order; it is used to attach the rebuild listener and to forward
	 * enable changes.
	 */
	private List internalParamList = new ArrayList();
	private PropertyChangeListener updateValueAction;
	/**
	 * Stored-format strings shorter than this after trimming are ignored by all three parsers.
	 */
	private int minValidLen=18;
	
	public Map getListForView() {
		return listForView;
	}


	public void setListForView(Map listForView) {
		this.listForView = listForView;
	}


	public boolean isAddSpecialKeys() {
		return addSpecialKeys;
	}


	public void setAddSpecialKeys(boolean addSpecialKeys) {
		this.addSpecialKeys = addSpecialKeys;
	}



	public ParameterIntEnum getCodeTypeP() {
		return codeTypeP;
	}


	public void setCodeTypeP(ParameterIntEnum codeTypeP) {
		this.codeTypeP = codeTypeP;
	}


	public ParameterIntRange getCodeLenthP() {
		return codeLenthP;
	}


	public void setCodeLenthP(ParameterIntRange codeLenthP) {
		this.codeLenthP = codeLenthP;
	}


	public ParameterIntRange getFirstPosP() {
		return firstPosP;
	}


	public void setFirstPosP(ParameterIntRange firstPosP) {
		this.firstPosP = firstPosP;
	}


	public ParameterStringHexRange getMatchCharP() {
		return matchCharP;
	}


	public void setMatchCharP(ParameterStringHexRange matchCharP) {
		this.matchCharP = matchCharP;
	}


	public SimpleParameter getStandardP() {
		return standardP;
	}


	public void setStandardP(SimpleParameter standardP) {
		this.standardP = standardP;
	}


	public ParameterStringHexRange getTxOrderP() {
		return txOrderP;
	}


	public void setTxOrderP(ParameterStringHexRange txOrderP) {
		this.txOrderP = txOrderP;
	}


	public List getFieldsPropP() {
		return fieldsPropP;
	}


	public void setFieldsPropP(List fieldsPropP) {
		this.fieldsPropP = fieldsPropP;
	}


	public List getFieldsAddP() {
		return fieldsAddP;
	}


	public void setFieldsAddP(List fieldsAddP) {
		this.fieldsAddP = fieldsAddP;
	}

	/**
	 * Forwards the enable flag to every child. When enabling, it then re-fires each child's value
	 * so that the type and match-char listeners can disable again the children that do not apply
	 * to the current selection.
	 */
	@Override
	public void setEnableState(boolean b) {
		for (Iterator it = internalParamList.iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			p.setEnableState(b);
		}
		if (b) {
			// The empty old value makes the event show a change, so listeners on this parameter
			// run again with the current composite value.
			firePropertyChange("value", "", getActualValue());
			for (Iterator it = internalParamList.iterator(); it.hasNext();) {
				Parameter p = (Parameter) it.next();
				p._firePropertyChange("value", "", p
						.getActualValue());
			}

			// Re-synchronises the order options with the field types as they stand after the
			// re-fire.
			adjustSortValue();
			
		}
		
		super.setEnableState(b);
	}



	public int getNumField() {
		return numField;
	}


	public void setNumField(int numField) {
		this.numField = numField;
	}


	public int getNumAdd() {
		return numAdd;
	}


	public void setNumAdd(int numAdd) {
		this.numAdd = numAdd;
	}


	public String getBegin() {
		return begin;
	}


	public void setBegin(String begin) {
		this.begin = begin;
	}


	public String getEnd() {
		return end;
	}


	public void setEnd(String end) {
		this.end = end;
	}


	public String[] getFpTypes() {
		return fpTypes;
	}


	public void setFpTypes(String[] fpTypes) {
		this.fpTypes = fpTypes;
	}


	public boolean isOrdTxTypeDuplication() {
		return ordTxTypeDuplication;
	}


	public void setOrdTxTypeDuplication(boolean ordTxTypeDuplication) {
		this.ordTxTypeDuplication = ordTxTypeDuplication;
	}


	/**
	 * Delegates with a fixed parameter type code.
	 */
	public ParameterADV() {
		this(6);
	}
	
	public ParameterADV(int type) {
		this.setParamType(type);
	}


	public List getInternalParam() {
		return internalParamList;
	}



	/**
	 * Builds the stored value from codeType, codeLength, firstPos, matchChar, standard and the
	 * order digits, then adds one "_" segment per additional field and one per enabled field.
	 * Example: type 1, length 12, pos 00, match "10D", standard 0, order "71200000", additional
	 * fields "0" and "0", and field 1 of type 1 with char 2C, length 00, terminator "0" and
	 * include 1 give "1120010D01200000_0_0_12C0001".
	 */
	public void makeValue() {
		String value="";
		value+=getCodeTypeP().getActualValue();
		value+=getCodeLenthP().getActualValue();
		value+=getFirstPosP().getActualValue();
		value+=getMatchCharP().getActualValue();
		value+=getStandardP().getActualValue();
		// The order is compacted first, so the serialized order lists only the enabled items.
		adjustSortValue();
		String vp=getTxOrderP().getActualValue();
		// Drops the one-character length prefix the order child carries, for example "71200000"
		// becomes "1200000".
		value+=vp.substring(1);
		for (int i=0;i<getNumAdd();i++){
			value+="_";
			ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
			String v=p.getActualValue();
			value+=v;
		}
		for (int i=0;i<getNumField();i++){
			ParameterFP p=(ParameterFP) getFieldsPropP().get(i);
			String v=p.typeP.getActualValue();
			// Disabled fields add no segment. Because disabling a field also disables every later
			// field, the enabled fields form a run from index 0, which lets the parser match
			// segments to fields by position.
			if(!v.equals(FP_TYPE_DISABLE_0)){
				value+="_";
				value+=v;
				value+=p.charP.getActualValue();
				value+=p.lengthP.getActualValue();
				String aux=p.terminatorP.getActualValue();
				value+=aux;
				value+=p.includeP.getActualValue();
			}
		}
		
		super.setActualValue(value);
	}

	/**
	 * Parses a stored-format string into the children and then stores it as this parameter's
	 * value. It returns without change on null, on a string shorter than minValidLen, or on a
	 * string containing "$".
	 */
	public void setActualValue(String value) {
		
		if (value == null)
			return;
		if (value.trim().length() < minValidLen)
			return;
		if (value.indexOf("$") >= 0)
			return;
		makeValueOn=false;
		
		// The finally block restores automatic rebuilding even when a substring or parseInt call
		// throws on malformed input.
		try {
		
			// StringUtils.split drops empty tokens, so every additional-field segment must be
			// non-empty, or the later segments shift onto the wrong children.
			String[] split = StringUtils.split(value, "_");

			String base = split[0];
			
			getCodeTypeP().setActualValue(base.substring(0, 1));
			getCodeLenthP().setActualValue(base.substring(1, 3));
			getFirstPosP().setActualValue(base.substring(3, 5));
			// Match char is a count digit followed by two hex characters per byte. For "10D" the
			// count is 1, the slice is base[5,8) and standard is read at index 8.
			String lenS=base.substring(5,6);
			int len=Integer.parseInt(lenS);
			getMatchCharP().setActualValue(base.substring(5,6+2*len));
			len=6+2*len;
			getStandardP().setActualValue(base.substring(len,len+1));
			int start=len+1;
			int end=start+getNumAdd()+getNumField();
			// The int sum is computed before string concatenation, so with 2 and 5 this gives "7"
			// plus the 7 order digits, rebuilding the length prefix the order child expects.
			String vp=getNumAdd()+getNumField()+base.substring(start,end);
			
			for (int i = 0; i < getNumAdd(); i++) {
				base = split[i+1];
				ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
				p.setActualValue(base);
			}
			
			for (int i = 0; i < getNumField(); i++) {
				ParameterFP p=(ParameterFP) getFieldsPropP().get(i);
				int splitN=1+getNumAdd()+i;
				// Fields that have no segment are treated as "0", that is disabled.
				if(splitN<split.length)
					base = split[splitN];
				else
					base="0";
				ViewValue vv = new ViewValue(getNumField()+i+1+"", "");
				String type=base.substring(0,1);
				p.typeP.setActualValue(type);
				if(!type.equals(FP_TYPE_DISABLE_0)){
					// A field segment is type, 2 hex characters, 2 length digits, a terminator
					// (count digit plus 2 hex per byte) and 1 include character. For "12C0001" the
					// terminator is "0" and include is "1".
					p.charP.setActualValue(base.substring(1,3));
					p.lengthP.setActualValue(base.substring(3,5));
					lenS=base.substring(5,6);
					len=Integer.parseInt(lenS);
					p.terminatorP.setActualValue(base.substring(5,6+2*len));
					len=6+2*len;
					p.includeP.setActualValue(base.substring(len,len+1));
				}else{
					// Resets the unused parts of a disabled field to neutral values, so that stale
					// settings do not come back when it is enabled again.
					p.charP.setActualValue("01");
					p.lengthP.setActualValue("00");
					p.terminatorP.setActualValue("0");
					p.includeP.setActualValue("0");
				}
			}
			// The order is set only after all field types are known, and then compacted against
			// them.
			getTxOrderP().setActualValue(vp);
			
			
						
			adjustSortValue();
		} finally {
			makeValueOn=true;
		}
		// Stores the raw input string itself, not a value rebuilt by makeValue.
		super.setActualValue(value);
		
	}
	
	
	public String getCmdValue() {
		
			String aValue = getActualValueForCmd();

		return aValue;
	}

	/**
	 * Concatenates tokens in command order, which puts match char before first position unlike the
	 * stored value. Example: begin, "HB1", "HC12", "HD10D", "HE00", "HF1HG02C1HH0", "HI0", "HJ0",
	 * "HK212", "HL0", end.
	 */
	public String getActualValueForCmd() {
		
		String cmdVal=getBegin();//begin
		cmdVal+=cmds[0]+getCodeTypeP().getActualValue();//"HB"+codeType
		cmdVal+=cmds[1]+getCodeLenthP().getActualValue();//"HC"+codeLength
		cmdVal+=cmds[2]+getMatchCharP().getActualValue();//"HD"+matchChar
		cmdVal+=cmds[3]+getFirstPosP().getActualValue();//"HE"+firstPos
		String fieldsCmd="";
		int compiledFields=0;

		// UI field types 1–4 are sent as device codes 0–3. Separator adds char and include, length
		// adds the length, match adds char, and last adds nothing; every enabled field then adds
		// "HH" and its terminator.
		for (int i = 0; i < getNumField(); i++) {
			ParameterFP p=(ParameterFP) getFieldsPropP().get(i);
			int type = Integer.parseInt(p.typeP.getActualValue());
			if(type!=0){
				// the device codes the field types starting from 0
				switch (type) {
				case  1:
					fieldsCmd+=cmds[5]+"0"+p.charP.getActualValue()+ p.includeP.getActualValue();
					break;
				case 2:
					fieldsCmd+=cmds[5]+"1"+p.lengthP.getActualValue();
					break;
				case 3:
					fieldsCmd+=cmds[5]+"2";
					break;
				case  4:
					fieldsCmd+=cmds[5]+"3"+p.charP.getActualValue();
					break;
				default:
					break;
				}
				
				fieldsCmd+=cmds[6]+p.terminatorP.getActualValue();
				compiledFields++;
			}
		}
		// The count written is the number of enabled fields, followed by their tokens.
		cmdVal+=cmds[4]+compiledFields+fieldsCmd;//"HF"+n_field
		
		for(int i=0;i<getNumAdd();i++){
			ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
			// Additional field i uses token 7+i, so the two default additional fields get "HI" and
			// "HJ".
			cmdVal+=cmds[7+i]+p.getActualValue();//"HI"/"HJ"+p.getActualValue
		}
		
		// Removes the length prefix and the trailing empty slots. "71200000" becomes "12" and is
		// sent as "HK212", the count followed by the digits.
		String position = StringUtils.stripEnd(getTxOrderP()
				.getActualValue().substring(1), "0");
		cmdVal+=cmds[9]+position.length()+position;
		cmdVal+=cmds[10]+getStandardP().getActualValue();
		
		
		return cmdVal + getEnd();
	}

	/**
	 * Same parse as setActualValue, but it writes device values into the children and has no
	 * rebuild guard.
	 */
	private void _setDeviceValue(String value) {

		if (value == null)
			return;
		if (value.trim().length() < minValidLen)
			return;
		
		
		String[] split = StringUtils.split(value, "_");

		String base = split[0];
		
		getCodeTypeP().setDeviceValue(base.substring(0, 1));
		getCodeLenthP().setDeviceValue(base.substring(1, 3));
		getFirstPosP().setDeviceValue(base.substring(3, 5));
		String lenS=base.substring(5,6);
		int len=Integer.parseInt(lenS);
		getMatchCharP().setDeviceValue(base.substring(5,6+2*len));
		len=6+2*len;
		getStandardP().setDeviceValue(base.substring(len,len+1));
		int start=len+1;
		int end=start+getNumAdd()+getNumField();
		String vp=getNumAdd()+getNumField()+base.substring(start,end);
		
		for (int i = 0; i < getNumAdd(); i++) {
			base = split[i+1];
			ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
			p.setDeviceValue(base);
		}
		
		for (int i = 0; i < getNumField(); i++) {
			ParameterFP p=(ParameterFP) getFieldsPropP().get(i);
			int splitN=1+getNumAdd()+i;
			if(splitN<split.length)
				base = split[splitN];
			else
				base="0";
			ViewValue vv = new ViewValue(getNumField()+i+1+"", "");
			String type=base.substring(0,1);
			p.typeP.setDeviceValue(type);
			if(!type.equals(FP_TYPE_DISABLE_0)){
				p.charP.setDeviceValue(base.substring(1,3));
				p.lengthP.setDeviceValue(base.substring(3,5));
				lenS=base.substring(5,6);
				len=Integer.parseInt(lenS);
				p.terminatorP.setDeviceValue(base.substring(5,6+2*len));
				len=6+2*len;
				p.includeP.setDeviceValue(base.substring(len,len+1));
			}else{
				p.charP.setDeviceValue("01");
				p.lengthP.setDeviceValue("00");
				p.terminatorP.setDeviceValue("0");
				p.includeP.setDeviceValue("0");
			}
		}
		getTxOrderP().setDeviceValue(vp);
		
	}
	
	/**
	 * Same parse again, writing default values into the children.
	 */
	private void _setDefaultValue(String value) {

		if (value == null)
			return;
		if (value.trim().length() < minValidLen)
			return;
		
		
		String[] split = StringUtils.split(value, "_");

		String base = split[0];
		
		getCodeTypeP().setDefaultValue(base.substring(0, 1));
		getCodeLenthP().setDefaultValue(base.substring(1, 3));
		getFirstPosP().setDefaultValue(base.substring(3, 5));
		String lenS=base.substring(5,6);
		int len=Integer.parseInt(lenS);
		getMatchCharP().setDefaultValue(base.substring(5,6+2*len));
		len=6+2*len;
		getStandardP().setDefaultValue(base.substring(len,len+1));
		int start=len+1;
		int end=start+getNumAdd()+getNumField();
		String vp=getNumAdd()+getNumField()+base.substring(start,end);
		
		for (int i = 0; i < getNumAdd(); i++) {
			base = split[i+1];
			ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
			p.setDefaultValue(base);
		}
		
		for (int i = 0; i < getNumField(); i++) {
			ParameterFP p=(ParameterFP) getFieldsPropP().get(i);
			int splitN=1+getNumAdd()+i;
			if(splitN<split.length)
				base = split[splitN];
			else
				base="0";
			ViewValue vv = new ViewValue(getNumField()+i+1+"", "");
			String type=base.substring(0,1);
			p.typeP.setDefaultValue(type);
			if(!type.equals(FP_TYPE_DISABLE_0)){
				p.charP.setDefaultValue(base.substring(1,3));
				p.lengthP.setDefaultValue(base.substring(3,5));
				lenS=base.substring(5,6);
				len=Integer.parseInt(lenS);
				p.terminatorP.setDefaultValue(base.substring(5,6+2*len));
				len=6+2*len;
				p.includeP.setDefaultValue(base.substring(len,len+1));
			}else{
				p.charP.setDefaultValue("01");
				p.lengthP.setDefaultValue("00");
				p.terminatorP.setDefaultValue("0");
				p.includeP.setDefaultValue("0");
			}
		}
		getTxOrderP().setDefaultValue(vp);
		
	}
	
	/**
	 * Stores the raw default and spreads it to the children without firing any event from this
	 * parameter.
	 */
	public void setDefaultValue(String _defaultValue) {
		defaultValue=_defaultValue;
		_setDefaultValue(defaultValue);
	}
	
	
	/**
	 * Spreads the device string to the children first, then fires "deviceValue" and "value". The
	 * old value in both events is the previous device value, and the new value in the second is
	 * the current actual value.
	 */
	public void setDeviceValue(String deviceValue) {

		Object oldValue = getDeviceValue();
		this.deviceValue = deviceValue;
		_setDeviceValue(deviceValue);
		firePropertyChange("deviceValue", oldValue, this.deviceValue);
		firePropertyChange("value", oldValue, actualValue);
		
	}
	
	/**
	 * Builds all children and wires their listeners. Run it once after the counts and options are
	 * set and before any value is parsed, built or enabled.
	 */
	public void init1() {

		setCodeTypeP(new ParameterIntEnum());
		getCodeTypeP().setSizeLen(1);
		// Shares the map by reference, so entries added to this parameter's map show up among the
		// code-type choices.
		codeTypeP.listForView = getListForView();
		internalParamList.add(getCodeTypeP());

		setCodeLenthP(prepareParameterIntRange());
		SpecialValue sv=new SpecialValue();
		// The code length accepts "00" as a named special value.
		sv.setValue("00");
		sv.setName("AdvancedFormatting.SpecialValue.AnyLength");
		sv.setContext("AdvancedFormatting.SpecialValue.AnyLength");
		getCodeLenthP().addSecialValue(sv);
		internalParamList.add(getCodeLenthP());

		setMatchCharP(prepareParameterStringHexRange(4));
		// A match-char count of 0 (value starting with "0") disables first position and forces it
		// to "00"; any other count enables it.
		getMatchCharP().addPropertyChangeListener("value",new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				String value=getMatchCharP().getActualValue();
				boolean enable=value!=null && !value.startsWith("0");
				getFirstPosP().setEnableState(enable);
				if(!enable){
					getFirstPosP().setActualValue("00");
				}
			}
		});
		internalParamList.add(getMatchCharP());
		
		setFirstPosP(prepareParameterIntRange());
		SpecialValue sv2=new SpecialValue();
		sv2.setValue("00");
		sv2.setName("AdvancedFormatting.SpecialValue.AnyPosition");
		sv2.setContext("AdvancedFormatting.SpecialValue.AnyPosition");
		getFirstPosP().addSecialValue(sv2);
		internalParamList.add(getFirstPosP());

		
		// Children of each field are registered so that they trigger rebuilds and receive enable
		// changes.
		for (int i=0;i<getNumField();i++){
			ParameterFP fp = prepareParameterFP(i);
			internalParamList.add(fp.typeP);
			internalParamList.add(fp.lengthP);
			internalParamList.add(fp.charP);
			internalParamList.add(fp.terminatorP);
			internalParamList.add(fp.includeP);
			getFieldsPropP().add(fp);
		}
		
		for (int i=0;i<getNumAdd();i++){ 
			ParameterStringHexRange p=prepareParameterStringHexRange(6);
			getFieldsAddP().add(p);
		}
		
		internalParamList.addAll(getFieldsAddP());

		setTxOrderP(prepareParameterStringHexRangeSortButton());
		internalParamList.add(getTxOrderP());

		setStandardP(new SimpleParameter());
		internalParamList.add(getStandardP());

		// Shared listener that rebuilds the stored value whenever any registered child's value
		// changes, unless a parse has cleared makeValueOn.
		updateValueAction = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(makeValueOn){
					makeValue();
				}
			}
		};
		for (Iterator it = internalParamList.iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			p.addPropertyChangeListener("value", updateValueAction);
		}

	}

	/**
	 * Creates the children for field i and wires the listener that chains enablement between
	 * neighbouring fields and switches the type-specific children.
	 */
	private ParameterFP prepareParameterFP(final int i){
		//hide itemdisable in first
		
		final ParameterFP fp = new ParameterFP();
		
		fp.index=i;
		
		fp.typeP = new ParameterIntEnum();
		fp.typeP.setSizeLen(1);

		// Only fields after the first get a "disabled" choice, so field 1 cannot be turned off
		// from its list.
		if(i>0){
			ViewValue vv = new ViewValue(FP_TYPE_DISABLE_0, LRes.getString("AdvancedFormatting.propField.typeDisable.label"));
			fp.typeP.listForView.put(vv.getValue(), vv);
		}
		// fpTypes entries 0–3 add choices "1"–"4"; any other entry adds nothing.
		for (int j=0;j<getFpTypes().length;j++){
			int type=Integer.parseInt(getFpTypes()[j]);
			ViewValue vv;
			switch (type) {
			case  0:
				vv = new ViewValue(FP_TYPE_SEPATATOR_1, 
						LRes.getString("AdvancedFormatting.propField.typeSeparator.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			case 1:
				vv = new ViewValue(FP_TYPE_LENGTH_2, 
						LRes.getString("AdvancedFormatting.propField.typeLength.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			case 2:
				vv = new ViewValue(FP_TYPE_LAST_3, 
						LRes.getString("AdvancedFormatting.propField.typeLast.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			case  3:
				vv = new ViewValue(FP_TYPE_MATCH_4, 
						LRes.getString("AdvancedFormatting.propField.typeMatch.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;

			default:
				break;
			}
		}

		// If this field is disabled or its type is "0", every later field is forced to "0" and
		// disabled. Otherwise only the next field's type is enabled, so fields can be switched on
		// one at a time in order.
		fp.typeP.addPropertyChangeListener("value",new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				String typeP=fp.typeP.getActualValue();
				
				boolean enable=typeP!=null && !typeP.equals(FP_TYPE_DISABLE_0)
					&& fp.typeP.isEnableState();
				if (!enable){
					for (int j=fp.index+1;j<getNumField();j++){
						ParameterFP fpj=(ParameterFP) getFieldsPropP().get(j);
						fpj.typeP.setActualValue(FP_TYPE_DISABLE_0);
						fpj.typeP.setEnableState(false);
					}
				}else{
					if(fp.index+1<getNumField()){
						ParameterFP fpj=(ParameterFP) getFieldsPropP().get(fp.index+1);
						fpj.typeP.setEnableState(true);
					}
				}
				
				fp.terminatorP.setEnableState(enable);

				// Clears all type-specific children, then turns back on only the ones the chosen
				// type uses: char and include for separator, length for length, none for last, and
				// char for match.
				fp.lengthP.setEnableState(false);
				fp.charP.setEnableState(false);
				fp.includeP.setEnableState(false);

				if(enable) {
					if(typeP.equals(FP_TYPE_SEPATATOR_1)){
						fp.charP.setEnableState(true);
						fp.includeP.setEnableState(true);
						fp.lengthP.setEnableState(false);
					}else if(typeP.equals(FP_TYPE_LENGTH_2)){
						fp.lengthP.setEnableState(true);
						fp.charP.setEnableState(false);
						fp.includeP.setEnableState(false);
					}else if(typeP.equals(FP_TYPE_LAST_3)){
						fp.lengthP.setEnableState(false);
						fp.charP.setEnableState(false);
						fp.includeP.setEnableState(false);
					}else if (typeP.equals(FP_TYPE_MATCH_4)){
						fp.lengthP.setEnableState(false);
						fp.charP.setEnableState(true);
						fp.includeP.setEnableState(false);
					}
				}
			}
		});

		fp.lengthP=prepareParameterIntRange();
		
		// Offers the codes 01 to FE that HexTextField returns a view for, using addSpecialKeys as
		// it stands at init time.
		fp.charP = new ParameterCharHex();
		int min = 0x01;
		int max = 0xfe;
		for (int j = min; j <= max; j++) {
			String value = Integer.toString(j, 16).toUpperCase();
			value = StringUtils.leftPad(value, 2, "0");
			ViewValue vvv = HexTextField.get(museo).getCode(
					value, isAddSpecialKeys());
			if (vvv.getView() != null) {
				fp.charP.listForView.add(vvv);
			}
		}

		fp.terminatorP=prepareParameterStringHexRange(2);
		fp.includeP = new SimpleParameter();


		return fp;
	}
	
	
	/**
	 * Two-digit integer range 0–99.
	 */
	private ParameterIntRange prepareParameterIntRange(){
		ParameterIntRange p=new ParameterIntRange();
		p.setMin(00);
		p.setMax(99);
		return p;
	}
	
	/**
	 * Hex byte string of 0 to maxLen bytes behind a one-character count, with choices from 01 to
	 * FE filtered in the same way as the field chars.
	 */
	private ParameterStringHexRange prepareParameterStringHexRange(int maxLen){
		final ParameterStringHexRange p=new ParameterStringHexRange();
		p.setSizeLen(1);
		p.setMinLen(0);
		p.setMaxLen(maxLen);
		int min = 0x01;
		int max = 0xfe;
		for (int i = min; i <= max; i++) {
			String value = Integer.toString(i, 16).toUpperCase();
			value = StringUtils.leftPad(value, 2, "0");
			ViewValue vv = HexTextField.get(museo).getCode(value, isAddSpecialKeys());
			if (vv.getView() != null) {
				p.listForView.add(vv);
			}
		}
		
		return p;
	}
	
	/**
	 * Order child holding one character per slot, with numField+numAdd slots and a single "0"
	 * choice until adjustSortValue rebuilds its list.
	 */
	private ParameterStringHexRange prepareParameterStringHexRangeSortButton(){
		final ParameterStringHexRange p=new ParameterStringHexRange();
		p.setSizeLen(1);
		p.setMinLen(0);
		p.setSizeChar(1);
		p.setMaxLen(getNumField()+getNumAdd());
		p.listForView.add(new ViewValue("0", ""));
		return p;
	}
	
	/**
	 * Maps slot index i to value i+1. With 5 fields, i=2 gives "3" labelled "Field 3" and i=5
	 * gives "6" labelled "Additional Field 1".
	 */
	private ViewValue getSortViewValue(int i){
		int index=i+1;
		String s="xx";
		if(i<getNumField()){
			s="Field "+index;
		}else{
			int indexA=index-getNumField();
			s="Additional Field "+indexA;
		}
		return new  ViewValue(index+"", s);
	}

	/**
	 * Rebuilds the order choices from the enabled items, removes disabled items from the current
	 * order, then compacts it.
	 */
	protected void adjustSortValue(){
		txOrderP.listForView = new ArrayList();
		
		for (int i=0;i<getNumField();i++){
			ParameterFP p=(ParameterFP) getFieldsPropP().get(i);
			String v=p.typeP.getActualValue();
			if(v!=null){
				ViewValue vv=getSortViewValue(i);
				if(!v.equals(FP_TYPE_DISABLE_0)){
					if(!txOrderP.listForView.contains(vv)){
						getTxOrderP().listForView.add(vv);
					}
				}else{
					// A disabled field's digit is replaced by "0". With field 3 disabled, order
					// "1030600" becomes "1000600".
					String value=getTxOrderP().getActualValue();
					if(value!=null){
						String valueOrder=value.substring(1);
						valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
						String valueNew=valueOrder.length()+valueOrder;
						getTxOrderP().setActualValue(valueNew);
					}
				}
			}
		}

		for (int i=0;i<getNumAdd();i++){
			ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
			String v=p.getActualValue();
			ViewValue vv=getSortViewValue(i+getNumField());
			// An additional field counts as empty when its count digit is "0".
			if(!v.startsWith("0")){
				if(!txOrderP.listForView.contains(vv)){
					getTxOrderP().listForView.add(vv);
				}
			}else{
				String value=getTxOrderP().getActualValue();
				String valueOrder=value.substring(1);
				valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
				String valueNew=valueOrder.length()+valueOrder;
				getTxOrderP().setActualValue(valueNew);
			}
		}

		// Compaction removes every "0" and right-pads back to the slot count. "1000600" becomes
		// "16", then "1600000", and is stored as "71600000".
		String value=getTxOrderP().getActualValue();
		String valueOrder=value.substring(1);
		valueOrder = StringUtils.replace(valueOrder, "0","");
		valueOrder = StringUtils.rightPad(valueOrder, getNumAdd()+getNumField(),"0");
		String valueOrderAux = StringUtils.replace(valueOrder, "0","");
		// If nothing is left, field 1 is put in the first slot, giving "71000000" with the default
		// counts.
		if(StringUtils.isBlank(valueOrderAux)){
			valueOrder="1";
			valueOrder = StringUtils.rightPad(valueOrder, getNumAdd()+getNumField(),"0");
		}
		String valueNew=valueOrder.length()+valueOrder;
		getTxOrderP().setActualValue(valueNew);

		
	}

	private void addRemoveSortViewValue(int i,boolean enable){
		ViewValue vv=getSortViewValue(i);
		if(enable){
			if(!txOrderP.listForView.contains(vv)){
				getTxOrderP().listForView.add(vv);

				String value=getTxOrderP().getActualValue();
				String valueOrder=value.substring(1);
				if(valueOrder.indexOf(vv.getValue())==-1){
					valueOrder = StringUtils.replaceOnce(valueOrder, "0", vv.getValue());
					String valueNew=valueOrder.length()+valueOrder;
					getTxOrderP().setActualValue(valueNew);
				}

			}
		}else{
			getTxOrderP().listForView.remove(vv);

			String value=getTxOrderP().getActualValue();
			String valueOrder=value.substring(1);
			valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
			String valueNew=valueOrder.length()+valueOrder;
			getTxOrderP().setActualValue(valueNew);
		}

		String value=getTxOrderP().getActualValue();
		String valueOrder=value.substring(1);
		if(StringUtils.isBlank(StringUtils.replace(valueOrder, "0",""))){
			valueOrder=valueOrder.substring(0,0)+1+valueOrder.substring(1);
		}
		String valueNew=valueOrder.length()+valueOrder;
		getTxOrderP().setActualValue(valueNew);
		
		
	}
	
	/**
	 * Uses the same key for both the name and the context.
	 */
	private void setNameAndContext(Parameter p,String name){
		p.setName(name);
		p.setContext(name);
	}
	/**
	 * Assigns naming keys to every child. It dereferences children that init1 creates, so call it
	 * after init1.
	 */
	public void init2() {
		setNameAndContext(getCodeTypeP(), "AdvancedFormatting.codeType");
		setNameAndContext(getCodeLenthP(), "AdvancedFormatting.codeLength");
		setNameAndContext(getFirstPosP(), "AdvancedFormatting.firstPos");
		setNameAndContext(getMatchCharP(), "AdvancedFormatting.matchChar");
		setNameAndContext(getStandardP(), "AdvancedFormatting.standard");
		setNameAndContext(getTxOrderP(), "AdvancedFormatting.txOrder");

		for(int i=0;i<getNumAdd();i++){
			ParameterStringHexRange p=(ParameterStringHexRange) getFieldsAddP().get(i);
			setNameAndContext(p, "AdvancedFormatting.addField_"+(i+1));
		}

		for(int i=0;i<getNumField();i++){
			ParameterFP fp =(ParameterFP) getFieldsPropP().get(i);
			String name = "AdvancedFormatting.propField_"+(i+1);
			setNameAndContext(fp.lengthP, name+".length");
			setNameAndContext(fp.typeP, name+".type");
			setNameAndContext(fp.charP, name+".char");
			setNameAndContext(fp.terminatorP, name+".terminator");
			setNameAndContext(fp.includeP, name+".include");
		}
	}

	public String getNameLangEditor() {
		return "";
	}
}
