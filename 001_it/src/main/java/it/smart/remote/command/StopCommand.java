/*
 * Acknowledges a stop request, echoing the COMMANDID the client sent rather than this command's
 * own generated id.
 */
package it.smart.remote.command;

import org.dom4j.Document;

public class StopCommand extends RemoteCommand {

    public StopCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        String response = "<" + getCommandName() + ">\n"
                + "<ACK/>\n"
                + "<COMMANDID>\n" + idRequest + "</COMMANDID>\n"
                + "</" + getCommandName() + ">";
        return response;
    }

}
