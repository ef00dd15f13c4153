/*
 * Condition that holds only when every parameter named in the value map currently has exactly its
 * expected actual value; the tested value argument is not used.
 */
package it.smart.hhr.configuration.rules.Conditions;

import it.smart.hhr.configuration.Parameter;

import java.util.HashMap;

public class MultiEqualTo extends Condition {
	private HashMap<String, Parameter> paramList = new HashMap<String, Parameter>();
	private HashMap<String, String> valList = new HashMap<String, String>();

	@Override
	public void addValue(String value) {
	}

	@Override
	public void addValueParamList(HashMap<String, Parameter> params,
			HashMap<String, String> values) {
		// Both maps are kept by reference, so later changes to them affect verification.
		paramList = params;
		valList = values;
	}

	@Override
	public boolean verifyCondition(String value) {
		// An empty value map makes the condition true; each key must also be present in the
		// parameter map.
		for (String v : valList.keySet()){
			Parameter p = paramList.get(v);
			p.getActualValue();
			if (!p.getActualValue().equals(valList.get(v))) return false;
		}

		return true;
	}

}
