package it.smart.hhr.configuration.parametertype;

import it.smart.util.LRes;

/**
 * A named value of a parameter that the editor offers as a button (specialValue of the model file).
 */
public class SpecialValue {

	private String name;
	private String value;
	/**
	 * Only the fallback is held here. getContext prefers the localized text, so it can differ from
	 * what was set.
	 */
	private String context;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The text of the language files under name + ".context", else the context as given. */
	public String getContext() {
		return LRes.getString(name + ".context", context);
	}

	public void setContext(String context) {
		this.context = context;
	}
}
