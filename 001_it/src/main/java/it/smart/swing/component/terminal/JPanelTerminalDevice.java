/*
 * Builds a terminal panel bound to a DeviceManager, taking its museo flag and connection. The log
 * listener is attached at construction and re-attached whenever the manager fires a device status
 * change. It is detached when the device closes. The setLog and removeLog overrides always ask the
 * manager for its current connection. Unlike the base versions, they skip the null check and the
 * suspendLog(false) call.
 */
package it.smart.swing.component.terminal;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

public class JPanelTerminalDevice extends JPanelTerminalAbstract {

    private DeviceManager deviceManager;

    public JPanelTerminalDevice(DeviceManager deviceManager) throws IOException {
        super(deviceManager.isMuseo());

        this.deviceManager = deviceManager;
        connection = deviceManager.getConnection();

        deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
                new PropertyChangeListener() {
                @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                // The listener is removed before the field is refreshed, so removal and re-adding
                // both go through the manager's connection.
                removeLog();
                connection = deviceManager.getConnection();
                setLog();
            }
        });

        deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_CLOSE",
                new PropertyChangeListener() {
                @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                removeLog();
            }
        });

        setLog();
    }

    @Override
    public void removeLog() {

        // A local variable hides the connection field here, so the manager's connection at call
        // time is used.
        Connection connection = deviceManager.getConnection();
        connection.removeLogListener(logListener);
    }

    @Override
    public void setLog() {

        Connection connection = deviceManager.getConnection();
        connection.addLogListener(logListener);
    }

}
