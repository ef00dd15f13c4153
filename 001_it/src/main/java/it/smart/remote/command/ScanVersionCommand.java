/*
 * Reports the session's device ids inside a SCANVERSION element, one per line using each id's
 * string form. It reports UNKNOWN when that list is null or empty.
 */
package it.smart.remote.command;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ScanVersionCommand extends RemoteCommand {

    public ScanVersionCommand(Document document) {
        super(document);

    }

    @Override
    public String getImmediateResponse() {
        String version = "UNKNOWN";
        if (getClientSession().getListDeviceId() != null && getClientSession().getListDeviceId().size() > 0) {
            version = StringUtils.join(getClientSession().getListDeviceId().iterator(), "\n");
        }
        String rs = "<SCANVERSION>\n" + version + "</SCANVERSION>\n";
        return rs;
    }
}
