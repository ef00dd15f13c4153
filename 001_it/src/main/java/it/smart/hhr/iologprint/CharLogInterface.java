package it.smart.hhr.iologprint;

/**
 * Interfaccia per visualizzare le operazioni di I/O eseguite sulla porta
 * 
 */
public interface CharLogInterface
{
	/**
	 * caraatere trasmesso
	 * 
	 */
	void addTxChar(char c);
	/**
	 * 
	 * caraatere ricevuto
	 * @param c char
	 */
	void addRxChar(char c);
}
