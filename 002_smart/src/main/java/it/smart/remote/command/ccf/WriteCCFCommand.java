/*
 * Sends the command lines of a custom configuration file, one at a time, to the connected device
 * and reports the result to the remote client. getImmediateResponse registers the command and
 * takes FILENAME. startTask reads that file on a background thread, turns it into a command list,
 * puts the device in configuration mode and sends each command. After the loop it sends "$r02" and
 * reads the device back. Any error or stop request ends the loop early. The first failure is kept
 * in error and decides whether the final message is an ACK or a NACK.
 */
package it.smart.remote.command.ccf;

import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.MuseoTexUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class WriteCCFCommand extends RemoteCommand {
    private String file = null;
    private boolean stop = false;
    private String error = null;

    public WriteCCFCommand(Document document) {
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
		    DeviceMuseo device = (DeviceMuseo) dm.getDevice();
		    String ccf = FileUtil.readFully(file);
		    List cmdListError = new ArrayList();
		    List cmdList = MuseoTexUtil.getCmdList(ccf);
		    // With a null or empty list the device is never touched and, with no exception, the
		    // client gets an ACK.
		    if (cmdList != null && cmdList.size() > 0) {
			device.enterConfig();
			Iterator it = cmdList.iterator();
			while (it.hasNext()) {
			    String cmd = (String) it.next();
			    log.debug(write + cmd);
			    String response = device.sendReceive(cmd);
			    // A reply that does not start with "$>" counts as a failure. The loop stops at the
			    // first one, so later commands are never sent.
			    if (!response.startsWith("$>")) {
				error = "error on " + cmd + ": " + response;
				cmdListError.add(cmd + ": " + response);
				break;
			    } else if (stop) {
				error = "stop request by clinet";
				break;
			    }
			}
			// Sent whenever configuration mode was entered, whether the loop finished, failed or
			// was stopped, followed by a read-back of the device state.
			log.debug(write + "$r02");
			device.sendReceive("$r02");
			dm.readBack();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		    // An exception replaces any error already set in the loop.
		    error = ex.getMessage();
		}
		if (tc != null)
		    tc.complete(WriteCCFCommand.this);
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
	// Same ACK/NACK message shape as a read: command name, COMMANDID, then <ACK/> or
	// <NACK>error</NACK>.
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
	// Unregisters the command even if sending the message failed.
	RemoteUtil.removeCommand(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.remote.command.RemoteCommand#getImmediateResponse()
     */
    protected String getImmediateResponse() {
	RemoteUtil.puCommand(this);
	try {
	    String fileName = getValue("FILENAME");
	    if (StringUtils.isNotBlank(fileName))
		file = fileName;

	    return (getStandardImmediateResponse());
	} catch (Exception ex) {
	    ex.printStackTrace();
	    return (getStandardImmediateResponseNack(ex.getMessage()));
	}
    }
}
