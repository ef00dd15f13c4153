/*
 * Base type for rule actions applied to a target parameter, with shared Enable and Disable
 * instances registered by name.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

import java.util.HashMap;
import java.util.Map;

public abstract class ActionRule {
	public static Map actions = new HashMap();
	static {
		actions.put("Enable", new Enable());
		actions.put("Disable", new Disable());
	}
	public abstract void action(Parameter target, boolean condition);
	
}
