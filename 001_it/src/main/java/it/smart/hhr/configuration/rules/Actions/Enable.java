/*
 * Action that copies the condition result straight into the target's enabled state.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

public class Enable extends ActionRule {
	@Override
    public void action(Parameter target, boolean condition) {
		target.setEnableState(condition);
	}
}
