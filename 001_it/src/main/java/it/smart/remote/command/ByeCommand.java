/*
 * Replies to its request with the standard ACK reply from RemoteCommand and takes no other action.
 */
package it.smart.remote.command;

import org.dom4j.Document;

public class ByeCommand extends RemoteCommand {

    public ByeCommand(Document document) {
        super(document);

    }

    @Override
    public String getImmediateResponse() {
        return getStandardImmediateResponse();
    }

}
