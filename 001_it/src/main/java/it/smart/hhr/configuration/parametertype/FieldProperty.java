package it.smart.hhr.configuration.parametertype;

import com.jgoodies.binding.beans.Model;

/**
 * Every setter fires "advchange" with the whole bean as new value and null as old, so listeners
 * always get notified, even when the value is unchanged.
 */
public class FieldProperty extends Model {
	
	private String 	type ="";
	private String 	lenthSep="";
	private String 	separatorChar="";
	private String 	includeSep="";
	private String 	terminatorSeq="";
	
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
		// Old value null forces the event through; listeners must read the bean, not the property.
		firePropertyChange("advchange",null, this);
	}
	/**
	 * @return Returns the lenthSep.
	 */
	public String getLenthSep() {
		return lenthSep;
	}
	/**
	 * @param lenthSep The lenthSep to set.
	 */
	public void setLenthSep(String lenthSep) {
		this.lenthSep = lenthSep;
		firePropertyChange("advchange",null, this);
	}
	/**
	 * @return Returns the separatorChar.
	 */
	public String getSeparatorChar() {
		return separatorChar;
	}
	/**
	 * @param separatorChar The separatorChar to set.
	 */
	public void setSeparatorChar(String separatorChar) {
		this.separatorChar = separatorChar;
		firePropertyChange("advchange",null, this);
	}
	/**
	 * @return Returns the includeSep.
	 */
	public String getIncludeSep() {
		return includeSep;
	}
	/**
	 * @param includeSep The includeSep to set.
	 */
	public void setIncludeSep(String includeSep) {
		this.includeSep = includeSep;
		firePropertyChange("advchange",null, this);
	}
	/**
	 * @return Returns the terminatorSeq.
	 */
	public String getTerminatorSeq() {
		return terminatorSeq;
	}
	/**
	 * @param terminatorSeq The terminatorSeq to set.
	 */
	public void setTerminatorSeq(String terminatorSeq) {
		this.terminatorSeq = terminatorSeq;
		firePropertyChange("advchange",null, this);
	}
		
}
