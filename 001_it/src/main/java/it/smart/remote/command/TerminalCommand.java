/*
 * Streams traffic from a device line to the client as a live terminal. When TERMINAL is ON, the
 * immediate reply registers the command and builds a line descriptor from the CONNECTION settings.
 * startTask opens that line, attaches a log listener and resumes logging; stopTask detaches the
 * listener. Each logged chunk of event type 0 or 2 is sent as its own VALUE message.
 */
package it.smart.remote.command;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.RxTxLogEventListenerInterface;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class TerminalCommand extends RemoteCommand {

    /**
     * For a COM port the descriptor looks like RS232:COM3:9600:N:8:1, built from CONNECTION, BAUD,
     * PARITY, DATABITS and STOPBITS. Any other connection name is used as is.
     */
    String line = "";
    Connection connection;
    protected RxTxLogEventListenerInterface logListener
            = new RxTxLogEventListenerInterface() {

        // Bytes are decoded with the platform default charset. Other event types are dropped.
        public void log(byte b[], int eventType) {
            switch (eventType) {
                case 0:
                    addLogString(new String(b));
                    break;
                case 2:
                    addLogString(new String(b));
                    break;
            }
        }
    };

    public TerminalCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(TaskComplete tc) {
        log.debug("start terminal on " + line);
        try {
            connection = Connection.get(line);
            if (connection != null) {
                connection.addLogListener(logListener);
                connection.suspendLog(false);
            }
        } catch (Exception ex) {
            Logger.getLogger(TerminalCommand.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void stopTask(TaskComplete tc) {
        log.debug("stop terminal on " + line);
        if (connection != null) {

            connection.removeLogListener(logListener);
        }
    }

    @Override
    protected String getImmediateResponse() {
        if (StringUtils.equalsIgnoreCase("ON", getValue("TERMINAL"))) {
            RemoteUtil.puCommand(this);
            String conn = getValue("CONNECTION");
            // CONNECTION is required whenever TERMINAL is ON.
            if (conn.startsWith("COM")) {
                line = "RS232:" + conn + ":" + getValue("BAUD")
                        + ":" + getValue("PARITY") + ":" + getValue("DATABITS")
                        + ":" + getValue("STOPBITS");
            } else {
                line = conn;
            }
        }
        return getStandardImmediateResponse();
    }

    protected void addLogString(String text) {
        String s = text;
        // chomp strips one trailing line break. If nothing was stripped, or the stripped part
        // lacks \n, a newline is appended, so every sent value ends with \n. For example ok
        // becomes ok\n, and ok\r becomes ok\r\n.
        String sChomp = StringUtils.chomp(s);

        if (s.equals(sChomp)) {
            s = s + "\n";
        } else {
            sChomp = s.substring(sChomp.length());
            if (sChomp.indexOf((int) '\n') < 0) {
                s = s + "\n";
            }
        }

        try {
            String rs = "<" + getCommandName() + ">\n"
                    + "<VALUE>\n" + s + "</VALUE>\n"
                    + "</" + getCommandName() + ">";
            try {
                log.debug("send terminalData on " + line);
                RemoteUtil.sendMessage(out, rs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
