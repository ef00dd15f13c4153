/*
 * Parameter whose value is a run of two-character hex codes padded on the right with a filler code
 * (default "FF") up to maxLen codes. Setting the actual value and packing a list of view values
 * both go through fillValue. Unpacking reads codes until the first filler, resolving each one
 * through listForView or, failing that, through HexTextField. The view-value getters show the
 * resolved codes joined by spaces, with the hide flag taken from the parameter.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Parametro stringa esadecimale (due caratteri per codice) riempita
 * con il filler fino a maxLen codici.
 */
public class ParameterStringFilledHexRange extends SimpleParameter {
	
	private int minLen=0;
	private int maxLen ;
	
	
	public boolean addSpecialKeys=false;
	public List listForView = new ArrayList();
	
	private String filler = "FF";
	
	public ParameterStringFilledHexRange() {
		
		setParamType(STRINGFILLED_HEXRANGE);
	}
	

	
	public void init2()
	{
	
	}
	
	
	private String fillValue(String value)
	{
		value = value.trim();
		// maxLen counts codes, not characters: with maxLen 4 and value "4142", sizeToFill is 4 - 2
		// = 2 and the result is "4142FFFF"; a value already at or past maxLen gets no filler.
		int sizeToFill = maxLen - value.length()/2;
		for	(int i=0;i<sizeToFill;i++)
		{
			value = value + getFiller();
		}
		
		return value;
	}
	
	
	
	
	public void setActualValue(String value) {
		
		
		
		// Padding before the base setter means the rules, rule tests and change events all see the
		// full-length value.
		value = fillValue(value);
		super.setActualValue(value);
	}
	
	public String viewValueToActualValue(List viewValues)
	{
		if (viewValues==null)
			viewValues = new ArrayList();
		
		
		String valueFormat = "";
		
		for (int i=0; i<viewValues.size() ; i++)
		{
			
			ViewValue vv = (ViewValue)viewValues.get(i);
			
			valueFormat += vv.getValue();
			
		}
		
		
		valueFormat = fillValue(valueFormat);
		
		
		return valueFormat;
	}
	
	
	// analogo al method monta la list dal actual value
	public List actualValueToViewValueList()
	{
		String value = getActualValue();
		 
		return actualValueToViewValueList(value);
	}
	public List actualValueToViewValueList(String value)
	{
		// scompatta
		
		List viewValues = new ArrayList();
		
		int sizeLen =value.length();
		
		int sizeChar =2;
		
		// Two characters per code, so an odd trailing character is dropped by the integer
		// division.
		int length = sizeLen/2;
		
		// campo char
		 for (int i=0; i<length ; i++)
		 {
		
			
			 String field = value.substring(i*sizeChar, (i+1)*sizeChar);
			 
			 // The first filler ends the codes, and anything after it is ignored.
			 if (field.equals(getFiller()))
				 break;
			 
			 // The probe has empty text; finding the listed entry depends on how ViewValue.equals
			 // compares it with the entries in listForView.
			 ViewValue vv = new ViewValue(field,"");
			 
			 int index = listForView.indexOf(vv);
			
			 if (index>=0)
			 {
				 vv = (ViewValue)listForView.get(index);
				 viewValues.add(vv); 
			 }
			 else
			 {
				 // Codes absent from listForView are resolved by HexTextField, chosen through the
				 // museo flag and told whether special keys are allowed.
				 vv = HexTextField.get(museo).getCode(field,addSpecialKeys);
				 viewValues.add(vv);
				 
			 }
		 }
		
		return viewValues;
	}
	
	private ViewValue getViewValue(String value, List list)
	{	
		String text = StringUtils.join(list.iterator(), " ");
		return new ViewValue(value,text,isHideValue());
	}	
	
	public ViewValue getActualViewValue()
	{
		return getViewValue(getActualValue(), actualValueToViewValueList(getActualValue()));
	}
	
	public ViewValue getDeviceViewValue()
	{
		return getViewValue(getDeviceValue(), actualValueToViewValueList(getDeviceValue()));
	}
	
	public ViewValue getDefaultViewValue()
	{
		return getViewValue(getDefaultValue(), actualValueToViewValueList(getDefaultValue()));
	}



	public int getMinLen() {
		return minLen;
	}



	public void setMinLen(int minLen) {
		this.minLen = minLen;
	}



	public int getMaxLen() {
		return maxLen;
	}



	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}



	public void setFiller(String filler) {
		this.filler = filler;
	}



	public String getFiller() {
		return filler;
	}
	
	
	
}
