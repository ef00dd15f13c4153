/*
 * Builds one composite configuration parameter from many sub-parameters and turns them into a
 * multi-line command string and back. The sub-parameters are a code type, a code length, a match
 * character and a first position, then numField groups of field properties, numAdd additional
 * fields, a transmission order and a standard-formatting flag. Every line of the command string is
 * "$C" + "T" + the code's tail + a short key + the value, ended by "\n". init1 must run first and
 * builds the sub-parameters and their listeners, and init2 names them. After that, any sub-value
 * change rebuilds the aggregate through makeValue, while setActualValue, setDeviceValue and
 * setDefaultValue split an incoming string back onto the sub-parameters.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.util.LRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Callers must set numField, numAdd, fpTypes and listForView before init1, because init1 sizes the
 * lists and copies these settings into the sub-parameters it creates.
 */
public class ParameterADVMuseo extends SimpleParameter {

	/**
	 * Insertion-ordered view entries for the code type; init1 hands this same map object to
	 * codeTypeP, so a map set here after init1 no longer reaches it.
	 */
	private java.util.Map listForView = new LinkedHashMap();
	private boolean addSpecialKeys=false;
	/**
	 * When false, the shared value listener skips makeValue, so sub-parameters being filled from a
	 * parsed string do not rebuild the aggregate halfway through.
	 */
	private boolean makeValueOn=true;
	
	private ParameterIntEnum codeTypeP;
	private ParameterHexIntRange codeLenthP;
	private ParameterHexIntRange firstPosP;
	private ParameterStringFilledHexRange matchCharP;
	private SimpleParameter standardP;
	private ParameterStringHexRange txOrderP;
	
	/**
	 * Each holds one ParameterFPMuseo per field, created by init1 in index order; every later loop
	 * indexes them with get(i) up to getNumField()/getNumAdd(), so these counts must not grow
	 * after init1.
	 */
	private List fieldsPropP = new ArrayList();
	private List fieldsAddP = new ArrayList();
	private int numField = 5;
	private int numAdd = 2;
	private String begin ="";
	private String end="";

	/**
	 * Field types offered in every type drop-down, each parsed as an int; prepareParameterFPMuseo
	 * maps 0 to "01", 1 to "02", 2 to "04" and 3 to "03", and ignores other numbers.
	 */
	private String[] fpTypes = new String[] {"0","1","2","3"};
		
	private boolean ordTxTypeDuplication=false;
	
	/**
	 * Two-hex-digit codes stored in a field's typeP; "00" marks a field as off, which switches off
	 * every following field and takes the field out of the transmission order.
	 */
	private final String FP_TYPE_DISABLE_0 = "00";
	private final String FP_TYPE_SEPATATOR_1 = "01";
	private final String FP_TYPE_LENGTH_2 = "02";
	private final String FP_TYPE_LAST_3 = "04";
	private final String FP_TYPE_MATCH_4 = "03";
	
	/**
	 * Every sub-parameter in creation order; setEnableState walks it, and init1 attaches the value
	 * listener to each entry.
	 */
	private List internalParamList = new ArrayList();
	private java.beans.PropertyChangeListener updateValueAction;
	
	private int minValidLen = 18;
	
	/**
	 * Selects which value setValue writes on a sub-parameter: actual, default or device.
	 */
	static final int ACTUAL_V = 0;
	static final int DEFAULT_V = 1;
	static final int DEVICE_V = 2;
	
	/**
	 * Uses fixed parameter type 66 and sets museo, which HexTextField.get reads while init1 builds
	 * the character lists.
	 */
	public ParameterADVMuseo() {
		this(66);
		museo = true;
	}

	public ParameterADVMuseo(int type) {
		super();
		setParamType(type);
	}
	
	public java.util.Map getListForView() {
		return listForView;
	}

