package it.smart.hhr.configuration;

import org.apache.commons.lang.StringUtils;

/**
 * A parameter value with the text shown for it. Two ViewValues are equal when their values are equal.
 */
public class ViewValue {

	private String value;
	private String view;
	private String type;
	private boolean hide;

	public ViewValue() {
	}

	public ViewValue(String value, String view) {
		this(value, view, false);
	}

	/** hide masks the view text (a parameter with hideValue). */
	public ViewValue(String value, String view, boolean hide) {
		this.value = value;
		this.view = view;
		this.hide = hide;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getView() {
		if (hide && view != null) {
			// One '*' per character is shown, so "abc" gives "***". A null view stays null.
			return StringUtils.repeat("*", view.length());
		}
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean equals(Object o) {
		// Only value counts; view, type and hide are ignored, and two null values are equal.
		return o instanceof ViewValue && StringUtils.equals(value, ((ViewValue) o).value);
	}

	public int hashCode() {
		// This is consistent with equals, which uses only value.
		return value == null ? 0 : value.hashCode();
	}

	public String toString() {
		// The text may be masked, or null.
		return getView();
	}
}
