package it.smart.hhr.iologprint;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Category;

/**
 * Input stream register
 * 
 */
public class InputStreamLog extends FilterInputStream implements StreamLogInterface
{
	static Category log = Category.getInstance( InputStreamLog.class.getName() );

	private CharLogInterface ioLog;

	/**
	 * vedi InputStream
	 * 
	 * @param proxy vedi InputStream
	 */
	public InputStreamLog(InputStream proxy)
	{
		super( proxy );
	}

	/**
	 * restituisce un byte dallo stream di input
	 * 
	 * @return un byte dallo stream di input
	 */
	public int read() throws IOException
	{
		// Returns 0 when no byte is available, so callers never block here but cannot tell an idle
		// port from a received zero byte, and end of stream is never reported as -1.
		char charRd = 0;
		if (in.available() > 0)
		{
			// A -1 from the wrapped stream becomes char 0xFFFF here and is then returned as 65535.
			charRd = (char) in.read();

			if (getIOLog() != null)
				ioLog.addRxChar( charRd );
		}
		return charRd;
	}

	/**
	 * not supported
	 * 
	 * @param b b
	 * @throws IOException IOException
	 * @return int
	 */
	public int read(byte[] b) throws IOException
	{
		// Bulk reads are refused so that every received byte passes through read() and reaches the
		// log.
		throw new IOException( "read 1 buffer non supportata" );
	}

	/**
	 * not supported
	 * 
	 * @param b b
	 * @param off off
	 * @param len len
	 * @throws IOException IOException
	 * @return int
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		throw new IOException( "read 2 buffer non supportata" );
	}

	public long skip(long n) throws IOException
	{
		return in.skip( n );
	}

	public int available() throws IOException
	{
		return in.available();
	}

	public void close() throws IOException
	{
		in.close();
	}

	public synchronized void mark(int readlimit)
	{
		in.mark( readlimit );
	}

	public synchronized void reset() throws IOException
	{
		in.reset();
	}

	public boolean markSupported()
	{
		return in.markSupported();
	}

	public void setIOLog(CharLogInterface ioLog)
	{
		this.ioLog = ioLog;
	}

	public CharLogInterface getIOLog()
	{
		return ioLog;
	}
}