	public void setListForView(java.util.Map listForView) {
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
	
	public ParameterHexIntRange getCodeLenthP() {
		return codeLenthP;
	}
	
	public void setCodeLenthP(ParameterHexIntRange codeLenthP) {
		this.codeLenthP = codeLenthP;
	}
	
	public ParameterHexIntRange getFirstPosP() {
		return firstPosP;
	}
	
	public void setFirstPosP(ParameterHexIntRange firstPosP) {
		this.firstPosP = firstPosP;
	}
	
	public ParameterStringFilledHexRange getMatchCharP() {
		return matchCharP;
	}
	
	public void setMatchCharP(
			ParameterStringFilledHexRange matchCharP) {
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

	public boolean isEnableState() {
		boolean e = super.isEnableState();
		return e;
	}
	
	/**
	 * Sub-parameters are switched first so that the listeners re-fired below can then turn
	 * dependent ones back off, such as the first position when the match character starts with
	 * "00".
	 */
	public void setEnableState(boolean b) {
		
		Iterator it1 = internalParamList.iterator();
		while (it1.hasNext()) {
			Parameter  p = (Parameter) it1.next();
			p.setEnableState(b);
		}
		//ripristino eventi solo se disabilitato con chiamata set con enablestate a true
		if (b) {
			//scateno al paramtero stesso per farmi rivalutare
			firePropertyChange("value", "", getActualValue());
			// Re-fires each sub-parameter's value event so its own listeners re-run the enable
			// chain and the aggregate is rebuilt from the current sub-values.
			Iterator it2 = internalParamList.iterator();
			while (it2.hasNext()) {
				Parameter  p = (Parameter) it2.next();
				
				p._firePropertyChange("value", "", p.getActualValue());
			}
			adjustSortValue();
		}
		super.setEnableState(b);
	}
	
	public List getInternalParam() {
		return internalParamList;
	}
	
	//calcolo il valore aggregado dei vari paramtri
	public void makeValue() {
		String value = getActualValueForCmd();
		adjustSortValue();
		// Calls the superclass setter directly; this class's own setActualValue would parse the
		// string back onto the sub-parameters.
		super.setActualValue(value);
	}
	
	private String getADVPrefix()
	{
		// Drops the first four characters of the code; for example a code "ABCD1" gives "T1".
		String numberADV = getCode().substring(4);
		
		String myParamPrefix = "T"+numberADV;
		
		return myParamPrefix;
	}
	
    //in this version actual value and cmd value are the same
    public String getCmdValue()
    {
    	String aValue = getActualValueForCmd();
    	return aValue;
    }
    
	public String getActualValueForCmd() {
		
		//Actual value è aggregato di diversi sotto sotto param
		
		String prefix = "$C"+getADVPrefix() ;
		// Only sub-values that differ from their defaults produce a line, so with all defaults the
		// result is "".
		String cmdVal = "";
		
		if (getCodeTypeP().isActualValueNotDefault()) {
			cmdVal = cmdVal + prefix + "MT" + getCodeTypeP().getActualValue();
			cmdVal = cmdVal + "\n";
		}
		if (getCodeLenthP().isActualValueNotDefault()) {
			cmdVal = cmdVal + prefix + "ML"+ getCodeLenthP().getActualValue();
			cmdVal = cmdVal + "\n";
		}
		if (getMatchCharP().isActualValueNotDefault()) {
			cmdVal = cmdVal + prefix + "MC"+ getMatchCharP().getActualValue();
			cmdVal = cmdVal + "\n";
		}
		if (getFirstPosP().isActualValueNotDefault()) {
			cmdVal = cmdVal + prefix + "MP"+ getFirstPosP().getActualValue();
			cmdVal = cmdVal + "\n";
		}
		for (int i = 0; i < getNumField(); i++)
		{
			ParameterFPMuseo p = (ParameterFPMuseo) getFieldsPropP().get(i);
			int index = i + 1;
			
			if (p.typeP.isActualValueNotDefault()) {
				cmdVal = cmdVal + prefix + index + "C"+ p.typeP.getActualValue();
				cmdVal = cmdVal + "\n";
			}
			if (p.lengthP.isActualValueNotDefault()) {
				cmdVal = cmdVal + prefix + index + "L"+p.lengthP.getActualValue();
				cmdVal = cmdVal + "\n";
			}
			if (p.charP.isActualValueNotDefault()) {
				cmdVal = cmdVal + prefix + index + "S"+p.charP.getActualValue();
				cmdVal = cmdVal + "\n";
			}
			if (p.includeP.isActualValueNotDefault()) {
				// The include flag is written with a leading "0" after the T key;
				// setValueOnSingleParamWhere removes that character on the way back in.
				cmdVal = cmdVal + prefix + index + "T"+"0"+p.includeP.getActualValue();
				cmdVal = cmdVal + "\n";
			}
			if (p.terminatorP.isActualValueNotDefault()) {
				cmdVal = cmdVal + prefix + index + "R"+p.terminatorP.getActualValue();
				cmdVal = cmdVal + "\n";
			}
		}
		
		for (int i = 0; i < getNumAdd(); i++)
		{
			int index = i + 1;
			ParameterStringFilledHexRange p = (ParameterStringFilledHexRange) getFieldsAddP().get(i);
			if (p.isActualValueNotDefault()) {
				// Additional fields put "A" before the index, while field properties put the index
				// before their key letter.
				cmdVal = cmdVal + prefix + "A" + index + p.getActualValue();
				cmdVal = cmdVal + "\n";
			}
		}
		if (txOrderP.isActualValueNotDefault()) {
			//Export the map from system to museo
			String position = StringUtils.stripEnd(txOrderP.getActualValue().substring(1), "0");
			String positionMuseo = "";
			// Example with 5 fields and 2 additional: actual "71230000" loses its first character,
			// then its trailing zeros ("123"), is padded to "1230000", and each character gets a
			// "0" in front, giving "01020300000000"; six more zeros follow.
			position = StringUtils.rightPad(position, getNumField() + this.getNumAdd(), "0");
			for (int i = 0; i < position.length(); i++) {
				positionMuseo = positionMuseo + "0"  + position.charAt(i);
			}
			positionMuseo = positionMuseo + "000000";
			cmdVal = cmdVal + prefix + "TO"+positionMuseo;
			cmdVal = cmdVal + "\n";
		}
		
		// Written as "SF0" plus the value; on parsing, the first character is stripped again.
		if (getStandardP().isActualValueNotDefault()) {
			cmdVal = cmdVal + prefix + "SF0" + getStandardP().getActualValue(); 
			cmdVal = cmdVal + "\n";
		}
		
		return cmdVal;
		
	}
	
	private void setValue(SimpleParameter p, String value, int whrere)
	{
		// Null or blank pieces leave the sub-parameter unchanged. Trimming also removes the "\n"
		// that getCodeValue leaves before the next "$C".
		if (StringUtils.isBlank(value)) return;
		value = value.trim();
		
		switch (whrere)
		{
			case ACTUAL_V :
				p.setActualValue(value);
				break;
			case DEFAULT_V :
				p.setDefaultValue(value);
				break;
			case DEVICE_V :
				p.setDeviceValue(value);
				break;
		}
	}
	
	private void setValueOnSingleParamWhere(String value, int where)
	{
		//calcolo i valori per ognuno dei fields
		//in value ho tutto l'actual 
		
		String matchCodeType = getCodeValue("MT", value);
		setValue(getCodeTypeP(), matchCodeType, where);
			
		String matchCodeLength = getCodeValue("ML", value);
		matchCodeLength = getCodeValue("ML", value);
		setValue(getCodeLenthP(), matchCodeLength, where);
		
		String matchChar = getCodeValue("MC", value);
		setValue(getMatchCharP(), matchChar, where);
		
		String matchPos = getCodeValue("MP", value);
		setValue(getFirstPosP(), matchPos, where);
			
		String code ="";
		String v ="";
		for (int i = 0; i < getNumField(); i++)
		{
			ParameterFPMuseo p = (ParameterFPMuseo) getFieldsPropP().get(i);
			int index = i + 1;
			
			code = index+"C";
			v = getCodeValue(code, value);
			setValue(p.typeP, v, where);
			
			code = index+"L";
			v = getCodeValue(code, value);
			setValue(p.lengthP, v, where);
			
			code = index+"S";
			v = getCodeValue(code, value);
			setValue(p.charP, v, where);
			
			code = index+"T";
			v = getCodeValue(code, value);
			// Strips the leading "0" that getActualValueForCmd writes after the T key.
			if(v != null){
				v=v.substring(1); //elimino lo 0 iniziale
				setValue(p.includeP, v, where);
			}
			
			code = index+"R";
			v = getCodeValue(code, value);
			setValue(p.terminatorP, v, where);
	
		}
		for (int i = 0; i < getNumAdd(); i++)
		{
			ParameterStringFilledHexRange p = (ParameterStringFilledHexRange) getFieldsAddP().get(i);
			int index = i + 1;
			
			code = "A"+index;
			v = getCodeValue(code, value);
	
			setValue(p, v, where);
		}
		
		String txOrderMuseo = getCodeValue("TO", value);
		if(txOrderMuseo != null) {
			String txOrder = "";
			// Takes the second character of each two-character pair and stops after the pair at i
			// = 12, so seven characters are read; "01020300000000000000" gives "1230000".
			for (int i = 0; i < txOrderMuseo.length(); i+=2) {
				txOrder = txOrder + txOrderMuseo.charAt(i+1);
				if (i > 10) break;
			}
			String calcLenth = StringUtils.replace(txOrder, "0", "");
			// The prefix here is the count of non-zero entries, so "1230000" becomes "31230000";
			// adjustSortValue later rewrites it with the full length.
			txOrder = calcLenth.length()+txOrder;
			
			setValue(txOrderP, txOrder, where);
		}
	
		String standardFormatting = getCodeValue("SF", value);
		if(standardFormatting != null){
			standardFormatting=standardFormatting.substring(1); // escludo lo zero davanti
			setValue(getStandardP(), standardFormatting, where);
		}
		
	}
	
	
	
	public void setActualValue(String value) {
		//calcolo i valori per ognuno dei fields
		if (value == null) value = "";
		// Guarded with try/finally so the listener gate reopens even if parsing throws.
		makeValueOn=false;
		try {
			setValueOnSingleParamWhere(value, ACTUAL_V);
			adjustSortValue();
		}
		finally {
			makeValueOn=true;
		}
		
		// Sets the raw string only after the sub-parameters and the sort list are updated.
		super.setActualValue(value);
	}
	
	/**
	 * each single compnent of parameter is set with default element
	 */
	public void setDefaultValue(String _defaultValue) {
		
		if (_defaultValue == null) _defaultValue = "";
		// Stores the raw string in the inherited field, then splits it into each sub-parameter's
		// default.
		defaultValue = _defaultValue;
		
		setValueOnSingleParamWhere(_defaultValue, DEFAULT_V);
		
		
	}
	
	/**
	 * dal device riceviamo un solo valore devo scomporlo e settarlo sui sotto campi
	 */
	public void setDeviceValue(String value) {
		//calcolo i valori per ognuno dei fields
		if (value == null) value = "";
		// Same split as setActualValue, but for device values and without adjusting the sort
		// order.
		makeValueOn=false;
		try {
			setValueOnSingleParamWhere(value, DEVICE_V);
		}
		finally {
			makeValueOn=true;
		}
		
		
		super.setDeviceValue(value);
	}

	/**
	 * Must run once, before init2 and before any value setter, since those dereference
	 * sub-parameters that are null until here.
	 */
	public void init1() {
		
		ParameterIntEnum codeType = new ParameterIntEnum();
		setCodeTypeP(codeType);
		getCodeTypeP().setSizeLen(2); // 1 byte = 2 car
		// Shares the outer map, not a copy; later puts into either one are seen by both.
		codeTypeP.listForView = this.getListForView();
		internalParamList.add(getCodeTypeP());
		
		ParameterHexIntRange codeLenghParameter = prepareParameterHexIntRange();
		setCodeLenthP(codeLenghParameter);
		SpecialValue sv = new SpecialValue();
		// "0000" is offered as a named special choice on the code length; the first position gets
		// the same value below.
		sv.setValue("0000");
		sv.setName("AdvancedFormatting.SpecialValue.AnyLength");
		sv.setContext("AdvancedFormatting.SpecialValue.AnyLength");
		getCodeLenthP().addSecialValue(sv);
		internalParamList.add(getCodeLenthP());
		
		setMatchCharP(prepareParameterStringHexRange(4));
		getMatchCharP().addPropertyChangeListener(
				"value",
				new java.beans.PropertyChangeListener() {
					public void propertyChange(
							java.beans.PropertyChangeEvent evt) {
						
						String value = getMatchCharP().getActualValue();
						// The first position is usable only when a match character is set and does
						// not start with the "00" filler; otherwise it is disabled and reset to
						// "0000".
						boolean enable = value != null && !value.startsWith("00");
						getFirstPosP().setEnableState(enable);
						if (!enable)
						{
							//setto default value
							getFirstPosP().setActualValue("0000");
						}
						
					}
				});
		internalParamList.add(getMatchCharP());
		
		setFirstPosP(prepareParameterHexIntRange());
		SpecialValue sv2 = new SpecialValue();
		sv2.setValue("0000");
		sv2.setName("AdvancedFormatting.SpecialValue.AnyPosition");
		sv2.setContext("AdvancedFormatting.SpecialValue.AnyPosition");
		
		getFirstPosP().addSecialValue(sv2);
		internalParamList.add(getFirstPosP());
		
		// Each field adds five sub-parameters to internalParamList, so with numField 5 that is 25
		// entries.
		for (int i = 0; i < getNumField(); i++) {
			ParameterFPMuseo fp = prepareParameterFPMuseo(i);
			internalParamList.add(fp.typeP);
			internalParamList.add(fp.lengthP);
			internalParamList.add(fp.charP);
			internalParamList.add(fp.terminatorP);
			internalParamList.add(fp.includeP);	
			getFieldsPropP().add(fp);
		}

		for (int i = 0; i < getNumAdd(); i++) {
			// Additional fields take up to 6 characters each, built from the same hex character
			// list.
			ParameterStringFilledHexRange p = prepareParameterStringHexRange(6);
			
			getFieldsAddP().add(p);
		}
		internalParamList.addAll(getFieldsAddP());
		
		setTxOrderP(prepareParameterStringHexRangeSortButton());
		internalParamList.add(txOrderP);
		
		setStandardP(new SimpleParameter());
		internalParamList.add(getStandardP());
		
		//ogni volta che un parametro aggiorna la sua queue vado a modificare il valore
		//aggregato dei paramtri
		updateValueAction = new java.beans.PropertyChangeListener() {
			public void propertyChange(
					java.beans.PropertyChangeEvent evt) {
				
				// The single listener shared by every sub-parameter; any value event rebuilds the
				// aggregate unless makeValueOn is false.
				if (makeValueOn) makeValue();

			}
		};
		// metto il property chenge e chiamo l'azione
		Iterator it1 = internalParamList.iterator();
		while (it1.hasNext()) {
			Parameter  p = (Parameter) it1.next();
			
			// Every sub-parameter is wired, including txOrderP and standardP.
			p.addPropertyChangeListener("value", updateValueAction);
		}
		
	}

	/**
	 * Builds the five sub-parameters of field i (zero-based) and the listener that links the
	 * field's type to its own inputs and to the next field.
	 */
	private ParameterFPMuseo prepareParameterFPMuseo(int i) {
	
		ParameterFPMuseo fp = new ParameterFPMuseo();
		fp.index = i;
		fp.typeP = new ParameterIntEnum();
		fp.typeP.setSizeLen(2); // 1 byte = 2 car
		
		// Only fields after the first can be set to off, so at least field 1 always has a type.
		if (i > 0)
		{
			ViewValue vv = new ViewValue(FP_TYPE_DISABLE_0,LRes.getString("AdvancedFormatting.propField.typeDisable.label"));
			fp.typeP.listForView.put(vv.getValue(), vv);
		}
		
		for (int j = 0; j < getFpTypes().length; j++)
		{
			// A non-numeric fpTypes entry throws NumberFormatException here.
			int type = Integer.parseInt(getFpTypes()[j]);
			ViewValue vv;
			switch (type) 
			{
			
			
			case 0 : {
				vv = new ViewValue(FP_TYPE_SEPATATOR_1,LRes.getString("AdvancedFormatting.propField.typeSeparator.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			}
			case 1 : {
				vv = new ViewValue(FP_TYPE_LENGTH_2,LRes.getString("AdvancedFormatting.propField.typeLength.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break; 
			}
			
			case 2 : {
				vv = new ViewValue(FP_TYPE_LAST_3,LRes.getString("AdvancedFormatting.propField.typeLast.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			}
			case 3 : {
				vv = new ViewValue(FP_TYPE_MATCH_4,LRes.getString("AdvancedFormatting.propField.typeMatch.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			}

			}
		}
		//ad ogni variazione di questo abilito il prossimo quindi per questo
		fp.typeP.addPropertyChangeListener("value",new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						
						// Enabled means a type other than "00" is chosen and the type itself is
						// enabled, so a disabled type also counts as off.
						String typeP = fp.typeP.getActualValue();
						boolean enable = typeP != null && !typeP.equals(FP_TYPE_DISABLE_0) && fp.typeP.isEnableState();
						// Turning a field off cascades: every later field is forced to "00" and
						// disabled, and each of those setActualValue calls re-runs the same
						// listener further down the chain.
						if (!enable)
						{
							//ho impostato questo campo
							//quindi reimposto gli altri 
							for (int j = fp.index + 1; j < getNumField(); j++) {
								ParameterFPMuseo fpj = (ParameterFPMuseo) getFieldsPropP().get(j);
								fpj.typeP.setActualValue(FP_TYPE_DISABLE_0);
								fpj.typeP.setEnableState(false);
							}
						}
						else
						{
							// Turning a field on only unlocks the next field's type; the last
							// field has no successor.
							if (fp.index + 1 < getNumField()) {
								ParameterFPMuseo fpj = (ParameterFPMuseo) getFieldsPropP().get(fp.index + 1);
								//abilitare statato
								fpj.typeP.setEnableState(true);
							}
						}
						// The terminator follows the field's on/off state; length, char and
						// include start disabled and are then enabled per type.
						fp.terminatorP.setEnableState(enable);
						
						//default le abilitazioni
						fp.lengthP.setEnableState(false);
						fp.charP.setEnableState(false);
						fp.includeP.setEnableState(false);
						
						if (enable) {
					
							// Separator enables char and include, length enables length only,
							// match enables char only, and last enables none of the three.
							if (typeP.equals(FP_TYPE_SEPATATOR_1)) {
								//abilitati campo carattere include
								fp.charP.setEnableState(true);
								fp.includeP.setEnableState(true);
								fp.lengthP.setEnableState(false);
								//hide lenght
							} else if (typeP.equals(FP_TYPE_LENGTH_2)) {
								//abilitato lungezza disabilitati car e iclude
								fp.lengthP.setEnableState(true);
								fp.charP.setEnableState(false);
								fp.includeP.setEnableState(false);
							} else if (typeP.equals(FP_TYPE_LAST_3)) {
								fp.lengthP.setEnableState(false);
								fp.charP.setEnableState(false);
								fp.includeP.setEnableState(false);
							} else if (typeP.equals(FP_TYPE_MATCH_4)) {
								//abilitati campo carattere
								fp.lengthP.setEnableState(false);
								fp.charP.setEnableState(true);
								fp.includeP.setEnableState(false);
							}
						
						}
					}
				});
		
		// Field length ranges from 1 to 65535, shown as four hex digits, so a zero length cannot
		// be entered.
		ParameterHexIntRange lenghParameter = new ParameterHexIntRange();
		String maxF = "FFFF";
		String minF = "0001";
		lenghParameter.setMax(Integer.parseInt(maxF, 16));
		lenghParameter.setMin(Integer.parseInt(minF, 16));
		lenghParameter.setLenStringValue(4);
		fp.lengthP = lenghParameter;
		
		fp.charP = new ParameterCharHex();
		
		//aggiungo i caratteri da 01 a FE
		int min = 1;
		int max = 254;
		// Offers codes 01 to FE; a code is added only if HexTextField gives it a visible label for
		// the current museo and special-key setting.
		for (int j = min; j <= max; j++)
		{
			// mi da un solo carattere alfanumerico trasformo in 2 cifre es 0F 00 FF
			String value = Integer.toString(j, 16).toUpperCase();
			value = StringUtils.leftPad(value, 2, "0");
			ViewValue vvv = HexTextField.get(museo).getCode(value, isAddSpecialKeys());
			if(vvv.getView() != null ) fp.charP.listForView.add(vvv);
		}
		
		fp.terminatorP = prepareParameterStringHexRange(2);
		
		fp.includeP = new SimpleParameter();
		
		return fp;
	}

	/**
	 * Range 0 to 65535 shown as four hex digits; used for the code length and the first position.
	 */
	private ParameterHexIntRange prepareParameterHexIntRange() {
		
		ParameterHexIntRange codeLenghParameter = new ParameterHexIntRange();
		String max = "FFFF";
		String min = "0000";
		codeLenghParameter.setMax(Integer.parseInt(max, 16));
		codeLenghParameter.setMin(Integer.parseInt(min, 16));
		codeLenghParameter.setLenStringValue(4); //size to present and return
		return codeLenghParameter;
	}

	/**
	 * Range 0 to 99.
	 */
	private ParameterIntRange prepareParameterIntRange() {
			
		ParameterIntRange p = new ParameterIntRange();
		p.setMin(0);
		p.setMax(99);
		
		return p;
	}
	
	
	private ParameterStringFilledHexRange prepareParameterStringHexRange(int maxLen) {
		
		ParameterStringFilledHexRange vsp = new ParameterStringFilledHexRange();
		// Side effect: after the first call, addSpecialKeys stays true, so later character lists,
		// including every charP list, also ask for special keys.
		addSpecialKeys = true;
		int minLen = 0;
		vsp.setMinLen(minLen);
		vsp.setMaxLen(maxLen);
		// The "00" filler is what adjustSortValue treats as an empty additional field.
		vsp.setFiller("00");
		//aggiungo i caratteri da 01 a FE
		int min = 1;
		int max = 254;
		for (int i = min; i <= max; i++)
		{
			// mi da un solo carattere alfanumerico trasformo in 2 cifre es 0F 00 FF
			String value = Integer.toString(i, 16).toUpperCase();
			value = StringUtils.leftPad(value, 2, "0");
			ViewValue vv = HexTextField.get(museo).getCode(value, isAddSpecialKeys());
			if(vv.getView() != null ) vsp.listForView.add(vv);
		}
		
		return vsp;
	
	}
	
	/**
	 * The transmission-order editor holds one character per slot, with at most numField + numAdd
	 * slots.
	 */
	private ParameterStringHexRange prepareParameterStringHexRangeSortButton() {
		
		ParameterStringHexRange p = new ParameterStringHexRange();
		p.setSizeLen(1);
		p.setMinLen(0);
		p.setSizeChar(1);
		p.setMaxLen(getNumField() + getNumAdd()); //Numero di sottocampi (+ dichiarati)
		
		//aggiungo un valore pero vuoto
		p.listForView.add(new ViewValue("0", ""));
		
		return p;
	}

	/**
	 * Maps a zero-based slot to its one-character order code; with 5 fields, i = 5 gives ("6",
	 * "Additional Field 1"). With the default 5 + 2 slots, the codes 1 to 7 stay clear of "8", "9"
	 * and "A", which adjustSortValue adds.
	 */
	private ViewValue getSortViewValue(int i)
	{
		int index = i +1;
		
		String s = "xx";
		
		if (i < getNumField()) {
			s = "Field " + index;
		} 
		else {
			int indexA = index - getNumField();
			s = "Additional Field " + indexA;
		}
		
		return new ViewValue(index +"" , s);
	}
	
	/**
	 * guarda i prop p e sistemo i valori in tx order conseguentemente
	 */
	protected void adjustSortValue() {

		// Rebuilds the sort choices from scratch each call, from the current field types and
		// additional-field values.
		txOrderP.listForView = new ArrayList();
		for (int i = 0; i < getNumField(); i++)
		{
			ParameterFPMuseo p = (ParameterFPMuseo) getFieldsPropP().get(i);
			String v = p.typeP.getActualValue();
			//se cambio type setto new value per elemento nella lista tx order con il nuovo indice e rimuovo da lista il vecchio
			if (v != null) {
				ViewValue vv = getSortViewValue(i);
			
				// An off field's order code is replaced by "0" in the order string; the value
				// keeps its one-character length prefix, which is why substring(1) is used.
				if (v.equals(FP_TYPE_DISABLE_0)) {
					String value = txOrderP.getActualValue();
					if(value != null ){
						String valueOrder = value.substring(1);
						valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
						String valueNew = valueOrder.length() + valueOrder;
						
						txOrderP.setActualValue(valueNew);
					}	
				}
				else if (!txOrderP.listForView.contains(vv)) {
					txOrderP.listForView.add(vv);
				}
				
			}
			addRemoveSortViewValue(i, !v.equals(FP_TYPE_DISABLE_0));
		}
		for (int i = 0; i < getNumAdd(); i++)
		{
			ParameterStringFilledHexRange p = (ParameterStringFilledHexRange) getFieldsAddP().get(i);
			String v = p.getActualValue();
			//se cambio value setto new value per elemento nella lista tx order con il nuovo indice e rimuovo da lista il vecchio
			
			ViewValue vv = getSortViewValue(i + getNumField());
			// An additional field still holding the "00" filler counts as empty and loses its slot
			// in the order.
			if (v.startsWith("00")) {
				String value = txOrderP.getActualValue();
				String valueOrder = value.substring(1);
				valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
				String valueNew = valueOrder.length() + valueOrder;
				txOrderP.setActualValue(valueNew);	
			}
			else if (!txOrderP.listForView.contains(vv)) {
				txOrderP.listForView.add(vv);
			}
			addRemoveSortViewValue(i + numField, !v.startsWith("00"));
		}
		
		
		// Compacts the order by dropping every zero and padding at the end; "7102030" becomes
		// "1230000", written back as "71230000".
		String value = txOrderP.getActualValue();
		String valueOrder = value.substring(1);
		valueOrder = StringUtils.replace(valueOrder, "0", "");
		valueOrder = StringUtils.rightPad(valueOrder, this.getNumAdd()+this.getNumField(), "0");
		//tx order non diventa vuoto in caso di rimozione
		//ma rimane con tutti 0
		String valueOrderAux = StringUtils.replace(valueOrder, "0", "");
		// An order that would be all zeros falls back to field 1 first, so the order is never
		// empty.
		if (StringUtils.isBlank(valueOrderAux))
		{
			valueOrder = "1";
			valueOrder = StringUtils.rightPad(valueOrder, this.getNumAdd()+this.getNumField(), "0");
			
		}
		String valueNew = valueOrder.length() + valueOrder;

		// Three fixed extra choices, added after the field entries so they always follow them in
		// the list.
		ViewValue v1 = new ViewValue("8", "Tx Length");
		this.txOrderP.listForView.add(v1);
		ViewValue v2 = new ViewValue("9", "Entire Modified label");
		this.txOrderP.listForView.add(v2);
		ViewValue v3 = new ViewValue("A", "Entire Original Label");
		this.txOrderP.listForView.add(v3);
		
		
		txOrderP.setActualValue(valueNew);	
	}
	
	/**
	 * Keeps slot i's order code in line with its enabled state. When enabling, the code fills the
	 * first free "0" and only if it is not already present; when disabling, its first occurrence
	 * becomes "0".
	 */
	private void addRemoveSortViewValue(int i, boolean enable)
	{
		ViewValue vv = getSortViewValue(i);

		if (enable)
		{
			if (!txOrderP.listForView.contains(vv)) {
				txOrderP.listForView.add(vv);
				//sostituisco nell actualvalue il primo 0 libero con vv value
				String value = txOrderP.getActualValue();
				String valueOrder = value.substring(1);
				if(valueOrder.indexOf(vv.getValue()) == -1){
					valueOrder = StringUtils.replaceOnce(valueOrder, "0", vv.getValue());
					String valueNew = valueOrder.length() + valueOrder;
					txOrderP.setActualValue(valueNew);	
				}
			}
		}
		else 
		{
			txOrderP.listForView.remove(vv); 
			String value = txOrderP.getActualValue();
			String valueOrder = value.substring(1);
			valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
			String valueNew = valueOrder.length() + valueOrder;
			txOrderP.setActualValue(valueNew);	
		}
		
		
		// Same non-empty rule as in adjustSortValue: if all entries are "0", the first becomes
		// "1", e.g. "0000000" becomes "1000000".
		String value = txOrderP.getActualValue();
		String valueOrder = value.substring(1);
		// se sono tutti 0 metto almeno il primo campo
		if (StringUtils.isBlank(StringUtils.replace(valueOrder, "0", "")))
		{
			valueOrder = "1"+ valueOrder.substring(1);
		}
		String valueNew = valueOrder.length() + valueOrder;
		txOrderP.setActualValue(valueNew);
	}
	
	private void setNameAndContext(Parameter p, String name)
	{
		p.setName(name);
		p.setContext(name);
	}
	
	/**
	 * Gives each sub-parameter the same string as name and context; additional fields and field
	 * properties are numbered from 1.
	 */
	public void init2() {
		
		setNameAndContext(getCodeTypeP(), "AdvancedFormatting.codeType");
		setNameAndContext(getCodeLenthP(), "AdvancedFormatting.codeLength");
		setNameAndContext(getFirstPosP(), "AdvancedFormatting.firstPos");
		setNameAndContext(getMatchCharP(), "AdvancedFormatting.matchChar");
		setNameAndContext(getStandardP(), "AdvancedFormatting.standard");
		setNameAndContext(txOrderP, "AdvancedFormatting.txOrder");
		
		
		 for (int i = 0; i < getNumAdd(); i++)
	        {
	            ParameterStringFilledHexRange p = (ParameterStringFilledHexRange) getFieldsAddP().get(i);
	            setNameAndContext(p, "AdvancedFormatting.addField_"+(i + 1));
	        }
		 
		 for (int i = 0; i < getNumField(); i++)
	        {
	            ParameterFPMuseo fp = (ParameterFPMuseo) getFieldsPropP().get(i);
	            String name = "AdvancedFormatting.propField_"+(i + 1);
	            setNameAndContext(fp.lengthP, name+".length");
	            setNameAndContext(fp.typeP, name+".type");
	            setNameAndContext(fp.charP, name+".char");
	            setNameAndContext(fp.terminatorP, name+".terminator");
	            setNameAndContext(fp.includeP, name+".include");
	        }
		
	}
	
	
	/**
	 * Return the string representation for editable list.
	 * Return a empty string as this list have a list-view representarion of
	 * real values.
	 * 
	 *  @return empty string
	 */
	public String getNameLangEditor() {
		return "";
	}
	
	/**
	 * Returns the text after the first "$C<prefix><code>" up to the next "$C", or null when the
	 * key is absent; for example key "ML" in "$CT1ML0010\n$CT1MP0002" gives "0010\n".
	 */
	private String getCodeValue(String code, String value)
	{
		// value actual value
		
		String prefix = "$C" + getADVPrefix();
		int index = value.indexOf(prefix + code);
		if (index < 0) return null;
		// Skips 6 characters, which covers "$C", "T", a one-character code tail and a
		// two-character key; longer tails or the three-character field keys such as "1C" leave
		// part of the key in the result.
		value = value.substring(index + 6);
		index = value.indexOf("$C");
		// Cuts only when another "$C" follows inside the text, so the last entry keeps everything
		// to the end of the string.
		if (index > 0) value = value.substring(0, index); 
		return value;
	}

}
