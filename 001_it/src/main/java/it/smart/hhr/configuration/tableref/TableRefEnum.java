/*
 * Enumerated table holding public lists of values and view texts; its text form appends the value
 * list to the name.
 */
package it.smart.hhr.configuration.tableref;

import java.util.ArrayList;
import java.util.List;

public class TableRefEnum extends TableRef {

	public List valueList = new ArrayList();
	public List viewList = new ArrayList();

	@Override
    public String toString() {
		return super.toString() + " " + this.valueList;
	}

}
