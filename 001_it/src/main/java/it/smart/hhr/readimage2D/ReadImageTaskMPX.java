/*
 * Runs a background thread that polls the device over a Connection every 500 ms while reading is
 * enabled, and calls the ImageReadyAction when a status reply contains IMAGE_READY. The thread is
 * started in the constructor and never ends. startRead and stopRead only toggle the readingImageGo
 * flag, and the thread reports that it has left the polling loop through readingImageEnd.
 * sendCommand passes a command to the thread through the shared command field. getImage pulls the
 * raw image on the caller's thread.
 */
package it.smart.hhr.readimage2D;

import it.smart.hhr.connection.Connection;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import org.apache.log4j.Category;

public class ReadImageTaskMPX extends Thread implements ReadImageTask {
	static Category log = Category.getInstance(ReadImageTask.class.getName());
	private Connection connection;
	private ImageReadyAction imageReadyAction;
	private boolean readingImageGo = false;
	private boolean readingImageEnd = false;
	private String command = null;
	private byte[] rxByte;

public ReadImageTaskMPX(Connection _connection, ImageReadyAction _imageReadyAction) 
	{
		connection = _connection;
		imageReadyAction = _imageReadyAction;
		// The thread idles in 500 ms steps until startRead sets readingImageGo.
		start();
  	}

public void run() 
	{
		while (true)
			{
				try
					{
						while (readingImageGo) 
							{
								// manda i comandi di settaggio
								try 	
									{
										// A pending command is wrapped between the two fixed
										// commands and then cleared, which releases the waiting
										// sendCommand; continue skips the sleep so polling resumes
										// at once.
										if (command != null) 
											{
												connection.sendReceive("$?@DISIM\r");
												connection.sendReceive(command);
												command = null;
												connection.sendReceive("$?@ENIM\r");
												continue;
											}
										// Status poll; a null reply is treated as not ready.
										String rx = connection.sendReceive("$?@GETS\r");
										if (rx != null && rx.indexOf("IMAGE_READY") >= 0)
											{
												log.debug("IMAGE READY");
											  	imageReadyAction.imageReady();
											}
										Thread.sleep(500);
									}
								catch (Exception ex) 
									{
										// Any failure is printed and the loop keeps polling, so
										// one bad exchange does not stop the thread.
										ex.printStackTrace();
									}
							}
					}
				finally 
					{
						// Set each time the inner loop is left, including on every idle pass;
						// stopRead waits for this.
						readingImageEnd = true;
					}
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException ex) 
					{
						ex.printStackTrace();
					}
			}
  	}

	/**
	 * Checks every 200 ms until the polling thread clears command, and gives up after about 5 s;
	 * if polling is not running, the command stays pending and is sent after the next startRead.
	 */
	public void sendCommand(String cmd) 
		{
			long time = System.currentTimeMillis();
			command = cmd;
			while (command != null) 
				{
					try 
						{
							Thread.sleep(200);
							if (System.currentTimeMillis() - time > 5000)
							break;
						}
					catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
			}
  	}
	
	/**
	 * Sends the request, then copies chunks from receiveFast into a 2,048,000-byte buffer. The
	 * read ends on the 22nd consecutive empty chunk, after 21 sleeps of 50 ms (roughly a second of
	 * silence), and returns a copy trimmed to the bytes received.
	 */
	public byte[] getImage(ProgressMonitorInterface monitor) throws Exception 
	{
		monitor = SafeMonitor.getSafeMonitor(monitor);
		connection.send("$?@GETIMG");
		int wp = 2048000;
		byte[] frameRx = new byte[wp];

		int len = 0;
		int i = 0;
		int retry = 0;
		while (true) 
			{
				byte[] rx =connection.receiveFast();
					if (rx.length > 0)
						{
							// Any data resets the empty-read count, so only unbroken silence ends
							// the transfer.
							retry=0;
							monitor.setCurrent("tx", len);
							System.arraycopy(rx, 0, frameRx, len, rx.length);
							len += rx.length;
						}
				monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL")+ ": "
						+ rx.length);
				if (rx.length == 0) 
					{
						if (retry++ > 20)
							{
								log.debug("end read image for retry " + retry);
								byte[] image = new byte[len];
								System.arraycopy(frameRx, 0 , image, 0, len);
								System.out.println("image read: "+image.length);
								return image;
							}
						Thread.sleep(50);
					}

			}

	}


	/**
	 * Does nothing if polling is already enabled; readingImageEnd is cleared before readingImageGo
	 * is set, so a following stopRead waits for the thread to acknowledge.
	 */
	public void startRead() throws Exception 
		{
			if (readingImageGo) 
			return;
	
			byte[] bufferReset = { '\r', '\r', '$', '?', '#', 'F', 'F', '\r','\r', '\r' };
			
			connection.suspendLog(true);
			Thread.sleep(250);
			connection.sendReceive("$?@ENIM\r");

  		readingImageEnd = false;
  		readingImageGo = true;
	}

	
	/**
	 * Returns at once if the thread has already reported leaving the loop; otherwise clears the
	 * flag and waits up to 5 s, in 200 ms steps, before sending the two closing commands and
	 * resuming connection logging.
	 */
	public void stopRead() throws Exception 
		{
			if (readingImageEnd) 
			return;
	
			readingImageGo = false;
			long time = System.currentTimeMillis();
			while (!readingImageEnd) 
				{
					Thread.sleep(200);
					if (System.currentTimeMillis() - time > 5000)
					break;
				}
			connection.send("$?@DISIM");
			connection.send("$?@DISC");

			connection.suspendLog(false);
  	}
}
