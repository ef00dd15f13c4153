/*
 * Polls a device through the DeviceManager's connection on a background thread and appends each
 * received code to the log pane. The constructor attaches the log listener, re-attaches it on
 * status changes and detaches it on close, then starts WorkerReadScanCode. The worker sends
 * connect commands, then every 250 ms queries status under the connection's reader lock. It
 * fetches data when "DATA_READY" appears and reconnects when "DISCONNECT" appears. stop clears the
 * run flag and waits until the worker has sent its disconnect commands.
 */
package it.smart.swing.component.terminal;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class JPanelTerminalDevice2DUSB extends JPanelTerminalAbstract {

    private DeviceManager deviceManager;

    public JPanelTerminalDevice2DUSB(DeviceManager deviceManager) {
        super(deviceManager.isMuseo());

        this.deviceManager = deviceManager;
        connection = deviceManager.getConnection();

        setLog();

        deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
                new PropertyChangeListener() {
                @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                removeLog();
                setLog();
            }
        });

        deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_CLOSE",
                new PropertyChangeListener() {
                @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                removeLog();
            }
        });

        // The run flag is set before start so the worker's loop runs from its first check.
        workerReadScanCodeGo = true;
        new WorkerReadScanCode().start();

    }

    @Override
    public void removeLog() {
        Connection connection = deviceManager.getConnection();
        connection.removeLogListener(logListener);
    }

    @Override
    public void setLog() {

        Connection connection = deviceManager.getConnection();
        connection.addLogListener(logListener);
    }

    /**
     * Starts true so that stop does not wait on a worker that has not yet entered its loop. The
     * worker sets it false on each pass and true again only after disconnecting.
     */
    boolean workerReadScanCodeEnd = true;
    boolean workerReadScanCodeGo = false;

    public class WorkerReadScanCode extends Thread {

        @Override
        public void run() {

            String rx;
            Connection connection = deviceManager.getConnection();

            // Opening commands are sent once before polling starts; a failure is printed and
            // polling goes on anyway.
            try {
                connection.sendReceive("$?@CONN");
                connection.sendBytes("$?@ENDA".getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            while (workerReadScanCodeGo) {

                try {
                    workerReadScanCodeEnd = false;
                    // Holding the reader lock keeps each status query and its follow-up request
                    // together as one exchange relative to other holders of that lock.
                    synchronized (connection.getSynchronizedReader()) {

                        // controlla se ci sono dati da leggere
                        rx = connection.sendReceive("$?@GETS");
                        if (rx.indexOf("DATA_READY") >= 0) {
                            rx = connection.sendReceive("$?@GETDAT");
                            addCodeString(rx);
                        } else if (rx.indexOf("DISCONNECT") >= 0) {
                            // riconnette
                            connection.sendReceive("$?@CONN");
                            connection.sendBytes("$?@ENDA".getBytes());
                        }
                    }
                    // Both the normal path and the error path sleep 250 ms, so a failing
                    // connection is still polled at most about four times a second.
                    sleep(250);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        sleep(250);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }

            } // end while go

            // Runs once after the run flag is cleared, sending the two disconnect commands even if
            // the loop ended on errors.
            try {
                connection.sendBytes("$?@DISDA".getBytes());
                connection.sendBytes("$?@DISC".getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Set last, so stop returns only after the disconnect commands were sent.
            workerReadScanCodeEnd = true;

        }// end run
    }

    /**
     * Blocks the caller, checking every 100 ms, until the worker finishes its current pass and
     * disconnects; a pass can take as long as the device's replies.
     */
    public void stop() {

        workerReadScanCodeGo = false;
        while (!workerReadScanCodeEnd) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

}
