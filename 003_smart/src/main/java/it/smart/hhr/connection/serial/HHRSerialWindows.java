/*
 * Wraps a javax.comm serial port behind the HHRSerial API, keeping one shared instance per port
 * name in the inherited connectionInUse map. A colon-separated connection line supplies the port
 * name, baud rate, parity, data bits and stop bits, which are applied on every lookup. Text
 * commands are written and answered line by line, byte methods drain whatever has arrived, and
 * XMODEM-1K transfers hand the same streams to HHRXModem1K. Port discovery reloads the javax.comm
 * driver, closes the open connections, probes each serial port with a carriage return, then
 * reopens those connections. Reads, writes and parameter changes all lock the object from
 * getSynchronizedReader().
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class HHRSerialWindows extends HHRSerial {
	private CommPortIdentifier portId;

	private InputStream inputStream;

	private OutputStream outputStream;

	private SerialPort serialPort;

	/**
	 * Used both for the driver's receive buffer and for the receiveImage array: 1024 * 1024 =
	 * 1,048,576 bytes.
	 */
	private final int INPUT_BUFFER_SIZE = 1024 * 1024;

	public static HHRSerial getHHRSerial(String connectionLine)
			throws Exception {
		String portName = ConnectionLine.getPortName(connectionLine);

		// A second call for a port already in the map reuses that instance, and the connection
		// line is still reapplied below, so a new baud rate on the same port reconfigures the
		// shared object.
		HHRSerialWindows serial = (HHRSerialWindows) connectionInUse
				.get(portName);
		if (serial == null) {
			serial = new HHRSerialWindows(connectionLine);
			if (connectionLine == null) {
				System.out.println(connectionLine);
			}
			connectionInUse.put(portName, serial);
		}

		serial.setParamByConnectionLine(connectionLine);

		return serial;
	}

	private HHRSerialWindows(String connectionLine) throws Exception {
		this.connectionLine = connectionLine;
		// Field 1 of the split line is the port name; lookup goes through getPortList, so the port
		// must have passed the probe there.
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
		portId = getPortByName(param[1]);
		open();
	}

	private static CommPortIdentifier getPortByName(String name) {
		Iterator i = getPortList().iterator();
		while (i.hasNext()) {
			CommPortIdentifier portId = (CommPortIdentifier) i.next();
			if (portId.getName().equals(name)) {
				return portId;
			}
		}
		return null;
	}

	public boolean reopen() throws Exception {
		// close clears portId, so the identifier is looked up again and false is returned when the
		// port is no longer listed.
		close();
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
		portId = getPortByName(param[1]);
		if (portId != null) {
			open();
			setParamByConnectionLine(connectionLine);
			return true;
		}
		return false;
	}

	public void setParamByConnectionLine(String connectionLine)
			throws Exception {
		open();
		// Fields 2 to 5 are baud, parity, data bits and stop bits; for example 9600, E, 8, 1 gives
		// 9600 baud, even parity, 8 data bits, 1 stop bit. Any parity other than O or E means
		// none, data bits other than 8 mean 7, stop bits other than 2 mean 1.
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
		int _baudRate = Integer.parseInt(param[2]);
		int _parity = SerialPort.PARITY_NONE;
		if (param[3].equals("O"))
			_parity = SerialPort.PARITY_ODD;
		else if (param[3].equals("E"))
			_parity = SerialPort.PARITY_EVEN;

		int _databits = SerialPort.DATABITS_7;
		if (param[4].equals("8"))
			_databits = SerialPort.DATABITS_8;

		int _stopbits = SerialPort.STOPBITS_1;
		if (param[5].equals("2"))
			_stopbits = SerialPort.STOPBITS_2;

		// Taking the reader lock keeps settings from changing while another thread is
		// mid-transfer.
		synchronized (this.getSynchronizedReader()) {
			serialPort.setSerialPortParams(_baudRate, _databits, _stopbits,
					_parity);
			serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
		}
		this.connectionLine = connectionLine;
	}

	public boolean isOpen() {
		return serialPort != null && portId != null;
	}

	public void open() throws Exception {

		// Calling open repeatedly is harmless; most public I/O methods call it first to reconnect
		// after close.
		if (this.isOpen()) {
			return;
		}
		log.debug("connectionLine:  " + connectionLine);
		log.debug("serialPort: " + serialPort + ", portId:" + portId);
		log.debug("open " + portId.getName() + ": " + connectionLine);
		// The owner name carries a random suffix so getPortList can tell ports held by this class
		// from ports held by others; 200 is the open timeout in milliseconds.
		serialPort = (SerialPort) portId.open(aladdinOwner, 200);

		inputStream = serialPort.getInputStream();
		outputStream = serialPort.getOutputStream();

		String portName = ConnectionLine.getPortName(connectionLine);
		// Re-registers the instance, since close removes it from the map.
		connectionInUse.put(portName, this);

	}

	public void close() throws Exception {
		// se la comunicazione non è mai stata aperta non fa nulla
		if (serialPort != null) {

			String portName = ConnectionLine.getPortName(connectionLine);
			// The map entry is dropped before the port closes; nulling portId makes isOpen false
			// so the next open needs a fresh lookup.
			connectionInUse.remove(portName);

			serialPort.close();

			serialPort = null;
			portId = null;
			inputStream = null;
			outputStream = null;
		}

	}

	public void endSerial() {
		serialPort.close();
	}

	// chiama la endSerial per tutte le connessioni in uso
	public static void end() {
		// Closes each in-use port and ignores failures; map entries and fields are left as they
		// are.
		Iterator it1 = connectionInUse.values().iterator();
		while (it1.hasNext()) {
			HHRSerialWindows serial = (HHRSerialWindows) it1.next();
			try {
				serial.endSerial();
			} catch (Exception x) {
			}
		}
	}

	public String getConnName() {
		return serialPort.getName();
	}

	public void closeDirect() {
		serialPort.close();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public int available() throws IOException {
		return inputStream.available();
	}

	public void clearRx() throws Exception {
		open();
		// Discards stale input so the next reply read matches the command just sent.
		while (inputStream.available() > 0) {
			char x = (char) inputStream.read();
		}
	}

	public String sendReceive(String cmd) throws Exception {

		if (cmd != null && cmd.length() > 0) {
			// Direction 1 marks transmitted data for log listeners and 0 marks received data.
			notifyLogEvent(cmd.getBytes(), 1);
		}
		String rx = _sendReceive(cmd);

		if (rx != null) {
			notifyLogEvent(rx.getBytes(), 0);
		}

		// The raw reply is logged before comments are stripped, so listeners see the full line.
		rx = SmartUtil.removeComment(rx);
		return rx;
	}

	public String _sendReceive(String cmd) throws Exception {
		// A null output stream means the port was never opened, and an empty reply is returned
		// without trying.
		if (outputStream == null) {
			return "";
		}

		// Commands containing $R, $C or $+$! close and reopen the port first; a port that has
		// vanished raises an exception instead.
		if (cmd != null && (cmd.indexOf("$R") >= 0 || cmd.indexOf("$C") >= 0 || cmd.indexOf("$+$!") >= 0)) {
			if (reopen() == false) {
				log.info("*********** can not reopen serial port ***********");
				throw new Exception("Can not reopen serial port");
			}
		} else {
			open();
		}

		synchronized (this.getSynchronizedReader()) {
			char charRd = 0;
			String data = new String();

			boolean cmdSlowB = false;
			try {
				if (cmd != null && cmd.length() > 0) {
					// A command counts as slow when it contains any entry of cmdSlowList.
					for (String cmdSlow: cmdSlowList) {
						if (cmd.indexOf(cmdSlow) >= 0) {
							cmdSlowB = true;
						}
					}
					clearRx();

					// The text produced by getCmdElab, not cmd itself, goes out one char at a
					// time.
					String cmdToSend = getCmdElab(cmd);

					log.debug("cmd Send: " + cmdToSend);

					StringBuffer bufOut = new StringBuffer(cmdToSend);

					for (int i = 0; i < bufOut.length(); i++) {
						outputStream.write(bufOut.charAt(i));
					}
					outputStream.flush();
				}
				// The idle timeout is counted in sleeps: retry falls from 350 to -1, so 351 sleeps
				// of 8 ms, about 2.8 s without input, end the read. $R takes priority over the
				// slow rule and allows only 4 sleeps, 32 ms. Slow commands get 1401 sleeps of 32
				// ms, about 45 s, for the first char.
				int RETRY = 350;
				int SLEEPTIME = 8;
				int retry = RETRY;
				int sleepTime = SLEEPTIME;

				if (cmd != null && cmd.indexOf("$R") >= 0) {
					RETRY = 3;
					retry = RETRY;
					log.error("cmd fast: " + cmd);
				} else {
					if (cmdSlowB) {
						retry *= 4;
						sleepTime *= 4;
						log.error("cmd slow: " + cmd);
					}
				}
				while (true) {

					if (inputStream.available() > 0) {
						charRd = (char) inputStream.read();

							// Carriage return ends the reply and is not included in the returned
							// text.
							if (charRd == '\r') {
								log.debug("rx data:" + data);
								return data;
							}
							data = data + "" + charRd;

							// Each received char resets the countdown to RETRY, which stays 350
							// for slow commands, so later gaps allow about 351 × 32 ms, roughly 11
							// s.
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

			} catch (Exception ex) {
				log.debug("exception on " + this);
				throw ex;
			}
		}
	}

	/**
	 * Writes a command with no reply read; the text is reported to log listeners before it is
	 * written.
	 */
	public void send(String cmd) throws Exception {
		open();

		log.debug("send tx data:" + cmd);
		if (cmd != null && cmd.length() > 0) {
			notifyLogEvent(cmd.getBytes(), 1);
		}
		synchronized (this.getSynchronizedReader()) {
			try {
				if (cmd != null && cmd.length() > 0) {
					StringBuffer bufOut = new StringBuffer(getCmdElab(cmd));
					for (int i = 0; i < bufOut.length(); i++) {
						outputStream.write((char) bufOut.charAt(i));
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
		synchronized (this.getSynchronizedReader()) {
			outputStream.write(b);
		}
			outputStream.flush();
	}

	private static byte[] nullRx = new byte[0];

	public byte[] receive() throws Exception {
		open();
		int numR;
		int chNum = 0;
		byte[] rxFromHost = new byte[256];
		synchronized (this.getSynchronizedReader()) {
			// Stops when nothing is waiting or the 256-byte buffer is full; the 10 ms pause lets
			// further bytes arrive before the next check. An empty shared array is returned when
			// nothing was read.
			while (inputStream.available() > 0 && chNum < rxFromHost.length) {
				numR = inputStream.read(rxFromHost, chNum, rxFromHost.length
						- chNum);
				log.debug("read len: " + numR + " - " + chNum);
				if (numR > 0) {
					chNum += numR;
				} else {
					break;
				}
				Thread.sleep(10);
			}
		}
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			log.debug("receive: " + new String(rx));
			return rx;
		}
		return nullRx;
	}

	/**
	 * Same draining as receive but without the pause or logging, so it returns as soon as input
	 * stops being available.
	 */
	public byte[] receiveFast() throws Exception {
		open();
		int numR;
		int chNum = 0;
		byte[] rxFromHost = new byte[256];
		synchronized (this.getSynchronizedReader()) {
			while (inputStream.available() > 0 && chNum < rxFromHost.length) {
				numR = inputStream.read(rxFromHost, chNum, rxFromHost.length
						- chNum);
				if (numR > 0) {
					chNum += numR;
				} else {
					break;
				}
			}
		}
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			return rx;
		}
		return nullRx;
	}

	public byte[] receiveImage() throws Exception {
		open();
		int numR;
		int chNum = 0;
		byte[] rxFromHost = new byte[INPUT_BUFFER_SIZE];
		synchronized (this.getSynchronizedReader()) {
			long time = System.currentTimeMillis();
			System.out.println("start receiveImage");
			// Reads until the 1 MiB buffer is full or 2 s pass with no new chunk; each chunk
			// restarts the clock, and the loop polls without sleeping.
			while (chNum < rxFromHost.length) {
				if (inputStream.available() > 0) {
					numR = inputStream.read(rxFromHost, chNum, rxFromHost.length
							- chNum);
					chNum += numR;
					time = System.currentTimeMillis();
				} else {
					if (System.currentTimeMillis() - time > 2L * 1000) {
						//time out fra due chunk
						break;
					}
				}
			}
		}
		System.out.println("receiveFast chNum: " + chNum);
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			return rx;
		}
		return nullRx;
	}

	/**
	 * The reply holds only the bytes already waiting after the write, and may be empty if the
	 * device has not answered yet.
	 */
	public byte[] sendReceive(byte[] cmd) throws Exception {
		this.sendBytes(cmd);
		byte[] b = receive();
		notifyLogEvent(b, 0);
		return b;
	}

	// gestione xmodem1k
	private HHRXModem1K xModem1K = null;

	private static final String XMODEM_CONN = "$?@CONN\r";

	private static final String XMODEM_DISC = "$?@DISC";

	public void startXM1K() throws Exception {
		log.debug("start XM1K");
		// Three carriage returns come before the connect command; sendReceive reads a reply to
		// each before the XMODEM handler takes over the streams.
		sendReceive("\r\r\r");
		String rx = sendReceive(XMODEM_CONN);

		log.debug("rx start XM1K: " + rx);
		xModem1K = new HHRXModem1K(this.getInputStream(), this
				.getOutputStream());
	}

	public void startXM1KMuseo2D() throws Exception {
		xModem1K = new HHRXModem1K(this.getInputStream(), this
				.getOutputStream());
	}

	public void stopXM1K() throws Exception {
		log.debug("end XM1K");
		String rx = sendReceive(XMODEM_DISC);
		log.debug("rx end XM1K: " + rx);
		xModem1K = null;
	}

	/**
	 * Requires startXM1K or startXM1KMuseo2D to have created the handler; the monitor is detached
	 * after each completed transfer.
	 */
	public byte[] sendReceiveXM1K(String cmd,
			ProgressMonitorInterface _monitor) throws Exception {
		xModem1K.setMonitor(_monitor);
		log.debug("read XM1K: " + cmd);
		xModem1K.send(cmd);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}

	public byte[] receiveXM1K(ProgressMonitorInterface _monitor)
			throws Exception {
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}

	public byte[] receiveXM1K2(ProgressMonitorInterface _monitor)
			throws Exception {
		// Unlike receiveXM1K, this creates the handler on demand from the current streams.
		if (xModem1K == null) {
			xModem1K = new HHRXModem1K(this.getInputStream(), this
					.getOutputStream());

		}
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}

	static final String aladdinOwner = "barcode Scanner Configuration"
			+ Math.random();

	private static List portList;

	// chiude la porta di test se la scrittura non termina in tempo
	private static class WatchDogTxTask extends TimerTask {
		SerialPort serialPort;

		CommPortIdentifier portId;

		public WatchDogTxTask(CommPortIdentifier portId, SerialPort serialPort) {
			this.portId = portId;
			this.serialPort = serialPort;
		}

		/**
		 * Closing the port owned by the probe unblocks a write that has not returned within the
		 * watchdog delay.
		 */
		public void run() {
			try {
				String owner = portId.getCurrentOwner();
				if (owner != null) {
					serialPort.close();
				}
			} catch (Exception ex) {
				return;
			} finally {
				this.cancel();
			}
		}
	}

	private static class TxTask extends TimerTask {
		CommPortIdentifier portId;

		boolean end = false;

		boolean ok = false;

		public TxTask(CommPortIdentifier portId) {
			this.portId = portId;
		}

		public void run() {
			try {

				// Opens under a separate owner name, writes one carriage return with a 50 ms
				// watchdog, then closes; ok is set only when all of that succeeds.
				SerialPort serialPort = (SerialPort) portId.open(
						"testVirtualCom", 200);

				Timer timerWatchDog = new Timer();
				TimerTask watchDogtask = new WatchDogTxTask(portId, serialPort);
				timerWatchDog.schedule(watchDogtask, 50);

				serialPort.getOutputStream().write((int) '\r');

				timerWatchDog.cancel();

				serialPort.close();
				ok = true;
			} catch (Exception ex) {
				ok = false;
				return;
			} finally {
				end = true;
				this.cancel();
			}
		}
	}

	// verifica che la porta sia utilizzabile inviando un '\r' entro 500 ms
	private static boolean testVirtualCom(CommPortIdentifier portId) {
		try {
			// The probe runs on a timer thread while this thread checks every 20 ms for up to 500
			// ms; a probe that has not finished by then counts as failed.
			Timer timerTxTask = new Timer();
			TxTask txTask = new TxTask(portId);
			timerTxTask.schedule(txTask, 1);

			long time = System.currentTimeMillis();
			while (System.currentTimeMillis() - time < 500) {
				if (txTask.end) {
					break;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					break;
				}
			}
			return txTask.ok;
		} catch (Exception ex) {
			return false;
		}
	}

	public static List getPortList() {

		// The list is built once and reused until clearPortList sets it to null.
		if (portList == null) {
			Map connectionInUse = HHRSerial.connectionInUse;
			List connectionLines = new ArrayList();
			Iterator it1 = connectionInUse.keySet().iterator();
			while (it1.hasNext()) {
				Object key = it1.next();
				HHRSerial s = (HHRSerial) connectionInUse.get(key);
				String connectionLine = s.getConnectionLine();
				connectionLines.add(connectionLine);
				// In-use ports are closed so the probe can open them.
				s.closeDirect();
			}

			portList = new ArrayList();

			Enumeration portEnum = enumerateComPorts();
			while (portEnum.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) portEnum
						.nextElement();

				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					if (portId.isCurrentlyOwned()) {
						// Owned ports are probed only when this class owns them; ports held by any
						// other owner are left out.
						if (aladdinOwner.equals(portId.getCurrentOwner())) {
							if (testVirtualCom(portId)) {
								portList.add(portId);
							}
						}
					} else {
						if (testVirtualCom(portId)) {
							portList.add(portId);
						}
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex1) {
				ex1.printStackTrace();
			}
			// A copy of the keys is walked because reopen removes and re-adds map entries;
			// reopen's port lookup reuses the list already built here, so it does not rebuild it.
			Set keyset = new HashSet(connectionInUse.keySet());
			Iterator it2 = keyset.iterator();
			while (it2.hasNext()) {
				Object key = it2.next();
				HHRSerial s = (HHRSerial) connectionInUse.get(key);
				try {
					if (!s.reopen()) {
						connectionInUse.remove(key);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Sorted by port name on each call, so getPortNames returns names in that order.
		Collections.sort(portList, new Comparator() {
			public int compare(Object o1, Object o2) {
				CommPortIdentifier portId1 = (CommPortIdentifier) o1;
				CommPortIdentifier portId2 = (CommPortIdentifier) o2;
				return portId1.getName().compareTo(portId2.getName());
			}
		});

		return portList;
	}

	private static Enumeration enumerateComPorts() {
		try {
			// Resetting the private masterIdList and calling the private loadDriver with
			// java.home/lib/javax.comm.properties makes getPortIdentifiers rebuild its port list.
			// If the reflection fails it is logged and the enumeration is returned anyway.
			Field masterIdList_Field = CommPortIdentifier.class
					.getDeclaredField("masterIdList");
			masterIdList_Field.setAccessible(true);
			masterIdList_Field.set(null, null);

			String temp_string = System.getProperty("java.home") + File.separator +
					"lib" + File.separator + "javax.comm.properties";

			Method loadDriver_Method = CommPortIdentifier.class
					.getDeclaredMethod("loadDriver", new Class[] { String.class });
			loadDriver_Method.setAccessible(true);
			loadDriver_Method.invoke(null, new Object[] { temp_string });
		} catch (Exception e) {
			log.error("enumerateComPorts", e);
		}
		return CommPortIdentifier.getPortIdentifiers();
	}

	public static void clearPortList() {
		portList = null;
	}

	public static String[] getPortNames() {
		List _portList = getPortList();
		String[] names = new String[_portList.size()];
		int n = 0;
		Iterator i = _portList.iterator();
		while (i.hasNext()) {
			CommPortIdentifier portId = (CommPortIdentifier) i.next();
			names[n++] = portId.getName();
		}
		return names;
	}

}
