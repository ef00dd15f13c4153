/*
 * Uses the same polling design as the MPX task, but every exchange goes through the connection's
 * XM1K calls. A thread started in the constructor polls status every 500 ms while readingImageGo
 * is set, and calls the ImageReadyAction when the reply contains IMAGE_READY. startRead switches
 * the connection with startXM1K before enabling polling. getImage hands the whole transfer and the
 * progress monitor to sendReceiveXM1K, and stopRead closes with raw sendBytes calls.
 */
package it.smart.hhr.readimage2D;

import it.smart.hhr.connection.Connection;
import it.smart.util.ProgressMonitorInterface;

import org.apache.log4j.Category;

public class ReadImageTaskXModem1k extends Thread implements ReadImageTask {
	static Category log = Category.getInstance(ReadImageTaskXModem1k.class.getName());
	private Connection connection;
	private ImageReadyAction imageReadyAction;
	private boolean readingImageGo = false;
	private boolean readingImageEnd = false;
	private String command = null;
	private byte[] rxByte;
	
	
public ReadImageTaskXModem1k(Connection _connection, ImageReadyAction _imageReadyAction) 
	{
		connection = _connection;
		imageReadyAction = _imageReadyAction;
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
										if (command != null) 
											{
												// The pending command is wrapped by the two fixed
												// commands, then cleared to release sendCommand;
												// continue polls again without sleeping.
												connection.sendReceiveXM1K("$?@DISIM\r", null);
												connection.sendReceiveXM1K(command, null);
												command = null;
												connection.sendReceiveXM1K("$?@ENIM\r", null);
												continue;
											}
										// The reply is kept in the shared rxByte field, which
										// getImage also writes.
										rxByte = connection.sendReceiveXM1K("$?@GETS\r", null);
										if (new String(rxByte).indexOf("IMAGE_READY") >= 0)
											{
												log.debug("IMAGE READY");
											  	imageReadyAction.imageReady();
											}
										Thread.sleep(500);
									}
								catch (Exception ex) 
									{
										// Failures are printed and polling continues.
										ex.printStackTrace();
									}
							}
					}
				finally 
					{
						// Acknowledges to stopRead that polling has stopped; it is also set on
						// every idle pass.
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
	 * Uses the same handshake as the polling thread: waits in 200 ms steps for command to be
	 * cleared, and gives up after about 5 s.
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
	 * Runs on the caller's thread; the connection performs the transfer and the progress
	 * reporting, and the result is returned unchanged.
	 */
	public byte[] getImage(ProgressMonitorInterface monitor) throws Exception 
		{
			rxByte = connection.sendReceiveXM1K("$?@GETIMG\r", monitor);
			log.debug("IMAGE READ");
			return rxByte;
  	}


	/**
	 * Does nothing if polling is running; startXM1K precedes the first XM1K exchange, and
	 * readingImageEnd is cleared before polling is enabled so stopRead waits for the thread.
	 */
	public void startRead() throws Exception 
		{
			if (readingImageGo) 
			return;
	
			byte[] bufferReset = { '\r', '\r', '$', '?', '#', 'F', 'F', '\r','\r', '\r' };
			
			connection.suspendLog(true);
			connection.startXM1K();
			Thread.sleep(250);
			connection.sendReceiveXM1K("$?@ENIM\r", null);

  		readingImageEnd = false;
  		readingImageGo = true;
	}

	
	/**
	 * Waits up to 5 s for the thread to leave the polling loop, then sends the closing commands as
	 * raw bytes and resumes logging.
	 */
	public void stopRead() throws Exception 
		{
			if (readingImageEnd) { return;}

			readingImageGo = false;
			long time = System.currentTimeMillis();
			while (!readingImageEnd) 
				{
					Thread.sleep(200);
					if (System.currentTimeMillis() - time > 5000)
					break;
				}
			connection.sendBytes("$?@DISIM".getBytes());
			connection.sendBytes("$?@DISC".getBytes());
			

			connection.suspendLog(false);
  	}

/**
 * Opens a Connection from a serial line descriptor giving port, speed, parity, data bits and stop
 * bits.
 */
public static void main(String[] args) throws Exception
{
	String line = "RS232:COM1:115200:N:8:1";
	Connection.get( line );
}
		
}
