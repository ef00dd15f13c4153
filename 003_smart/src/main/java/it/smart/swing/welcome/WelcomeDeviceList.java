package it.smart.swing.welcome;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.util.AppPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Classe singleton, gestisce i vari device di cui si può aver bisogno. Contiene
 * una lista di DeviceId e ne indica uno come selezionato. Il gestore della lista di questa classe potrà aggiungere,
 * togliere e resettare i DeviceId e potrà sempre conoscere quali siano i device disponibili al programma. 
 * Il gestore potrà scegliere il device attivo, per fare questo occorre indicare il DeviceId allo scopo
 * Quando si cambia il device selezionato tutti i listener lo verranno a sapere.
 */
public class WelcomeDeviceList extends Model {

	
	private static WelcomeDeviceList deviceListManager;

	private List deviceIdList = new ArrayList();
		int indexSelected = 0;
	
	public static final String DEVICEID_SELECTED = "DEVICESELECTEDCHANGE";
	public static final String DEVICEID_ADDED = "DEVICE_ADDED";
	public static final String DEVICEID_REMOVED = "DEVICE_REMOVED";
  public static final String LIST_CLEAR = "LIST_CLEAR";


	private WelcomeDeviceList() {
		super();
	}

	public static WelcomeDeviceList get() {
		if (deviceListManager == null)
			deviceListManager = new WelcomeDeviceList();
		return deviceListManager;
	}

	
	/**
	 * A duplicate is not added again but still becomes the selected device.
	 */
	public void addDeviceId(DeviceId deviceId) {
		if (!deviceIdList.contains(deviceId)) {
			deviceIdList.add(deviceId);
			firePropertyChange(DEVICEID_ADDED, null, deviceId);
		}
		setDeviceIdSelected(deviceId);
	}

	
	public void addAllDevice(List deviceIds) {
		Iterator it = deviceIds.iterator();
		while (it.hasNext()) {
			DeviceId deviceId = (DeviceId) it.next();
			addDeviceId(deviceId);
		}
	}


	public void removeDevice(DeviceId deviceId) {
		if (deviceIdList.contains(deviceId)) {
			int index = deviceIdList.indexOf(deviceId);
			deviceIdList.remove(deviceId);
			// The selection stays on the same device, or moves to the next one when the selected
			// device is removed (the previous one when it was the last).
			if (index < indexSelected || indexSelected >= deviceIdList.size()) {
				indexSelected--;
			}
			firePropertyChange(DEVICEID_REMOVED, null, deviceId);
		}
	}


	/**
	 * Listeners get DEVICEID_REMOVED for each device before the list is emptied, then selection -1
	 * and LIST_CLEAR. The index stays -1 until a device is added or selected.
	 */
	public void clear() {
			Iterator it = deviceIdList.iterator();
			while (it.hasNext()) {
				DeviceId deviceId = (DeviceId) it.next();
				firePropertyChange(DEVICEID_REMOVED, null, deviceId);
			}
			deviceIdList.clear();
      HHRSerial.clearPortList();
			indexSelected = -1;
			// Old value -2 differs from any real index, so the change event always fires.
			firePropertyChange(DEVICEID_SELECTED, -2, indexSelected);
			firePropertyChange(LIST_CLEAR, -1, -2);
	}

	
	/**
	 * Relies on indexSelected pointing inside the list; removeDevice keeps it there.
	 */
	public DeviceId getDeviceIdSelected() {
		if (deviceIdList.size() > 0){
			return (DeviceId) deviceIdList.get(indexSelected);
		}
		else
			return null;
	}


	public void setDeviceId(DeviceId deviceId) {
			clear();
			addDeviceId(deviceId);
	}

	
	/**
	 * Ignored for devices not in the list. Offline devices are selected but their connection line
	 * is not saved as preference.
	 */
	public void setDeviceIdSelected(DeviceId deviceId) {
		if (deviceIdList.contains(deviceId)) {
			if (!deviceId.isOffline())
				AppPreference.get().setProperty(
						AppPreference.CONNECTION_LINE, deviceId.getConnectionLine());
			indexSelected = deviceIdList.indexOf(deviceId);
			firePropertyChange(DEVICEID_SELECTED, -2, indexSelected);

		}
	}


	public static void main(String[] args) {

	}


	/**
	 * Returns the live list, so changes made by the caller fire no events.
	 */
	public List getDeviceIdList() {
		return deviceIdList;
	}

}
