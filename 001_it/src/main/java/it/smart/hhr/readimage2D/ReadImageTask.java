/*
 * Contract for the image-reading tasks: startRead and stopRead bracket status polling, sendCommand
 * hands over a setting command, and getImage returns the image bytes.
 */
package it.smart.hhr.readimage2D;

import it.smart.util.ProgressMonitorInterface;

public interface ReadImageTask {
	public abstract void run();

	public abstract void sendCommand(String command);

	public abstract byte[] getImage(ProgressMonitorInterface monitor)
			throws Exception;

	public abstract void startRead() throws Exception;

	public abstract void stopRead() throws Exception;
}
