package it.smart.hhr.configuration.parametertype;

/**
 * A named value of a parameter that the editor offers as a button (specialValue of the model file).
 */
public class SpecialValue {

	private String name;
	private String value;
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

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
}
