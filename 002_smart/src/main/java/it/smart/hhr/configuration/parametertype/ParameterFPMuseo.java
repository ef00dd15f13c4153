/*
 * Groups one entry's type, hex-range length, character, filled-hex terminator and include
 * parameters, with an index.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;

public class ParameterFPMuseo {
	
	int index = 0;

	public ParameterIntEnum typeP;
	public ParameterHexIntRange lengthP; 
	public ParameterCharHex charP;
	public ParameterStringFilledHexRange terminatorP;
	public SimpleParameter includeP;
}
