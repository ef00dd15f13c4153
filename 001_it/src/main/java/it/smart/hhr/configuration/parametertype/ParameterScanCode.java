/*
 * Offers keyboard scan codes as the choices for a parameter and rebuilds them whenever the KeybNaz
 * parameter changes its actual value. The command string is built by merging in the modifier held
 * by HScancode. All choices are read from the static XML document scXml, which has to be assigned
 * before updateKeyboard runs. The base list and the per-keyboard lists are held in static fields
 * and shared by every instance. init2 adds listeners to KeybNaz and HScancode, so both have to be
 * assigned before it is called.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.tableref.TableRefEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;

public class ParameterScanCode extends SimpleParameter {
	
	public  LinkedHashMap listForView = new LinkedHashMap();//la chiave è lo scancode, value l'oggetto per la visualizzazione
	public TableRefEnum tRef;
	public int modifier=0;
	public Parameter HScancode;
	public Parameter KeybNaz;
	
	public static Document scXml;
	
	/**
	 * Built once, on the first updateKeyboard call, from every char/keyboard node. Keys are the
	 * scan code, or scancode_modifier, kept in TreeMap string order.
	 */
	private static TreeMap<String, ViewValue> scanCodeBaseList = null;
	/**
	 * Per-keyboard-name lists, built on the first request and reused afterwards. The same
	 * LinkedHashMap instance is handed to every parameter that asks for that keyboard.
	 */
	private static HashMap<String, LinkedHashMap> keybScanCodesCache = new HashMap<String, LinkedHashMap>();
	
	/**
	 * Indexed by the numeric modifier attribute, so "3" shows as SHIFT+CTRL. A modifier above 6
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String[] modTxt = new String[]{"","SHIFT","CTRL","SHIFT+CTRL","ALT","SHIFT+ALT","CTRL+ALT"};
	public ParameterScanCode(){
		setParamType(7);
	}
	@Override
	public void init2(){
		KeybNaz.addPropertyChangeListener("actualValue", new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateKeyboard();
			}
		});
		//permetto la notifica di una modifica 
		HScancode.addPropertyChangeListener("value", new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The command string depends on HScancode too, so a change there is re-announced
				// as a "value" change of this parameter carrying its own actual value.
				_firePropertyChange("value", "", getActualValue());
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public void updateKeyboard(){
		String knaxId = KeybNaz.getActualValue();
		// The keyboard name is found by position: the index of the id in tRef.valueList selects
		// the entry in tRef.viewList. An id that is not in valueList gives index -1, and get then
		// throws.
		String knaxName = (String) tRef.viewList.get(tRef.valueList.indexOf(knaxId));
		String scanCode = "";
		String modifier = "";
		String scanCodeView = "";
		
		if(scanCodeBaseList == null) {
			scanCodeBaseList = new TreeMap<String, ViewValue>();
			List<Node> keybNodes = scXml.selectNodes("//scanCodes/char/keyboard");
			for (Node keybNode : keybNodes) {
				scanCode = keybNode.valueOf("@scancode");
				modifier = keybNode.valueOf("@modifier");
				scanCodeView = scanCode;
				// A modifier makes a separate key: scan code "30" with modifier "1" becomes key
				// "30_1", shown as "[30 SHIFT]".
				if (!( modifier.equals(""))){
					scanCode = scanCode + "_" + modifier;
					scanCodeView = scanCodeView + " " + modTxt[Integer.parseInt(modifier)];
				}
				
				// When several nodes share a key, the first one keeps its label.
				if(!scanCodeBaseList.containsKey(scanCode)) {
					ViewValue vv = new ViewValue();
					vv.setValue(scanCode);
					vv.setView("["+scanCodeView+"]");
					scanCodeBaseList.put(scanCode, vv);
				}
			
			}
		}

		LinkedHashMap scanCodeList = new LinkedHashMap();

		if (!knaxName.equals("")){
			if(keybScanCodesCache.containsKey(knaxName) ) {
				scanCodeList = keybScanCodesCache.get(knaxName);
			}else {
				String charValue = "";
				List<Node> charNodes = scXml.selectNodes("//scanCodes/char");
				for (Node charNode : charNodes) {
					charValue = charNode.valueOf("@name"); 			
					// A char contributes only when it has a keyboard node with this name and the
					// base list knows its scan code. The label puts the char name first, for
					// example "a [30]".
					Node keyb = charNode.selectSingleNode("keyboard[@name='"+knaxName+"']");
					if (keyb != null){
						scanCode =      keyb.valueOf("@scancode");
						modifier =      keyb.valueOf("@modifier");
						if (!( modifier.equals(""))){
							scanCode = scanCode + "_" + modifier;
						}
						if(scanCodeBaseList.containsKey(scanCode)) {
							ViewValue vv =  scanCodeBaseList.get(scanCode);
							ViewValue vv2 = new ViewValue(); 
							vv2.setView(charValue +" "+vv.getView());
							vv2.setValue(vv.getValue());
							scanCodeList.put(scanCode, vv2);
						}
						
					}
				}
				keybScanCodesCache.put(knaxName, scanCodeList);
			}
			
		}else{
			//se non è specificata una tastiere metto quelli già associati ad un carattere
			for (String key : scanCodeBaseList.keySet()) {
				// Without a keyboard name every base entry is used, in sorted key order, and the
				// result is not cached.
				if(!scanCodeList.containsKey(key)) {
					scanCodeList.put(key, scanCodeBaseList.get(key));
				}
			}
		}

		// Replacing the list fires "listForView", so views that hold the old list can reload.
		setListForView(scanCodeList);
	}
	
	public void setActualValue(String value) {
		if(value == null) return;
		super.setActualValue(value);
	}
	
	/**
	 * Returns null for a scan code that is not in the current list.
	 */
	protected ViewValue getViewValue(String value){
		ViewValue vv =(ViewValue)listForView.get(value);
		
		return vv;
	}

	public void setListForView(LinkedHashMap listForView) {
		LinkedHashMap oldList = this.listForView;
		this.listForView = listForView;
		this.firePropertyChange("listForView", null, this.listForView);
		
	} 
	
	public List getListForView(){
		return new ArrayList(listForView.values());
	}
	 
	public String getCmdValue(){
		// The command is the merged modifier followed by the bare scan code. With the stored value
		// "30_1" and HScancode "2", the modifiers OR to 3 and the result is "330". A non-numeric
		// HScancode throws NumberFormatException.
		String[] aVal = StringUtils.split(getActualValue(),"_");
		String cmdVal = aVal[0];
		int selectedModifier = Integer.parseInt(HScancode.getActualValue());
		
		if(aVal.length > 1){
			selectedModifier = selectedModifier | Integer.parseInt(aVal[1]);
		}
		
		return selectedModifier + "" + cmdVal;
	}
	
	public String getActualValueForCmd(){
		return getCmdValue();
	}
	
}
