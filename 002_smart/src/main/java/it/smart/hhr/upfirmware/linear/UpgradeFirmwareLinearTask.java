/*
 * Performs the wire-level steps of the linear upgrade over one Connection: speed autodetect,
 * reset, PID echo, speed negotiation, framed data blocks, join and end. HostFrame builds and sends
 * outgoing frames, while DeviceFrame reads and parses replies, and both are bound to the
 * connection chosen in the constructor. Several connection lines are kept: the normal
 * defConnectionLine, the progConnectionLine found by autodetect and used for resets, and, on
 * Museo, the line saved before the first reset. Most methods change the connection's line in
 * place, so calls must follow the order reset, getPID, setMaxSpeed, sendData, end.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.HexUtil;
import it.smart.util.SmartUtil;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class UpgradeFirmwareLinearTask {
    static Category log = Category.getInstance(UpgradeFirmwareLinearTask.class.getName());
    Connection connection;
    public String defConnectionLine;
    private String oldConnectionLine;
    private String _defConnectionLineMuseoMuseo;
    String progConnectionLine;
    HostFrame hf;
    DeviceFrame df;
    /**
     * True only when foundDevice got a non-empty answer at some speed.
     */
    boolean deviceFound = false;
    boolean debug = false;
    /**
     * Probe string sent by foundDevice; it is replaced for Museo devices.
     */
    String cmdDeviceFound = "\r#+ABD\r";
    boolean isMuseo = false;
    /**
     * When false, sendData1 only computes and logs the frame and reports success.
     */
    private boolean sendDataToDevice = true;



    /**
     * Autodetect may replace this.connection with one at another speed. The passed connection is
     * still the one used for the Museo flag, while the frames and progConnectionLine use the
     * connection found.
     */
    public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo, boolean _debug, boolean skipAutodetect) {
        this.debug = _debug;
        this.connection = connection;
        this.isMuseo = isMuseo;
        this.defConnectionLine = connection.getConnectionLine();
        // Stays equal to the default line unless autodetect finds the device.
        this.progConnectionLine = this.defConnectionLine;


        if (isMuseo) {
            connection.setMuseo(true);
            this.cmdDeviceFound = "$+$!";
        }

        // An exception during autodetect is only printed and leaves deviceFound false.
        if (!skipAutodetect) {
            try {
                this.deviceFound = this.foundDevice();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (this.deviceFound) {
            this.progConnectionLine = this.connection.getConnectionLine();
        }

        // The frames are built after autodetect so that they wrap the connection it may have
        // replaced.
        this.hf = new HostFrame(this.connection);
        this.df = new DeviceFrame(this.connection);
    }

    public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo, boolean _debug) {
        this(connection, isMuseo, _debug, false);
    }

    public void setTimeout(int timeout) {
        this.df.setTimeout(timeout);
    }

    public String getActualConnectionLine() {
        return this.connection.getConnectionLine();
    }

    /**
     * Sends END, waits 250 ms and reads the reply.
     */
    public boolean end() throws Exception {
        log.error("send frame end: " + HexUtil.byteArrayToHexString(HostFrame.END_B));
        this.hf.send(HostFrame.END_B);
        Thread.sleep(250);
        byte[] b = this.df.receive();
        if (b != null && b.length > 0) {
            log.error("Response frame end: " + HexUtil.byteArrayToHexString(b));
        }

        // True when byte 4 is WAIT_END and byte 7 is not WAIT_END_OK, meaning the device still has
        // to finish writing.
        boolean waitEnd = b.length > 4 && b[4] == DeviceFrame.WAIT_END;
        if (waitEnd) {
            boolean okEnd = b.length > 7 && b[7] == DeviceFrame.WAIT_END_OK;
            if (okEnd) {
                waitEnd = false;
            }
        }

        return waitEnd;
    }

    public void resetDevice() throws Exception {
        if (this.isMuseo) {
            // The first call saves the current line, and later calls restore it before deriving
            // the Museo service line from it.
            if (this.oldConnectionLine == null) {
                this.oldConnectionLine = this.connection.getConnectionLine();
            } else {
                this.connection.setConnectionLine(this.oldConnectionLine);
            }

            this._defConnectionLineMuseoMuseo = ConnectionLine.setMuseoService(this.oldConnectionLine);
            String respone = this.connection.sendReceive("$S");
            System.out.println("respone: " + respone);
            // After this branch the connection stays on the Museo service line.
            this.connection.setConnectionLine(this._defConnectionLineMuseoMuseo);
            this.connection.sendBytes("$i\r".getBytes());
            byte[] r = this.connection.receive();
            respone = new String(r);
            System.out.println("respone: " + respone);
        } else {
            // The reset goes out on the autodetected line, and then the connection returns to the
            // default line.
            this.connection.setConnectionLine(this.progConnectionLine);
            this.hf.send(HostFrame.RESET_B);
            System.out.println("\n\nsend RESET_B " + this.connection.getConnectionLine());
            Thread.sleep(50);
            this.connection.setConnectionLine(this.defConnectionLine);
        }
    }

    public void sendEchoB() throws Exception {
        this.hf.send(HostFrame.ECHO_B);
    }

    /**
     * Sends an echo, waits the given number of milliseconds and extracts the PID from the reply.
     * It returns the PID as hex text, or null when nothing parsable arrived.
     */
    public String getPID(long time) throws Exception {
        System.out.println("send " + new String(HostFrame.ECHO_B) + " :" + this.connection.getConnectionLine());
        this.hf.send(HostFrame.ECHO_B);
        Thread.sleep(time);
        byte[] b = this.df.receive();
        if (b.length > 0) {
            byte[] pid = DeviceFrame.getPID(b);
            if (pid != null) {
                return SmartUtil.bytesToHex(pid);
            }
        }

        return null;
    }

    public String getPID() throws Exception {
        return this.getPID(2);
    }

    /**
     * Asks the device to change speed and drains its reply, then switches the local line to the
     * same speed and confirms with an echo within 250 ms. On failure it returns null and leaves
     * the connection at the new speed.
     */
    private String testSpeed(HostFrame.Speed speed) throws Exception {
        this.hf.sendSetSpeed(speed.speedB);
        Thread.sleep(200);
        this.df.receive();
        String connectionLine = this.connection.getConnectionLine();
        connectionLine = ConnectionLine.setSpeed(connectionLine, speed.speedS);
        this.connection.setConnectionLine(connectionLine);
        Thread.sleep(50);
        String pid = this.getPID(250);
        return pid != null ? connectionLine : null;
    }

    public String setMaxSpeed(String _maxSpeed) throws Exception {
        // Text that cannot be parsed as a number keeps a 115200 cap; for example "57600" caps the
        // search at 57600.
        int maxSpeed = 115200;

        try {
            maxSpeed = Integer.parseInt(_maxSpeed);
        } catch (NumberFormatException ex) {
        }

        String line;
        // Museo tries 115200 directly and returns its line if the echo succeeds.
        if (this.isMuseo) {
            HostFrame.Speed maxSpedd = HostFrame.s115200;
            line = this.testSpeed(maxSpedd);
            if (line != null) {
                return line;
            }
        }

        String maxSpeedLine = this.defConnectionLine;
        // Fallback speed to resend if even the first listed speed fails.
        HostFrame.Speed maxSpedd = HostFrame.s9600;

        Iterator it1 = HostFrame.speedList.iterator();
        while (it1.hasNext()) {
            HostFrame.Speed speed = (HostFrame.Speed) it1.next();

            try {
                int testSpeedInt = Integer.parseInt(speed.speedS);
                // Speeds above the cap are skipped. A speed that cannot be parsed is still tested.
                if (testSpeedInt > maxSpeed) {
                    continue;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            line = this.testSpeed(speed);
            // At the first failing speed, the last working line is restored, the device is told to
            // use that speed again, and later list entries are not tried.
            if (line == null) {
                this.connection.setConnectionLine(maxSpeedLine);
                this.testSpeed(maxSpedd);
                break;
            }

            maxSpeedLine = line;
            maxSpedd = speed;
        }

        // After a pause, one more echo is sent on the chosen line and its result is ignored.
        Thread.sleep(500);
        this.getPID(1000);
        log.debug("maxSpeedLine: " + maxSpeedLine);
        // This is the line of the last speed that passed, or defConnectionLine if none passed.
        return maxSpeedLine;
    }

    /**
     * Stops at the first success, with at most three attempts.
     */
    public boolean sendData(String address, String data) throws Exception {
        boolean ok = false;

        for (int attempt = 0; attempt < 3 && !ok; ++attempt) {
            ok = this.sendData1(address, data);
        }

        return ok;
    }

    /**
     * Frame order is START, DATA, length, address, data, checksum, TERMINATOR, and the reply is
     * judged by isSendDataOk. The length is the data size in bytes, which is half its hex
     * character count, written in hex, passed through bigEndian and right-padded to 4 digits.
     */
    public boolean sendData1(String address, String data) throws Exception {
        int len = data.length() / 2;
        String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
        lenS = StringUtils.rightPad(lenS, 4, "0");
        String frame = lenS + address + data;
        int checksum = 0;

        // Checksum is the plain sum of every byte of length, address and data. For example, bytes
        // 01 02 03 give 6, padded to "00000006" before bigEndian.
        for (int i = 0; i + 2 <= frame.length(); i += 2) {
            String b = frame.substring(i, i + 2);
            checksum += Integer.parseInt(b, 16);
        }

        String chkS = Integer.toHexString(checksum).toUpperCase();
        chkS = StringUtils.leftPad(chkS, 8, "0");
        chkS = SmartUtil.bigEndian(chkS);
        log.error("----- Send len: " + lenS + ", adr bigEndian: " + address + " -> " + SmartUtil.bigEndian(address) + ", chkS: " + chkS);
        log.error("----- Send data: " + StringUtils.abbreviate(data, 128));
        boolean ok = true;
        if (this.sendDataToDevice) {
            byte[] startBuf = new byte[]{HostFrame.START};
            byte[] startFrame = startBuf;
            this.hf.send(startFrame);
            byte[] dataBuf = new byte[]{HostFrame.DATA};
            byte[] dataFrame = dataBuf;
            this.hf.send(dataFrame);
            this.hf.send(this.getBytes(lenS));
            // The address goes out exactly as given; only the log shows its bigEndian form.
            this.hf.send(this.getBytes(address));
            this.hf.send(this.getBytes(data));
            this.hf.send(this.getBytes(chkS));
            byte[] terminatorBuf = new byte[]{HostFrame.TERMINATOR};
            byte[] terminatorFrame = terminatorBuf;
            this.hf.send(terminatorFrame);
            ok = this.df.isSendDataOk();
        }

        return ok;
    }

    /**
     * Turns each pair of hex digits into one byte, so "0A1F" gives {0x0A, 0x1F}. A trailing odd
     * digit is ignored.
     */
    private byte[] getBytes(String frame) {
        byte[] frameB = new byte[frame.length() / 2];

        for (int i = 0; i + 2 <= frame.length(); i += 2) {
            String b = frame.substring(i, i + 2);
            frameB[i / 2] = (byte) Integer.parseInt(b, 16);
        }

        return frameB;
    }

    public void join(String pid)
            throws Exception {
        // Drains any pending input so the caller's next read sees the join answer.
        this.df.receive();
        this.hf.sendJoin(pid);
    }

    public boolean receiveEnd() throws Exception {
        // Any bytes at all count as the end signal.
        byte[] b = this.connection.receive();
        return b.length > 0;
    }

    public byte[] receiveFromGunByCradle() throws Exception {
        // An empty read is turned into null for the caller's polling loop.
        byte[] b = this.df.receive();
        if (b.length == 0) {
            b = null;
        }

        return b;
    }

    public void clearRx() throws Exception {
        this.df.receive();
    }

    public boolean foundDevice() throws Exception {
        String[] baudRate = new String[]{"9600", "115200", "57600", "38400", "19200", "4800"};
        boolean devicefound = false;
        // First probe at the connection's current speed.
        String cmd = this.connection.sendReceive(this.cmdDeviceFound);
        if (cmd != null && cmd.length() > 0) {
            devicefound = true;
        }

        if (!devicefound) {
            String speedDefault = ConnectionLine.getSpeed(this.connection.getConnectionLine());
            String actualSpeed = "";
            String line = this.connection.getConnectionLine();

            // Tries the listed speeds in order, skipping the current one, and stops at the first
            // non-empty reply. Each try replaces this.connection, so when nothing answers it is
            // left at the last speed tried.
            for (int i = 0; i < baudRate.length && !devicefound; ++i) {
                actualSpeed = baudRate[i];
                if (!actualSpeed.equals(speedDefault)) {
                    line = ConnectionLine.setSpeed(line, actualSpeed);
                    this.connection = Connection.get(line);
                    log.debug("test device at " + line);
                    cmd = this.connection.sendReceive(this.cmdDeviceFound);
                    if (cmd != null && cmd.length() > 0) {
                        devicefound = true;
                    }
                }
            }
        }

        return devicefound;
    }

    /**
     * Manual run against a Museo device on a fixed RS232 line. The finally block ends the JVM even
     * when a step throws.
     */
    public static void main(String[] args) throws Exception {
        try {
            String defConnectionLine = "RS232:COM1:9600:N:8:1";
            Connection connection = Connection.get(defConnectionLine);
            UpgradeFirmwareLinearTask uf = new UpgradeFirmwareLinearTask(connection, true, false);
            if (uf.deviceFound) {
                System.out.println("device found at " + uf.getActualConnectionLine());
            } else {
                System.out.println("device not found");
            }

            long time = System.currentTimeMillis();
            String pid = null;

            // Same reset-and-poll pattern as UpgradeFirmwareLinear, but with 5 s and up to 250
            // polls per reset.
            while (System.currentTimeMillis() - time < 5000L && pid == null) {
                uf.resetDevice();

                for (int j = 0; j < 250 && pid == null; ++j) {
                    pid = uf.getPID();
                    Thread.sleep(25);
                    log.debug("pid: " + pid);
                }
            }

            if (pid != null) {
                uf.setMaxSpeed("");
                connection.sendReceive("p");
                connection.sendReceive("$U");
                uf.end();
            }

            System.out.println(pid);
        } finally {
            System.exit(0);
        }

    }
}
