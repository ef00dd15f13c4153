/*
 * Builds and sends host-to-device command frames over a Connection. Each frame is START, a command
 * byte, optional arguments and TERMINATOR, held in static byte arrays. sendSetSpeed and sendJoin
 * write their arguments into the shared static SPEED_B and JOIN_B before sending. Those arrays
 * keep the last values written, for every instance. A static block pairs speed codes with labels
 * in Speed objects.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class HostFrame {

	/**
	 * Host frames open with a byte different from the device's START but end with the same
	 * TERMINATOR.
	 */
	public static byte START 		= (byte)0x45;
	public static byte TERMINATOR 	= (byte)0x0D;

	public static byte ECHO 	= (byte)0x69;		//'i'
	public static byte SPEED 	= (byte)0x6A;		//'j'
	public static byte DATA 	= (byte)0x6B;		//'k'
	public static byte JOIN 	= (byte)0x6D;		//'m'
	public static byte END 		= (byte)0x6C;		//'l'
	public static byte START_APP= (byte)0x70;		//'p'
	public static byte START_APP_AND_DELETE= (byte)0x71;		//'q'

	/**
	 * Speed codes go into SPEED_B[2]; SPEED_B starts with _9600.
	 */
	public static byte _9600	= (byte)0x67;		//'g'
	public static byte _19200	= (byte)0x33;		//'3'
	public static byte _38400	= (byte)0x19;
	public static byte _115200	= (byte)0x08;


	/**
	 * Unlike the other command arrays, this one does not begin with START.
	 */
	public static byte[] RESET_B = {0x23,0x2B,0x50,0x52,0x4F,0x47,0x0D};

	/**
	 * Static fields initialise in textual order, so START, ECHO and TERMINATOR already hold their
	 * values when these arrays are built.
	 */
	public static byte[] ECHO_B = {START, ECHO, TERMINATOR};

	public static byte[] END_B 	=  { START,END,  TERMINATOR};

	public static byte[] START_APP_B 	=  { START,START_APP,  TERMINATOR};
	public static byte[] START_APP_AND_DELETE_B 	=  { START,START_APP_AND_DELETE,  TERMINATOR};

	public static byte[] SPEED_B 	=  { START,SPEED,  _9600, TERMINATOR};
	public static byte[] JOIN_B 	=  { START,JOIN,  0x00, 0x00, TERMINATOR};

	/**
	 * toString returns the label, so a Speed displays as its rate text.
	 */
	public static class Speed{
		byte speedB;
		String speedS;
		public String toString(){return speedS;}
	}

	/**
	 * Holds the 19200, 38400 and 115200 entries; s9600 is built but not added.
	 */
	static List speedList;

	static Speed s9600;
	static Speed s115200;

	static{
		speedList = new ArrayList();
		s9600 = new Speed();
		s9600.speedB = _9600;
		s9600.speedS = "9600";
		Speed  s;
		s = new Speed();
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
		// s115200 is the same object as the last list entry.
		s115200 = s;
	}
	Connection connection;

	public HostFrame(Connection connection){
		this.connection = connection;
	}

	public void sendSetSpeed(byte speed) throws Exception{
		// The new code stays in SPEED_B for every later use of that array.
		SPEED_B[2] = speed;
		connection.sendBytes(SPEED_B);
	}

	/* Sends the join command; the pid is given as four hex digits,
	 * optionally prefixed by "0x".
	 */
	public void sendJoin(String pid) throws Exception{
		// Example: "0x12AB" becomes "12AB", so JOIN_B[2]=0x12 and JOIN_B[3]=0xAB (stored as -85).
		// Only a lowercase prefix is stripped, characters after the fourth are ignored, fewer than
		// four throw StringIndexOutOfBoundsException, and non-hex digits throw
		// NumberFormatException.
		if (pid.startsWith("0x"))
			pid = pid.substring(2);
		String b = pid.substring(0,2);
		JOIN_B[2] = (byte) Integer.parseInt(b, 16);
		b = pid.substring(2,4);
		JOIN_B[3] = (byte) Integer.parseInt(b, 16);

		connection.sendBytes(JOIN_B);
	}

	public void send(byte[] b) throws Exception{
		connection.sendBytes(b);
	}
}
