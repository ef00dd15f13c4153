/*
 * Reads and checks replies from the device over a Connection. receive passes a read through only
 * when it starts with START and ends with TERMINATOR. receiveGunPIDbyCradle polls for six seconds
 * and gathers up to twelve bytes. isSendDataOk gathers six non-zero bytes within the timeout and
 * checks ETX and ACK at fixed positions. The static helpers test frame shape and take a two-byte
 * PID from a NEW_ECHO reply. The timeout field is read only by isSendDataOk.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.util.HexUtil;

import org.apache.log4j.Category;

public class DeviceFrame {
	/**
	 * Records the six-byte reply of isSendDataOk at error level, whether it succeeds or times out.
	 */
	static Category log = Category.getInstance(DeviceFrame.class.getName());

	/**
	 * isValidFrame accepts an array only if its first byte is START and its last is TERMINATOR.
	 */
	public static byte START 		= (byte)0x4C;
	public static byte TERMINATOR 	= (byte)0x0D;

	public static byte ECHO 	= (byte)0x41;
	/**
	 * A reply with this value at index 1 carries a PID at indexes 2 and 3; see getPID.
	 */
	public static byte NEW_ECHO	= (byte)0x42;

	public static byte ETX 		= (byte)0x03;
	public static byte ACK 		= (byte)0x06;
	public static byte NAK 		= (byte)0x15;

	public static byte WAIT_END   = (byte)0x24;	//$
	public static byte WAIT_END_OK= (byte)0x25;	//%


	Connection connection;

	/**
	 * Milliseconds isSendDataOk keeps polling; 7000 unless setTimeout changes it.
	 */
	public int timeout = 7000;
	public DeviceFrame(Connection connection){
		this.connection = connection;
	}

	public void setTimeout(int _timeout) {
		this.timeout = _timeout;
	}

	public byte[] receive() throws Exception {
		byte[] b = connection.receive();

		// A read that is not frame-shaped, empty reads included, comes back as a zero-length array
		// rather than null.
		if(isValidFrame(b)) {
			return b;
		} else {
			return new byte[0];
		}
	}

	/**
	 * 	Collects up to 12 bytes received within six seconds;
	 *  unfilled positions stay zero.
	 */
	public byte[] receiveGunPIDbyCradle() throws Exception {
		long time = System.currentTimeMillis();

		byte[] frameRx 	= new byte[12];
		int i = 0;

		// The loop always runs the full six seconds, even after twelve bytes have arrived.
		while(System.currentTimeMillis()-time < 6 * 1000) {
			Thread.sleep(250);
			byte[] b = connection.receive();
			if(b.length > 0) {
				for(int j=0;j<b.length;j++) {
					// Bytes past the twelfth are read but dropped.
					if(i < frameRx.length)		frameRx[i++] = b[j];
				}
			}
		}
		return frameRx;
	}

	public boolean isSendDataOk() throws Exception {
		long time = System.currentTimeMillis();

		byte[] frameRx 	= new byte[6];
		int i = 0;

		while(System.currentTimeMillis()-time < timeout) {
			byte[] b = connection.receive();
			if(b.length > 0) {
				for(int j=0;j<b.length;j++) {
					// Zero bytes are not stored, and bytes past the sixth are dropped.
					if(i < frameRx.length && b[j] != 0) {
						frameRx[i++] = b[j];
						if(b[j] == ETX) {
							long dt = System.currentTimeMillis() - time;
						}
						if(b[j] == ACK) {
							long dt = System.currentTimeMillis() - time;
						}
					}
				}
			}
			// Checked after every read, so a complete reply returns without waiting out the
			// timeout; for example {x, 0x03, y, z, 0x06, w} gives true.
			if(i >= 6) {
				log.error("Response frame: " + HexUtil.byteArrayToHexString(frameRx));
				return frameRx[1] == ETX && frameRx[4] == ACK;
			}
		}
		// On timeout the buffer is logged as far as it was filled; unfilled positions stay zero.
		log.error("Response frame timeout: " + HexUtil.byteArrayToHexString(frameRx));
		return false;
	}

	public static boolean isValidFrame(byte[] b) {
		// A one-byte array never passes, since START and TERMINATOR differ.
		if(b.length > 0 && b[0] == START && b[b.length-1] == TERMINATOR)
			return true;
		else 
			return false;
	}

	public static boolean isNEW_ECHO(byte[] b) {
		// Needs at least two bytes; a shorter array throws ArrayIndexOutOfBoundsException.
		if(b[1] == NEW_ECHO)
			return true;
		else 
			return false;
	}
	/**
	 * Returns bytes 2 and 3 of a NEW_ECHO reply, otherwise null; a NEW_ECHO reply needs at least
	 * four bytes.
	 */
	public static byte[] getPID(byte[] b) {
		if(isNEW_ECHO(b)){
			byte[] pid = new byte[2];
			pid[0] = b[2];
			pid[1] = b[3];
			return pid;
		}
		return null;
	}

}
