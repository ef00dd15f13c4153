/*
 * Wraps a javax.comm serial port as a Connection and keeps one instance per port name in the
 * static connectionInUse map, so looking up the same port again reuses the port that is already
 * open. A connection line split on ":" gives the port name at index 1, then baud rate, parity,
 * data bits and stop bits at indexes 2 to 5; getHHRSerial creates or reuses an instance and
 * applies those settings again on every call. Text commands go through sendReceive, which frames
 * the command with carriage returns, writes it, and collects reply characters until a carriage
 * return or a polling timeout. Raw byte send and receive methods and an XModem-1K session share
 * the same streams. Most I/O methods call open() first and do their port work while holding the
 * lock from getSynchronizedReader().
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.log4j.Category;

public class HHRSerialTestUSBCOM extends Connection {
    static Category log = Category.getInstance(HHRSerialTestUSBCOM.class.getName());

    /**
     * Shared by all instances: open() puts this instance under its port name and close() removes
     * it, so a closed port is rebuilt by the next getHHRSerial call.
     */
    public static Map connectionInUse = new HashMap();
    private CommPortIdentifier portId;
    private InputStream inputStream;
    private OutputStream outputStream;
    private SerialPort serialPort;

    public static HHRSerialTestUSBCOM getHHRSerial(String connectionLine)
        throws Exception {
        String portName = ConnectionLine.getPortName(connectionLine);
        // The lookup uses only the port name, so two lines that differ only in speed or framing
        // share one instance, and the settings from the latest call win.
        HHRSerialTestUSBCOM serial = (HHRSerialTestUSBCOM) connectionInUse.get(portName);
        if (serial == null) {
            serial = new HHRSerialTestUSBCOM(connectionLine);
            if (connectionLine == null) {
                System.out.println(connectionLine);
            }
            connectionInUse.put(portName, serial);
        }
        serial.setParamByConnectionLine(connectionLine);
        return serial;
    }

    /**
     * param[1] is the port name, so "RS232:COM8:9600:N:8:1" gives "COM8". If that name is not in
     * HHRSerialUtility's scanned list, portId stays null and open() throws.
     */
    private HHRSerialTestUSBCOM(String connectionLine) throws Exception {
        this.connectionLine = connectionLine;
        String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        portId = HHRSerialUtility.getPortByName(param[1]);
        open();
    }

    /**
     * close() clears portId, so the port is looked up again in HHRSerialUtility's list. If the
     * port is no longer listed, this returns false and leaves the instance closed and out of
     * connectionInUse.
     */
    public boolean reopen() throws Exception {
        close();
        String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        portId = HHRSerialUtility.getPortByName(param[1]);
        if (portId != null) {
            open();
            setParamByConnectionLine(connectionLine);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls open() first so this also works after a close. For "RS232:COM8:9600:N:8:1" it sets
     * 9600 baud, parity 0 (neither "O" nor "E"), 8 data bits and 1 stop bit. Any data-bits value
     * other than "8" gives 7, and any stop-bits value other than "2" gives 1. A baud field that is
     * not a number throws NumberFormatException before the port is touched.
     */
    public void setParamByConnectionLine(String connectionLine) throws Exception {
        open();
        String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        final int baudRate = Integer.parseInt(param[2]);
        int parity = 0;
        if (param[3].equals("O")) {
            parity = SerialPort.PARITY_ODD;
        } else
            if (param[3].equals("E")) {
                parity = SerialPort.PARITY_EVEN;
            }

        int databits = SerialPort.DATABITS_7;
        if (param[4].equals("8")) {
            databits = SerialPort.DATABITS_8;
        }

        int stopbits = SerialPort.STOPBITS_1;
        if (param[5].equals("2")) {
            stopbits = SerialPort.STOPBITS_2;
        }

        // The settings change while holding the reader lock, so they cannot switch in the middle
        // of an exchange in _sendReceive or receive.
        synchronized (getSynchronizedReader()) {
            serialPort.setSerialPortParams(baudRate, databits, stopbits, parity);
        }
        // The line is stored only after the port accepts the settings, so if setSerialPortParams
        // throws, the previous line stays.
        this.connectionLine = connectionLine;
    }

    public boolean hasParameter() {
        return true;
    }

    /**
     * Static, so a port name marked by setUSBCOM stays marked across close, reopen and new
     * instances. Repeated calls add duplicates, which contains() tolerates.
     */
    private static List isUSBCOM = new ArrayList();

    public boolean isUSBCOM() {
        String portName =  ConnectionLine.getPortName(connectionLine);
        return isUSBCOM.contains(portName);
    }

    public void setUSBCOM() {
        String portName =  ConnectionLine.getPortName(connectionLine);
        isUSBCOM.add(portName);
    }

    public boolean isUSB() {
        return false;
    }

    /**
     * close() clears both fields together, so open() relies on this check alone to decide whether
     * to reuse the port.
     */
    public boolean isOpen() {
        return serialPort != null && portId != null;
    }

    public void open() throws Exception {
        if (isOpen())
      	   return;
        log.debug("serialPort: "+serialPort+", portId:"+portId);
        log.debug("open " + portId.getName() + ": " + connectionLine);
        // The port is opened under the owner aladdinOwner with a 200 ms timeout. HHRSerialUtility
        // still probes ports held under that owner and skips ports held under any other owner.
        serialPort = (SerialPort) portId.open(HHRSerialUtility.aladdinOwner, 200);
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();
        String portName = ConnectionLine.getPortName(connectionLine);
        // Registers again here so that after a reopen the map points back to this instance.
        connectionInUse.put(portName, this);
    }

    /**
     * portId is cleared as well, so a plain open() after close cannot succeed. reopen() restores
     * portId through getPortByName before it opens.
     */
    public void close() throws Exception {
        if (serialPort != null) {
            log.debug("close " + serialPort);
            String portName = ConnectionLine.getPortName(connectionLine);
            connectionInUse.remove(portName);
            serialPort.close();
            serialPort = null;
            portId = null;
            inputStream = null;
            outputStream = null;
        }
    }

    /**
     * Closes the underlying port but leaves the fields and the map entry as they are, so isOpen()
     * still reports true afterwards.
     */
    public void endSerial() {
        serialPort.close();
    }

    /**
     * An exception from one port is swallowed, so the remaining ports are still closed.
     */
    public static void end() {
        for (Iterator it = connectionInUse.values().iterator(); it.hasNext();) {
            HHRSerialTestUSBCOM s = (HHRSerialTestUSBCOM) it.next();
            try {
                s.endSerial();
            } catch (Exception x) {

            }
        }
    }

    public void setConnectionLine(String newConnectionLine)
        throws Exception {
        // The comparison ignores case. New settings are applied to the port before the superclass
        // stores the line.
        if (!newConnectionLine.equalsIgnoreCase(connectionLine)) {
            setParamByConnectionLine(newConnectionLine);
            super.setConnectionLine(newConnectionLine);
        }
    }

    public String getConnName() {
        return serialPort.getName();
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public CommPortIdentifier getPortId() {
        return portId;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public String toString() {
        return connectionLine;
    }

    public int available()
        throws IOException {
        return inputStream.available();
    }

    /**
     * Discards bytes already buffered so that a reply read afterwards belongs to the next command.
     * It stops as soon as available() reports 0, so bytes that arrive later remain in the buffer.
     */
    public void clearRx()
        throws Exception {
        open();
        while (inputStream.available() > 0) {
            char x = (char) inputStream.read();
        }

    }

    /**
     * The outgoing text is logged with direction 1 and the reply with direction 0. Comments are
     * then stripped from the reply by SmartUtil.removeComment.
     */
    public String sendReceive(String cmd)
        throws Exception {
        if (cmd != null && cmd.length() > 0)
          notifyLogEvent(cmd.getBytes(),1);
        String rx = _sendReceive(cmd);
        if (rx!=null)
            notifyLogEvent(rx.getBytes(),0);
        rx = SmartUtil.removeComment(rx);
        return rx;
    }

    /**
     * In museo mode only a trailing CR is added. Otherwise the command is wrapped on both sides,
     * so "$S" becomes "\r$S\r".
     */
    private String getCmdElab(String cmd) {
        if (isMuseo()) {
            cmd += "\r";
        } else {
            cmd = '\r' + cmd + '\r';
        }
        return cmd;
    }

    /**
     * Any command that contains one of these substrings gets the long timeout in _sendReceive.
     */
    private static String[] cmdSlowList = {
        "$AE", "$Ae", "$u"};

    /**
     * A null or empty cmd skips clearing and sending and only reads a pending reply. The reply is
     * returned without its terminating CR.
     */
    public String _sendReceive(String cmd)
        throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            char charRd = 0;
            String data = new String();
            boolean cmdSlowB = false;
            try {
                if (cmd != null && cmd.length() > 0) {
                    for (String cmdSlow : cmdSlowList) {
                        if (cmd.indexOf(cmdSlow) >= 0) {
                            cmdSlowB = true;
                        }
                    }
                    clearRx();
                    String cmdToSend = getCmdElab(cmd);
                    log.debug("cmd Send: " + cmdToSend);
                    StringBuffer bufOut = new StringBuffer(cmdToSend);
                    for (int i = 0; i < bufOut.length(); i++) {
                        outputStream.write(bufOut.charAt(i));
                    }
                    outputStream.flush();
                }
                // The timeout counts idle polls. Normally the counter runs from 350 down past 0,
                // so 351 sleeps of 20 ms give about 7 s of silence. For slow commands it is
                // 3,500,000 polls of 10 ms, about 9.7 hours.
                final int RETRY = 350;
                final int SLEEPTIME = 20;
                int retry = RETRY;
                int sleepTime = SLEEPTIME;
                if (cmdSlowB) {
                    retry *= 10000;
                    sleepTime = 10;
                    log.error("cmd slow: "+cmd);
                }
                final int retryReset = retry;
                while (true) {
                    int avai = inputStream.available();
                    if ( avai > 0) {
                        System.out.println("avai:"+avai);
                        charRd = (char) inputStream.read();
                        // A CR ends the reply. On a timeout the partial data is returned instead
                        // of an exception being thrown.
                        if (charRd == '\r') {
                            log.debug("rx data:" + data);
                            return data;
                        }
                        data += "" + charRd;
                        // Each received character restores the counter, so the timeout measures
                        // silence since the last character, not total time.
                        retry = retryReset;
                    } else {
                        if (retry-- < 0) {
                            log.debug("timeout sendReceive: " + data);
                            return data;
                        }
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception ex) {
                            throw ex;
                        }
                    }
                }
            } catch (Exception ex) {
                log.debug("exception on " + this);
                throw ex;
            }
        }

    }

    /**
     * Writes the framed command without clearing the receive buffer or reading a reply.
     */
    public void send(String cmd)
        throws Exception {
        open();
        log.debug("send tx data:" + cmd);
        if (cmd != null && cmd.length() > 0)
          notifyLogEvent(cmd.getBytes(),1);
        synchronized (getSynchronizedReader()) {
            char charRd = 0;
            String data = new String();
            try {
                if (cmd != null && cmd.length() > 0) {
                    StringBuffer bufOut = new StringBuffer(getCmdElab(cmd));
                    for (int i = 0; i < bufOut.length(); i++){
                        outputStream.write(bufOut.charAt(i));
                    }
                    outputStream.flush();
                }


            } catch (Exception ex) {
                throw ex;
            }
        }

    }

    /**
     * Raw bytes are written without CR framing. The flush runs after the lock is released.
     */
    public void sendBytes(byte[] b)
        throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            outputStream.write(b);
        }
        outputStream.flush();
    }

    private static byte[] nullRx = new byte[0];

    /**
     * Reads only what is already buffered, up to 256 bytes, pausing 10 ms after each read so
     * trailing bytes can arrive. When nothing arrives it returns the shared empty array nullRx.
     */
    public byte[] receive()
        throws Exception {
        open();
        int chNum = 0;
        byte[] rxFromHost = new byte[256];
        synchronized (getSynchronizedReader()) {
            while (inputStream.available() > 0 &&
                   chNum < rxFromHost.length) {
                int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
                log.debug("read len: " + numR+" - "+chNum);
                if (numR <= 0) {
                    break;
                }
                chNum += numR;
                Thread.sleep(10);
            }
        }
        if (chNum > 0) {
            byte[] rx = new byte[chNum];
            System.arraycopy(rxFromHost, 0, rx, 0, chNum);
            log.debug("receive: " + new String(rx));
            return rx;
        } else {
            return nullRx;
        }
    }

    /**
     * The timeout argument is ignored; this behaves exactly like receive().
     */
    public byte[] receiveBuffer2(long timeout) throws Exception {
    	return receive();
    }
    
    /**
     * Polls up to 10,000,000 times with 20 ms sleeps and prints the running byte count. The data
     * is discarded, the reader lock is not taken, and the result is always an empty array.
     */
    public byte[] receiveTest()
    	throws Exception {
        open();
        int chNum = 0;
        int max = 10000000;
        while (max-->0) {
        	int avi = inputStream.available();
            if ( avi > 0) {
	            byte[] rxFromHost = new byte[avi];
	            int numR = inputStream.read(rxFromHost, 0, rxFromHost.length);
                chNum += numR;
                System.out.println("read: "+numR+":"+chNum);
            }
            Thread.sleep(20);
	    }	
        
        return new byte[0];
    }
    
    /**
     * Same as receive() without the 10 ms pause or logging, so it returns as soon as the buffer is
     * empty.
     */
    public byte[] receiveFast()
        throws Exception {
        open();
        int chNum = 0;
        byte[] rxFromHost = new byte[256];
        synchronized (getSynchronizedReader()) {
            while (inputStream.available() > 0 &&
                   chNum < rxFromHost.length) {
                int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
                if (numR <= 0) {
                    break;
                }
                chNum += numR;
            }
        }
        if (chNum > 0) {
            byte[] rx = new byte[chNum];
            System.arraycopy(rxFromHost, 0, rx, 0, chNum);
            return rx;
        } else {
            return nullRx;
        }
    }

    /**
     * Only the reply is passed to notifyLogEvent here.
     */
    public byte[] sendReceive(byte[] cmd) throws Exception {
        sendBytes(cmd);
        byte[] b = receive();
        notifyLogEvent(b, 0);
        return b;
    }

    private HHRXModem1K xModem1K = null;

    private static final String XMODEM_CONN = "$?@CONN\r";
    private static final String XMODEM_DISC = "$?@DISC";
    private static final String READ_CONFIGURATION2D = "$?@GUI\r";
    private static final String READ_PARAM = "$?@READ\r";
    private static final String XMODEM_STATUS = "$?@GETS\r";
    /**
     * Bare CRs are sent first (getCmdElab adds more), then the CONN command. The XModem object
     * writes and reads the same streams as this connection, and sendReceiveXM1K needs it to be
     * created first.
     */
    public void startXM1K()
        throws Exception {
        log.debug("start XM1K");
        String rx = sendReceive("\r\r\r");
        rx = sendReceive(XMODEM_CONN);
        log.debug("rx start XM1K: "+rx);
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    public void stopXM1K()
        throws Exception {
        log.debug("end XM1K");
        String rx = sendReceive(XMODEM_DISC);
        log.debug("rx end XM1K: "+rx);
        xModem1K = null;
    }

    /**
     * Requires startXM1K beforehand, since xModem1K is null until then. The monitor is attached
     * only for this one transfer.
     */
    public byte[] sendReceiveXM1K(String cmd,ProgressMonitorInterface _monitor)
        throws Exception {
        xModem1K.setMonitor(_monitor);
        log.debug("read XM1K: "+cmd);
        xModem1K.send(cmd);
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
        return dataOutputStream.toByteArray();
    }

    /**
     * Manual exercise: opens COM8 at 9600 baud in museo mode and queries it. It then switches to
     * 115200 through setConnectionLine and sends "$u", which is in cmdSlowList. The finally block
     * exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        try {
            Connection connection = Connection.get("RS232:COM8:9600:N:8:1");
            connection.setMuseo(true);
            String tx,respone;
            tx = "$*$!";
            respone  = connection.sendReceive(tx);
            System.out.println(tx+": "+respone);
            connection.clearRx();
            tx = "$S";
            respone  = connection.sendReceive(tx);
            System.out.println(tx+": "+respone);

            String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(),"115200");
            connection.setConnectionLine(newConLine);

            String ule = connection.sendReceive("$u");
            System.out.println(ule.length());
            System.out.println("\n"+ ule);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            System.exit(0);
        }
    }


}
