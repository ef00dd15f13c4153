/*
 * Resets the device by sending an echo frame repeatedly until a device reply carries a PID, then
 * sends the start-application frame and returns the PID as a hex string. A modal progress monitor
 * is shown throughout and lets the user stop the wait. On RS232 the connection line is switched to
 * 115200 before any frame is sent. Any exception is shown to the user and yields null.
 */
package it.smart.swing.component;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.upfirmware.linear.DeviceFrame;
import it.smart.hhr.upfirmware.linear.HostFrame;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.JException;
import it.smart.util.LRes;
import it.smart.util.SmartUtil;

import java.awt.Component;

import javax.swing.JFrame;

import org.apache.log4j.Category;

/**
 * * Resetta il device Museo
 *
 *
 */
public class JResetMuseo {

    static Category log =
            Category.getInstance(JResetMuseo.class.getName());

    public static String resetMuseo(Connection connection, Component parent) {
        JmProgressMonitor monitor = null;
        try {
            String pid = null;
            monitor = ProgressUtil.createModalProgressMonitor(parent,true,false);
            monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
            String serviceConnectionLine = connection.getConnectionLine();
            if (connection.isRS232()) {
                String newConLine = ConnectionLine.setSpeed(serviceConnectionLine, "115200");
                connection.setConnectionLine(newConLine);
            }

            HostFrame hf = new HostFrame(connection);
            DeviceFrame df = new DeviceFrame(connection);
            long timeS = System.currentTimeMillis();
            // Stops after 50 seconds, once a PID is read, or when the user stops the monitor; each
            // round sleeps about 52 ms plus the time to send and receive, so there are at most
            // about 960 rounds.
            while (System.currentTimeMillis() - timeS < 50000 && pid == null && !monitor.isStopped()) {
                // finchè non ottengo un pid in 50 secondi
                log.debug("send " + new String(HostFrame.ECHO_B));
                hf.send(HostFrame.ECHO_B);
                Thread.sleep(2);
                byte[] b = df.receive();
                // An empty receive means no reply yet; a reply without a PID is also skipped, and
                // the loop tries again.
                if (b.length > 0) {
                    byte[] pidB = DeviceFrame.getPID(b);
                    if (pidB != null) {
                        pid = SmartUtil.bytesToHex(pidB);
                    }
                }
                Thread.sleep(50);
            }
            // The start frame is sent only after a PID was read, and the 500 ms pause follows it
            // before the monitor closes.
            if (pid != null) {
                byte[] b = HostFrame.START_APP_B;
                log.debug("send " + new String(HostFrame.START_APP_B));
                hf.send(HostFrame.START_APP_B);
                Thread.sleep(500);
            }

            ProgressUtil.stopMonitor(monitor);
            if (!monitor.isStopped()) {

            }

            return pid;
        } catch (Exception x) {
            JException.showException(parent, x);
            ProgressUtil.stopMonitor(monitor);
            return null;
        } finally {
            // Runs on every path, so the monitor is closed even after the return inside try or
            // catch.
            ProgressUtil.stopMonitor(monitor);
        }
    }

    /**
     * Manual run: opens a serial line and resets the device. If a PID came back it sends the
     * service-mode exit command, then prints the PID and exits with status 1.
     */
    public static void main(String[] args) throws Exception {
        String defConnectionLine = "RS232:COM1:9600:N:8:1";
        Connection connection = Connection.get(defConnectionLine);
        String pid = resetMuseo(connection, new JFrame());
        if (pid != null) {
            //exit devicemodeextit
            connection.sendReceive(DeviceMuseo.serviceModeExtit);
        }
        System.out.println("pid: " + pid);
        System.exit(1);
    }
}
