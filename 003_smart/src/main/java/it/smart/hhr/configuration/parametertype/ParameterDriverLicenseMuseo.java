/*
 * Parameter whose actual value is a run of four-character entries, each a two-character type code
 * followed by a two-character value, closed by "0000". viewValueToActualValue packs a list of view
 * values into that form, and actualValueToViewValueList unpacks it. Char entries are looked up in
 * listForViewCharField, and driver-field entries in the two driver-field maps. The view-value
 * getters render any stored value as the space-joined texts of its unpacked entries.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ParameterDriverLicenseMuseo extends SimpleParameter {
	
	/**
	 * These lengths are only kept for callers through getters and setters; packing and unpacking
	 * here use fixed two-character fields and do not read them.
	 */
	private int minLen=0;
	private int maxLen ;
	private int sizeLen =2;
	private int sizeChar = 2;
	
	
	public boolean addSpecialKeys=false;
	/**
	 * Keyed by the two-character value of a driver-field entry; the second map is tried only when
	 * the first has no such key.
	 */
	public Map<String,ViewValue> listForViewDriverFieldField1 = new LinkedHashMap<String,ViewValue>();
	public Map<String,ViewValue> listForViewDriverFieldField2 = new LinkedHashMap<String,ViewValue>();
	public List<ViewValue> 	  listForViewCharField = new ArrayList<ViewValue>();
	
	
	public static final String SEP = ""; 
	
	public static final String TYPE_DRIVER_FIELD = "02"; 
	public static final String TYPE_CHAR = "01"; 
	public static final String TYPE_LAST = "00";
	
	
	
	public ParameterDriverLicenseMuseo() {
		setParamType(DRIVER_LICENSE_MUSEO);
	}
	

	
	public void init2()
	{
	
	}
	
	
	
	public void setActualValue(String value) {
		super.setActualValue(value);
	}
	
	
	
	public String viewValueToActualValue(List viewValues)
	{
		
		if (viewValues==null)
			viewValues = new ArrayList();
		
		String format = "";
		
		for (int i=0; i<viewValues.size() ; i++)
		{
			ViewValue vv = (ViewValue)viewValues.get(i);
			// Each entry is its type followed by its value: types "01" and "02" with values "41"
			// and "0A" give "0141020A" before the terminator.
			format += vv.getType()+vv.getValue();
		}
		
		
		// The terminator's type part equals TYPE_LAST, which is where unpacking stops.
		format += "0000";
				
		return format;
	}
	
	
	// analogo al method monta la list dal actual value
	public List actualValueToViewValueList()
	{
		
		
		String value = getActualValue();
		 
		return actualValueToViewValueList(value);
	}
	
	public List actualValueToViewValueList(String value)
	{
		// scompatta: coppie tipo/valore di due caratteri ciascuno
		List viewValues = new ArrayList();
		
		
		
		// Steps four characters at a time, so the value length is expected to be a multiple of
		// four; a shorter tail makes substring throw.
		for (int i=0;i<value.length();i+=4){
			String typeByte = value.substring(i,i+2);
			String valueByte = value.substring(i+2,i+4);
			
			// fine 
			if (typeByte.equals(TYPE_LAST))
				break;
			else if (typeByte.equals(TYPE_CHAR)) {
				
				 // Adds every list entry whose value matches, so a code listed twice is added
				 // twice and an unlisted code adds nothing.
				 for (ViewValue _vv :listForViewCharField ){
					if (_vv.getValue().equals(valueByte))
						viewValues.add(_vv);
				}
			}
			else if (typeByte.equals(TYPE_DRIVER_FIELD)) {

				ViewValue _vv = listForViewDriverFieldField1.get(valueByte); 
				 
				if (_vv==null) {
					_vv = listForViewDriverFieldField2.get(valueByte);
				}
				
				// When neither map has the code, null is added and the joined text shows an empty
				// item in its place.
				viewValues.add(_vv);
			}
			
		
		}
		
		
		return viewValues;
	}
	
	
	private ViewValue getViewValue(String value, List list)
	{	
		// The entries are joined with single spaces, while the raw value is kept as the view
		// value's value.
		String text = StringUtils.join(list.iterator(), " ");
		return new ViewValue(value,text);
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
	
	
	
}
