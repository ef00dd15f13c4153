/*
 * Stores a byte sequence as a hex string padded with a filler pair up to maxLen bytes, and
 * converts between that string and a list of ViewValue items for display. viewValueToActualValue
 * joins the item values and pads them; actualValueToViewValueList reads two characters at a time
 * and stops at the first filler pair. An item is taken from listForView when it holds an entry
 * equal to the pair; otherwise HexTextField builds it.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ParameterStringFilledHexRange extends SimpleParameter {
	private int minLen = 0;
	private int maxLen;
	public boolean addSpecialKeys = false;

	public List listForView = new ArrayList();
	
	private String filler = "FF";
	
	public ParameterStringFilledHexRange(){
		setParamType(9);
	}
	
	@Override
	public void init2(){
		
	}
	
	private String  fillValue(String value){
	
		value = value.trim();
			
			// The filler is added once for each byte missing below maxLen. With maxLen 4, filler
			// "FF" and value "4142", two pairs are added, giving "4142FFFF". A value already
			// longer than maxLen bytes is neither padded nor cut.
			int sizeToFill = maxLen - value.length() / 2;
			for(int i = 0;i < sizeToFill;i ++){
				value = value + getFiller();
			}
			return value;
			
	}
	public void setActualValue(String value) {
		
		// A null value throws NullPointerException at the trim in fillValue.
		value = fillValue(value);
		super.setActualValue(value);
	}

	/**
	 * converte la lista dei ViewValue in una stringa
	 */
	public String viewValueToActualValue(List viewValues){
		if(viewValues == null) viewValues = new ArrayList();
		
		String valueFormat = "";
		int i = 0;
		for (i = 0; i < viewValues.size(); i++) {
			ViewValue vv = (ViewValue) viewValues.get(i);

			valueFormat += vv.getValue() ;
		}
		valueFormat = fillValue(valueFormat);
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
		int sizeLen= value.length();
		int sizeChar = 2;
		int i =0;
		// An odd trailing character is dropped by the integer division.
		int length = sizeLen / 2;
		for (i = 0; i < length; i++) {
			String field = value.substring(i*sizeChar,(i+1)*sizeChar);
			// Decoding ends at the first pair equal to the filler, so "4142FFFF" yields two items.
			// A data byte equal to the filler also ends the list there.
			if(field.equals(getFiller())){
				break;
			}
			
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
		return viewValues;
	}

	/**
	 * StringUtils.join builds the text from each item's toString, separated by single spaces.
	 */
	private ViewValue getViewValue(String value,List list){
		
				String text = StringUtils.join(list.iterator(), " ");
				return new ViewValue(value, text);
	}
	
	/**
	 * The actual, device and default variants all decode the matching stored string and pair it
	 * with its joined text.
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
	
	public void setFiller(String f){
		filler = f;
	}
	public String getFiller(){
		return filler;
	}
}
