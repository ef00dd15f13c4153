/*
 * Wraps one configuration parameter, or none for the side where it is missing, and supplies the
 * pairing key, comparison status and display text for the compare dialog. equals pairs entries by
 * parameter name and type; compareWith then compares actual values and gives both entries the same
 * status.
 */
package it.smart.swing.xmlcompare;

import it.smart.hhr.configuration.Parameter;

import org.apache.commons.lang.StringUtils;

public class ParameterCompare {
	private Parameter parameter;
	public static final int	EQUALS = 0;
	public static final int	DIFF = 1;
	public static final int	UNIQUE = -1;

	/**
	 * Stays UNIQUE until compareWith runs.
	 */
	private int	status = UNIQUE;
	private String name;

	public ParameterCompare() {

	}

	public ParameterCompare(Parameter _p) {
		super();
		setParameter(_p);
	}

	/**
	 * UNIQUE if either side has no parameter, otherwise EQUALS or DIFF by actual value; the result
	 * is also copied to pc2 so both entries of a pair agree.
	 */
	public int compareWith(ParameterCompare pc2) {
	  if ((getParameter() == null) || (pc2.getParameter() == null)) {
		  setStatus(UNIQUE);
		}
		else {
		  if (equalsValue(pc2)) {
		    setStatus(EQUALS);
		  } else {
    		setStatus(DIFF);
		  }
		}

		// Comunico il valore di status al ParameterCompare pc2
		pc2.setStatus(getStatus());
		return getStatus();
	}

	public boolean equalsValue(Object obj) {
		ParameterCompare p2 = (ParameterCompare) obj;
		if((p2 != null) && (p2.getParameter() != null)) {
				String v1, v2;
				v1 = p2.getParameter().getActualValue();
				v2 = getParameter().getActualValue();
				return	v1.equals(v2);
		}
		return	false;
	}

	/**
	 * Pairing key is name and type joined by "_", e.g. "vol_int"; an entry without a parameter on
	 * either side never matches.
	 */
	public boolean equals(Object obj) {
	  ParameterCompare p2 = (ParameterCompare) obj;
	  if((p2 != null) && (p2.getParameter() != null)) {
	    if (getParameter() == null)
   	      return false;
	    else {
	      String t1, t2;
	      t1 = getParameter().getName() + "_" + getParameter().getType();
	      t2 = p2.getParameter().getName() + "_" + p2.getParameter().getType();
	      return	t1.equals(t2);
	    }
	  }
	  return	false;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String toString() {
		return getName();
	}

	public String getName() {
	  // Senza parametro uso il nome impostato con setName
	  if (getParameter() == null) {
	    return name;
	  } else {
	    Parameter param = getParameter();
		String text = "";
		// Example: page "Audio", localized name "Volume", name "vol", type "int" gives "Audio:
		// Volume [vol:int]"; the brackets are dropped when the two names match.
		if (StringUtils.isNotBlank(param.pageTitle)) {
		  text = text + param.pageTitle + ": ";
		}
		String nameL = param.getNameLang();
      	String name = param.getName();
      	text = text + param.getNameLang();
      	if (!nameL.equals(name)) {
        	text = text + " [" + param.getName() + ":" + param.getType() + "]";
      	}
	    return text;
	  }
	}

	public String getValue() {
	  if (getParameter() == null) {
	    return "---";
	  }
	  Parameter param = getParameter();
	  String text = "";

	  if ("ule".equalsIgnoreCase(param.getName())) {
	    text = param.getCmdValue();
	  } else {
    	  text = getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue());
          text = text + " {" + param.getCmdValue() + "}";
	  }

	  // Strips every "null" substring, so a null command value gives "{}" instead of "{null}".
	  text = StringUtils.replace(text, "null", "");
	  return text;
	}

	protected String getViewValue(String viewValue, String value){
		if (viewValue.equals(value)){
			return	value;
		} else {
			return	(viewValue + " [" + value + "]");
		}
	}

	public void setName(String name) {
		this.name = name;
	}
}
