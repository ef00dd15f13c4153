/*
 * Upgrades device firmware from a DFW project sent inline in the request. getImmediateResponse
 * registers the command, saves the project element to a temporary file and acknowledges; if saving
 * fails it sends a NACK. startTask then runs Upgrade.upgradeFirmware on a worker thread against
 * the CONNECTION port and copies its progress into the status fields. It finally sends the result
 * code as ACK or a named NACK and removes the command. stopTask only raises a flag that the
 * progress monitor passes back to the upgrade.
 */
package it.smart.remote.command;

import it.smart.hhr.upfirmware.Upgrade;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.util.FileUtil;
import it.smart.util.ProgressMonitorInterface;

import java.io.File;

import org.dom4j.Document;

public class UpgradeFirmwareCommand extends RemoteCommand {

    /**
     * Path of the temporary project file. Null means saving failed, and the worker then skips the
     * upgrade.
     */
    private String fileDFW = null;
    private boolean stop = false;
    /**
     * Stays -1 until the upgrade returns. Codes 0 to 3 map to ACK, FIRMWARE_DATA_ERROR, PORT_ERROR
     * and FIRMWARE_UPGRADE_ERROR. Any other code sends neither ACK nor NACK.
     */
    private int endUpgrade = -1;

    public UpgradeFirmwareCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(TaskComplete tc) {
        Thread t = new Thread() {

            @Override
            public void run() {

                if (fileDFW != null) {
                    try {
                        ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
                            public void setCurrent(String status, int current) {
                                setNamedstatus(status);
                                setPercentcomplete(current + "");
                            }

                            public void setCurrent(String status) {
                                setNamedstatus(status);
                            }

                            public boolean isStopped() {
                                return stop;
                            }
                        };
                        String port = getValue("CONNECTION");
                        endUpgrade = Upgrade.upgradeFirmware(port, fileDFW, false, monitor);
                        // COMPLETE and 100 are set whenever upgradeFirmware returns, whatever its
                        // code. An exception skips them and leaves endUpgrade at -1.
                        setNamedstatus("COMPLETE");
                        setPercentcomplete("100");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (tc != null) {
                    tc.complete(UpgradeFirmwareCommand.this);
                }
                sendResponse();
            }
        };
        t.start();
    }

    @Override
    public void stopTask(TaskComplete tc) {
        stop = true;
    }

    private void sendResponse() {
        String rs = "<" + getCommandName() + ">\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
        switch (endUpgrade) {
            case 0:
                rs += "<ACK/>";
                break;
            case 1:
                rs += "<NACK>FIRMWARE_DATA_ERROR</NACK>";
                break;
            case 2:
                rs += "<NACK>PORT_ERROR</NACK>";
                break;
            case 3:
                rs += "<NACK>FIRMWARE_UPGRADE_ERROR</NACK>";
                break;

        }
        rs += "</" + getCommandName() + ">";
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
        String stream;
        try {
            // Takes the first element named project at any depth, with its tags. The declaration
            // is prepended so the file is a standalone XML document.
            stream = getXMLValue("project");
            File tempFile = FileUtil.createTempFile("remoteDFW");

            stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
            FileUtil.writeEntireFile(tempFile, stream);
            fileDFW = tempFile.getAbsolutePath();


        } catch (Exception ex) {
            ex.printStackTrace();
            return this.getStandardImmediateResponseNack(ex.getMessage());
        }

        return getStandardImmediateResponse();
    }
}
