/*
 * Reads the custom configuration from the connected device and saves it as text to the file named
 * in the request, then tells the remote client how it went. getImmediateResponse registers the
 * command and takes FILENAME from the request document. startTask then does the read on its own
 * thread and keeps any exception message in error. It calls the completion callback and finally
 * sends an ACK or NACK message that unregisters the command.
 */
package it.smart.remote.command.ccf;

import it.smart.hhr.ccf.CustomConfigurationFile;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ReadCCFCommand extends RemoteCommand {
    private String file = null;
    private boolean stop = false;
    private String error = null;

    public ReadCCFCommand(Document document) {
	super(document);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.remote.command.RemoteCommand#startTask(it.smart.remote.TaskComplete)
     */
    public void startTask(final TaskComplete tc) {
	Thread t = new Thread() {
	    public void run() {
		try {
		    String write = LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL") + " ";
		    DeviceManager dm = getClientSession().getDeviceManager();
		    CustomConfigurationFile ccf = new CustomConfigurationFile();
		    String text = ccf.getCCF(dm, null);
		    FileUtil.writeEntireFile(file, text);
		} catch (Exception ex) {
		    ex.printStackTrace();
		    error = ex.getMessage();
		}
		// The callback runs before the response is sent, so it sees the command with error already
		// settled.
		if (tc != null)
		    tc.complete(ReadCCFCommand.this);
		sendResponse();
	    }
	};
	t.start();
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.remote.command.RemoteCommand#stopTask(it.smart.remote.TaskComplete)
     */
    public void stopTask(TaskComplete tc) {
	stop = true;
    }

    private void sendResponse() {
	// For a command named X with id 7 and no error, the message is
	// "<X>\n<COMMANDID>\n7</COMMANDID>\n<ACK/></X>"; on failure, <NACK> holds the exception
	// message instead.
	String rs = "<" + getCommandName() + ">\n" + "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
	if (error == null)
	    rs += "<ACK/>";
	else
	    rs += "<NACK>" + error + "</NACK>";
	rs += "</" + getCommandName() + ">";
	try {
	    RemoteUtil.sendMessage(out, rs);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	// Unregisters the command that getImmediateResponse registered; this runs even when sending
	// fails.
	RemoteUtil.removeCommand(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.remote.command.RemoteCommand#getImmediateResponse()
     */
    protected String getImmediateResponse() {
	// Registered before parsing, so the command is in the registry even when the immediate
	// response is a NACK.
	RemoteUtil.puCommand(this);
	try {
	    String fileName = getValue("FILENAME");
	    // A blank or missing FILENAME leaves file at its previous value, null unless set before.
	    if (StringUtils.isNotBlank(fileName))
		file = fileName;

	    return (getStandardImmediateResponse());
	} catch (Exception ex) {
	    ex.printStackTrace();
	    return (getStandardImmediateResponseNack(ex.getMessage()));
	}
    }
}
