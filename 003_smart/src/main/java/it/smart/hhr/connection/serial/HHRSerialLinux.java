/*
 * Manages serial ports on Linux through the gnu.io library, keeping one shared instance per port
 * name in the inherited connectionInUse registry. getHHRSerial creates or reuses an instance,
 * opens it and applies baud rate, parity, data bits and stop bits parsed from a colon-separated
 * connection line. Text exchanges go through sendReceive, raw bytes through sendBytes and the
 * receive variants, and block transfers through an HHRXModem1K wrapper set up by startXM1K. Reads,
 * writes and parameter changes lock on the object from getSynchronizedReader. The static side
 * scans, probes and caches the usable port list, closing and reopening registered ports around
 * each scan.
 */
package it.smart.hhr.connection.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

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
import java.util.Arrays;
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

public class HHRSerialLinux extends HHRSerial {
	private CommPortIdentifier portId;
	private InputStream inputStream;
	private OutputStream outputStream;

	private SerialPort serialPort;
	/**
	 * Applied to every port in setParamByConnectionLine, so the driver can buffer up to 1 MiB of
	 * incoming data between reads.
	 */
	private final int INPUT_BUFFER_SIZE = 1024*1024;

	/**
	 * Looks up the registry by port name; a new instance opens its port in the constructor and
	 * registers itself, while an existing one is reused. Parameters are reapplied on every call,
	 * so a changed baud rate or framing in the line takes effect on the shared port.
	 */
	static public HHRSerial getHHRSerial(String connectionLine) throws Exception {
		log.debug("getHHRSerial: " + connectionLine);
		String portName = ConnectionLine.getPortName(connectionLine);
		log.debug("portName: " + portName);
		HHRSerialLinux serial = (HHRSerialLinux) connectionInUse.get(portName);
		if (serial == null) {
			serial = new HHRSerialLinux(connectionLine);
			if (connectionLine == null) {
				System.out.println(connectionLine);
			}
			connectionInUse.put(portName, serial);
		}
		serial.setParamByConnectionLine(connectionLine);
		return serial;
	}

	private HHRSerialLinux(String connectionLine)  throws Exception {
		log.debug("new HHRSerialLinux: " + connectionLine);
		this.connectionLine = connectionLine;
		// portId is still null at this point; open() resolves it from the connection line.
		log.debug("new HHRSerialLinux portId: " + portId);
		open();
	}

	/**
	 * Field 1 of the colon-split line is the port name. Failing to find it in the scanned port
	 * list stops open() with an IllegalStateException.
	 */
	private void setPortId(String connectionLine) {
		String param[] = SmartUtil.splitAndTrim(connectionLine,":");
		log.debug("new HHRSerialLinux param: " + Arrays.toString(param));
		portId = getPortByName(param[1]);
		if (portId == null) {
			throw new IllegalStateException("La stringa di connessione \ufffd errata, o il dispositivo non \ufffd visibile" +
					"al sistema operativo");
		}
	}

	private static CommPortIdentifier getPortByName(String name) {
		// Maps the name to a device path: "COM3" becomes "/dev/ttyACM3", and "/dev/ttyUSB0" or
		// "ttyUSB0" both become "/dev/ttyUSB0". Only ports that passed the probe in getPortList
		// can match.
		name = "/dev/" + name.replace("COM", "ttyACM").replace("/dev/","");
		for (Iterator i=getPortList().iterator(); i.hasNext();) {
			CommPortIdentifier portId = (CommPortIdentifier) i.next();
			if (portId.getName().equals(name)) {
				return portId;
			}
		}
		return null;
	}

	/**
	 * chiude e riapre la porta
	 * @return true se la porta e' stata riaperta
	 * @throws Exception
	 */
	public boolean reopen()  throws Exception {
		// close() clears portId, so open() resolves the identifier again from the current port
		// list. If that throws, the exception propagates instead of returning false.
		close();
		open();
		if (portId != null) {
			setParamByConnectionLine(connectionLine);
			return true;
		}
		return false;
	}

