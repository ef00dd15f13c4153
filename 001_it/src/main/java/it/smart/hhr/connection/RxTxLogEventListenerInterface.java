/*
 * Receives raw traffic bytes, each tagged RX_LOG, TX_LOG or RX_FREE_LOG.
 */
package it.smart.hhr.connection;

public interface RxTxLogEventListenerInterface {
	public final int RX_LOG = 0;
	public final int TX_LOG = 1;
	public final int RX_FREE_LOG = 2;
	
	public void log(byte[] b, int type);
}
