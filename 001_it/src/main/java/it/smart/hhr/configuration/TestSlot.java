/*
 * Limits how many slots may be filled at once. It adds a "value" listener to each slot-marked
 * parameter of the configuration. On every change it counts the distinct marks among slot
 * parameters whose actual value is not "0". If that count exceeds the configured limit, it shows a
 * warning and restores the old value. Without a configured limit it registers nothing.
 */
package it.smart.hhr.configuration;

import it.smart.hhr.ShowMessage;
import it.smart.util.LRes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public class TestSlot {
	static Category log = Category.getInstance(TestSlot.class.getName());
	List<Parameter> sList = new ArrayList<Parameter>();

	Configuration conf;

	public TestSlot(Configuration configuration) {
		// Returning here leaves conf null, and no listener calls test in that case.
		if (configuration.codeSelectionSlots == null) { return; }
		conf = configuration;
		List parameterList = conf.getParameterList();
		for (Iterator iterator = parameterList.iterator(); iterator.hasNext();) {
			final Parameter p = (Parameter) iterator.next();
			if (p.isSlotParam() && !sList.contains(p)) {
				sList.add(p);
				p.addPropertyChangeListener("value",
						new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								Parameter p = (Parameter) evt.getSource();
								log.debug(p.getName()
										+ " is searching for a slot");
								String newValue = (String) evt.getNewValue();
								String oldValue = (String) evt.getOldValue();
								boolean ok = test(p, newValue, oldValue);
								if (!ok) {
									// Restoring the value fires "value" again, which reruns this
									// check on the restored state.
									p.setActualValue(oldValue);

								}

							}
						});
			}
		}

	}

	public boolean test(Parameter p, String newValue, String oldValue) {

		HashMap<String, String> filledSlot = new HashMap<String, String>();
		for (Parameter s : sList) {
			if (!s.getActualValue().equals("0")) {
				// Keyed by mark, so parameters that share a mark count as one slot. For example,
				// limit "2" with marks S1, S2 and S3 all non-zero gives 3 > 2, and the change is
				// refused.
				filledSlot.put(s.getMark(), "x");
			}
		}
		if (!conf.supendTest) {
			// parseInt throws NumberFormatException if the limit is not a decimal integer.
			if (filledSlot.size() > Integer.parseInt(conf.codeSelectionSlots)) {
				log.debug("Insufficente numero di slot per " + p.getName());
				Object[] arguments = { p.getNameLang() };
				String text = MessageFormat.format(LRes
						.getString("PARAMETER_MAXSLOT_MESSAGE_ERROR"),
						arguments);
				ShowMessage.showWarning(p, text);
				return false;
			}
		}
		return true;
	}
}