	/**
	 * Fields 2 to 5 of the line are baud rate, parity letter, data bits and stop bits. Parity "O"
	 * maps to 1 and "E" to 2, as gnu.io's odd and even constants, and any other letter to 0, none.
	 * Data bits are 8 only for "8", otherwise 7; stop bits are 2 only for "2", otherwise 1. For
	 * example ":9600:E:8:1" gives 9600 baud, even parity, 8 data bits, 1 stop bit.
	 */
	public void setParamByConnectionLine(String connectionLine) throws Exception {
		open();
		String param[] = SmartUtil.splitAndTrim(connectionLine,":");

		int _baudRate = Integer.parseInt(param[2]);
		int _parity = 0;
		if (param[3].equals("O")) {
			_parity = 1;
		} else if (param[3].equals("E")) {
			_parity = 2;
		}
		int _databits = 7;
		if (param[4].equals("8")) {
			_databits = 8;
		}
		int _stopbits = 1;
		if (param[5].equals("2")) {
			_stopbits = 2;
		}
		// Holding the reader lock keeps the parameters from changing in the middle of another
		// thread's exchange.
		synchronized (getSynchronizedReader()) {
			serialPort.setSerialPortParams(_baudRate, _databits, _stopbits, _parity);
			serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
		}
		this.connectionLine = connectionLine;
	}

	public boolean isOpen() {
		return serialPort != null && portId != null;
	}

	public void open()  throws Exception {
		if (isOpen()) {
			return;// già aperta
		}
		// Resolved only when missing, i.e. on first open or after close() cleared it.
		if (portId == null) {
			setPortId(connectionLine);
		}
		log.debug("serialPort: " + serialPort + ", portId:" + portId);
		log.debug("open " + (portId != null ? portId.getName() : "null")
				+ ": " + connectionLine);
		try {
			// The port is opened under this application's owner string, waiting at most 200 ms if
			// another owner holds it.
			serialPort = (SerialPort) portId.open(aladdinOwner, 200);
		} catch (gnu.io.PortInUseException e) {
			// a cached identifier can stay marked in use after its port was closed: the identifier
			// gnu.io lists now is tried
			CommPortIdentifier listed;
			try {
				listed = CommPortIdentifier.getPortIdentifier(portId.getName());
			} catch (gnu.io.NoSuchPortException x) {
				throw e;
			}
			serialPort = (SerialPort) listed.open(aladdinOwner, 200);
		}
		inputStream = this.serialPort.getInputStream();
		outputStream = this.serialPort.getOutputStream();
		String portName = ConnectionLine.getPortName(connectionLine);
		// Registers again here because close() removes the entry, so a reopen through any method
		// puts the instance back in the registry.
		connectionInUse.put(portName, this);
	}
	public void close()  throws Exception{
		log.debug("try to close serial " + serialPort + " if not null");
		if (serialPort != null) {
			log.debug("close " + serialPort);
			String portName = ConnectionLine.getPortName(connectionLine);
			connectionInUse.remove(portName);
			serialPort.close();
			serialPort = null;
			// The streams are released after the port itself has been closed.
			portId = null;
			inputStream.close();
			outputStream.close();
			inputStream = null;
			outputStream = null;
		}
	}

	/**
	 * Closes the port without deregistering it or clearing the fields, so isOpen() still reports
	 * true afterwards.
	 */
	public void endSerial() {
		serialPort.close();
	}
	/**
	 * Every exception is swallowed so that one failing port does not keep the others from being
	 * closed.
	 */
	public static void end() {
		for (Iterator it=connectionInUse.values().iterator(); it.hasNext();) {
			HHRSerialLinux serial = (HHRSerialLinux) it.next();
			try {
				serial.endSerial();
			} catch(Exception x) {}
		}
		
	}
	
	public String getConnName() {
		return serialPort.getName();
	}
	/**
	 * metodo pericoloso, usare close
	 * chiude senza deregistrare
	 */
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

	/**
	 * Discards every byte already waiting, so a following reply is not mixed with stale input.
	 */
	public void clearRx()  throws Exception {
		open();
		char x;
		while (inputStream.available() > 0 ) {
			x = (char)inputStream.read();
		}
	}

