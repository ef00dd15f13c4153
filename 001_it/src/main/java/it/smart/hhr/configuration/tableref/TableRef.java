/*
 * Base for reference tables that turn stored values into display values; by default a value is
 * shown as itself and the view list is empty.
 */
package it.smart.hhr.configuration.tableref;

import it.smart.hhr.configuration.ViewValue;

import java.util.ArrayList;
import java.util.List;

public abstract class TableRef {

	public String name;

	@Override
    public String toString() {
		return name;
	}

	public ViewValue getSingolViewValue(String value) {

		return new ViewValue(value, value);
	}

	public List getListForView() {

		List list = new ArrayList();
		return list;
	}

}
