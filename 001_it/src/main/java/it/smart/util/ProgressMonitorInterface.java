package it.smart.util;

/**
 * Callback used by long operations to report progress and poll for cancellation.
 */
public interface ProgressMonitorInterface {
	public void setCurrent(String text, int num);
	public void setCurrent(String text);
	/** controlla se l'utente ha richiesto lo stop dell'operazione. */
	public boolean isStopped();
}
