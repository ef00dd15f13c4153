/*
 * Contract for rule conditions: values or parameter/value maps are loaded first, then
 * verifyCondition tests a value against them.
 */
package it.smart.hhr.configuration.rules.Conditions;

import it.smart.hhr.configuration.Parameter;

import java.util.HashMap;

public abstract class Condition {

	public abstract void addValue(String value);
	public abstract void addValueParamList(HashMap<String, Parameter> params,HashMap<String, String> values);

	public abstract boolean verifyCondition(String value);

}
