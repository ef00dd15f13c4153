package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ARes;
import it.smart.util.SmartUtil;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * 
 * class containing the functions for handling upgrading
 * 
 */
public class UpgradeFirmwareLinearTask {
	/** the category */
	static Category log = Category.getInstance(UpgradeFirmwareLinearTask.class.getName());

	/** the connection used */
	Connection connection;

	/** the default connection line specified */
	String defConnectionLine;

	/** the connection line for upgrade */
	String progConnectionLine;

	/** class for send data */
	HostFrame hf;

	/** class for received data */
	DeviceFrame df;

	/** flag indicating that the device is found */
	boolean deviceFound = false;

	/** the command for test the device presence */
	String cmdDeviceFound = "\r#+ABD\r";

	/** the checks if it is a museo device */
	boolean isMuseo = false;

	/**
	 * basic constructor
	 * 
	 * @param connection
	 *            the connection class used
	 * @param isMuseo
	 *            flag indicating that the device is the Museo
	 */
	public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo, boolean _debug) {
		// debug is assigned first, although it is declared after the constructor, because field
		// initialisers run before the constructor body.
		debug = _debug;
		this.connection = connection;
		this.isMuseo = isMuseo;
		defConnectionLine = connection.getConnectionLine();
		progConnectionLine = defConnectionLine;
		if (isMuseo) {
			connection.setMuseo(true);
			// The Museo device answers a different presence probe.
			cmdDeviceFound = "$+$!";
		}
		try {
			// foundDevice may replace connection with one at another speed, so progConnectionLine
			// records the line at which the device actually replied. Probe failures are only
			// printed, so construction still completes.
			deviceFound = foundDevice();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (deviceFound)
			progConnectionLine = connection.getConnectionLine();
		// The frame helpers are built after the probe so that they wrap the connection as it
		// stands once the probe has finished.
		hf = new HostFrame(connection);
		df = new DeviceFrame(connection);
	}

	/** debug flag given to the constructor */
	boolean debug = false;

	/**
	 * Get the actual connection line
	 * 
	 * @return the actual connection line
	 */
	public String getActualConnectionLine() {
		return connection.getConnectionLine();
	}

	/**
	 * End the transfer function
	 * 
	 * @return the answer: true -> no misunderstanding
	 * @throws Exception
	 */
	public boolean end() throws Exception {
		hf.send(HostFrame.END_B);
		// check if device correct ends
		Thread.sleep(250);
		byte[] b = df.receive();
		// Byte 4 of the reply carries the status, so a reply of 4 bytes or fewer counts as
		// failure.
		return (b.length > 4 && b[4] == DeviceFrame.WAIT_END);
	}

	/**
	 * reset device
	 * 
	 * @throws Exception
	 */
	public void resetDevice() throws Exception {
		byte b[];
		if (isMuseo) {
			String respone = connection.sendReceive("$S");
			System.out.println("respone: " + respone);
			// The Museo device is first reached at 115200. The speed is then switched to the
			// configured MUSEO_FIRMWARE_SPEED, which defaults to 115200.
			connection.changeSpeed("115200");
			connection.sendBytes("$i\r".getBytes());
			b = connection.receive();
			respone = new String(b);
			System.out.println("respone: " + respone);
			String speed = ARes.getString("MUSEO_FIRMWARE_SPEED", "115200");
			connection.changeSpeed(speed);
		}
		else {
			// The reset frame is sent at the programming line, and the default line is selected
			// again afterwards so that PID polling happens at the default speed.
			Connection.get(progConnectionLine);
			hf.send(HostFrame.RESET_B);
			Thread.sleep(50);
			Connection.get(defConnectionLine);
		}
	}

	public void sendEchoB() throws Exception {
		// send echo frame
		hf.send(HostFrame.ECHO_B);
	}

	/**
	 * get the PID
	 * 
	 * @param time
	 *            milliseconds to wait for the answer
	 * @return the pid as hex string, or null if no valid answer
	 * @throws Exception
	 */
	public String getPID(long time) throws Exception {
		// send echo frame
		log.debug("send " + new String(HostFrame.ECHO_B));
		hf.send(HostFrame.ECHO_B);
		Thread.sleep(time);
		byte[] b = df.receive();
		if (b.length > 0) {
			byte[] pid = DeviceFrame.getPID(b);
			if (pid != null)
				return SmartUtil.bytesToHex(pid);
		}

		return null;
	}

	public String getPID() throws Exception {
		return getPID(2);
	}

	private String testSpeed(HostFrame.Speed speed) throws Exception {
		hf.sendSetSpeed(speed.speedB);
		// The device is told the new speed before the local line changes, and any reply at the old
		// speed is drained. The speed counts as usable only if a PID arrives within 250 ms
		// afterwards.
		Thread.sleep(200);
		df.receive();
		String connectionLine = connection.getConnectionLine();
		connectionLine = ConnectionLine.setSpeed(connectionLine, speed.speedS);
		connection.setConnectionLine(connectionLine);
		Thread.sleep(50);
		String pid = getPID(250);
		if (pid != null) {
			return connectionLine;
		}
		return null;
	}

	/**
	 * automatically sets the maximum speed which can communicate whit the device
	 * 
	 * @return the string contains the connection line relative at the new speed
	 * @throws Exception
	 */
	public String setMaxSpeed(String _maxSpeed) throws Exception {
		int maxSpeed = 115200;
		try {
			// An empty or non-numeric value keeps the 115200 ceiling.
			maxSpeed = Integer.parseInt(_maxSpeed);
		} catch (NumberFormatException ex) {
		}

		if (isMuseo) {
			HostFrame.Speed maxSpedd = HostFrame.s115200;
			String line = testSpeed(maxSpedd);
			if (line != null)
				return line;
		}
		// other speed
		String maxSpeedLine = defConnectionLine;
		HostFrame.Speed maxSpedd = HostFrame.s9600;
		Iterator it1 = HostFrame.speedList.iterator();
		while (it1.hasNext()) {
			HostFrame.Speed speed = (HostFrame.Speed) it1.next();
			try {
				// Speeds above the ceiling are skipped. A speed string that is not a number is
				// still tested.
				int testSpeedInt = Integer.parseInt(speed.speedS);
				if (testSpeedInt > maxSpeed) {
					continue;
				}
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			String line = testSpeed(speed);
			// On the first speed that fails, the line goes back to the last one that worked and
			// the device is told that speed again. Later entries are not tried, so speedList order
			// matters.
			if (line == null) {
				// ritorna alla velocità con il quale comunica, spss si è persa qualche frame
				connection.setConnectionLine(maxSpeedLine);
				testSpeed(maxSpedd);
				break;
			}
			else {
				maxSpeedLine = line;
				maxSpedd = speed;
			}
		}
		Thread.sleep(500);
		// elimina eventuali buffer di ricezione
		getPID(1000);
		// ritorna la string con la maxSpeed
		log.debug("maxSpeedLine: " + maxSpeedLine);
		return maxSpeedLine;
	}

	private boolean sendDataToDevice = true;

	/**
	 * send data
	 * 
	 * @param address
	 *            address for receive the <b>data</b>, it is a string of 8 hex characters, example: 0810FE01
	 * @param data
	 *            data to send, it is a string of byte, example: AD11EF
	 * @return the answer: true: for write at <b>addr</b> the address specified <b>data</b> len
	 * @throws Exception
	 */
	public boolean sendData(String address, String data) throws Exception {
		boolean ok = false;
		// A frame is tried at most three times, and the first success ends the loop.
		for (int r = 0; r < 3 && !ok; r++) {
			ok = sendData1(address, data);
		}
		return ok;
	}

	/**
	 * send data
	 * 
	 * @param address
	 *            address for receive the <b>data</b>, it is a string of 8 hex characters, example: 0810FE01
	 * @param data
	 *            data to send, it is a string of byte, example: AD11EF
	 * @return the answer: true: for write at <b>addr</b> the address specified <b>data</b> len
	 * @throws Exception
	 */
	public boolean sendData1(String address, String data) throws Exception {
		// data holds two hex characters per byte, so "AD11EF" gives len 3, written as "03" and
		// padded to "0300".
		int len = data.length() / 2;
		String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
		// adapts the len to 4 caracter
		lenS = StringUtils.rightPad(lenS, 4, "0");

		String frame = lenS + address + data;
		int checksum = 0;
		// The checksum sums every byte of the length, address and data fields. For
		// "0300"+"0810FE01"+"AD11EF" the total is 0x2F3, which is left-padded to "000002F3" and
		// then byte-swapped.
		for (int i = 0; i + 2 <= frame.length(); i += 2) {
			String b = frame.substring(i, i + 2);
			checksum += Integer.parseInt(b, 16);
		}
		String chkS = Integer.toHexString(checksum).toUpperCase();
		chkS = StringUtils.leftPad(chkS, 8, "0");// almeno 32 bit (4 byte) to Hex ed al 8 caratteri
		chkS = SmartUtil.bigEndian(chkS);
		log.error("\n----- Send -----");
		log.error("len: " + lenS);
		log.error("adr bigEndian: " + address + " -> " + SmartUtil.bigEndian(address));
		log.error("chkS: " + chkS);
		boolean ok = true;
		if (sendDataToDevice) {
			byte startFrame[] = new byte[] { HostFrame.START };
			hf.send(startFrame);
			byte dataFrame[] = new byte[] { HostFrame.DATA };
			hf.send(dataFrame);
			// The field order on the wire is start, data marker, length, address, data, checksum
			// and terminator. The address is sent as given, not byte-swapped.
			hf.send(getBytes(lenS));
			hf.send(getBytes(address));
			hf.send(getBytes(data));
			hf.send(getBytes(chkS));
			byte terminatorFrame[] = new byte[] { HostFrame.TERMINATOR };
			hf.send(terminatorFrame);
			// check if device correct write the flash
			ok = df.isSendDataOk();
		}
		return ok;
	}

	/**
	 * Convert the string to byte array
	 * 
	 * @param frame
	 *            the string to format in byte
	 * @return the byte array
	 */
	private byte[] getBytes(String frame) {
		// An odd-length string drops its last character.
		byte frameB[] = new byte[frame.length() / 2];
		for (int i = 0; i + 2 <= frame.length(); i += 2) {
			String b = frame.substring(i, i + 2);
			frameB[i / 2] = (byte) Integer.parseInt(b, 16);
		}
		return frameB;
	}

	public void join(String pid) throws Exception {
		// Stale input is drained first so that the next answer read belongs to the join.
		df.receive();
		hf.sendJoin(pid);
	}

	/**
	 * checks scan the communication line for receive data
	 * 
	 * @return the answer: true --> device do upgrade correct end
	 * @throws Exception
	 */
	public boolean receiveEnd() throws Exception {
		byte[] b = connection.receive();
		return (b.length > 0);
	}

	public byte[] receiveFromGunByCradle() throws Exception {
		byte[] b = df.receive();
		if (b.length == 0)
			b = null;
		return b;
	}

	public void clearRx() throws Exception {
		df.receive();
	}

	/**
	 * search the device at all baud rate
	 * 
	 * @return true if the device answers at one of the baud rates
	 * @throws Exception
	 */
	public boolean foundDevice() throws Exception {
		// The speed already on the line is skipped. A successful probe leaves connection switched
		// to the speed that answered.
		String baudRate[] = { "9600", "115200", "57600", "38400", "19200", "4800" };
		boolean devicefound = false;
		String cmd = connection.sendReceive(cmdDeviceFound);
		if (cmd != null && cmd.length() > 0) {
			devicefound = true;
		}
		if (!devicefound) {
			String speedDefault = ConnectionLine.getSpeed(connection.getConnectionLine());
			String actualSpeed = "";
			String line = connection.getConnectionLine();
			for (int i = 0; i < baudRate.length && !devicefound; i++) {
				actualSpeed = baudRate[i];
				if (!actualSpeed.equals(speedDefault)) {
					line = ConnectionLine.setSpeed(line, actualSpeed);
					connection = Connection.get(line);
					log.debug("test device at " + line);
					cmd = connection.sendReceive(cmdDeviceFound);
					if (cmd != null && cmd.length() > 0) {
						devicefound = true;
					}
				}
			}
		}
		return devicefound;
	}

	public static void main(String args[]) throws Exception {
		try {
			String defConnectionLine = "RS232:COM1:9600:N:8:1";
			Connection connection = Connection.get(defConnectionLine);
			UpgradeFirmwareLinearTask uf = new UpgradeFirmwareLinearTask(connection, true, false);
			if (uf.deviceFound)
				System.out.println("device found at " + uf.getActualConnectionLine());
			else
				System.out.println("device not found");
			// Reset device
			long time = System.currentTimeMillis();
			String pid = null;
			while (System.currentTimeMillis() - time < (5 * 1000) && pid == null) {
				uf.resetDevice();
				for (int j = 0; j < 250 && pid == null; j++) {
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
