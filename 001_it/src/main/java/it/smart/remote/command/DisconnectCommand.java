/*
 * Asks the client session to disconnect and replies with ACK or NACK, according to its boolean
 * result, wrapped in the request's command element.
 */
package it.smart.remote.command;

import org.dom4j.Document;

public class DisconnectCommand extends RemoteCommand {

    public DisconnectCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        String r = getClientSession().disconnect() ? "ACK" : "NACK";
        String response = "<" + getCommandName() + ">\n <" + r + " />\n "
                + "</" + getCommandName() + ">";
        return response;
    }

}
