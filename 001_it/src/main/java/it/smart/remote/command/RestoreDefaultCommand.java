/*
 * Tells the session's device manager to run its RestoreDefault message and replies with the
 * standard ACK. On an exception it sends a NACK carrying the exception message, and with no
 * manager a NACK reading NO DEVICE CONNECTED.
 */
package it.smart.remote.command;

import it.smart.hhr.device.DeviceManager;

import org.dom4j.Document;

public class RestoreDefaultCommand extends RemoteCommand {

    public RestoreDefaultCommand(Document document) {
        super(document);

    }

    @Override
    public String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                dm.execMessage("RestoreDefault");
                return getStandardImmediateResponse();
            } catch (Exception ex) {
                ex.printStackTrace();
                return this.getStandardImmediateResponseNack(ex.getMessage());
            }

        } else {
            return this.getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }

    }

}
