/*
 * Attaches the client session to a device. It finds the session's device ids whose name equals the
 * DEVICENAME value. If that device key is already managed in the shared DeviceManagerList, the
 * reply is NACK. Otherwise it registers a new DeviceManager, reads its configuration and all
 * parameters, and stores it in the session. The reply is ACK only when that whole chain succeeds.
 * Any other path gives NACK, including a session that already holds a manager.
 */
package it.smart.remote.command;

import it.smart.hhr.device.Device;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;

import java.util.Iterator;

import org.dom4j.Document;

public class ConnectCommand extends RemoteCommand {

    public ConnectCommand(Document document) {
        super(document);

    }

    @Override
    public String getImmediateResponse() {
        boolean ok = false;
        if (getClientSession().getDeviceManager() == null) {
            String deviceName = getValue("DEVICENAME");
            Iterator it1 = getClientSession().getListDeviceId().iterator();
            while (it1.hasNext()) {
                DeviceId deviceId = (DeviceId) it1.next();
                // The name match is exact and case-sensitive. If several ids share the name, each
                // one is tried in turn until one connects.
                if (deviceId.getName().equals(deviceName)) {
                    String xml = deviceId.getXml();
                    if (xml != null) {

                        Device device = deviceId.getDevice();
                        Iterator itl = DeviceManagerList.get().getDeviceManagerList().iterator();
                        while (itl.hasNext()) {
                            DeviceManager vsdm = (DeviceManager) itl.next();
                            DeviceId did = vsdm.getDeviceId();
                            // Keys are compared ignoring case, so a key that differs only in
                            // letter case counts as already connected.
                            if (did.getKey().equalsIgnoreCase(deviceId.getKey())) {
                                // already connected
                                return getResponse(ok);
                            }
                        }
                        DeviceManager vsdm = new DeviceManager(device, xml);
                        try {
                            boolean insert = DeviceManagerList.get().addDeviceManager(vsdm);
                            if (!insert) {
                                // When addDeviceManager returns false, the loop moves on to the
                                // next matching id.
                                continue;
                            }
                            vsdm.readConfiguration();
                            vsdm.readAllParam();
                            getClientSession().setDeviceManager(vsdm);
                            ok = true;
                            return getResponse(ok);
                        } catch (Exception ex) {
                            // A failure while reading configuration or parameters drops the
                            // manager from the shared list through removeDeviceManger, and the
                            // search continues.
                            DeviceManagerList.get().removeDeviceManger(vsdm);
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return getResponse(ok);
    }

    /**
     * Builds, for a request element named CONNECT, the text <CONNECT>, then <ACK/> or <NACK/>,
     * then </CONNECT>, on separate lines.
     */
    private String getResponse(boolean ok) {
        String response = "<" + getCommandName() + ">\n <";
        response += (ok ? "ACK" : "NACK");
        response += "/>\n </" + getCommandName() + ">";
        return response;
    }
}
