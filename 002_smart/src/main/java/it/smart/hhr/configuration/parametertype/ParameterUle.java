/*
 * Fixed parameter named "ule" with an empty context: its display name and type are the raw name,
 * and its command value is the actual value without any code.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;

public class ParameterUle extends SimpleParameter
{
	public ParameterUle()
	{
		this.setParamType(ULE);
		setName("ule");
		setContext("");
	}//ParameterUle
	
	public String getNameLang()
	{
		return getName();
	}//getNameLang
	
	public String getType()
	{
		return getName();
	}//getType
	
	public String getCmdValue()
	{
		String aValue = getActualValueForCmd();
		return aValue;
	}//getCmdValue
}//ParameterUle
