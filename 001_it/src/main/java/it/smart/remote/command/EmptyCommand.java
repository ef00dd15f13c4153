/*
 * A command that replies with an empty string; its no-argument constructor parses no document,
 * leaving it null.
 */
package it.smart.remote.command;

import org.dom4j.Document;

public class EmptyCommand extends RemoteCommand {

    public EmptyCommand() {
    }

    public EmptyCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        return "";
    }
}
