/*
 * Drives the serial side of a non-linear firmware upgrade: finding the device's baud rate and PID,
 * getting it into its menu, starting upgrade mode and restarting the application afterwards. The
 * caller uses the methods in this order: isUsbCom, searchPid, resetDevice (then
 * resetDeviceManually if needed), startUpgrade, and finally start2DAppl. The connection field is
 * shared state, and searchPid replaces it with the connection at the speed that answered.
 */
package it.smart.hhr.upfirmware;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class Upgrade2D {
	static Category log = Category.getInstance(Upgrade2D.class.getName());
	
	/**
	 * searchPid tries these speeds in order. The first entry is also the speed the device is
	 * brought back to.
	 */
	String baudRate [] = {"115200","9600","57600","38400","19200","4800","2400","1200"};
	Connection connection;
	ProgressMonitorInterface monitor;
	/**
	 * Sent once per round in resetDevice, before the serial port is reopened.
	 */
	byte [] bufferReset = {0x0D,0x0D,0x24,0x3F,0x23,0x46,0x46,0x0D,0x0D,0x0D};
	/**
	 * Sent repeatedly to get the menu prompt that testReset2D looks for.
	 */
	byte [] bufferEscape = {0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b,0x1b};
	public Upgrade2D ( Connection connection,ProgressMonitorInterface _monitor ){
		this.connection = connection;
		monitor = SafeMonitor.getSafeMonitor(_monitor);
	}

	/**
	 * Treats the reply as the menu prompt when it contains '@' after its first character.
	 */
	private static boolean testReset2D ( byte [] rxBuff ){
		String rxString = new String ( rxBuff );
		log.debug ( "testReset2D: RX : " + rxString );
		if ( rxString.indexOf ("@") > 0 ) return true;
		return false;
	}
	
	/**
	 * Reads the identification only when the USB-COM flag is not already set, then checks the flag
	 * again.
	 */
	public boolean isUsbCom () throws Exception {
		if ( connection.isUSBCOM () ) return true;
		Connection.readIdentification (connection);
		return connection.isUSBCOM () ;
	}
	
	/**
	 * Tries each speed until a reply holds quoted text; a reply like PID "1234" yields 1234. If
	 * the match came at a speed other than the first, the device is sent the restore command,
	 * given 2 s, and reconnected at the first speed. Returns null if no speed answers or the
	 * monitor is stopped.
	 */
	public String searchPid () throws Exception {
		String pidRet = null;
		String actualSpeed = "";
		String line = connection.getConnectionLine ();
		for ( int i = 0;i < baudRate.length && pidRet == null;i++ ){
			if(monitor.isStopped()){
				return null;
			}
			actualSpeed = baudRate [i];
			line = ConnectionLine.setSpeed (line, actualSpeed);
			connection = Connection.get (line);
			log.debug ( "search pid on " + line );
			String pid = connection.sendReceive ("$?$0");
			
			if ( !StringUtils.isBlank (pid ) ){
				int i1 = pid.indexOf ("\"");
				int i2 = pid.lastIndexOf("\"");
				// i1 > 0 needs the first quote after position 0, and i2 > i1 needs a second quote.
				if ( i1 > 0 && i2 > i1 ){
					pid = pid.substring (i1 + 1,i2);
					pidRet = pid;
				}
			}
		}
		if ( pidRet != null && !actualSpeed.equals (baudRate [0]) ){
			log.debug ("restore defult");
			connection.send("$+$*");
			Thread.sleep (2000);
			line = ConnectionLine.setSpeed (line, baudRate [0]);
			connection = Connection.get (line);
		}
		log.debug ("pid found" + pidRet);
		Thread.sleep (2000);
		return pidRet;
	}
	
	/**
	 * Up to 5 rounds. Each round sends the reset bytes, waits 100 ms and reopens the serial port,
	 * then makes up to 10 escape sends 100 ms apart, each followed by a read checked with
	 * testReset2D.
	 */
	public boolean resetDevice () throws Exception {
		byte []rxBuff = new byte [] {};
		boolean menuFound = false;
		//invio reset 
		for ( int i=0; i < 5 && !menuFound;i++){
			if(monitor.isStopped()){
				return false;
			}

			log.debug ( "send reset: "  + new String ( bufferReset ) + "\n" );
			connection.sendBytes ( bufferReset );
			Thread.sleep (100);
			
			((HHRSerial)connection).reopen();

			for ( int j=0;j < 10 && !menuFound;j++){
				log.debug ( "send escape"  );
				connection.sendBytes ( bufferEscape );					
				Thread.sleep (100);
				rxBuff = connection.receive ();
				if ( testReset2D (rxBuff )){
					log.debug ("Reset device OK" );
					menuFound = true;
				}
			}
		}
		return menuFound;
	}
	
	/**
	 * One pass of up to 50 escape sends and reads with no pause. upgrade2D repeats it while its
	 * prompt is shown.
	 */
	public boolean resetDeviceManually () throws Exception {
		byte []rxBuff = new byte [] {};
		boolean menuFound = false;
		//premi il tasto on/off
		for ( int j=0;j < 50 && !menuFound;j++){
			connection.sendBytes ( bufferEscape );
			rxBuff = connection.receive ();
			if ( testReset2D (rxBuff )){
				log.debug ("Reset device OK" );
				menuFound = true;
			}
		}
		return menuFound;
	}

	/**
	 * Sends the two-byte start command, waits 1 s, then gathers replies until they contain "CC" or
	 * the monitor is stopped. Replies are accumulated, so a marker split across two reads is still
	 * found.
	 */
	public void startUpgrade () throws Exception {
		byte []cmd = new byte [] {64,'a'};
		
		connection.sendBytes (cmd);
		Thread.sleep (1000);
		String rxString = "";
		byte []rxBuff = new byte []{};
		do {
			if(monitor.isStopped()){
				return;
			}
			rxBuff = connection.receive ();
			rxString += new String ( rxBuff );
			log.debug ( "RX : " + rxString );
		} while ( rxString.indexOf ("CC") < 0 );
	}

	/**
	 * Keeps sending the start-application command every 100 ms for about 1 s. Errors are only
	 * logged, so it can run from a finally block without throwing.
	 */
	public void start2DAppl (){
		if ( connection == null ) return;
		long begin = System.currentTimeMillis ();
		try {
			do {
				byte[] arr = new byte [] {64,'b', 13,10};
				connection.sendBytes (arr);
				Thread.sleep ( 100 );
			} while ( System.currentTimeMillis () - begin < 1000 );
		} catch ( Exception x ){
			log.error ( "",x);
		}
	}

  public static void main ( String []args ) throws Exception {
  	log.debug ("START");
  	// Manual check at 115200 baud: find the PID, then try the automatic reset only if one was
  	// found.
  	Connection connection = Connection.get ("RS232:COM1:115200:N:8:1");
  	Upgrade2D upgrader = new Upgrade2D (
  	  connection,null
  	);
  	String pid = upgrader.searchPid ();
  	if ( pid != null ) {
  		boolean menuFound = upgrader.resetDevice ();
  		log.debug ("menuFound: " + menuFound );
    }
  	log.debug ("END");
  	System.exit (0);
  }
}
