/*
 * Abstract base for serial Connections; its static initializer prepares the comm library files
 * before any port is used. It copies javax.comm.properties from the platform's resource/hhr folder
 * into the working directory, and on non-Windows systems also librxtxSerial.so, setting
 * gnu.io.rxtx.SerialPorts from SERIAL_NAMES_LINUX. The static methods pass each request to
 * HHRSerialWindows or HHRSerialLinux according to isWindows. Instances share the static list of
 * USB-COM port names and the connectionInUse map.
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.Os;
import it.smart.util.ProgressMonitorInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public abstract class HHRSerial extends Connection {

    /**
     * Starts true and is replaced during initComm; if the OS check throws, it stays true, and
     * Windows dispatch is used.
     */
    private static boolean isWindows = true;
    static Category log = Category.getInstance(HHRSerial.class.getName());
    private static boolean inited = false;
    public static Map connectionInUse;
    /**
     * Port names flagged by setUSBCOM, shared by all instances and keyed by port name, not by
     * connection.
     */
    private static List isUSBCOM;
    protected static String[] cmdSlowList;

    static {
        if (!inited) {
            initComm();
            inited = true;
        }

        connectionInUse = new HashMap();
        isUSBCOM = new ArrayList();

        cmdSlowList = new String[]{"$AE", "$Ae", "$a", "$u"};
    }

    /**
     * Builds the source folder from the platform; for example, Linux on i386 gives
     * resource/hhr/linux_i386, and any other Linux arch gives resource/hhr/linux_x86_64.
     * Exceptions are printed and do not stop class loading.
     */
    public static void initComm() {

        System.out.println(System.getProperty("java.library.path"));

        String user_dir = System.getProperty("user.dir");

        String comm_dir = "resource/hhr";

        String comm_propertiesLocal = user_dir + "/javax.comm.properties";

        String comm_libSoLocal = user_dir + "/librxtxSerial.so";
        try {

            isWindows = Os.isOs("windows", null, null, null);
            if (isWindows) {
                comm_dir += "/windows";
            } else {

                comm_dir += "/linux";

                comm_dir += Os.isArch("i386") ? "_i386" : "_x86_64";

                // The configured names are split on commas, trimmed and joined with
                // File.pathSeparator; for example, "/dev/ttyS0, /dev/ttyUSB0" becomes
                // "/dev/ttyS0:/dev/ttyUSB0" on Linux.
                String SERIAL_NAMES_LINUX = ARes.getString("SERIAL_NAMES_LINUX");
                String[] SERIAL_NAMES_LINUX_ARRAY = StringUtils.split(SERIAL_NAMES_LINUX, ",");
                for (int i = 0; i < SERIAL_NAMES_LINUX_ARRAY.length; i++) {
                    SERIAL_NAMES_LINUX_ARRAY[i] = SERIAL_NAMES_LINUX_ARRAY[i].trim();
                }
                String serialPort = StringUtils.join(SERIAL_NAMES_LINUX_ARRAY, File.pathSeparator);
                System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
            }
            String comm_propertiesSrc = comm_dir + "/javax.comm.properties";
            String comm_libSoSrc = comm_dir + "/librxtxSerial.so";

            log.error("copying " + comm_propertiesSrc + "file to " + comm_propertiesLocal);

            FileUtil._copyFile(comm_propertiesSrc, comm_propertiesLocal, true, true);

            // The native .so copy is only needed on non-Windows systems.
            if (!isWindows) {

                log.error("copying " + comm_libSoSrc + " file to " + comm_libSoLocal);
                FileUtil._copyFile(comm_libSoSrc, comm_libSoLocal, true, true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public abstract String _sendReceive(String command) throws Exception;

    public abstract int available() throws IOException;

    public abstract void endSerial();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract void closeDirect();

    public abstract byte[] receiveXM1K(ProgressMonitorInterface monitor)
            throws Exception;

    public abstract byte[] receiveXM1K2(ProgressMonitorInterface monitor)
            throws Exception;

    public abstract boolean reopen() throws Exception;

    public abstract byte[] sendReceive(byte[] data) throws Exception;

    public abstract void setParamByConnectionLine(String newConnectionLine)
            throws Exception;

    public abstract void startXM1KMuseo2D() throws Exception;

    @Override
    public boolean hasParameter() {
        return true;
    }

    /**
     * True when the port name parsed from the current connection line has been flagged by
     * setUSBCOM.
     */
    @Override
    public boolean isUSBCOM() {
        String portName = ConnectionLine.getPortName(connectionLine);
        return isUSBCOM.contains(portName);
    }

    /**
     * Adding the same port twice leaves a duplicate in the list, but isUSBCOM still answers true.
     */
    @Override
    public void setUSBCOM() {
        String portName = ConnectionLine.getPortName(connectionLine);
        isUSBCOM.add(portName);
    }

    @Override
    public boolean isUSB() {
        return false;
    }

    /**
     * A line that differs only in letter case is ignored. Ports flagged as USB-COM skip parameter
     * reconfiguration but still take the new line, and the flag is checked against the current
     * line's port.
     */
    @Override
    public void setConnectionLine(String newConnectionLine) throws Exception {
        if (!newConnectionLine.equalsIgnoreCase(connectionLine)) {
            if (!this.isUSBCOM()) {
                setParamByConnectionLine(newConnectionLine);
            }
            super.setConnectionLine(newConnectionLine);
        }
    }

    @Override
    public String toString() {
        return connectionLine;
    }

    /**
     * In museo mode only a trailing carriage return is added ("$a" becomes "$a\r"); otherwise the
     * command is wrapped ("\r$a\r").
     */
    protected String getCmdElab(String cmd) {
        if (isMuseo()) {
            cmd += "\r";
        } else {
            cmd = "\r" + cmd + "\r";
        }
        return cmd;
    }

    /**
     * Chooses the platform implementation from isWindows, which the static initializer has already
     * set.
     */
    public static HHRSerial getHHRSerial(String connectionLine) throws Exception {
        if (isWindows) {
            return HHRSerialWindows.getHHRSerial(connectionLine);
        } else {
            return HHRSerialLinux.getHHRSerial(connectionLine);
        }
    }

    public static void end() {
        if (isWindows) {
            HHRSerialWindows.end();
        } else {
            HHRSerialLinux.end();
        }
    }

    public static void clearPortList() {
        if (isWindows) {
            HHRSerialWindows.clearPortList();
        } else {
            HHRSerialLinux.clearPortList();
        }
    }

    public static List getPortList() {

        if (isWindows) {
            return HHRSerialWindows.getPortList();
        } else {
            return HHRSerialLinux.getPortList();
        }
    }

    public static String[] getPortNames() {

        if (isWindows) {
            return HHRSerialWindows.getPortNames();
        } else {
            return HHRSerialLinux.getPortNames();
        }
    }

    /**
     * Prints java.library.path and exits.
     */
    public static void main(String[] args) {
        String s = System.getProperty("java.library.path");
        System.out.println(s);
        System.exit(0);
    }
}
