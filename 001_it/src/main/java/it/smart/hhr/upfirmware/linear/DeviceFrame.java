/*
 * Reads and checks frames the device sends over a Connection: a valid device frame starts with 'L'
 * and ends with a carriage return, and a 'B' echo reply carries a two-byte PID at indexes 2 and 3.
 * The instance methods poll the connection in timed loops, either collecting a fixed-length reply
 * or deciding whether the device accepted sent data.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.util.HexUtil;

import org.apache.log4j.Category;

public class DeviceFrame {
    static Category log = Category.getInstance(DeviceFrame.class.getName());
    public static byte START = 'L';
    public static byte TERMINATOR = 0x0D;
    public static byte ECHO = 'A';
    public static byte NEW_ECHO = 'B';
    public static byte ETX = 0x03;
    public static byte ACK = 0x06;
    public static byte NAK = 0x15;
    public static byte WAIT_END = '$';
    Connection connection;

    public DeviceFrame(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns an empty array rather than null when the received bytes fail isValidFrame.
     */
    public byte[] receive() throws Exception {
        byte b[] = connection.receive();
        if (isValidFrame(b)) {
            return b;
        }
        return new byte[0];
    }

    public byte[] receiveGunPIDbyCradle() throws Exception {
        long time = System.currentTimeMillis();
        byte[] frameRx = new byte[12];
        int i = 0;
        // Always waits the full 6 seconds, polling every 250 ms; bytes past the twelfth are
        // dropped and unfilled slots stay zero.
        while ((System.currentTimeMillis() - time) < 6000) {
            Thread.sleep(250);
            byte b[] = connection.receive();
            if (b.length > 0) {
                for (int j = 0; j < b.length && i < frameRx.length; j++) {
                    frameRx[i++] = b[j];
                }
            }
        }
        return frameRx;
    }

    public boolean isSendDataOk() throws Exception {
        long time = System.currentTimeMillis();
        byte[] frameRx = new byte[6];
        int i = 0;
        while ((System.currentTimeMillis() - time) < 6000) {
            byte b[] = connection.receive();
            if (b.length > 0) {
                for (int j = 0; j < b.length && i < frameRx.length; j++) {
                    frameRx[i++] = b[j];
                }
            }
            if (i >= 6) {
                log.debug("Response frame: " + HexUtil.byteArrayToHexString(frameRx));
                // Accepted when byte 1 is ETX and byte 4 is not NAK; 0x15 at index 4 means
                // rejected.
                return frameRx[1] == ETX && frameRx[4] != NAK;
            }
        }
        // Reached after the 6-second timeout with fewer than six bytes received; ETX at index 1
        // still counts as success.
        if (frameRx.length >= 3) {
            if (frameRx[1] == ETX) {
                log.debug("Response frame: " + HexUtil.byteArrayToHexString(frameRx));
                return true;
            }
        }
        log.debug("Response frame: " + HexUtil.byteArrayToHexString(frameRx));
        return false;
    }

    public static boolean isValidFrame(byte[] b) {
        if (b.length > 0) {
            if (b[0] == START && b[b.length - 1] == TERMINATOR) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Needs at least two bytes, otherwise indexing throws.
     */
    public static boolean isNEW_ECHO(byte[] b) {
        if (b[1] == NEW_ECHO) {
            return true;
        }
        return false;
    }

    public static byte[] getPID(byte[] b) {
        if (isNEW_ECHO(b)) {
            byte[] pid = new byte[2];
            pid[0] = b[2];
            pid[1] = b[3];
            return pid;
        }
        return null;
    }
}
