/*
 * Condition that holds when the tested value equals any value added so far; with no values added
 * it is always false.
 */
package it.smart.hhr.configuration.rules.Conditions;

import it.smart.hhr.configuration.Parameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class EqualTo extends Condition {

	Vector listValue = new Vector();

	@Override
    public void addValue(String value) {
		listValue.add(value);
	}

	@Override
    public boolean verifyCondition(String value) {

		Iterator it1 = listValue.iterator();
		while (it1.hasNext()) {
			String elem = (String) it1.next();

			// The match is exact and case-sensitive, and a null tested value never matches.
			if (elem.equals(value)) return true;
		}

		return false;
	}
    
    /**
     * This condition takes no parameter maps.
     */
    public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values){
        
    }
}
