/*
 * Normalizes a hex-character parameter to a fixed width of formatSize characters before storing
 * it, and gets its display form from HexTextField.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.List;

public class ParameterCharHex extends SimpleParameter {
	
	public  List listForView = new ArrayList();
	public int formatSize = 2;
	public boolean addSpecialKeys = false;
	
	public ParameterCharHex(){
		setParamType(4);
	}
	 
	public void setActualValue(String value) {
		if(value == null) return;
		value = value.trim();
		
		// The value is cut or left-padded with '0' to exactly formatSize characters: with the
		// default 2, "A" becomes "0A" and "ABC" becomes "AB". A null value leaves the stored value
		// unchanged.
		if(value.length()> formatSize) {
			value = value.substring(0, formatSize);
		}
		
		if(formatSize > value.length()){
			for(int i = formatSize - value.length(); i>0; i-- ){
				value = "0"+value;
			}
		}
		
		super.setActualValue(value);
	}
	
	protected ViewValue getViewValue(String value){
		ViewValue vv = HexTextField.get(museo).getCode(value, addSpecialKeys);
		
		return vv;
	}
	
	public List getListForView(){
		return listForView;
	}
	
}
