/*
 * Passes a raw command from the SENDSCANNERCOMMAND element to the connected device and returns the
 * device's answer in the background. getImmediateResponse registers the command; if a device
 * manager exists, it captures that text and acknowledges. startTask then sends the text on a
 * worker thread through the manager's connection. It reports the reply in a RESPONSE CDATA element
 * and removes the command.
 */
package it.smart.remote.command;

import it.smart.hhr.device.DeviceManager;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;

import org.dom4j.Document;

public class ScannerCommand extends RemoteCommand {
    
    /**
     * Stays null when no device manager was present, and then the worker sends nothing to the
     * device.
     */
    String commandToExec = null;
    /**
     * Stays empty when sending is skipped or throws, so the final message then carries an empty
     * RESPONSE.
     */
    String repsonse = "";
    
    public ScannerCommand(Document document) {
        super(document);
        
    }
    
    @Override
    public void startTask(TaskComplete tc) {
        Thread t = new Thread() {
            
            @Override
            public void run() {
                if (commandToExec != null) {
                    DeviceManager dm = getClientSession().getDeviceManager();
                    if (dm != null) {
                        try {
                            repsonse = dm.getConnection().sendReceive(commandToExec);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (tc != null) {
                    tc.complete(ScannerCommand.this);
                }
                sendResponse();
            }
        };
        t.start();
    }
    
    private void sendResponse() {
        String rs = "<" + getCommandName() + ">\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n"
                + "<RESPONSE>\n" + "<![CDATA[" + repsonse + "]]>" + "</RESPONSE>\n"
                + "</" + getCommandName() + ">";
        try {
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RemoteUtil.removeCommand(this);
    }
    
    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            commandToExec = getValue("SENDSCANNERCOMMAND");
            return getStandardImmediateResponse();
        } else {
            return this.getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
        
    }
}
