/*
 * Hands out session ids. Each construction bumps a shared static counter, and the reply stores the
 * counter's current value in the client session and returns it inside an INIT message with ACK.
 */
package it.smart.remote.command;

import org.dom4j.Document;

public class InitCommand extends RemoteCommand {

    protected static int lastsessionId = 0;

    public InitCommand(Document document) {
        super(document);
        lastsessionId++;
    }

    @Override
    public String getImmediateResponse() {
        getClientSession().setSessionId(lastsessionId + "");
        String rs = "<INIT>\n<ACK/>\n"
                + "<SESSIONID>\n" + getClientSession().getSessionId() + "</SESSIONID>\n"
                + "</INIT>\n";
        return rs;
    }

}
