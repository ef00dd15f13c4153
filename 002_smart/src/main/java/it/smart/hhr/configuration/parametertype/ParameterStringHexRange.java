/*
 * Parameter whose value is a count prefix followed by fixed-width character fields, such as
 * "022C2D". The first sizeLen characters give the number of fields, in decimal or, when lenHex is
 * set, in hex, and each field then takes sizeChar characters. viewValueToActualValue builds that
 * string from a list of view values, and actualValueToViewValueList splits it back. Each field
 * gets its display from listForView or from HexTextField, and the three view getters join these
 * into display text.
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
	
	private int minLen = 0;
	private int maxLen;
	
	private int sizeLen = 2;
	private int sizeChar = 2;
	
	/**
	 * Changes only how the count is written and parsed; the field width stays sizeChar.
	 */
	private boolean lenHex = false;
	
	public boolean addSpecialKeys = false;
	public List listForView = new ArrayList();
	
	public ParameterStringHexRange() {
		super();
		this.setParamType(STRING_HEXRANGE);
	}
	
	public void init2() {
		
	}

	public void setActualValue(String value)
	{
		value = value.trim();
		
		// Nel caso le'editor abbia tolto tutti gli zeri per la lunghezza
		// devo rimettere la lunghezza della tabella
		if(value.length() < sizeLen)
		{
			value = "";
			for(int i = 0;i<sizeLen;i++)
			{
				value = "0" + value;
			}
		}
		
		super.setActualValue(value);
	} 
	
	public String viewValueToActualValue(List viewValues) 
	{	
		if (viewValues == null)
			viewValues = new ArrayList();

		String valueFormat = "";
		
		// A decimal count for 12 fields with sizeLen 2 is "12"; in hex the same count is "0C".
		if (lenHex == false)
		{
			//Se la lunghezza non è esadecimale
			String format = "";
			
			for (int i = 0; i < sizeLen; i++) {
				format = "0" + format;
			}

			DecimalFormat decimalFormat = new DecimalFormat(format);
			valueFormat = decimalFormat.format(viewValues.size());
		}
		else
		{
			//La lunghezza è in esadecimale.
			valueFormat = Integer.toHexString(viewValues.size()).toUpperCase();
			valueFormat = StringUtils.leftPad(valueFormat, sizeLen, "0");
		}
		

		ViewValue vv;
		for (int i = 0; i < viewValues.size(); i++) {
			vv = (ViewValue) viewValues.get(i);
			valueFormat = valueFormat + vv.getValue();
		}

		return valueFormat;
	}
	
	public java.util.List actualValueToViewValueList()
	{ 
		String value = getActualValue();
		return actualValueToViewValueList(value);
	}
	
	public java.util.List actualValueToViewValueList(String value)
	{		
		java.util.List viewValues = new ArrayList();
		
		String ls;
		String field;
		
		ViewValue vv;
		int index;
		
		// A value shorter than sizeLen gives an empty list; otherwise the value must hold sizeLen
		// + count*sizeChar characters. For "022C2D" with sizeLen 2 and sizeChar 2, the count is 2
		// and the fields are "2C" and "2D".
		if(value.length() >= sizeLen)
		{
			ls = value.substring(0, sizeLen);
		
			int length = 0;
			if (lenHex == false)
			{
				//Se la lunghezza non è esadecimale
				length = Integer.parseInt(ls);
			}
			else
			{
				//Lunghezza in esadecimale.
				length = Integer.parseInt(ls, 16);
			}
			
			for (int i = 0; i < length; i++)
			{	 
				field = value.substring(sizeLen+i*sizeChar, sizeLen+(i+1)*sizeChar);
				vv = new ViewValue(field, "");
				
				//Se esiste un valore da applicare di default lo applico.
				index = listForView.indexOf(vv);
				if(index >= 0)
					vv = (ViewValue)listForView.get(index);
				else
					//Se non esiste visualizzo esadecimale, carattere ascii e decimale.
					vv = HexTextField.get(museo).getCode(field, addSpecialKeys);
				
				viewValues.add(vv);
			}
		}
		
		return viewValues;
	}
	
	private ViewValue getViewValue(String value, List list)
	{
		String text = StringUtils.join(list.iterator(), " ");
		return new ViewValue(value, text);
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

	//********************************************************************************************************
	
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
		this.lenHex = _lenhex;
	}

}//ParameterStringHexRange
