package it.smart.hhr.iologprint;

/**
 * 
 * interfaccia per l'abilitazione al logging delle operazioni di I/O
 *  
 */
public interface StreamLogInterface
{
	/**
	 * Imposta il log di I/O
	 * 
	 * @param ioLog CharLogInterface
	 */
	void setIOLog(CharLogInterface ioLog);
	
	/**
	 * Restituisce il log associato
	 * 
	 * @return descrittore del log associato
	 */
	CharLogInterface getIOLog();
}
