/*
 * Serial-port Connection over javax.comm. getHHRSerial keeps one instance per port name in the
 * static connectionInUse map, and reapplies the line's baud rate, parity, data bits and stop bits
 * each time. Text commands are framed with carriage returns and written character by character.
 * Replies are read up to a carriage return or an idle timeout, and both directions are reported to
 * log listeners. Stream access is synchronized on getSynchronizedReader(). startXM1K switches the
 * device into a transfer mode that HHRXModem1K runs over the same streams.
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.RxTxLogEventListenerInterface;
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

/**
 * Connessione seriale
 */
public class HHRSerial extends Connection {
	static Category log = Category.getInstance(HHRSerial.class.getName());
	
	/**
	 * Port name to open instance; open adds the instance and close removes it.
	 */
	public static Map connectionInUse = new HashMap();

	private CommPortIdentifier portId;

	private InputStream inputStream;

	private OutputStream outputStream;

	private SerialPort serialPort;

	int retry;

	int sleepTime;
	
	/**
	 * Reuses the cached instance for the port and reapplies the settings, so asking for the same
	 * port at another baud rate reconfigures the existing object.
	 */
	public static HHRSerial getHHRSerial(String connectionLine) throws Exception {
		String portName = ConnectionLine.getPortName(connectionLine);
		HHRSerial serial = (HHRSerial) connectionInUse.get(portName);
		if (serial == null) {
			serial = new HHRSerial(connectionLine);
			if (connectionLine == null) {
				System.out.println(connectionLine);
			}
			connectionInUse.put(portName,serial);
		}
		serial.setParamByConnectionLine(connectionLine);
		return serial;
	}
	
	/**
	 * Field 1 of the line is the port name; open() opens the port and registers it in
	 * connectionInUse.
	 */
	private HHRSerial(String connectionLine) throws Exception {
		this.connectionLine = connectionLine;
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");

		portId = HHRSerialUtility.getPortByName(param[1]);
		open();
	}
	
