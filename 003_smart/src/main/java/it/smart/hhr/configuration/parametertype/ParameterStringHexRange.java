/*
 * Parameter whose value is a length field followed by that many codes. getLenS writes the length
 * in decimal or, with lenHex, in upper-case hex, padded to sizeLen digits. viewValueToActualValue
 * builds the value from a list of view values. actualValueToViewValueList reads the length back
 * and slices out each code, resolving it through listForView or HexTextField. The view-value
 * getters render the resolved codes joined by spaces.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Parametro stringa esadecimale preceduta dal campo lunghezza
 * (sizeLen cifre, decimali o esadecimali) e composta da codici
 * di sizeChar caratteri ciascuno.
 */
public class ParameterStringHexRange extends SimpleParameter {
	
	
	
	private int minLen=0;
	private int maxLen ;
	private int sizeLen =2;
	/**
	 * Characters per code when unpacking; packing appends each view value as it stands.
	 */
	private int sizeChar = 2;
	
	
	/**
	 * Selects the base of the length field, both when getLenS writes it and when unpacking parses
	 * it.
	 */
	private boolean lenHex = false;
	
	public boolean addSpecialKeys=false;
	public List listForView = new ArrayList();
	
	
	public ParameterStringHexRange() {
		setParamType(STRING_HEXRANGE);
	}
	
	
	public String getLenS(int size) {
		
		String valueFormat = "";
		
		if (!lenHex) {
			String format = "";
			
			for	(int i=0;i<sizeLen;i++){
				format = "0"+format;
			}
			
			// sizeLen zeros form the pattern, so size 5 with sizeLen 2 gives "05"; a size with
			// more digits than sizeLen is printed in full, as the hex branch also does (size 26
			// gives "1A").
			DecimalFormat decimalFormat = new DecimalFormat(format);
			
			valueFormat = decimalFormat.format(size);
		}
		else  {
			valueFormat = Integer.toHexString(size).toUpperCase();
			valueFormat = StringUtils.leftPad(valueFormat,sizeLen,"0");
			
		}
		
		return valueFormat;
		
	}
	
	
	public void init2()
	{
	
	}
	
	
	
	public void setActualValue(String value) {
		
		value = value.trim();
		
		// A value shorter than the length field is replaced by sizeLen zeros, meaning a length of
		// zero and no codes: "" becomes "00" when sizeLen is 2.
		if (value.length()<sizeLen)
		{   
			value="";
			for	(int i=0;i<sizeLen;i++)
				value = "0"+value;
		}	
		
		
		super.setActualValue(value);
	}
	
	
	public String viewValueToActualValue(List viewValues)
	{
		
		if (viewValues==null)
			viewValues = new ArrayList();
		
		int size = viewValues.size();
		
		// The length written counts entries, not characters, so it matches what unpacking reads
		// back only when each view value is sizeChar characters long.
		String valueFormat = getLenS(size);
		
		
		for (int i=0; i<size ; i++)
		{
			
			ViewValue vv = (ViewValue)viewValues.get(i);
			
			valueFormat += vv.getValue();
			
		}
		
		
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
		
		// Values shorter than the length field unpack to an empty list.
		if (value.length()>=sizeLen)
		{
		
			String ls = value.substring(0, sizeLen);
			
			int length=0;
			// Parsed in the same base that getLenS writes it in.
			if (!lenHex)
				length = Integer.parseInt(ls);
			else
				length = Integer.parseInt(ls,16);
			
			
			for (int i=0; i<length ; i++)
			{
				
				
				// Code i starts after the length field at sizeLen + i*sizeChar: with sizeLen 2 and
				// sizeChar 2, "0241A0" gives codes "41" and "A0".
				String field = value.substring(sizeLen+i*sizeChar, sizeLen+(i+1)*sizeChar);
				 
				
				
				ViewValue vv = new ViewValue(field,"");
				
				
				int index = listForView.indexOf(vv);
				
				if (index>=0)
				{
					vv = (ViewValue)listForView.get(index);
					viewValues.add(vv); 
				}
				else
				{
					// Codes not found in listForView fall back to HexTextField, chosen through the
					// museo flag.
					vv = HexTextField.get(museo).getCode(field,addSpecialKeys);
					viewValues.add(vv);
					
				}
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



	public int getSizeLen() {
		return sizeLen;
	}



	public void setSizeLen(int sizeLen) {
		this.sizeLen = sizeLen;
	}



	public void setSizeChar(int sizeChar) {
		this.sizeChar = sizeChar;
	}


	public boolean isLenHex() {
		return lenHex;
	}


	public void setLenHex(boolean _lenhex) {
		lenHex = _lenhex;
	}
	
	
	
}
