/*
 * Action that writes a configured text into the target's actual value only when the condition
 * holds; a false condition leaves the value unchanged.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

public class SetActualValueTo extends ActionRule {

	String setActualValueTo = null;

	public void setActualValueTo(final String setActualValueTo) {
		this.setActualValueTo = setActualValueTo;
	}

	@Override
    public void action(final Parameter target, final boolean condition) {

		if (condition) target.setActualValue(this.setActualValueTo);
	}
}
