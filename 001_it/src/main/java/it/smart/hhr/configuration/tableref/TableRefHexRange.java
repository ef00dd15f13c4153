/*
 * Table whose single-value display comes from the HexTextField chosen by the museo flag, in place
 * of the base echo of the value.
 */
package it.smart.hhr.configuration.tableref;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.List;

public class TableRefHexRange extends TableRef {

	public List valueList = new ArrayList();
	/**
	 * Set only through the constructor and used on every lookup to pick the HexTextField.
	 */
	public boolean museo = false;

	public TableRefHexRange(boolean museo){
		this.museo = museo;
	}
	@Override
    public String toString() {
		return super.toString() + " " + this.valueList;
	}

	@Override
    public ViewValue getSingolViewValue(String value) {
		ViewValue code;
		HexTextField textField = HexTextField.get(this.museo);
		code = textField.getCode(value);
		return code;
	}

}
