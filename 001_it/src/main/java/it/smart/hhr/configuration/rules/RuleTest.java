/*
 * Compares the actual values of two parameters with an operator code and renders that code as a
 * symbol; setting either side also registers this test on that parameter.
 */
package it.smart.hhr.configuration.rules;

import it.smart.hhr.configuration.Parameter;

public class RuleTest {

	public Parameter left, rigth;
	public String condition;

	public boolean test() {
		final String lValue = this.left.getActualValue();
		final String rValue = this.rigth.getActualValue();
		// Comparison is lexicographic on the strings, so "10" is less than "9" because '1' sorts
		// before '9'.
		final int compare = lValue.compareTo(rValue);
		if (this.condition.equals("gt")) return compare > 0;
		if (this.condition.equals("ge")) return compare >= 0;
		if (this.condition.equals("lt")) return compare < 0;
		if (this.condition.equals("le")) return compare <= 0;
		if (this.condition.equals("ne")) return compare != 0;
		// Any code other than the five listed makes the test pass.
		return true;
	}

	public String getCondition() {
		if (this.condition.equals("gt")) return ">";
		if (this.condition.equals("ge")) return ">=";
		if (this.condition.equals("lt")) return "<";
		if (this.condition.equals("le")) return "<=";
		if (this.condition.equals("ne")) return "!=";
		// Unrecognised codes render as empty text.
		return "";
	}

	public void setLeft(final Parameter left) {
		this.left = left;
		left.addRuleTest(this);
	}

	public void setRigth(final Parameter rigth) {
		this.rigth = rigth;
		rigth.addRuleTest(this);
	}

	public void setCondition(final String condition) {
		this.condition = condition;
	}
}
