/*
 * Action that disables the target when the condition holds and enables it otherwise.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

public class Disable extends ActionRule {
	@Override
    public void action(Parameter target, boolean condition) {
		target.setEnableState(!condition);
	}
}
