/*
 * Stores a list of hex items as a decimal count prefix of sizeLen digits followed by the value of
 * each item, and converts that string back into ViewValue items for display. Decoding assumes each
 * item value is sizeChar characters long, while encoding concatenates the values as they are, so
 * the item values have to match sizeChar. Items are taken from listForView when an equal entry
 * exists; otherwise HexTextField builds them.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ParameterStringHexRange extends SimpleParameter {
	/**
	 * None of the methods in this class checks minLen or maxLen.
	 */
	private int minLen = 0;
	private int maxLen;
	private int sizeLen = 2;
	private int sizeChar = 2;
	public boolean addSpecialKeys = false;

	public List listForView = new ArrayList();
	
	public ParameterStringHexRange(){
		setParamType(3);
	}
	
	@Override
	public void init2(){
		
	}
	
	public void setActualValue(String value) {
		
		value = value.trim();
		// A value shorter than the count prefix becomes sizeLen zeros, which decodes to an empty
		// list. A null value throws at trim.
		if(value.length()< sizeLen) {
			value = "";
			for(int i = 0; i<sizeLen; i++) {
				value = "0" + value;
			}
		}

		super.setActualValue(value);
	}

	/**
	 * converte la lista dei ViewValue in una stringa
	 */
	public String viewValueToActualValue(List viewValues){
		if(viewValues == null) viewValues = new ArrayList();
		String format ="";
		// A pattern of sizeLen zeros makes DecimalFormat pad the count. With sizeLen 2 and the
		// items "41", "42" and "43", the result is "03414243".
		for(int i =0 ; i < sizeLen ; i++){
			format = "0" + format;
		}
		DecimalFormat decimalFormat = new DecimalFormat(format);
		String valueFormat = decimalFormat.format(viewValues.size());
		int i = 0;
		for (i = 0; i < viewValues.size(); i++) {
			ViewValue vv = (ViewValue) viewValues.get(i);

			valueFormat += vv.getValue() ;
		}
		return valueFormat;
	}
	
	/**
	 * converte la stringa nella lista dei viewValue
	 */
	public List actualValueToViewValueList(){
		String value = getActualValue();
		return actualValueToViewValueList(value);
	}

	public List actualValueToViewValueList(String value){
		List viewValues = new ArrayList();
		if(value.length()>= sizeLen) {
			int l = 0;
			String ls = value.substring(0,sizeLen);
			// The prefix is read as decimal. If the string holds fewer characters than the count
			// promises, substring throws StringIndexOutOfBoundsException.
			l = Integer.parseInt(ls);
			int i =0;
			String field;
			for (i = 0; i < l; i++) {
				// Item i spans characters sizeLen+i*sizeChar up to sizeLen+(i+1)*sizeChar, so in
				// "03414243" item 1 is "42".
				field = value.substring(sizeLen+i*sizeChar,sizeLen+(i+1)*sizeChar);
				ViewValue vv = new ViewValue(field,"");
				
				int index = listForView.indexOf(vv);
				if(index >= 0){
					vv = (ViewValue)listForView.get(index);
					viewValues.add(vv);
				}else{
					vv = HexTextField.get(museo).getCode(field, addSpecialKeys);
					viewValues.add(vv);
				}
			}
		}
		return viewValues;
	}

	private ViewValue getViewValue(String value,List list){
		
				String text = StringUtils.join(list.iterator(), " ");
				return new ViewValue(value, text);
	}
	
	/**
	 * Each view variant decodes the matching stored string, then joins the items' toString forms
	 * with spaces as the displayed text.
	 */
	public ViewValue getActualViewValue(){
		return getViewValue(getActualValue(),actualValueToViewValueList(getActualValue()));
	}
	
	public ViewValue getDeviceViewValue(){
		return getViewValue(getDeviceValue(),actualValueToViewValueList(getDeviceValue()));
	}
	
	public ViewValue getDefaultViewValue(){
		return getViewValue(getDefaultValue(),actualValueToViewValueList(getDefaultValue()));
	}
	/**
	 * @return Returns the minLen.
	 */
	public int getMinLen() {
		return minLen;
	}
	/**
	 * @param minLen The minLen to set.
	 */
	public void setMinLen(int minLen) {
		this.minLen = minLen;
	}
	/**
	 * @return Returns the maxLen.
	 */
	public int getMaxLen() {
		return maxLen;
	}
	/**
	 * @param maxLen The maxLen to set.
	 */
	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}
	
	
	public int getSizeLen() {
		return sizeLen;
	}
	/**
	 * Changing sizeLen after values are stored makes decoding read a prefix of a different width
	 * from the one they were written with.
	 */
	public void setSizeLen(int sizeLen) {
		this.sizeLen = sizeLen;
	}
	
	public void setSizeChar(int sizeChar){
		this.sizeChar = sizeChar;
	}
	
}
