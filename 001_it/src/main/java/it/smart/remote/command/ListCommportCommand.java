/*
 * Lists the available communication ports in the background. The immediate reply registers the
 * command through RemoteUtil.puCommand and acknowledges it with its id. startTask then runs a
 * worker thread that rescans the ports and updates the percent and named status as it goes. At the
 * end it sends a LISTCOMMPORTS message with one ITEM per port and removes the command again.
 */
package it.smart.remote.command;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;

import java.util.Arrays;
import java.util.Vector;

import org.dom4j.Document;

public class ListCommportCommand extends RemoteCommand {

    public ListCommportCommand(Document document) {
        super(document);

    }
    /**
     * Filled only by the worker thread. A USB BULK entry, when USB exists, comes first, followed
     * by ConnectionLine.portNames in their order.
     */
    private Vector ports = new Vector();

    @Override
    public void startTask(TaskComplete tc) {
        Thread t = new Thread() {

            @Override
            public void run() {
                readCommPort();
                if (tc != null) {
                    tc.complete(ListCommportCommand.this);
                }
                sendResponse();
            }
        };
        t.start();
    }

    private void readCommPort() {
        setNamedstatus("RUNNIG");
        HHRSerial.clearPortList();
        ConnectionLine.readParamList();

        setPercentcomplete("50");
        System.out.println("test usb");
        if (HHRUsb.USBExist()) {
            ports.add("USB BULK");
        }
        setPercentcomplete("75");
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        setPercentcomplete("100");
        setNamedstatus("COMPLETE");
    }

    /**
     * Example: ports USB BULK and COM1 give a LIST with two ITEM elements in that order, preceded
     * by this command's id.
     */
    private void sendResponse() {
        String rs = "<LISTCOMMPORTS>\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n"
                + "<LIST>\n";
        for (int i = 0; i < ports.size(); i++) {
            rs += "<ITEM>\n";
            rs += ports.get(i).toString();
            rs += "</ITEM>\n";
        }
        rs += "</LIST>\n</LISTCOMMPORTS>";
        try {
            // A failed send is only printed; the command is still removed afterwards.
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        return getStandardImmediateResponse();
    }
}
