package it.smart.hhr.iologprint;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Category;

/**
 * 
 * OutStream register
 */
public class OutputStreamLog extends FilterOutputStream implements StreamLogInterface
{
	static Category log = Category.getInstance( OutputStreamLog.class.getName() );

	private CharLogInterface ioLog;

	/**
	 * vedi OutputStream
	 * 
	 * @param out vedi OutputStream
	 */
	public OutputStreamLog(OutputStream out)
	{
		super( out );
	}

	/**
	 * Produce il log dei dati scritti sullo stream di output
	 * 
	 * @param b b
	 * @throws IOException IOException
	 */
	private void report(byte[] b) throws IOException
	{
		// Each byte is widened with sign extension, so bytes 0x80..0xFF reach the log as chars
		// 0xFF80..0xFFFF.
		for (int i = 0; i < b.length; i++)
		{
			if (getIOLog() != null)
				ioLog.addTxChar( (char) b[i] );
		}
	}

	public void write(int b) throws IOException
	{
		// The byte is written before it is logged; if the write throws, nothing is logged.
		out.write( b );
		byte b1[] = new byte[1];
		b1[0] = (byte) b;
		report( b1 );
	}

	public void write(byte[] b) throws IOException
	{
		// Goes straight to the wrapped stream, skipping FilterOutputStream's byte-by-byte loop,
		// which would call write(int) and log each byte a second time.
		out.write( b, 0, b.length );
		report( b );
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write( b, off, len );
		// logga solo i byte effettivamente scritti
		byte written[] = new byte[len];
		System.arraycopy( b, off, written, 0, len );
		report( written );
	}

	public void flush() throws IOException
	{
		super.flush();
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