	public boolean reopen() throws Exception {
		// close clears portId, so the port is looked up again by name; the method returns false
		// when no port of that name is found.
		close();
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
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
	 * Parity is "O" for 1 and "E" for 2, with 0 for anything else. Data bits are 8 only for "8",
	 * otherwise 7. Stop bits are 2 only for "2", otherwise 1. These match javax.comm's PARITY_ and
	 * STOPBITS_ values. For example, "RS232:COM3:9600:E:8:1" sets 9600 baud, 8 data bits, 1 stop
	 * bit and parity 2.
	 */
	public void setParamByConnectionLine(String connectionLine) throws Exception {
		open();
	
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
		
		// Imposta i parametri della comunicazione 38400,N,8,1
		
		int _baudRate = Integer.parseInt(param[2]);
		
		int _parity = 0;
		if (param[3].equals("O"))
			_parity = 1;
		else if (param[3].equals("E"))
			_parity = 2;
		
		int _databits = 7;
		if (param[4].equals("8"))
			_databits = 8;
		
		int _stopbits = 1;
		if (param[5].equals("2"))
			_stopbits = 2;

		synchronized (getSynchronizedReader()) {
			serialPort.setSerialPortParams(_baudRate, _databits, _stopbits, _parity);	
		}
		
		// Stored only after the port accepted the settings, so a failure keeps the previous line.
		this.connectionLine = connectionLine;
	}
	
	public boolean hasParameter() {
		return true;
	}
	
	/**
	 * Static, and keyed by port name, so the mark is shared by every instance and is kept after
	 * close.
	 */
	private static List isUSBCOM = new ArrayList();
	public boolean isUSBCOM() {
		String portName = ConnectionLine.getPortName(connectionLine);
		return isUSBCOM.contains(portName);
	}
	
	public void setUSBCOM() {
		String portName = ConnectionLine.getPortName(connectionLine);
		isUSBCOM.add(portName);		
	}
	
	public boolean isUSB() {
		return false;
	}
	
	public boolean isOpen() {
		// close sets both fields to null, which makes this false.
		return serialPort != null && portId != null;
	}
	
	/**
	 * Apre la connessione
	 * @throws Exception
	 */
	public void open() throws Exception {
		// Does nothing when already open, so send and read methods can call it first every time.
		if (isOpen()) return;
		
		log.debug("open "+portId.getName()+": "+connectionLine);
		
		// Waits up to 200 ms to take ownership of the port; javax.comm throws if another owner
		// holds it.
		serialPort = (SerialPort) portId.open(
				HHRSerialUtility.aladdinOwner, 200);

		inputStream = serialPort.getInputStream();
		outputStream = serialPort.getOutputStream();
		
		String portName = ConnectionLine.getPortName(connectionLine);
		connectionInUse.put(portName, this);		
	}

	/**
	 * Chiude la connessione
	 * @throws Exception
	 */
	public void close() throws Exception  {
		if (serialPort != null) {
			String portName = ConnectionLine.getPortName(connectionLine);
			connectionInUse.remove(portName);
			serialPort.close();
			serialPort = null;
			portId = null;
			inputStream = null;
			outputStream = null;
		}
	}

	public void endSerial() {
		// Closes the port without clearing the fields or removing the map entry.
		serialPort.close();
	}
	
	public static void end() {
		// Closes every cached port and ignores errors, so one failure does not stop the rest.
		Iterator it = connectionInUse.values().iterator();
		while (it.hasNext()) {
			HHRSerial serial = (HHRSerial) it.next();
			try {
				serial.endSerial();
			} catch (Exception x) {
			}
		}
	}

	public void setConnectionLine(String newConnectionLine) throws Exception {
		// The comparison ignores case; the port is reconfigured only when the line changes.
		if (!newConnectionLine.equalsIgnoreCase(connectionLine)) {
			setParamByConnectionLine(newConnectionLine);
			super.setConnectionLine(newConnectionLine);
		}
	}
	
	public String getConnName() {
		return serialPort.getName(); // COM23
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

	public int available() throws IOException {
		return inputStream.available();
	}

	public void clearRx() throws Exception {
		open();
		// Discards every byte already waiting.
		while (inputStream.available() > 0) {
			char x = (char) inputStream.read();
		}
	}

	/**
	 * Invia un comando e riceve i dati
	 * @param cmd comando da inviare
	 * @return stringa ricevuta dal terminale
	 */
	public String sendReceive(String cmd) throws Exception {
		// Empty or null commands are not logged; the reply is logged before
		// SmartUtil.removeComment runs.
		if (cmd != null && cmd.length()>0) notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
		
		String rx = _sendReceive(cmd);
		
		if (rx != null) notifyLogEvent(rx.getBytes(), RxTxLogEventListenerInterface.RX_LOG);
		rx = SmartUtil.removeComment(rx);
		return rx;
	}

	/**
	 * Elabora la stringa da inviare, aggiunge caratteri particolari
	 * @param cmd stringa di comando
	 * @return stringa aggiustata
	 */
	private String getCmdElab(String cmd) {		
		// When isMuseo() is true only a trailing carriage return is added; otherwise "ABC" becomes
		// "\rABC\r".
		if (isMuseo()) {
			cmd += '\r';			
		} else {
			cmd = '\r' + cmd + '\r';
		}
		return cmd;
	}
	
	/**
	 * Invia un comando e riceve i dati
	 * @param cmd comando da inviare
	 * @return stringa ricevuta dal terminale
	 */
	public String _sendReceive(String cmd) throws Exception {
		// A null or empty command skips sending and only reads. Otherwise stale input is cleared
		// first, so that it is not taken as the reply.
		open();
		synchronized (this.getSynchronizedReader()) {
			
		char charRd = 0;
		String data = new String();

			try {
				if (cmd != null && cmd.length() > 0) {
					clearRx();
					
					String cmdToSend = getCmdElab(cmd); 
					log.debug("cmd Send: "+cmdToSend);
					StringBuffer bufOut = new StringBuffer(cmdToSend);
					for (int i = 0; i < bufOut.length(); ++i) {
						// write(int) sends the low byte of each char.
						outputStream.write(bufOut.charAt(i));
					}
					outputStream.flush();
				}

				// The counter resets on each byte, so the limit is idle time and not total time.
				// The limit is 301 idle checks with an 8 ms sleep each, about 2.4 s of silence.
				// These locals shadow the retry and sleepTime fields.
				int RETRY = 300;
				int SLEEPTIME = 8;
				int retry = RETRY;
				int sleepTime = SLEEPTIME;

				long started = System.currentTimeMillis();

				while (true) {
					if (inputStream.available() > 0) {
						charRd = (char) inputStream.read();
						// The carriage return ends the reply and is not included; a timeout
						// returns the partial text without an exception.
						if (charRd == '\r') break;
						data += ""+charRd;
						retry = RETRY;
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
				log.debug("rx data:"+data);
				return data;
			} catch (Exception ex) {
				log.debug("exception on "+this);
				throw ex;
			}
		}
	}

	/**
	 * Invia un comando e non riceve alcun dato
	 * @param cmd comando da inviare
	 */
	public void send(String cmd) throws Exception {
		// Uses the same framing as _sendReceive, but does not clear input and does not read a
		// reply.
		open();
		log.debug("send tx data:" + cmd);

		if (cmd != null && cmd.length() > 0) notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
		
		synchronized (getSynchronizedReader()) {
			char charRd = 0;
			new String();

			try {
				if (cmd != null && cmd.length() > 0) {
					StringBuffer bufOut = new StringBuffer(getCmdElab(cmd));

					for (int i = 0; i < bufOut.length(); ++i) {
						outputStream.write(bufOut.charAt(i));
					}
					outputStream.flush();
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	public void sendBytes(byte[] b) throws Exception {
		open();
		synchronized (getSynchronizedReader()) {
			outputStream.write(b);
		}
		outputStream.flush();
	}

	private static byte[] nullRx = new byte[0];

	/**
	 * Returns at most 256 bytes, only what is already available, and waits 10 ms between reads to
	 * let more arrive. When nothing arrived it returns the shared empty nullRx.
	 */
	public byte[] receive() throws Exception {
		open();
		int chNum = 0;		
		byte[] rxFromHost = new byte[256];
		synchronized (getSynchronizedReader()) {
			while (0 < inputStream.available() && chNum < rxFromHost.length) {
				int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
				log.debug("read len: " + numR + " - " + chNum);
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
		} else return nullRx;
	}

	/**
	 * Same as receive, but without the pause or logging, so it stops as soon as the input is
	 * empty.
	 */
	public byte[] receiveFast() throws Exception {
		open();
		int chNum = 0;
		byte[] rxFromHost = new byte[256];
		synchronized (getSynchronizedReader()) {
			while (0 < inputStream.available() && chNum < rxFromHost.length) {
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
		} else return nullRx;
	}

	public byte[] sendReceive(byte[] cmd) throws Exception {
		// The reply is whatever arrived right after sending, and only the received bytes are
		// reported here.
		sendBytes(cmd);
		byte[] b = receive();
		notifyLogEvent(b, RxTxLogEventListenerInterface.RX_LOG);
		return b;
	}
	
	private HHRXModem1K xModem1K = null;

	private static final String XMODEM_CONN = "$?@CONN\r";

	private static final String XMODEM_DISC = "$?@DISC";
	
	private static final String READ_CONFIGURATION2D = "$?@GUI\r";
	private static final String READ_PARAM = "$?@READ\r";
	
	private static final String XMODEM_STATUS = "$?@GETS\r";
	
	/**
	 * Sends three carriage returns, then the connect command; the reply is only logged.
	 * sendReceiveXM1K needs this call first, because it uses xModem1K.
	 */
	public void startXM1K() throws Exception {
		log.debug("start XM1K");
		sendReceive("\r\r\r");
		
		String rx = sendReceive(XMODEM_CONN);
		log.debug("rx start XM1K: "+rx);
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}

	/**
	 * After this, sendReceiveXM1K has no transfer object until startXM1K runs again.
	 */
	public void stopXM1K() throws Exception {
		log.debug("end XM1K");
		
		String rx = sendReceive(XMODEM_DISC);
		log.debug("rx end XM1K: "+rx);
		xModem1K = null;
	}
	
	public byte[] sendReceiveXM1K(String cmd,ProgressMonitorInterface _monitor) throws Exception {
		// The monitor is set only for this one transfer and cleared afterwards.
		xModem1K.setMonitor(_monitor);
		log.debug("read XM1K: "+cmd);
		xModem1K.send(cmd);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}
}
