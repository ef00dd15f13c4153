/*
 * Builds and sends host-to-device command frames over a Connection, each made of the 'E' start
 * byte, a command letter, optional argument bytes and a carriage return. The frames are static
 * arrays shared by all instances; sendSetSpeed and sendJoin patch argument bytes in place before
 * sending, so a later send of SPEED_B or JOIN_B reuses the last values written. Speed pairs a
 * speed code byte with its label for display.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class HostFrame {
    public static byte START = 'E';
    public static byte TERMINATOR = 0x0D;
    public static byte ECHO = 'i';
    public static byte SPEED = 'j';
    public static byte DATA = 'k';
    public static byte JOIN = 'm';
    public static byte END = 'l';
    public static byte START_APP = 'p';
    public static byte _9600 = 'g';
    public static byte _19200 = 51;
    public static byte _38400 = 25;
    public static byte _115200 = 8;
    /**
     * Unlike the other frames, the reset command is a plain ASCII string without the START byte.
     */
    public static byte[] RESET_B = { '#', '+', 'P', 'R', 'O', 'G', TERMINATOR };
    public static byte[] ECHO_B = { START, ECHO, TERMINATOR };
    public static byte[] END_B = { START, END, TERMINATOR };
    public static byte[] START_APP_B = { START, START_APP, TERMINATOR };
    public static byte[] SPEED_B = { START, SPEED, _9600, TERMINATOR };
    public static byte[] JOIN_B = { START, JOIN, 0, 0, TERMINATOR };

    public static class Speed {
        byte speedB;
        String speedS;

        public String toString() {
            return speedS;
        }
    }
    static List speedList = new ArrayList();
    // 9600 is kept apart from the selectable speeds in speedList
    static Speed s9600 = new Speed();
    static Speed s115200;
    static {
        s9600.speedB = _9600;
        s9600.speedS = "9600";

        Speed s = new Speed();
        s.speedB = _19200;
        s.speedS = "19200";
        speedList.add(s);

        s = new Speed();
        s.speedB = _38400;
        s.speedS = "38400";
        speedList.add(s);

        s = new Speed();
        s.speedB = _115200;
        s.speedS = "115200";
        speedList.add(s);
        // s115200 refers to the same object held in speedList.
        s115200 = s;
    }

    Connection connection;

    public HostFrame(Connection connection) {
        this.connection = connection;
    }

    public void sendSetSpeed(byte speed) throws Exception {
        SPEED_B[2] = speed;
        connection.sendBytes(SPEED_B);
    }

    /**
     * pid must hold at least four hex digits after an optional 0x prefix; for example "0x1A2B"
     * sends bytes 0x1A and 0x2B, while a short or non-hex string throws before anything is sent.
     */
    public void sendJoin(String pid) throws Exception {
        if (pid.startsWith("0x")) {
            pid = pid.substring(2);
        }
        String b = pid.substring(0, 2);
        JOIN_B[2] = (byte) Integer.parseInt(b, 16);
        b = pid.substring(2, 4);
        JOIN_B[3] = (byte) Integer.parseInt(b, 16);
        connection.sendBytes(JOIN_B);
    }

    public void send(byte[] b) throws Exception {
        connection.sendBytes(b);
    }
}
