/*
 * Stand-in for Java Advanced Imaging (javax.media.jai): the sources and named parameters of an operation.
 */
package javax.media.jai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterBlockJAI {

	final String operation;
	final List<Object> sources = new ArrayList<Object>();
	final Map<String, Object> parameters = new HashMap<String, Object>();

	public ParameterBlockJAI(String operation) {
		this.operation = operation;
	}

	public ParameterBlockJAI addSource(Object source) {
		sources.add(source);
		return this;
	}

	/**
	 * Names and types go unchecked, where JAI rejects any that the operation's descriptor lacks.
	 */
	public ParameterBlockJAI setParameter(String name, Object value) {
		parameters.put(name, value);
		return this;
	}

	public ParameterBlockJAI setParameter(String name, float value) {
		return setParameter(name, Float.valueOf(value));
	}
}