	/**
	 * Logs the command as direction 1 and the reply as direction 0 before removeComment is applied
	 * to the reply.
	 */
	public String sendReceive(String cmd) throws Exception {
		if (cmd != null && cmd.length() > 0) {
			notifyLogEvent(cmd.getBytes(), 1);
		}
		String rx = _sendReceive(cmd);
		if (rx != null) {
			notifyLogEvent(rx.getBytes(), 0);
		}
		rx = SmartUtil.removeComment(rx);
		return rx;
	}
	/**
	 * Sends the processed command, then collects characters until a carriage return, which is left
	 * out of the result. Without a command it only waits for a line.
	 */
	public String _sendReceive(String cmd) throws Exception {
		open();
		StringBuffer bufOut;
		synchronized (getSynchronizedReader()) {
			char charRd = 0;
			String data = new String();
			int i;
			boolean cmdSlowB = false;
			try {
				if (cmd != null && cmd.length() > 0) {
					// A command containing any entry of cmdSlowList gets the longer wait below.
					for (String cmdSlow : cmdSlowList) {
						if (cmd.indexOf(cmdSlow) >= 0) {
							cmdSlowB = true;
						}
					}
					clearRx();
					String cmdToSend = getCmdElab(cmd);
					log.debug("cmd Send: " + cmdToSend);
					bufOut = new StringBuffer(cmdToSend);
					for (i = 0; i < bufOut.length(); ++i){
						outputStream.write(bufOut.charAt(i));
					}
					outputStream.flush();
				}
				// The loop sleeps after each empty poll and gives up once retry drops below zero:
				// 351 sleeps of 8 ms, about 2.8 s of silence. In slow mode that becomes 1401
				// sleeps of 32 ms, about 45 s, for the first character. Each character resets
				// retry to 350, so later gaps are about 2.8 s, or about 11.2 s in slow mode.
				final int RETRY = 350;
				final int SLEEPTIME = 8;
				int retry = RETRY;
				int sleepTime = SLEEPTIME;
				if (cmdSlowB)  {
					retry *= 4;
					sleepTime *=4;
					log.error("cmd slow: " + cmd);
				}
				
				while(true) {
					if (inputStream.available() > 0) {
						charRd = (char)inputStream.read();
						if (charRd == '\r') {
							break;
						}
						data = data + "" + charRd;
						retry = RETRY;
					} else {
						if (retry-- < 0) {
							log.debug("timeout sendReceive: " + data);
							// On timeout the partial data, possibly empty, is returned, so callers
							// cannot tell a timeout from a short reply.
							return data;// indica timeout
						}
						try {
							Thread.sleep(sleepTime);
						} catch (Exception x) {
							throw x;
						}
					}
				}
				log.debug("rx data:" + data);
			} catch (Exception ex) {
				log.debug("exception on " + this);
				// Any failure closes the port, so the next call reopens it through open().
				close();
				throw ex;
			}
			return data;
		}
	}
	/**
	 * invia solamente senza receive
	 */
	public void send(String cmd) throws Exception{
		// Unlike sendReceive, nothing is read back, so a reply stays in the input buffer until a
		// later read or clearRx.
		open();
		log.debug("send tx data:" + cmd);
		if (cmd != null && cmd.length() > 0) {
			notifyLogEvent(cmd.getBytes(), 1);
		}
		synchronized (getSynchronizedReader()) {
			StringBuffer bufOut;
			try {
				if (cmd != null && cmd.length() > 0) {
					bufOut = new StringBuffer(getCmdElab(cmd));
					for (int i = 0; i < bufOut.length(); ++i){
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
	 * Only the write is locked; the flush runs after the lock is released.
	 */
	public void sendBytes(byte[] b) throws Exception {
		open();
		synchronized (getSynchronizedReader()) {
		outputStream.write(b);
		}
		outputStream.flush();
	}

	/**
	 * One shared empty array is returned whenever nothing was read, so callers can test the
	 * length.
	 */
	private static byte[] nullRx = {};
	/**
	 * Reads what is available into a 256-byte buffer, pausing 10 ms after each chunk so that bytes
	 * still arriving join the same result. It stops when the input is idle or the buffer is full.
	 */
	public byte[] receive() throws Exception {
		open();
		int chNum = 0;
		byte[] rxFromHost = new byte[256];
		try {
			synchronized (getSynchronizedReader()) {
				while(inputStream.available() > 0 && chNum < rxFromHost.length) {
					int numR = inputStream.read(rxFromHost,chNum, rxFromHost.length-chNum);
					log.debug("read len: " + numR + " - " + chNum);
					if (numR <= 0) {
						break;
					}

					chNum += numR;
					Thread.sleep(10);
				}
			}
		} catch (IOException ioex) {
			log.debug("IOException -> closing serial", ioex);
			// An IOException closes the port but is not rethrown; the bytes read so far are still
			// returned.
			close();
		}
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, rx.length);
			log.debug("receive: " + new String(rx));
			return rx;
		}
		return nullRx;
	}
	
    
	/**
	 * Same as receive but without the pause between reads, so it returns only what had already
	 * arrived, and an IOException propagates.
	 */
	public byte[] receiveFast() throws Exception {
		open();
		int chNum = 0;
		byte[] rxFromHost = new byte[256];
		synchronized (getSynchronizedReader()) {
			while(inputStream.available() > 0 && chNum < rxFromHost.length) {
				int numR = inputStream.read(rxFromHost,chNum, rxFromHost.length-chNum);
				if (numR <= 0) {
					break;
				}
				chNum += numR;
			}
		}
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, rx.length);
			return rx;
		}
		return nullRx;
	}

	/**
	 * Collects up to 1 MiB, polling without sleeping, and stops after 2000 ms with no new data.
	 * The 2-second window restarts at every chunk, so a steady stream keeps it reading until the
	 * buffer is full.
	 */
	public byte[] receiveImage() throws Exception {
		open();
		int chNum = 0;
		byte[] rxFromHost = new byte[1024*1024];
		synchronized (getSynchronizedReader()) {
			long time = System.currentTimeMillis();
			System.out.println("start receiveImage");
			// termina dopo 2 secondi senza dati in arrivo
			while (chNum < rxFromHost.length) {
				if (inputStream.available() > 0) {
					int numR = inputStream.read(rxFromHost,chNum, rxFromHost.length-chNum);
					chNum += numR;
					time = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - time > 2000) {
					break;
				}
			}
		}
		System.out.println("receiveFast chNum: " + chNum);
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy (rxFromHost, 0, rx, 0, rx.length);
			return rx;
		}
		return nullRx;
	}
	/**
	 * A single receive pass follows the write, so a slow device can yield a partial or empty
	 * reply.
	 */
	public byte[] sendReceive(byte[] cmd) throws Exception {
		sendBytes(cmd);
		byte[] b = receive();
		notifyLogEvent(b, 0);
		return  b;
	}

