package it.smart.swing.util;

/**
 * Runs construct() on a new thread; start() starts it.
 */
public abstract class SwingWorker {

	private Object value;
	private Thread thread;

	public abstract Object construct();

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				value = construct();
			}
		}, getClass().getName());
		thread.start();
	}

	/** Waits for construct() to end and returns what it returned. */
	public Object get() {
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return value;
	}
}
