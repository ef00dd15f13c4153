/*
 * Connection that talks to no device: open and close do nothing, and isOpen is true. Every receive
 * returns an empty array. Each send only reports the outgoing bytes to log listeners as TX_LOG, so
 * code can run its normal command flow with no hardware.
 */
package it.smart.hhr.connection;

import it.smart.util.ProgressMonitorInterface;

/**
 * Connessione offline: non comunica con alcun dispositivo
 */
public class ConnectionOffline extends Connection {
	/**
	 * The same text for which ConnectionLine.getPortName and getSpeed return the line unchanged.
	 */
	public static final String CONN_NAME = "OFFLINE";
	
	public ConnectionOffline() {
		connectionLine = CONN_NAME;
	}
	
	public void open() throws Exception {
	}
	
	public void close() {
	}
	
	public boolean isOpen() {
		// Always true, so callers never try to open it.
		return true;
	}
	
	public String getConnName() {
		return CONN_NAME;
	}
	
	public byte[] receive() throws Exception {
		// Empty arrays rather than null, so callers can read the length without a null check.
		return new byte[0];
	}
	
	public byte[] receiveFast() throws Exception {
		return new byte[0];
	}
	
	public void sendBytes(byte[] b) throws Exception {
		notifyLogEvent(b, RxTxLogEventListenerInterface.TX_LOG);
	}
	
	public String sendReceive(String cmd) throws Exception {		
		notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
		// The reply is always the empty string.
		return "";
	}
	
	public void send(String cmd) throws Exception {
		notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
	}
		
	public byte[] sendReceive(byte[] cmd) throws Exception {
		notifyLogEvent(cmd, RxTxLogEventListenerInterface.TX_LOG);
		byte[] b = new byte[0];
		return b;
	}
	
	/**
	 * Logs the command and returns no data; no transfer takes place.
	 */
	public byte[] sendReceiveXM1K(String cmd,ProgressMonitorInterface _monitor) throws Exception {
		notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
		log.debug("sendReceiveXM1K offline "+cmd);
		return new byte[0];
	}
	
	public void clearRx() throws Exception {
	}
	
	public void startXM1K() throws Exception {
	}
	
	public void stopXM1K() throws Exception {
	}
	
	public boolean hasParameter() {
		// There are no serial line settings to apply.
		return false;
	}

	public boolean isUSBCOM() {
		return false;
	}
	
	public boolean isUSB() {
		return false;
	}
}