	private HHRXModem1K xModem1K = null;
	private static final String XMODEM_CONN = "$?@CONN\r";
	private static final String XMODEM_DISC = "$?@DISC";
	/**
	 * Three carriage returns go out first, then the connect command; HHRXModem1K then works
	 * directly on this port's streams.
	 */
	public void startXM1K() throws Exception {
		log.debug("start XM1K");
		String rx = sendReceive("\r\r\r");
		rx = sendReceive( XMODEM_CONN);
		log.debug("rx start XM1K: " + rx);
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}
	public void startXM1KMuseo2D() throws Exception {// crea il canale xModem1k senza eseguire la conn
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}
	/**
	 * After this the XMODEM methods except receiveXM1K2 need startXM1K again, since the wrapper is
	 * cleared.
	 */
	public void stopXM1K() throws Exception {
		log.debug("end XM1K");
		String rx = sendReceive( XMODEM_DISC);
		log.debug("rx end XM1K: " + rx);
		xModem1K = null;
	}
	/**
	 * The monitor is attached only for the length of one transfer and detached afterwards.
	 */
	public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception {
		xModem1K.setMonitor(_monitor);
		log.debug("read XM1K: " + cmd);
		xModem1K.send(cmd);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}
	public byte[] receiveXM1K(ProgressMonitorInterface _monitor) throws Exception {
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}
	/**
	 * Unlike receiveXM1K, this creates the wrapper on demand without sending the connect command.
	 */
	public byte[] receiveXM1K2(ProgressMonitorInterface _monitor) throws Exception {
		if (xModem1K == null) {
			xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
		}
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}
	// owner univoco per riconoscere le porte aperte da questa applicazione
	static final String aladdinOwner = "barcode Scanner Configuration" + Math.random();
	/**
	 * Cached result of the last scan; null means the next getPortList call scans again.
	 */
	private static List portList;

	/**
	 * Scheduled 50 ms after the probe opens a port; if the port is still owned by then, it is
	 * closed, which ends a write that has not returned.
	 */
	private static class WatchDogTxTask extends TimerTask {
		SerialPort serialPort;
		CommPortIdentifier portId;
		public WatchDogTxTask(CommPortIdentifier portId, SerialPort serialPort) {
			this.portId = portId;
			this.serialPort = serialPort;
		}
		public void run() {
			try {
				String owner = portId.getCurrentOwner();
				if (owner != null) {
					serialPort.close();
					if (portId.isCurrentlyOwned()) {
					}
				}
			} catch (Exception ex) {
			} finally {
				cancel();
			}
		}
	}
	/**
	 * prova ad aprire la porta e a scriverci un CR
	 */
	private static class TxTask extends TimerTask {
		CommPortIdentifier portId;
		public TxTask(CommPortIdentifier portId) {
			this.portId = portId;
		}
		boolean end = false;
		boolean ok = false;
		public void run() {
			try {
				// Opening waits at most 200 ms if the port is held by someone else.
				SerialPort serialPort = (SerialPort) portId.open("testVirtualCom", 200);

				Timer timerWatchDog = new Timer();
				TimerTask watchDogtask = new WatchDogTxTask(portId, serialPort);
				timerWatchDog.schedule(watchDogtask, 50);

				try {
					serialPort.getOutputStream().write(13);
				} finally {
					// Cancelling the watchdog timer after the write stops the close from firing
					// once the write has already finished.
					timerWatchDog.cancel();
				}
				serialPort.close();
				ok = true;
			} catch (Exception ex) {
				ok = false;
			} finally {
				end = true;
				cancel();
			}
		}
	}

