/*
 * Adds three device ids to the shared WelcomeDeviceList and selects the reader. Removing the
 * unselected cradle keeps the reader selected. Removing the selected reader moves the selection to
 * the remaining id. Removing the last id leaves no selection.
 */
package it.smart.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.smart.hhr.device.DeviceId;
import it.smart.swing.welcome.WelcomeDeviceList;

import java.util.Arrays;

import org.junit.Test;

/** The selection of the found devices when one is configured (and so removed), as for a cradle's pair. */
public class WelcomeDeviceListTest {

	@Test
	public void removingADeviceKeepsTheSelectionInTheList() {
		WelcomeDeviceList list = WelcomeDeviceList.get();
		DeviceId cradle = new DeviceId("C-HR200", "1.00", null);
		DeviceId reader = new DeviceId("HR200", "2.01", null);
		DeviceId other = new DeviceId("HR100 STD", "1.0.0", null);
		list.addAllDevice(Arrays.asList(cradle, reader, other));
		list.setDeviceIdSelected(reader);
		list.removeDevice(cradle);
		assertEquals(reader, list.getDeviceIdSelected());
		list.removeDevice(reader);
		assertEquals(other, list.getDeviceIdSelected());
		list.removeDevice(other);
		assertNull(list.getDeviceIdSelected());
	}
}
