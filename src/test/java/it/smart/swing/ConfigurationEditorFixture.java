package it.smart.swing;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;

/** Test helper: an offline DeviceManager on a model of the repository. */
public class ConfigurationEditorFixture {

	/**
	 * Builds a manager with no connection, with its configuration and all parameter values loaded
	 * from the model's XML.
	 */
	public static DeviceManager offline(String model, String release) throws Exception {
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease(model, release);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		dm.readAllParam();
		return dm;
	}
}
