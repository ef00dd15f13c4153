/*
 * Groups the type, length, character, terminator and include parameters of one entry, with an
 * index.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;

public class ParameterFP {
	
	int index = 0;

	public ParameterIntEnum typeP;
	public ParameterIntRange lengthP; 
	public ParameterCharHex charP;
	public ParameterStringHexRange terminatorP;
	public SimpleParameter includeP;
}
