/*
 * Condition over a list of added values that holds as soon as any of them differs from the tested
 * value.
 */
package it.smart.hhr.configuration.rules.Conditions;

import it.smart.hhr.configuration.Parameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class NotEqualTo extends Condition {

	Vector listValue = new Vector();

	@Override
    public void addValue(String value) {
		this.listValue.add(value);
	}

	@Override
    public boolean verifyCondition(String value) {

		Iterator it1 = this.listValue.iterator();
		while (it1.hasNext()) {
			String elem = (String) it1.next();

			// With values A and B, testing A returns true because B differs; the result is false
			// only when all values equal the tested one or none were added.
			if (!elem.equals(value)) return true;
		}

		return false;
	}
	
    public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values){
        
    }
}
