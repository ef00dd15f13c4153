/*
 * Builds composite strings from a flat map whose keys are a base name plus a suffix. af
 * concatenates, in a fixed order, the matching fields, standard formatting, field order,
 * additional fields and one block per active field. sk builds a short code from fixed keys.
 * Decimal values are turned into two-digit upper-case hex by toHex.
 */
package it.smart.hhr.device;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

//
//Classe che serve per fare produrre al transfer dei particolari valori composti, usati nella workspace
//
public class MemoryMapSpecials {
	private Map<String, String> vals = null;
	
	public MemoryMapSpecials(Map<String, String> valToSub) {
		vals = valToSub;
	}
	
	/**
	 * Type 1 writes the field order by position, any other type in plain order. A symbology of "0"
	 * is replaced by 48, which the char cast makes the digit '0'.
	 */
	public String af(String baseName, int type) {
		String ret = "";
		//prima il simbolo matching.
		String symId = (String)vals.get(baseName + ".AdvFormatMatchingSymbology");
		if (symId.equals("0")) symId = "48";
		ret += (char)Integer.parseInt(symId);
		//poi la lunghezza. Non vuole spazio!
		ret += StringUtils.leftPad(vals.get(baseName + ".AdvFormatMatchingCodelen"), 2, "0");
		//poi la subpos
		ret += StringUtils.leftPad(vals.get(baseName + ".AdvFormatMatchingStringPosition"), 2, "0");
		// poi la substring
		ret += getString(baseName + ".AdvFormatMatchingStringChar", 1);
        //poi lo standard
        ret += (String)vals.get(baseName + ".StdFormatting");
		//e poi l'ordine dei campi, ma dipende dal tipo...
		switch (type) {
		case 1:
			ret += getFieldOrderPositional(baseName);
			break;
		default:
			ret += getFieldOrder(baseName);
		}
		ret += "_" + getString(baseName + ".AdvFormatAdditionalField1Char", 1);
		ret += "_" + getString(baseName + ".AdvFormatAdditionalField2Char", 1);
		int activeFields = Integer.parseInt((String)vals.get(baseName+".AdvFormatNumberOfFields"));
		for (int nf=1; nf<=activeFields; nf++) {
			ret += "_";
			// RuleBits values are written one higher, e.g. "2" becomes "3".
			ret += Integer.parseInt(vals.get(baseName+".RuleBits"+nf)) + 1;
			ret += toHex(vals.get(baseName+".AdvFormatField"+nf+"CharacterSeparator"));
			ret += StringUtils.leftPad(vals.get(baseName+".AdvFormatField"+nf+"Length"), 2, "0");
			ret += getString(baseName+".AdvFormatField"+nf+"AdditionalChar", 1);
			ret += (String)vals.get(baseName+".SepChar" + nf);
		}
		return ret;
	}
	/**
	 * Concatenates FieldOrder1, FieldOrder2 and so on, stopping at the first missing index.
	 */
	private String getFieldOrder(String baseName) {
		String ret = "";
		int i=1;
		for (i=1; vals.get(baseName + ".FieldOrder" + i)!=null; i++) {
			ret += vals.get(baseName + ".FieldOrder" + i);
		}
		return ret;
	}
	/**
	 * FieldOrder i = p puts field i at position p; the output lists positions 1 to n, with "0"
	 * where none is set. FieldOrder1="2", FieldOrder2="1", FieldOrder3="3" gives "213", and a
	 * repeated position keeps the last field.
	 */
	private String getFieldOrderPositional(String baseName) {
		String ret = "";
		TreeMap<String, String> fieldOrds = new TreeMap<String, String>();
		int i=1;
		for (i=1; vals.get(baseName + ".FieldOrder" + i)!=null; i++) {
			fieldOrds.put(vals.get(baseName + ".FieldOrder" + i), String.valueOf(i));
		}
		for (int j=1; j<i; j++) {
			String fn = fieldOrds.get(String.valueOf(j));
			if (fn!=null) ret += fn;
			else ret += "0";
		}
		return ret;
	}
	
	/**
	 * Reads keys from baseName+start upward until one is missing or "0", prefixing the count:
	 * "10", "255", "0" gives "2" + "0A" + "FF" = "20AFF".
	 */
	private String getString(String baseName, int start) {
		int tot = 0;
		String ret = "";
		for (;vals.get(baseName + (start+tot))!=null && !((String)vals.get(baseName + (start+tot))).equals("0"); tot++) {
			ret += toHex(vals.get(baseName + (start+tot)));
		}
		return tot + ret;
	}
	
	private String toHex(String decVal) {
		String ret = Integer.toHexString(
							Integer.parseInt(decVal)
							).toUpperCase();
		return StringUtils.leftPad(ret, 2, "0");
	}
	
	/**
	 * Starts with "2" when i is at most tot and "0" otherwise, then adds Modifiers, HScancode and
	 * Scancode in hex.
	 */
	public String sk(String tot, String i) {
		String ret = "";
		if (Integer.parseInt(i)<=Integer.parseInt(tot)) ret += "2";
		else ret += "0";
        ret += vals.get("Modifiers");
		ret += vals.get("HScancode");
		ret += toHex(vals.get("Scancode"));
		return ret;
	}
}
