/*
 * Lets callers register, remove, and pause listeners for the traffic log.
 */
package it.smart.hhr.connection;

public interface RxTxLogSenderInterface {
	public void addLogListener(RxTxLogEventListenerInterface lel);
	
	public void removeLogListener(RxTxLogEventListenerInterface lel);

	public void suspendLog(boolean suspend);
}
