package it.smart.remote;

import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one remote client: its session id, the devices its last search found and the device it
 * is connected to.
 */
public class ClientSession {

	private String sessionId;
	private DeviceManager deviceManager;
	private List listDeviceId = new ArrayList();

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public List getListDeviceId() {
		return listDeviceId;
	}

	public void setListDeviceId(List listDeviceId) {
		this.listDeviceId = listDeviceId;
	}

	/** Removes and closes the connected device; false when there was none. */
	public boolean disconnect() {
		if (deviceManager == null) {
			return false;
		}
		// A device still in the shared DeviceManagerList is handed to removeDeviceManger. A device
		// no longer listed is closed here directly.
		if (DeviceManagerList.get().getDeviceManagerList().contains(deviceManager)) {
			DeviceManagerList.get().removeDeviceManger(deviceManager);
		} else {
			deviceManager.close();
		}
		// Cleared either way, so a second call returns false.
		deviceManager = null;
		return true;
	}
}
