package it.smart.hhr.configuration.tableref;

/**
 * A decimal range of integers (integerRangeTable of the model file).
 */
public class TableRefIntRange extends TableRef {

	/**
	 * Nothing keeps min <= max, and both start at 0.
	 */
	private int min;
	private int max;

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
