/*
 * Looks up an earlier command by the COMMANDID the client sent and returns its progress report.
 * When none is found, it returns a STATUS with percent -1 and named status COMMANDID_ERRROR.
 */
package it.smart.remote.command;

import it.smart.remote.RemoteUtil;

import org.dom4j.Document;

public class StatusCommand extends RemoteCommand {

    public StatusCommand(Document document) {
        super(document);

    }

    @Override
    protected String getImmediateResponse() {

        RemoteCommand rc = RemoteUtil.getCommandById(idRequest);
        if (rc != null) {
            return rc.getStatus();
        } else {
            String status = "<STATUS>\n"
                    + "<COMMANDID>\n" + idRequest + "</COMMANDID>\n"
                    + "<PERCENTCOMPLETE>\n" + "-1\n" + "</PERCENTCOMPLETE>\n"
                    + "<NAMEDSTATUS>\n" + "COMMANDID_ERRROR\n" + "</NAMEDSTATUS>\n"
                    + "</STATUS>";
            return status;
        }

    }
}
