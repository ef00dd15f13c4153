package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each state value both to a display value and to the command it sends.
 */
public class ParameterCommand extends SimpleParameter {
	
	public  Map listForView = new LinkedHashMap();//la chiave è il valore dello stato, ViewValue l'oggetto per la visualizzazione
	public  Map listForCmd= new LinkedHashMap();//la chiave è il valore dello stato, il valore è il comando associato
	
	public ParameterCommand(){
		setParamType(5);
	}

	public void setActualValue(String value) {
		if(value == null) return;

		//Se la chiave non e' presente nella lista dei comandi abbinati alle chiavi controllo se inizia con una delle chiavi
		if(!listForCmd.containsKey(value)){
			Iterator it = listForCmd.keySet().iterator();
			String key = "";
			while (it.hasNext()) {
				key = (String) it.next();
				if(value.startsWith(key)){
					value = key;
					break;
				}
			}
		}
		super.setActualValue(value);
	}
	protected ViewValue getViewValue(String value){
		
		 ViewValue vv = (ViewValue)listForView.get(value);
		 // Values without an entry are shown as themselves rather than returning null.
		 if(vv == null) {
			 vv = new ViewValue(value,value);
		 }
				
		return vv;
	}

	public String getActualValueForCmd() {
		//prendo il valore del comando
		return getCmdValue();
		
		
	}
	
	/**
	 * restituisce il comando associato al valore attuale
	 */
	public String getCmdValue(){
		String a = getActualValue();
		String cmd = (String)listForCmd.get(a);
		return cmd;
	}
	
	public List getListForView(){
		return new ArrayList(listForView.values());
	}
	
	/**
	 * Reverse lookup: a device reply equal to a command selects that command's key and marks it as
	 * the device value too. Only the first matching key wins.
	 */
	public void setReadValue(String readValue) {
		boolean found = false;
		Iterator it = listForCmd.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String writeValue = (String) listForCmd.get(key);
			// Throws NullPointerException if any key maps to a null command.
			if(writeValue.equals(readValue)){
				setActualValue(key);
				setDeviceValue(getActualValue());
				found = true;
				break;
			}
		}
		
		if(!found){
			super.setReadValue(readValue);
		}
	}
	

}
