/*
 * Limits a parameter to the keys of listForView, an insertion-ordered map from stored code to the
 * ViewValue that is displayed.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ParameterIntEnum extends SimpleParameter {
	private int sizeLen;
	
	public  Map listForView = new LinkedHashMap();//la chiave è il valore dello stato, ViewValue l'oggetto per la visualizzazione
	
	public ParameterIntEnum(){
		super();
		sizeLen = 2;
		setParamType(1);
	}
	
	public void setActualValue(String value) {
		if(value == null) return;
		
		// Short values are left-padded with zeros and every value is cut to sizeLen (default 2),
		// so "5" becomes "05". A code that is not among the keys is replaced by the first key,
		// which throws NoSuchElementException when the map is empty.
		if(value.length() < sizeLen) {
			value = StringUtils.leftPad(value, sizeLen, "0");
		}

		value = value.substring(0, sizeLen);
		if(!listForView.containsKey(value)) {
			Iterator it = listForView.keySet().iterator();
			value = (String) it.next();
		}
		super.setActualValue(value);
		
	}
	
	/**
	 * Returns null for a code that is not in listForView.
	 */
	protected ViewValue getViewValue(String value) {
		ViewValue vv =(ViewValue) listForView.get(value);
		
		return vv ;
	}
	
	public List getListForView(){
		return new ArrayList(listForView.values());
	}
	/**
	 * @param sizeLen The sizeLen to set.
	 */
	public void setSizeLen(int sizeLen) {
		this.sizeLen = sizeLen;
	}
}
