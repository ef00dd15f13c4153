/*
 * Binds a condition to an action on a target parameter: verifyRule evaluates the condition on a
 * value and passes the result to the action on both outcomes.
 */
package it.smart.hhr.configuration.rules;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.rules.Actions.ActionRule;
import it.smart.hhr.configuration.rules.Conditions.Condition;

public class Rule {

	@SuppressWarnings("unused")
    Parameter paramSender, paramTarget;

	Condition condition;

	ActionRule action;

	public Rule(final Parameter paramSender, final Parameter paramTarget, final Condition condition,
	        final ActionRule action) {
		this.paramSender = paramSender;
		this.paramTarget = paramTarget;
		this.condition = condition;
		this.action = action;
	}

	public boolean verifyRule(final String value) {
		// The result is returned only after the action has already run, so callers see whether the
		// condition held.
		final boolean verifyCondition = this.condition.verifyCondition(value);
		this.action.action(this.paramTarget, verifyCondition);
		return verifyCondition;
	}
}