	// verifica che la porta sia utilizzabile, attendendo al massimo 500 ms
	private static boolean testVirtualCom(CommPortIdentifier portId) {
		try {
		Timer timerTxTask = new Timer();
		TxTask txTask = new TxTask(portId);
		timerTxTask.schedule(txTask, 1);

		long time = System.currentTimeMillis();
		while (System.currentTimeMillis() - time < 500 && ! txTask.end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				break;
			}
		}
		// the probe's timer thread ends with the probe
		timerTxTask.cancel();
		return txTask.ok;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * When the cache is empty, every registered port is closed directly so it can be probed too.
	 * Ports owned by other owners are skipped and the rest are kept only if the probe succeeds.
	 * After a 500 ms pause each registered instance is reopened and dropped from the registry if
	 * reopen returns false. portList is assigned before the reopen loop, so the getPortByName call
	 * inside reopen uses the new list instead of starting another scan.
	 */
	public static List getPortList() {
		if (portList == null) {
			Map connectionInUse = HHRSerial.connectionInUse;
			List connectionLines = new ArrayList();
			for (Iterator it=connectionInUse.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				HHRSerial s = (HHRSerial) connectionInUse.get(key);
				String connectionLine = s.getConnectionLine();
				connectionLines.add(connectionLine);
				s.closeDirect();
			}
			portList = new ArrayList();
			for (Enumeration en = enumerateComPorts(); en.hasMoreElements();) {
				CommPortIdentifier portId = (CommPortIdentifier) en.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					if (portId.isCurrentlyOwned() && !aladdinOwner.equals(portId.getCurrentOwner())) {
						String owner = portId.getCurrentOwner();
					} else {
						if (testVirtualCom(portId)) {
							portList.add(portId);
						}
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Iterating over a copy is needed because reopen removes and re-adds entries in
			// connectionInUse.
			Set keyset = new HashSet(connectionInUse.keySet());
			for (Iterator it=keyset.iterator(); it.hasNext();) {
				Object key = it.next();
				HHRSerial s = (HHRSerial) connectionInUse.get(key);
				try {	
					if (! s.reopen()) {
						connectionInUse.remove(key);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// The list is sorted by name on every call, so getPortNames returns names in that order.
		Collections.sort(portList, new Comparator() {
			public int compare(Object o1, Object o2) {
				CommPortIdentifier portId1 = (CommPortIdentifier) o1;
				CommPortIdentifier portId2 = (CommPortIdentifier) o2;
				return portId1.getName().compareTo(portId2.getName());
			}
		});
		return portList;
	}

	// azzera la lista interna e ricarica il driver per rileggere le porte disponibili
	private static Enumeration enumerateComPorts() {
		try {
			Field masterIdList_Field = CommPortIdentifier.class.getDeclaredField("masterIdList");
			masterIdList_Field.setAccessible(true);
			masterIdList_Field.set(null, null);
			String temp_string = System.getProperty("java.home")+File.separator+"lib"
			+File.separator+"javax.comm.properties";
			Method loadDriver_Method = CommPortIdentifier.class.getDeclaredMethod("loadDriver", new Class[] {String.class});
			loadDriver_Method.setAccessible(true);
			loadDriver_Method.invoke(null, new Object[] { temp_string });

		} catch(Exception e) {
		}
		return CommPortIdentifier.getPortIdentifiers();
	}
	/**
	 * Forces the next getPortList call to scan the ports again.
	 */
	public static void clearPortList() {
		portList = null;
	}

	public static String[] getPortNames() {
		List _portList = getPortList();
		String[] names = new String[_portList.size()];
		int n = 0;
		for (Iterator i=_portList.iterator(); i.hasNext();) {
			CommPortIdentifier portId = (CommPortIdentifier) i.next();
			names[n++] = portId.getName();
		}
		return names;
	}
	
}
