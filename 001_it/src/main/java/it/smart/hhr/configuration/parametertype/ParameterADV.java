/*
 * Holds one composite formatting setting as a single string built from many child parameters, and
 * keeps the two forms in step. init1 builds the children and attaches updateValueAction to each
 * child's value event, so any child change calls makeValue to rewrite the underscore-separated
 * value. setActualValue, setDeviceValue and setDefaultValue parse such a string back into the
 * children, and getActualValueForCmd turns the children into a command string made of two-letter
 * prefixes. Listeners on the match characters and on each field type switch dependent children on
 * or off, and adjustSortValue keeps the order child in line with which fields are enabled. init1
 * must run before anything else, and init2 names the children afterwards.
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

public class ParameterADV extends SimpleParameter {

	/**
	 * Shared by reference with codeTypeP in init1, so entries put into this map become the choices
	 * offered for the code type.
	 */
	public Map listForView = new LinkedHashMap();
	/**
	 * Read while init1 builds the hex choice lists, so it only takes effect if it is set before
	 * init1 runs.
	 */
	public boolean addSpecialKeys = false;
	/**
	 * Guard for updateValueAction. setActualValue clears it while it loads the children, so their
	 * value events do not rebuild the composite from a half-updated set; the finally block
	 * restores it even when parsing throws.
	 */
	private boolean makeValueOn = true;

	
	public ParameterADV() {
		super();
		setParamType(6);
	} 
	
	
	/**
	 * The first loop switches every child alike. When enabling, the value events are re-fired with
	 * an empty old value so the listeners from init1 run again: each field type and matchCharP
	 * narrow down which children stay enabled, updateValueAction rebuilds the value, and
	 * adjustSortValue refreshes the order choices.
	 */
	@Override
	public void setEnableState(boolean b) {
		for (Iterator iterator = internalParamList.iterator(); iterator
				.hasNext();) {
			Parameter p = (Parameter) iterator.next();
			p.setEnableState(b);			
		}
	
		
		if (b){
			firePropertyChange("value", "", getActualValue());
			for (Iterator iterator = internalParamList.iterator(); iterator
				.hasNext();) {
				Parameter p = (Parameter) iterator.next();
				p._firePropertyChange("value", "", p.getActualValue());			
			}			
		    adjustSortValue();
		}
		
		super.setEnableState(b);		
	}

	/**
	 * Returns the live list, in the order init1 filled it.
	 */
	public List getInternalParam() {
		return internalParamList;
	}
	
	
	/**
	 * Every child in creation order: code type, code length, match characters, first position,
	 * five children per property field, additional fields, order, and standard flag.
	 */
	private List internalParamList = new ArrayList();
	
	/**
	 * ParameterFP contiene tutti i parametri della parte
	 * di possibili dati propieta da richiedere al lettore.
	 */
	public class ParameterFP{
		/**
		 * Position of this field in fieldsPropP; the type listener uses it to reach the fields
		 * that come after this one.
		 */
		int index = 0;
		//1 char
		public ParameterIntEnum typeP;
		//2 char
		public ParameterIntRange lengthP;
		//2 char
		public ParameterCharHex charP;
		//1+ 2*N
		public ParameterStringHexRange terminatorP;
		//1 char
		public SimpleParameter includeP;
		
	}
	/*
	 * Value layout, segments separated by "_":
	 *  - base: codeType (1), codeLength (2), firstPos (2),
	 *          matchChar (1 + 2*N), standard (1),
	 *          tx order (numAdd+numField digits)
	 *  - one segment for each additional field
	 *  - one segment for each enabled property field:
	 *          type (1), char (2), length (2),
	 *          terminator (1 + 2*N), include (1)
	 */
	
	
	public static final String FP_TYPE_DISABLE_0 = "0";
	/**
	 * Digit stored at the type position of each field segment; getActualValueForCmd maps types 1
	 * to 4 onto the subcommand digits 0 to 3.
	 */
	public static final String FP_TYPE_SEPATATOR_1 ="1";
	public static final String FP_TYPE_LENGTH_2 = "2";
	public static final String FP_TYPE_LAST_3 = "3";
	public static final String FP_TYPE_MATCH_4 = "4";

	
	public ParameterIntEnum codeTypeP;
	public ParameterIntRange codeLenthP;
	public ParameterIntRange firstPosP;
	public ParameterStringHexRange matchCharP;
	public SimpleParameter standardP;
	/**
	 * Value is a length digit followed by one character per position, e.g. 7 then 2100000 with the
	 * default sizes; each nonzero character is a 1-based field number, property fields first, then
	 * additional fields.
	 */
	public ParameterStringHexRange txOrderP;
	/**
	 * fieldsPropP holds ParameterFP and fieldsAddP holds ParameterStringHexRange, both filled by
	 * init1 in index order; the casts elsewhere depend on that.
	 */
	public List fieldsPropP = new ArrayList();
	public List fieldsAddP = new ArrayList();
	/**
	 * Read by init1 to size the lists and by every parse and build step, so both must be set
	 * before init1. Together they must stay at 9 or fewer, because each order position holds one
	 * digit, and numAdd above 2 would make the additional-field prefixes run into HK in cmds.
	 */
	public int numField = 5;
	public int numAdd = 2;
	
	/**
	 * Wrapped around the string that getActualValueForCmd returns.
	 */
	public String begin ="";
	public String end ="";

	/**
	 * prepareParameterFP parses these to 0 through 3 and maps each one to the next type code, so
	 * the lists offer types 1 to 4.
	 */
	public String fpTypes []={FP_TYPE_DISABLE_0,
			                  FP_TYPE_SEPATATOR_1, 
			                  FP_TYPE_LENGTH_2,
			                 FP_TYPE_LAST_3,
			                 };
	
	public boolean ordTxTypeDuplication = false;
	
	/**
	 * Indexed by position in getActualValueForCmd: 0 to 3 for base values, 4 for the field count,
	 * 5 for the field type, 6 for the terminator, 7 and 8 for additional fields, 9 for the order,
	 * 10 for the standard flag.
	 */
	public String cmds[] = {
			 "HB", "HC", "HD", "HE",
             "HF",  
             "HG",   
             "HH", "HI", "HJ" ,
             "HK",  
             "HL"
			};
	
	/**
	 * adjustSortValue runs first so the order written matches the current field types. The order's
	 * length digit is dropped because the parser rebuilds it from numAdd+numField. Disabled
	 * property fields write no segment. Example: type 1, length 10, position 00, match 0, standard
	 * 0, order 1000000, two additional fields of 0, and field 1 with type 2, char 01, length 08,
	 * terminator 0, include 0 give 11000001000000_0_0_2010800.
	 */
	public void makeValue() {
		String value = "";
		
		value += codeTypeP.getActualValue();
		value += codeLenthP.getActualValue();
		value += firstPosP.getActualValue();
		value += matchCharP.getActualValue();
		value += standardP.getActualValue();
		
		adjustSortValue();
		String vp = txOrderP.getActualValue();
		value += vp.substring(1);
		
		for (int i = 0; i < numAdd; i++) {
			value += "_";
			ParameterStringHexRange p = (ParameterStringHexRange) fieldsAddP.get(i);
			String v = p.getActualValue();
			value += v;
		}
		
		for (int i = 0; i < numField; i++) {
			ParameterFP p = (ParameterFP)fieldsPropP.get(i);
			String v = p.typeP.getActualValue();
			if (!v.equals(FP_TYPE_DISABLE_0)){
				value += "_";
				value += v;
				value += p.charP.getActualValue();
				value += p.lengthP.getActualValue();
				String aux = p.terminatorP.getActualValue();
				value += aux;
				value += p.includeP.getActualValue();
			}
		}
		
		// Goes to the parent directly; calling this class's own setActualValue would parse the
		// string back into the children.
		super.setActualValue(value);
	}
	
	/**
	 * Ignores null input and input shorter than minValidLen. Match characters and terminators are
	 * read as a count digit N plus 2*N hex characters: a base starting 1 10 00 2 0D0A reads count
	 * 2, takes positions 5 to 10 as matchCharP and finds standard at 10. Missing property segments
	 * are treated as type 0, and their children get the filler values 01, 00, 0 and 0.
	 */
	@Override
	public void setActualValue(String value) {
		if (value == null || value.trim().length() < minValidLen){
			
			return;
		}
		makeValueOn = false;
		try{
		
		String[] split = StringUtils.split(value, "_");
		
		String base = split[0];
		
		codeTypeP.setActualValue(base.substring(0,1));
		codeLenthP.setActualValue(base.substring(1,3));
		firstPosP.setActualValue(base.substring(3,5));
		String lenS = base.substring(5,6);
		int len = Integer.parseInt(lenS);
		
		matchCharP.setActualValue(base.substring(5, 6+2*len));
		len = 6+2*len;
		standardP.setActualValue(base.substring(len, len+1));
		int start = len+1;
		
		int end = start+numAdd+numField;
		
		// numAdd+numField is added as an int before it meets the string, so vp gets the length
		// prefix, e.g. 7 followed by seven order digits.
		String vp = numAdd+numField+base.substring(start, end);
		
		for (int i = 0; i < numAdd; i++) {
			base = split[i+1];
			
			ParameterStringHexRange p = (ParameterStringHexRange) fieldsAddP.get(i);
			p.setActualValue(base);
		}
		
		for (int i = 0; i < numField; i++) {
			ParameterFP p = (ParameterFP)fieldsPropP.get(i);

			int splitN = 1+numAdd+i;
			if (splitN < split.length){
				base = split[splitN];
			} else 
				base ="0";
			
			new ViewValue(numField+i+1+"", "");

			String type = base.substring(0,1);
			p.typeP.setActualValue(type);
			
			if (!type.equals(FP_TYPE_DISABLE_0)){
				p.charP.setActualValue(base.substring(1,3));
				p.lengthP.setActualValue(base.substring(3,5));
				
				lenS = base.substring(5,6);
				len = Integer.parseInt(lenS);
				
				p.terminatorP.setActualValue(base.substring(5, 6+2*len));
				len = 6+2*len;
			
				p.includeP.setActualValue(base.substring(len, len+1));
			} else {
				p.charP.setActualValue("01");
				p.lengthP.setActualValue("00");
				p.terminatorP.setActualValue("0");
				p.includeP.setActualValue("0");
			}
		}
		
		// Set after every field type so that adjustSortValue below can clear the positions of
		// fields the parsed types leave disabled and close up the rest.
		txOrderP.setActualValue(vp);
		
		adjustSortValue();
		

		
		} finally {
			makeValueOn = true;
		}
		
		// Stores the original string in the parent only after the children are loaded and
		// makeValueOn is true again.
		super.setActualValue(value);
	}
	
	/**
	 * Equals the shortest value makeValue can produce with the default sizes if each additional
	 * field is a single 0: a 14-character base with no match characters (1+2+2+1+1+7) plus two
	 * segments made of an underscore and one character.
	 */
	private int minValidLen = 18;
	
	@Override
	public String getCmdValue() {
		String aValue = getActualValueForCmd(); 
		
		return aValue;
	}
	
	/**
	 * Builds from current child values in an order that differs from the stored layout, with match
	 * characters before first position. Each enabled field adds HG, a subtype digit one less than
	 * its stored type and its data, then HH and its terminator; HF carries the count of such
	 * fields. Example: one separator field with char 2C, include 1 and terminator 0 yields
	 * HF1HG02C1HH0.
	 */
	@Override
	public String getActualValueForCmd(){
		String cmdVal  = begin;
		
		cmdVal += cmds[0] +codeTypeP.getActualValue();
			
		cmdVal += cmds[1] +  codeLenthP.getActualValue();
			
		cmdVal  += cmds[2] +  	 matchCharP.getActualValue();
		
		cmdVal += cmds[3] + firstPosP.getActualValue();
		
        String fieldsCmd = "";
		
		int compiledFields = 0;
		for (int i = 0; i < numField; i++) {
			ParameterFP p = (ParameterFP)fieldsPropP.get(i);
			
			// parseInt throws if the type value is not numeric.
			int type = Integer.parseInt(p.typeP.getActualValue());
			
			if (type != 0){
				switch (type) {
				
				case 1://SEP/ char
					fieldsCmd += (cmds[5] +"0"
								+p.charP.getActualValue())+p.includeP.getActualValue();
					break;
				case 2://LEN/ length
					fieldsCmd += (cmds[5] +"1"
							+p.lengthP.getActualValue());
					break;
				case 3://LAST
					fieldsCmd += (cmds[5] +"2");
					break;
				
					case 4://MATCH
						fieldsCmd += (cmds[5] +"3"
									+p.charP.getActualValue());
						break;
					
					default:
						break;
					}
  
				fieldsCmd += (cmds[6] +p.terminatorP.getActualValue());
				compiledFields ++;
			} 
			
		}
		cmdVal += cmds[4] + compiledFields+fieldsCmd;
		
		for (int i = 0; i < numAdd; i++) {
			ParameterStringHexRange p = (ParameterStringHexRange) fieldsAddP.get(i);
			
			cmdVal += cmds[7+i]+p.getActualValue();
		}
		
		//trailing unused positions are dropped
		String position = StringUtils.stripEnd(txOrderP.getActualValue().substring(1), "0"); 
		// The count is the length after stripping, so order 2100000 emits HK221.
		cmdVal += cmds[9] + position.length()+position;
		
		
		cmdVal += cmds[10] + standardP.getActualValue();				
	
		return cmdVal+end ;
	}
	
	
	/**
	 * Parses the same layout as setActualValue but writes each piece to the child's device value.
	 */
	private void _setDeviceValue(String value){
		if (value == null || value.trim().length() < minValidLen){
			return;
		}
		
			String[] split = StringUtils.split(value, "_");
			
			String base = split[0];
			
			codeTypeP.setDeviceValue(base.substring(0,1));
			codeLenthP.setDeviceValue(base.substring(1,3));
			firstPosP.setDeviceValue(base.substring(3,5));
			String lenS = base.substring(5,6);
			int len = Integer.parseInt(lenS);
			
			matchCharP.setDeviceValue(base.substring(5, 6+2*len));
			len = 6+2*len;
			standardP.setDeviceValue(base.substring(len, len+1));
			int start = len+1;
			
			int end = start+numAdd+numField;
			
			String vp = numAdd+numField+base.substring(start, end);
			
			for (int i = 0; i < numAdd; i++) {
				base = split[i+1];
				
				ParameterStringHexRange p = (ParameterStringHexRange) fieldsAddP.get(i);
				p.setDeviceValue(base);
			}
			
			for (int i = 0; i < numField; i++) {
				ParameterFP p = (ParameterFP)fieldsPropP.get(i);

				int splitN = 1+numAdd+i;
				if (splitN < split.length){
					base = split[splitN];
				} else 
					base ="0";
				
				new ViewValue(numField+i+1+"", "");

				String type = base.substring(0,1);
				p.typeP.setDeviceValue(type);
				
				if (!type.equals(FP_TYPE_DISABLE_0)){
					//prendo 2 char
					  p.charP.setDeviceValue(base.substring(1,3));
					//prendo 2 char
					p.lengthP.setDeviceValue(base.substring(3,5));
					
					lenS = base.substring(5,6);
					len = Integer.parseInt(lenS);
				
					p.terminatorP.setDeviceValue(base.substring(5, 6+2*len));
					len = 6+2*len;

					p.includeP.setDeviceValue(base.substring(len, len+1));
				} else {
					p.charP.setDeviceValue("01");
					p.lengthP.setDeviceValue("00");
					p.terminatorP.setDeviceValue("0");
					p.includeP.setDeviceValue("0");
				}
			}
			
			txOrderP.setDeviceValue(vp);			
	}
	
	
	/**
	 * Parses the same layout once more and writes each piece to the child's default value.
	 */
	private void _setDefaultValue(String value) {
		if (value == null || value.trim().length() < minValidLen){
			return;
		}
		
			String[] split = StringUtils.split(value, "_");
			
			String base = split[0];
			
			codeTypeP.setDefaultValue(base.substring(0,1));
			codeLenthP.setDefaultValue(base.substring(1,3));
			firstPosP.setDefaultValue(base.substring(3,5));
			String lenS = base.substring(5,6);
			int len = Integer.parseInt(lenS);
			
			matchCharP.setDefaultValue(base.substring(5, 6+2*len));
			len = 6+2*len;
			standardP.setDefaultValue(base.substring(len, len+1));
			int start = len+1;
			
			int end = start+numAdd+numField;
			
			String vp = numAdd+numField+base.substring(start, end);
			
			for (int i = 0; i < numAdd; i++) {
				base = split[i+1];
				
				ParameterStringHexRange p = (ParameterStringHexRange) fieldsAddP.get(i);
				p.setDefaultValue(base);
			}
			
			for (int i = 0; i < numField; i++) {
				ParameterFP p = (ParameterFP)fieldsPropP.get(i);

				int splitN = 1+numAdd+i;
				if (splitN < split.length){
					base = split[splitN];
				} else 
					base ="0";
				
				new ViewValue(numField+i+1+"", "");

				String type = base.substring(0,1);
				p.typeP.setDefaultValue(type);
				
				if (!type.equals(FP_TYPE_DISABLE_0)){
					//prendo 2 char
					  p.charP.setDefaultValue(base.substring(1,3));
					//prendo 2 char
					p.lengthP.setDefaultValue(base.substring(3,5));
					
					lenS = base.substring(5,6);
					len = Integer.parseInt(lenS);
				
					p.terminatorP.setDefaultValue(base.substring(5, 6+2*len));
					len = 6+2*len;

					p.includeP.setDefaultValue(base.substring(len, len+1));
				} else {
					p.charP.setDefaultValue("01");
					p.lengthP.setDefaultValue("00");
					p.terminatorP.setDefaultValue("0");
					p.includeP.setDefaultValue("0");
				}
			}
			
			txOrderP.setDefaultValue(vp);			
	}
	
	
	/**
	 * Stores the raw default and hands it to the children; this method fires no event itself.
	 */
	@Override
	public void setDefaultValue(String _defaultValue) {
		this.defaultValue = _defaultValue;
		_setDefaultValue(defaultValue);
	}

	
	/**
	 * The value event carries the old device value as its old value and the unchanged actualValue
	 * as its new value, so value listeners are told about the device update too.
	 */
	@Override
	public void setDeviceValue(String deviceValue) {
		Object oldValue = getDeviceValue();
		this.deviceValue = deviceValue;
		_setDeviceValue(deviceValue);
		firePropertyChange("deviceValue", oldValue, this.deviceValue);
		firePropertyChange("value", oldValue, this.actualValue);
	}
	
	
	/**
	 * Every child field starts null, so this must run once before any getter, parser or builder.
	 * updateValueAction is attached only at the end, so setting up the children cannot call
	 * makeValue.
	 */
	@Override
	public void init1() {
		 codeTypeP = new ParameterIntEnum();
		 codeTypeP.setSizeLen(1);
		 codeTypeP.listForView = listForView;
		internalParamList.add(codeTypeP);
		
		codeLenthP = prepareParameterIntRange();
		SpecialValue sv= new SpecialValue();
		sv.setValue("00");
		sv.setName("AdvancedFormatting.SpecialValue.AnyLength");
		sv.setContext("AdvancedFormatting.SpecialValue.AnyLength");
		codeLenthP.addSecialValue(sv);
		internalParamList.add(codeLenthP);
		
		matchCharP = prepareParameterStringHexRange(4);
		// Runs on later value events, after firstPosP has been assigned. A count digit of 0 means
		// no match characters, so first position is disabled and forced to 00.
		matchCharP.addPropertyChangeListener("value", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
					String value = matchCharP.getActualValue();
					
					boolean enable = !value.startsWith("0");
					
					firstPosP.setEnableState(enable);
					
					if (!enable){
						firstPosP.setActualValue("00");
					}
			}
			
		});
		
		internalParamList.add(matchCharP);
		
		firstPosP = prepareParameterIntRange();
		SpecialValue sv2= new SpecialValue();
		sv2.setValue("00");
		sv2.setName("AdvancedFormatting.SpecialValue.AnyPosition");
		sv2.setContext("AdvancedFormatting.SpecialValue.AnyPosition");
		firstPosP.addSecialValue(sv2);
		internalParamList.add(firstPosP);
		
		for (int i = 0; i < numField; i++) {
			ParameterFP fp = prepareParameterFP(i);
			internalParamList.add(fp.typeP);
			internalParamList.add(fp.lengthP);
			internalParamList.add(fp.charP);
			internalParamList.add(fp.terminatorP);
			internalParamList.add(fp.includeP);
			
			fieldsPropP.add(fp);
		}
		
		
		for (int i = 0; i < numAdd; i++) {
			// Additional fields allow a maxLen of 6, against 4 for the match characters and 2 for
			// terminators.
			ParameterStringHexRange p = prepareParameterStringHexRange(6);
			fieldsAddP.add(p);
		}
		internalParamList.addAll(fieldsAddP);
		

		txOrderP = prepareParameterStringHexRangeSortButton();
		internalParamList.add(txOrderP);
		
		standardP = new SimpleParameter();
		internalParamList.add(standardP);
		
		// Attached to every child, so any child change rewrites the composite unless
		// setActualValue is loading values.
		updateValueAction = new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				if (makeValueOn)makeValue();				
			}			
		};
		
		for (Iterator iterator = internalParamList.iterator(); iterator
				.hasNext();) {
			Parameter p = (Parameter) iterator.next();
			p.addPropertyChangeListener("value", updateValueAction);			
		}
	}
	
	private PropertyChangeListener updateValueAction;
	
	/**
	 * Only fields after the first get the disable choice, so the type list of field 1 offers only
	 * real types.
	 */
	private ParameterFP prepareParameterFP(int i){
		final ParameterFP fp = new ParameterFP();
		fp.index = i;
		
		fp.typeP = new ParameterIntEnum();
		fp.typeP.setSizeLen(1);
		if (i > 0){
			ViewValue vv = new ViewValue(FP_TYPE_DISABLE_0, LRes.getString("AdvancedFormatting.propField.typeDisable.label"));
			fp.typeP.listForView.put(vv.getValue(), vv);
		}
		
		for (int j = 0; j < fpTypes.length; j++) {
			int type = Integer.parseInt(fpTypes[j]);
			ViewValue vv;
			switch (type) {
			
			case 0: //SEP/ char
				vv = new ViewValue(FP_TYPE_SEPATATOR_1,
						LRes.getString("AdvancedFormatting.propField.typeSeparator.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			case 1: //LEN/ length
				vv = new ViewValue(FP_TYPE_LENGTH_2, LRes.getString("AdvancedFormatting.propField.typeLength.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			case 2: //LAST
				vv=new ViewValue(FP_TYPE_LAST_3, LRes.getString("AdvancedFormatting.propField.typeLast.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			case 3: //Match
				vv=new ViewValue(FP_TYPE_MATCH_4, LRes.getString("AdvancedFormatting.propField.typeMatch.label"));
				fp.typeP.listForView.put(vv.getValue(), vv);
				break;
			
			default:
				break;
			}
			
		}
		
		// A field counts as enabled only if its type is nonzero and its type child is enabled.
		// Disabling one sets every later field to type 0 and disables it, which fires each of
		// their listeners; enabling opens only the next field, so fields are switched on one at a
		// time. Separator then uses char and include, length uses length, match uses char, and
		// last uses neither.
		fp.typeP.addPropertyChangeListener("value", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				String typeP = fp.typeP.getActualValue();
				boolean enable = !typeP.equals(FP_TYPE_DISABLE_0) && fp.typeP.isEnableState();
				
				if (!enable){
					//per tutti i tipi successivi 
					for (int j = fp.index+1; j < numField; j++) {
							ParameterFP fpj = (ParameterFP) fieldsPropP.get(j);
							fpj.typeP.setActualValue(FP_TYPE_DISABLE_0);
							fpj.typeP.setEnableState(false);						
					}
				} else {
					if (fp.index +1 < numField) {
						ParameterFP fpj = (ParameterFP) fieldsPropP.get(fp.index +1);
						fpj.typeP.setEnableState(true);
					}
				}
							
				fp.terminatorP.setEnableState(enable);
				
				fp.lengthP.setEnableState(false);
				fp.charP.setEnableState(false);
				fp.includeP.setEnableState(false);
				
				if (enable){
					if (typeP.equals(FP_TYPE_SEPATATOR_1)){
						fp.charP.setEnableState(true);
						fp.includeP.setEnableState(true);
						fp.lengthP.setEnableState(false);
					} else
						if (typeP.equals(FP_TYPE_LENGTH_2)){
							fp.lengthP.setEnableState(true);
							fp.charP.setEnableState(false);
							fp.includeP.setEnableState(false);
						} else
							if (typeP.equals(FP_TYPE_LAST_3)){
								fp.lengthP.setEnableState(false);
								fp.charP.setEnableState(false);
								fp.includeP.setEnableState(false);
							} else
								if (typeP.equals(FP_TYPE_MATCH_4)){
									fp.lengthP.setEnableState(false);
									fp.charP.setEnableState(true);
									fp.includeP.setEnableState(false);
								}
				} 
			}
			
		});
		
		// Assigned after the listener above is registered, so that listener must not fire before
		// this method returns.
		fp.lengthP = prepareParameterIntRange();
		
		fp.charP = new  ParameterCharHex();
		
		int min = 1;
		int max = 254;
		
		// Offers codes 01 to FE as two-digit uppercase hex, e.g. 10 becomes 0A; codes for which
		// HexTextField has no view are left out.
		for (int j = min ; j <= max; j++) {
			String value = Integer.toString(j, 16);
			
			value = value.toUpperCase();
			value = StringUtils.leftPad(value, 2,"0");
			
			ViewValue vvv = HexTextField.get(museo).getCode(value,addSpecialKeys);
			if (vvv.getView() == null){
				continue;
			}
			fp.charP.listForView.add(vvv);
		}
		
		fp.terminatorP = prepareParameterStringHexRange(2);
		
		fp.includeP = new SimpleParameter();
		
		return fp;
	}
	
	private ParameterIntRange prepareParameterIntRange() {
		ParameterIntRange p = new ParameterIntRange();
		p.setMin(0);
		p.setMax(99);
		return p;
	}
	
	private ParameterStringHexRange  prepareParameterStringHexRange(int maxLen){
		ParameterStringHexRange p = new ParameterStringHexRange();
		p.setSizeLen(1);
		p.setMinLen(0);
		p.setMaxLen(maxLen);
		
		int min = 1;
		int max = 254;
		
		for (int i = min ; i <= max; i++) {
			String value = Integer.toString(i, 16);
			value = value.toUpperCase();
			value = StringUtils.leftPad(value, 2,"0");
			
			ViewValue vv = HexTextField.get(museo).getCode(value,addSpecialKeys);
			if (vv.getView() == null){
				continue;
			}
			p.listForView.add(vv);
		}
		
		return p;
	}
	
	/**
	 * Each position is one character and there are numField+numAdd of them; the list starts with
	 * only the empty 0 choice until adjustSortValue fills it.
	 */
	private ParameterStringHexRange  prepareParameterStringHexRangeSortButton(){
		ParameterStringHexRange p = new ParameterStringHexRange();
		p.setSizeLen(1);
		p.setMinLen(0);
		p.setSizeChar(1);
		p.setMaxLen(numField+numAdd);
		p.listForView.add(new ViewValue("0", ""));
		
		return p;
	}
	
	
	/**
	 * Example with numField 5: i 2 gives value 3 labelled Field 3, and i 5 gives value 6 labelled
	 * Additional Field 1.
	 */
	private ViewValue getSortViewValue(int i) {
		int index = i+1;
		String s = "xx";
		if (i < numField){
			s="Field "+index;
		} else {
			int indexA = index-numField;
			s = "Additional Field "+indexA;
		}
		return  new ViewValue(index+"", s);
	}





	/**
	 * Rebuilds the order choices from scratch. An enabled field adds its choice, and a disabled
	 * field's digit is replaced with 0. An additional field counts as enabled when its value does
	 * not start with 0.
	 */
	private void adjustSortValue() {
		//In base ai valori disabilitati
		txOrderP.listForView = new ArrayList();
		
		for (int i = 0; i < numField; i++) {
			ParameterFP p = (ParameterFP)fieldsPropP.get(i);
			String v = p.typeP.getActualValue();
			ViewValue vv = getSortViewValue(i);

			if (!v.equals(FP_TYPE_DISABLE_0)){
							
				if (!txOrderP.listForView.contains(vv)){
					txOrderP.listForView.add(vv);
				}
			} else {
				//remove from order.
				String value = txOrderP.getActualValue();
				String valueOrder = value.substring(1);
				valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
				String valueNew = valueOrder.length()+valueOrder;
				txOrderP.setActualValue(valueNew);			
			}
		}
		
		for (int i = 0; i < numAdd; i++) {
			ParameterStringHexRange p = (ParameterStringHexRange) fieldsAddP.get(i);
			String v = p.getActualValue();
			ViewValue vv = getSortViewValue(i+numField);
			if (!v.startsWith("0")){
				if (!txOrderP.listForView.contains(vv)){
					txOrderP.listForView.add(vv);
				}
			} else{
				//remove from order.
				String value = txOrderP.getActualValue();
				String valueOrder = value.substring(1);
				valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
				String valueNew = valueOrder.length()+valueOrder;
				txOrderP.setActualValue(valueNew);						
			}
		}
		
		//devo verificare che la stringa non sia tutta 00
		
		String value = txOrderP.getActualValue();
		String valueOrder = value.substring(1);
		// Closes up the gaps: with field 3 disabled, 2031000 becomes 2001000, then 21 padded to
		// 2100000, and the stored value is 72100000.
		valueOrder  = StringUtils.replace(valueOrder, "0", "");
		valueOrder = StringUtils.rightPad(valueOrder, numAdd+numField,"0");
		String valueOrderAux = StringUtils.replace(valueOrder, "0", "");
		// If no digit is left, field 1 is put first so the order is never empty, e.g. 1000000.
		if (StringUtils.isBlank(valueOrderAux)){
			valueOrder = "1";
			valueOrder = StringUtils.rightPad(valueOrder, numAdd+numField,"0");
		}
		
		String valueNew = valueOrder.length()+valueOrder;
		txOrderP.setActualValue(valueNew);	
	}
	
	private void addRemoveSortViewValue(int i, boolean enable) {
		ViewValue vv = getSortViewValue(i);
		if (enable){
			if (!txOrderP.listForView.contains(vv)){
				txOrderP.listForView.add(vv);
				String value = txOrderP.getActualValue();
				String valueOrder = value.substring(1);
				if (valueOrder.indexOf(vv.getValue()) == -1){
					valueOrder = StringUtils.replaceOnce(valueOrder, "0", vv.getValue());
					String valueNew = valueOrder.length()+valueOrder;
					txOrderP.setActualValue(valueNew);
				}
			}
		} else {
			txOrderP.listForView.remove(vv);
			String value = txOrderP.getActualValue();
			String valueOrder = value.substring(1);
			valueOrder = StringUtils.replaceOnce(valueOrder, vv.getValue(), "0");
			String valueNew = valueOrder.length()+valueOrder;
			txOrderP.setActualValue(valueNew);			
		}
		
		
		//devo verificare che la stringa non sia tutta 00
		
		String value = txOrderP.getActualValue();
		String valueOrder = value.substring(1);
		if (StringUtils.isBlank(StringUtils.replace(valueOrder, "0", ""))){
			valueOrder = "1"+valueOrder.substring(1);
		}
		
		String valueNew = valueOrder.length()+valueOrder;
		txOrderP.setActualValue(valueNew);	
	}
	
	
	private void setNameAndContext(Parameter p, String name){
		p.setName(name);
		p.setContext(name);
	}
	
	
	
	/**
	 * Must follow init1. Numbered children use 1-based indices, such as
	 * AdvancedFormatting.propField_1.type and AdvancedFormatting.addField_2.
	 */
	@Override
	public void init2() {
		setNameAndContext(codeTypeP, "AdvancedFormatting.codeType");
		setNameAndContext(codeLenthP, "AdvancedFormatting.codeLength");
		setNameAndContext(firstPosP, "AdvancedFormatting.firstPos");
		setNameAndContext(matchCharP, "AdvancedFormatting.matchChar");
		setNameAndContext(standardP, "AdvancedFormatting.standard");
		setNameAndContext(txOrderP, "AdvancedFormatting.txOrder");
		
		for (int i = 0; i < numAdd; i++) {
			ParameterStringHexRange p = (ParameterStringHexRange)fieldsAddP.get(i);
			setNameAndContext(p, "AdvancedFormatting.addField_"+(i+1));
		}
		
		for (int i = 0; i < numField; i++) {
			ParameterFP fp = (ParameterFP) fieldsPropP.get(i);
			String name = "AdvancedFormatting.propField_"+(i+1);
			
			setNameAndContext(fp.lengthP, name+".length");
			setNameAndContext(fp.typeP, name+".type");
			setNameAndContext(fp.charP, name+".char");
			setNameAndContext(fp.terminatorP, name+".terminator");
			setNameAndContext(fp.includeP, name+".include");
			
		}
	}

	@Override
	public String getNameLangEditor() {
		return "";
	}

}
