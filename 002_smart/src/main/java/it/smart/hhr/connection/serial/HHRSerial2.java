/*
 * Drives an RS232 terminal through javax.comm: text commands are framed with carriage returns,
 * written byte by byte, and the reply is polled until a trailing CR or a period of silence. One
 * instance per port name is cached in a static map, so getHHRSerial reuses an open port and only
 * reapplies baud, parity, data and stop bits parsed from a line such as RS232:CON1:9600:N:8:1.
 * Most I/O methods call open() first and lock on getSynchronizedReader() so that a command and its
 * reply are not interleaved with another thread's traffic. XMODEM-1K transfers need startXM1K
 * before sendReceiveXM1K and stopXM1K after it.
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.log4j.Category;

public class HHRSerial2 extends Connection
{
	static Category log=Category.getInstance(HHRSerial2.class.getName());


	/**
	 * Port name to instance; open() adds the entry and close() removes it, so a closed port gets a
	 * fresh instance on the next getHHRSerial.
	 */
	public static Map connectionInUse=new HashMap();
	
	// oggetti per gestire la porta seriale	
	private CommPortIdentifier  portId;
	private InputStream         inputStream;
	private OutputStream        outputStream;
	private SerialPort          serialPort;


	// ritorna una istanza di HHRSerial2
	public static HHRSerial2 getHHRSerial(String connectionLine) throws Exception
	{
		// A cached instance is kept, but the new line's settings are applied to it, so asking
		// again with 115200 instead of 9600 reconfigures the same open port.
		String portName=ConnectionLine.getPortName(connectionLine);
		HHRSerial2 serial=(HHRSerial2)connectionInUse.get(portName);
		if(serial==null)
		{
			serial=new HHRSerial2(connectionLine);
			if(connectionLine==null) System.out.println(connectionLine);
			connectionInUse.put(portName,serial);
		}

		serial.setParamByConnectionLine(connectionLine);

		return serial;
	}

	// costruttore privato
	private HHRSerial2(String connectionLine) throws Exception
	{
		this.connectionLine=connectionLine;
		// connectionLine è del tipo seguente RS232:CON1:9600:N:8:1

		String[] param=SmartUtil.splitAndTrim(connectionLine,":");

      // param[1] is the port field, for example CON1 in RS232:CON1:9600:N:8:1.
      portId=HHRSerialUtility.getPortByName(param[1]);
		open();
	}	

	/**
	 * Returns false and leaves the connection closed when the port name no longer resolves;
	 * otherwise reopens and reapplies the stored settings.
	 */
	public boolean reopen() throws Exception
	{
		close();

		// connectionLine è del tipo seguente RS232:CON1:9600:N:8:1
		String[] param=SmartUtil.splitAndTrim(connectionLine,":");

		portId=HHRSerialUtility.getPortByName(param[1]);
		if(portId!=null)
		{
			open();
			setParamByConnectionLine(connectionLine);
			return true;
		}
		else return false;
	}	
	
	/**
	 * Parity is "O" odd, "E" even, anything else none; data bits are 8 only for "8", else 7; stop
	 * bits are 2 only for "2", else 1, all case-sensitive. For example 9600:N:8:1 gives 9600 baud,
	 * no parity, 8 data bits and 1 stop bit, and a non-numeric baud throws NumberFormatException.
	 */
	public void setParamByConnectionLine(String connectionLine) throws Exception
	{
		open();
		//connectionLine è del tipo seguente RS232:CON1:9600:N:8:1
		String[] param=SmartUtil.splitAndTrim(connectionLine,":");
		int _baudRate=Integer.parseInt(param[2]);
		int _parity=SerialPort.PARITY_NONE;
		if(param[3].equals("O")) _parity=SerialPort.PARITY_ODD;
		else
		if(param[3].equals("E")) _parity=SerialPort.PARITY_EVEN;

		int _databits=SerialPort.DATABITS_7;
		if(param[4].equals("8")) _databits=SerialPort.DATABITS_8;
		
		int _stopbits=SerialPort.STOPBITS_1;
		if(param[5].equals("2")) _stopbits=SerialPort.STOPBITS_2;

		// Held so settings do not change while another thread is mid-exchange; the input buffer is
		// reset to INPUT_BUFFER_SIZE each time.
		synchronized(getSynchronizedReader())
		{
			serialPort.setSerialPortParams(_baudRate,_databits,_stopbits,_parity);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
		}

		// Stored only after the port accepted the settings, so a failure keeps the previous line.
		this.connectionLine=connectionLine;
	}

	public boolean hasParameter(){ return true; } // serve per testare che è una porta seriale

	/**
	 * Static, so the marking is shared by all instances; setUSBCOM does not check for duplicates.
	 */
	private static List isUSBCOM=new ArrayList();

	
	public boolean isUSBCOM()
	{
		String portName=ConnectionLine.getPortName(connectionLine);
		return isUSBCOM.contains(portName);
	}

	public void setUSBCOM()
	{
		String portName=ConnectionLine.getPortName(connectionLine);
		isUSBCOM.add(portName);
	}

	public boolean isUSB(){ return false; }
		
  public boolean isOpen()
   {
		return(serialPort!=null && portId!=null);
   }

  public void open() throws Exception
   {
      // Calling open repeatedly is cheap, which is why every I/O method starts with it.
      if(isOpen()) return;

log.debug("serialPort: "+serialPort+", portId:"+portId);
log.debug("open "+portId.getName()+": "+connectionLine);

      // Waits up to 200 ms for the port and throws if another owner holds it.
      serialPort=(SerialPort)portId.open(HHRSerialUtility.aladdinOwner,200);
      inputStream=serialPort.getInputStream(); // canale di input
      outputStream=serialPort.getOutputStream(); // canale di output

		String portName=ConnectionLine.getPortName(connectionLine);
		connectionInUse.put(portName,this);
   }


  public void close() throws Exception
  {
     if(serialPort!=null)
     {
log.debug("close "+serialPort);

		String portName=ConnectionLine.getPortName(connectionLine);
		connectionInUse.remove(portName);
		serialPort.close();
		serialPort=null;
		portId=null;
		inputStream=null;
		outputStream=null;
     }
  }

  
   /**
    * Releases the port but keeps the fields and the map entry, so isOpen() still reports true
    * afterwards.
    */
   public void endSerial()
   {
      serialPort.close();
   }

   /**
    * Failures are swallowed so one bad port does not stop the others from being closed.
    */
   public static void end()
   {
      Iterator it1=connectionInUse.values().iterator();
      while(it1.hasNext())
      {
      	HHRSerial2 serial=(HHRSerial2)it1.next();
      	try
      	{
			   serial.endSerial();
      	}
      	catch(Exception x){}
      }
   }

	public void setConnectionLine(String newConnectionLine) throws Exception
	{
		// Case-insensitive, so a line differing only in letter case does not reconfigure the port.
		if(!newConnectionLine.equalsIgnoreCase(connectionLine))
		{
			setParamByConnectionLine(newConnectionLine);
			super.setConnectionLine(newConnectionLine);
		}
	}
	
	public String getConnName(){ return serialPort.getName(); }

	public SerialPort getSerialPort(){ return serialPort;}
	
	public CommPortIdentifier getPortId(){ return portId; }

	public InputStream getInputStream(){ return inputStream; }

	public OutputStream getOutputStream(){ return outputStream; }	
	
	public String toString(){ return connectionLine; }

	public int available() throws IOException {return inputStream.available();}

	/**
	 * Drains bytes already waiting so stale data is not read as part of the next reply.
	 */
	public void clearRx() throws Exception
	{
		open();

		while(inputStream.available()>0)
		{
			inputStream.read();
		}
	}
	
	/**
	 * Logs outgoing text with direction 1 and the reply with 0 before stripping comments from the
	 * reply.
	 */
	public String sendReceive(String cmd) throws Exception
	{
		if(cmd!=null && cmd.length()>0) notifyLogEvent(cmd.getBytes(),1);
		String rx=_sendReceive(cmd);
		if(rx!=null) notifyLogEvent(rx.getBytes(),0);
		
		rx=SmartUtil.removeComment(rx);
		return rx;
	}

	/**
	 * In museo mode only a trailing CR is added; otherwise the command is wrapped, so "$S" becomes
	 * "\r$S\r".
	 */
	private String getCmdElab(String cmd)
	{
		if(isMuseo()) cmd+="\r";
		else cmd="\r"+cmd+"\r";
		return cmd;
	}

	
	// comandi che richiedono un timeout di lettura più lungo
	private static String[] cmdSlowList={"$AE","$Ae","$u","$S","$M"};
	/**
	 * Any command containing one of cmdSlowList as a substring, such as "$Ae1", waits 6000 ms
	 * instead of 1000 ms; a null or empty command sends nothing and only waits for data.
	 */
	public String _sendReceive(String cmd) throws Exception
	{
		open();
		synchronized(getSynchronizedReader())
		{
     	String data="";
     	boolean cmdSlowB=false;
   		try
   		{
			if(cmd!=null && cmd.length()>0)
			{
				for(String cmdSlow:cmdSlowList)
				{
					if(cmd.indexOf(cmdSlow)>=0) cmdSlowB=true;
				}
				clearRx();
				String cmdToSend=getCmdElab(cmd);
				log.debug("cmd Send: "+cmdToSend);
				StringBuffer bufOut=new StringBuffer(cmdToSend);
				// write(int) sends only the low 8 bits of each char.
				for(int i=0;i<bufOut.length();i++) { outputStream.write(bufOut.charAt(i)); }
	    		outputStream.flush();
	    	}

			// This is a silence timeout, because receiveBuffer2 restarts its clock whenever data
			// arrives.
			int timeout=1000;
			if(cmdSlowB) timeout=6000;
			
			data=receive2(timeout);
			log.debug("rx data: "+data);
			return data;
		}
		catch(Exception ex)
		{
			log.debug("exception on "+this);
			throw ex;
		}
		}
	}

	/**
	 * Same framing as _sendReceive, but no read and no clearRx, so the reply stays in the input
	 * buffer.
	 */
	public void send(String cmd) throws Exception
	{
		open();
log.debug("send tx data:" +cmd);
		if(cmd!=null && cmd.length()>0) notifyLogEvent(cmd.getBytes(),1);
		
		synchronized(getSynchronizedReader())
		{
		try
		{
			if(cmd!=null && cmd.length()>0)
			{
				StringBuffer bufOut=new StringBuffer(getCmdElab(cmd));
				for(int i=0;i<bufOut.length();i++) { outputStream.write(bufOut.charAt(i)); }
				outputStream.flush();
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		}
	}

	/**
	 * Raw bytes with no CR framing.
	 */
	public void sendBytes(byte []b) throws Exception
	{
		open();
		synchronized(getSynchronizedReader())
		{
			outputStream.write(b);
		}
		outputStream.flush();
	}


	private final int READ_TIMEOUT=1000;
	private final int READ_TIMEOUT_SLOW=6000;
	/**
	 * 1024*1024 = 1048576 bytes, used by setParamByConnectionLine and resetBufferSize.
	 */
	private final int INPUT_BUFFER_SIZE=1024*1024;

	/**
	 * Shared empty result returned when nothing was read.
	 */
	private static byte[] nullRx=new byte[0];
	/**
	 * Reads only what is already pending, at most 256 bytes; the 10 ms pause between reads lets
	 * the rest of a burst arrive, but it never waits for a first byte.
	 */
	public byte[] receive() throws Exception
	{
		open();
		int chNum=0;
		byte[] rxFromHost=new byte[256];
		synchronized(getSynchronizedReader())
		{
			while(inputStream.available()>0)
			{
				if(chNum>=rxFromHost.length) break;
				int numR=inputStream.read(rxFromHost,chNum,rxFromHost.length-chNum);
				if(numR<=0) break;
				chNum+=numR;

				Thread.sleep(10);
			}
		}
		if(chNum>0)
		{
			byte[] rx=new byte[chNum];
			System.arraycopy(rxFromHost,0,rx,0,chNum);
			return rx;
		}
		else
		return nullRx;
	}

	/**
	 * Like receive without the pause, so it stops the moment the input buffer is momentarily
	 * empty.
	 */
	public byte[] receiveFast() throws Exception
	{
		open();
		int chNum=0;
		byte[] rxFromHost=new byte[256];
		synchronized(getSynchronizedReader())
		{
			while(inputStream.available()>0)
			{
				if(chNum>=rxFromHost.length) break;
				int numR=inputStream.read(rxFromHost,chNum,rxFromHost.length-chNum);
				if(numR<=0) break;
				chNum+=numR;
			}
		}
		if(chNum>0)
		{
			byte[] rx=new byte[chNum];
			System.arraycopy(rxFromHost,0,rx,0,chNum);
			return rx;
		}
		else
		return nullRx;
	}


	/**
	 * receive runs right after the write, so only bytes that arrived by then are returned.
	 */
	public byte[] sendReceive(byte[] cmd) throws Exception
	{
		sendBytes(cmd);

		byte b[]=receive();

		notifyLogEvent(b,0);
		
		return b;
	}

	/**
	 * Null until startXM1K; sendReceiveXM1K relies on it being set.
	 */
	private HHRXModem1K xModem1K=null;

	private static final String XMODEM_CONN="$?@CONN\r";
	/**
	 * getCmdElab still adds CR framing when this goes through sendReceive.
	 */
	private static final String XMODEM_DISC="$?@DISC";  // senza \r aggiunto

	private static final String READ_CONFIGURATION2D="$?@GUI\r";
	private static final String READ_PARAM="$?@READ\r";
	private static final String XMODEM_STATUS="$?@GETS\r";


	/**
	 * The three CRs flush whatever the terminal has pending before the connect command, and the
	 * transfer object then shares this port's streams.
	 */
	public void startXM1K() throws Exception
	{
log.debug("start XM1K");

		// aggiungo \r per copiare il problema tecnologico di svuotare il buffer 
		sendReceive("\r\r\r");
		String rx=sendReceive(XMODEM_CONN);
log.debug("rx start XM1K: "+rx);

		xModem1K=new HHRXModem1K(getInputStream(),getOutputStream());
	}

	public void stopXM1K() throws Exception
	{
log.debug("end XM1K");
		String rx=sendReceive(XMODEM_DISC);
log.debug("rx end XM1K: "+rx);

		xModem1K=null;
	}

	/**
	 * The monitor is cleared only on success; if send or receive throws, it stays attached.
	 */
	public byte[] sendReceiveXM1K(String cmd,ProgressMonitorInterface _monitor) throws Exception
	{
		xModem1K.setMonitor(_monitor);

		// invio al terminale il comando per innescare il trasferimento
log.debug("read XM1K: "+cmd);
		xModem1K.send(cmd);
		
		// in attesa di ricevere la risposta dal terminale
		ByteArrayOutputStream dataOutputStream=xModem1K.receive();

		xModem1K.setMonitor(null);

		return dataOutputStream.toByteArray();
	}


	public void setBufferSize(int length)
	{
		serialPort.setInputBufferSize(length);
	}

	public void resetBufferSize()
	{
		serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
	}

	/**
	 * Collects chunks of up to 10000 bytes into a 2048000-byte buffer until a chunk ends with
	 * 0x0D, the stream returns -1, or timeout ms pass with no data. With timeout 1000, "OK"
	 * followed 300 ms later by "12\r" yields "OK12". It does not lock, so callers such as
	 * _sendReceive provide the lock.
	 */
	public byte[] receiveBuffer2(long timeout) throws Exception
	{
		open();
		byte[] totalFrameRx=new byte[2048000];

		int lenFrameRx=0;	

		long time=System.currentTimeMillis();

		// legge finché arrivano dati, fino a 0x0D o allo scadere del timeout di inattività
		while(System.currentTimeMillis()-time<timeout)
		{

			int avi=inputStream.available();
			if(avi>0)
			{
				time=System.currentTimeMillis();
				byte[] rxFromHost=new byte[10000];
				int numR=inputStream.read(rxFromHost,0,rxFromHost.length); //Read from client
				if(numR==-1) break;

				if(numR>0)
				{
					System.out.println("frameRx: "+numR+"[tot: "+lenFrameRx+"]");
					// Only a chunk's last byte is checked; a CR in the middle of a chunk does not
					// end the read.
					if(rxFromHost[numR-1]==0x0D)
					{
						System.out.println("read uscita per 0x0D");
						// The terminating CR is dropped from the result.
						numR--;
						System.arraycopy(rxFromHost,0,totalFrameRx,lenFrameRx,numR);
						lenFrameRx+=numR;
						break;	//Exit this loop
					}
					else
					{
						System.arraycopy(rxFromHost,0,totalFrameRx,lenFrameRx,numR);
						lenFrameRx+=numR;
					}
				}
			}

			// Polls every 20 ms while waiting.
			Thread.sleep(20);
		}

		byte[] image=new byte[lenFrameRx];
		System.arraycopy(totalFrameRx,0,image,0,lenFrameRx);

		return image;
	}

	public String receive2(long timeout) throws Exception
	{
		byte[] image=receiveBuffer2(timeout);
		// Decoded with the platform default charset.
		String readS=new String(image);
		return readS;
	}

	/**
	 * Demo: opens COM1 at 9600 in museo mode, sends two commands, switches the port to 115200,
	 * then reads "$u" three times; finally always exits the JVM.
	 */
	public static void main(String args[]) throws Exception
	{
		try
		{
			Connection connection=Connection.get("RS232:COM1:9600:N:8:1");
			connection.setMuseo(true);

			String tx="$*$!";
			String respone=connection.sendReceive(tx);
			
			System.out.println(tx+": "+respone);
			connection.clearRx();
			
			tx="$S";

			respone=connection.sendReceive(tx);
			
			System.out.println(tx+": "+respone);
			String newConLine=ConnectionLine.setSpeed(connection.getConnectionLine(),"115200");
			connection.setConnectionLine(newConLine);
	
			
			for(int i=0;i<3;i++)
			{
				String ule=connection.sendReceive("$u");
				System.out.println(ule.length());
				
				System.out.println("\n"+ule);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			System.exit(0);
		}
	}
		

}
