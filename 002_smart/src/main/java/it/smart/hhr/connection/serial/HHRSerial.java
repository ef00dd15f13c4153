/*
 * Wraps a javax.comm serial port as a Connection, with one shared instance per port name kept in
 * the static connectionInUse map. getHHRSerial reuses or creates that instance and then applies
 * the line's speed, parity, data bits and stop bits. Text commands are framed with carriage
 * returns, and replies are read up to '\r' using polled, retry-counted timeouts. Raw byte exchange
 * and XMODEM-1K transfers through HHRXModem1K are also supported. Port I/O is synchronized on
 * getSynchronizedReader(). Most I/O methods call open() first, so a closed port reopens lazily.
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

public class HHRSerial  extends Connection {

    static Category log = Category.getInstance(HHRSerial.class.getName());
    /**
     * Keyed by the port name that getPortName returns, for example "COM3". open adds entries and
     * close removes them.
     */
    public static Map<String, HHRSerial>connectionInUse = new HashMap();
    private CommPortIdentifier portId;
    private InputStream inputStream;
    private OutputStream outputStream;
    private SerialPort serialPort;

    /**
     * 1048576 bytes, that is 1 MiB, is requested as the driver's input buffer.
     */
    private final int INPUT_BUFFER_SIZE = 1048576;

    /**
     * Lookup is by port name, so "RS232:COM3:9600:N:8:1" and then "RS232:COM3:115200:N:8:1" return
     * the same object, switched to 115200. Every call reapplies the line's settings.
     */
    public static HHRSerial getHHRSerial(String connectionLine) throws Exception {
       
        String portName = ConnectionLine.getPortName(connectionLine);
        HHRSerial serial = (HHRSerial) connectionInUse.get(portName);
        	if(serial  == null )
                    {
                       serial = new HHRSerial(connectionLine); 
                       if(connectionLine == null) System.out.println(connectionLine);
                       connectionInUse.put(portName, serial);
                    }
                    
           serial.setParamByConnectionLine(connectionLine);     
		return serial;
    }
 
    /**
     * Field 1 is the port name. The port is opened immediately, so a failure throws before the
     * instance is registered in the map.
     */
    private HHRSerial(String connectionLine) throws Exception {
        this.connectionLine = connectionLine;
        String param []  = SmartUtil.splitAndTrim(connectionLine, ":");
         
        this.portId = HHRSerialUtility.getPortByName(param[1]);

        open();
    }

  
 /**
  * Closes the port, then looks it up again by name. It returns false without opening anything if
  * the port can no longer be found.
  */
 public	boolean reopen() throws Exception {
        close();
        
        String param [] = SmartUtil.splitAndTrim(connectionLine, ":");
        this.portId = HHRSerialUtility.getPortByName(param[1]);
        
        if( this.portId!=null ){
        open();
        setParamByConnectionLine(connectionLine);
        return true;
        }
        return false;
    }
     
    /**
     * Parity "O" maps to 1 and "E" to 2, matching SerialPort's PARITY_ODD and PARITY_EVEN;
     * anything else maps to 0. Data bits are 8 only for "8" and 7 otherwise, and stop bits are 2
     * only for "2". For example, "RS232:COM3:9600:E:7:1" gives 9600, 7, 1, 2. A non-numeric baud
     * throws before the port is changed.
     */
    public void setParamByConnectionLine( String connectionLine)  throws Exception{
       open();
        String param [] = SmartUtil.splitAndTrim(connectionLine, ":");
                
        int _baudRate = 0;
        _baudRate = Integer.parseInt(param[2]);

        int _parity = 0; // none
        if (param[3].equals("O")) {
            _parity = 1;
        } else if (param[3].equals("E")) {
            _parity = 2;
        }

        int _databits = 7;
        if (param[4].equals("8")) {
            _databits = 8;
        }

        int _stopbits = SerialPort.STOPBITS_1;
        if (param[5].equals("2")) {
            _stopbits = 2;
        }

        // Holding the shared reader lock stops the settings from changing in the middle of a send
        // or receive.
        synchronized (getSynchronizedReader()) {
            serialPort.setSerialPortParams(_baudRate, _databits, _stopbits, _parity);
            serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
        }
        // The line is stored only after the port has accepted the settings.
        this.connectionLine = connectionLine;
    }
    
    public boolean hasParameter() {
        return true;
    }
    
    
    /**
     * Static, so a port marked through setUSBCOM on any instance counts as marked for all of them.
     */
    private static List isUSBCOM = new ArrayList();
    
    public boolean isUSBCOM() {
        String portName = ConnectionLine.getPortName(connectionLine);
        return isUSBCOM.contains(portName);
    }
    public void setUSBCOM() {
        String portName = ConnectionLine.getPortName(connectionLine);
        isUSBCOM.add(portName);
    }
    
    public boolean isUSB(){
        return false;
    }

    public boolean isOpen() {
        return (serialPort != null) && (portId != null);
    }

	/**
	 * Does nothing when already open. A portId cleared by close is looked up again from the line.
	 * javax.comm waits up to 200 ms to gain ownership of the port.
	 */
	public void open() throws Exception {
        if(isOpen()) return;
        
        if (portId == null) portId = HHRSerialUtility.getPortByName(SmartUtil.splitAndTrim(connectionLine, ":")[1]);
        
        log.debug( "serialPort: " + serialPort + ", portId:" + portId);
        
         log.debug( "open " + portId.getName() + ": " +  connectionLine);
         
         serialPort = (SerialPort) portId.open( HHRSerialUtility.aladdinOwner, 200 );
         inputStream =  serialPort.getInputStream();
         outputStream =serialPort.getOutputStream();
         String portName = ConnectionLine.getPortName(connectionLine);
         connectionInUse.put( portName, this);
         
         
    }
   
    /**
     * Acts only when a port is open. Clearing portId and both streams forces the next open() to
     * look the port up again.
     */
    public void close()throws Exception {
       log.debug( "close " + serialPort);
        if (serialPort != null) {
        	log.debug( "close " + serialPort);
            String portName = ConnectionLine.getPortName(connectionLine);
            connectionInUse.remove( portName);
             
            serialPort.close();
            serialPort = null;
            portId = null;
            inputStream=null;
            outputStream=null;
            
        }
    }
    
 
    /**
     * Closes only the native port. The fields and the map entry stay as they are.
     */
    public void endSerial(){
        serialPort.close();

    }
    
     /**
      * Closes every registered port and ignores any failure, without removing the entries from the
      * map.
      */
     public static void end(){
              Iterator it = connectionInUse.values().iterator();
              while(it.hasNext()) {
               HHRSerial serial = (HHRSerial) it.next();
              try { serial.endSerial();} catch(Exception x) {}
     }
     }
     
    /**
     * The comparison ignores case. Ports marked as USB COM keep their current port settings, and
     * only the stored line changes.
     */
    public void setConnectionLine(String newConnectionLine) throws Exception{
        System.out.println("setConnectionLine on " + getConnName() + ":" + newConnectionLine);
        
        if(!newConnectionLine.equalsIgnoreCase(connectionLine)){
         
             if(!isUSBCOM())   setParamByConnectionLine(newConnectionLine);
         super.setConnectionLine(newConnectionLine);
         
        }
    }
/**
 * Needs an open port, since serialPort is null after close.
 */
public  String getConnName(){
   
 
    return serialPort.getName();
      
 }

     public SerialPort getSerialPort() {
        return serialPort;
    }

    public CommPortIdentifier getPortId() {
        return portId;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

     public String toString(){
     return connectionLine;
   }

        public int available() throws IOException {
        return inputStream.available();
    }
    /**
     * Opens the port if needed, then reads and discards every byte already waiting.
     */
    public void clearRx() throws Exception {
        open();
         while(inputStream.available() > 0) {
         char x = (char) inputStream.read();
            
        }
    }
    
 // log event direction: 1 = transmitted, 0 = received
 public String sendReceive(String cmd) throws Exception {
      if( cmd!=null && cmd.length()>0)  notifyLogEvent( cmd.getBytes(),1);  
      String rx=   _sendReceive(cmd);
      if( rx!=null)  notifyLogEvent( rx.getBytes(),0);  
      // The reply is logged before comments are stripped, so the log shows the raw reply.
      rx = SmartUtil.removeComment(rx);
      return rx; 
 }
     
     /**
      * For museo devices the command gets a trailing "\r" only. For others it is wrapped on both
      * sides, so "$a" becomes "\r$a\r".
      */
     private String getCmdElab(String cmd) {
         
         if(isMuseo()) cmd = cmd + "\r"; 
         else cmd = "\r" +cmd + "\r";
         return cmd;
         
     }
    
    /**
     * A command containing any of these strings gets four times the retry count and four times the
     * sleep time while it waits for a reply.
     */
    private static String [] cmdSlowList =new String [] {"$AE", "$Ae", "$a", "$u"};
    /**
     * A null or empty command sends nothing and only reads. Pending input is cleared before
     * sending, so stale bytes do not mix into the reply. The reply is collected until '\r', which
     * is not included. On timeout, the partial data is returned instead of an exception.
     */
    public String _sendReceive(String cmd) throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            char charRd = 0;
            String data = new String();
            
            boolean cmdSlowB = false;
            
        try {  
            if (cmd != null && cmd.length() > 0) {
                for(String cmdSlow : cmdSlowList){
                   if(cmd.indexOf(cmdSlow)>=0)   cmdSlowB=true;
                }
               
                clearRx();
                
                 String cmdToSend = getCmdElab(cmd);
                log.debug("cmd Send: " + cmdToSend);
                StringBuffer bufOut = new StringBuffer(cmdToSend);
                for (int i = 0; i < bufOut.length(); i++) {
                    // write(int) sends the low 8 bits of each char, one byte per character.
                    outputStream.write(bufOut.charAt(i));
                }
                outputStream.flush();
            }

            
                final int RETRY = 350;
                final int SLEEPTIME = 8;
            // The idle allowance is 351 sleeps of 8 ms, about 2.8 s. For slow commands it is 1401
            // sleeps of 32 ms, about 44.8 s.
            int retry = RETRY;
            int sleepTime = SLEEPTIME;
            
            if(cmdSlowB) {
                retry*=4;
                sleepTime*=4;
                log.error("cmd slow: " + cmd);
            }
            
            while (true) {
                if (inputStream.available() > 0) {
                    charRd = (char) inputStream.read();
                    if (charRd == '\r') {
                        break;
                    }
                    data += charRd + "";
                    // Each received character resets the counter to the base 350, even for slow
                    // commands. After the first character, a slow command's gap allowance is
                    // therefore about 11.2 s at 32 ms per sleep.
                    retry = RETRY;

                } else {
                    
                    if (retry-- < 0) {
                       
                        log.debug("timeout sendReceive: " + data);
                        return data;
                    }
                    try {
                        Thread.sleep(sleepTime);
                        
                    } catch (Exception ex) {
                        throw ex;
                    }


                 }
             }
        } catch(Exception ex) {
            log.debug("exception on " + this);
            throw ex;
        }
        log.debug("rx data:" + data);
       return data;
        }
 
    }
    
  
    /**
     * Uses the same framing as _sendReceive but reads no reply.
     */
    public void send(String cmd) throws Exception {
        open();
       log.debug("send tx data:" + cmd );
    
      if( cmd!=null && cmd.length()>0)  notifyLogEvent( cmd.getBytes(),1); 
        synchronized (getSynchronizedReader()) {
          
            try {
                if (cmd != null && cmd.length() > 0) {
                    StringBuffer bufOut = new StringBuffer(getCmdElab(cmd));
                    for (int i = 0; i < bufOut.length(); i++) {
                        outputStream.write(bufOut.charAt(i));
                    }
                    outputStream.flush();
                }
                
            }catch(Exception ex){
                throw ex;
            }

        }

    }

    /**
     * The bytes are written under the reader lock, while the flush happens after the lock is
     * released.
     */
    public void sendBytes(byte b[]) throws Exception{
        open();
        synchronized (getSynchronizedReader()) {
            
           outputStream.write(b);
          

        }
      outputStream.flush();
     
    }
    
    /**
     * A shared empty array, returned whenever nothing was read.
     */
    private static byte[] nullRx = new byte[0] ;
    /**
     * Reads at most 256 bytes. The 10 ms pause after each read lets trailing bytes arrive before
     * available() is checked again. The result is copied to the exact length read.
     */
    public byte[] receive() throws Exception {
       
        open();  
        
        int chNum = 0;
        byte rxFromHost[] = new byte[256];
        
        synchronized (getSynchronizedReader()) {   
          while (inputStream.available() > 0 && (chNum < rxFromHost.length) ) {
              
              
              int  numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum);
              log.debug ("read len: " + numR + " - " + chNum );
              if(numR<=0) break;
              chNum += numR  ;
              
                   Thread.sleep(10);
            
          }
        }

        if(chNum>0){
           byte rx [] = new byte[chNum];
           System.arraycopy(rxFromHost, 0, rx, 0, chNum);
           log.debug( "receive: " + new String( rx));
           return rx;
        } else 
            return nullRx ;
            
            
    }

     /**
      * Behaves like receive but without the pause, so it stops at the first moment no bytes are
      * waiting.
      */
     public byte[] receiveFast() throws Exception {
       
        open();  
        
        int chNum = 0;
        byte rxFromHost[] = new byte[256];
        
        synchronized (getSynchronizedReader()) {   
          while (inputStream.available() > 0 && (chNum < rxFromHost.length) ) {
              
              
              int  numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum);
              if(numR<=0) break;
              chNum += numR  ;
            
          }
        }

        if(chNum>0){
           byte rx [] = new byte[chNum];
           System.arraycopy(rxFromHost, 0, rx, 0, chNum);
           return rx;
        } else 
            return nullRx ;
            
            
    }
    
    /**
     * Only the received bytes are logged, because sendBytes does not notify the log. The result
     * can be the empty nullRx.
     */
    public byte[] sendReceive(byte []cmd) throws Exception {
        sendBytes(cmd);
    
        
        
        byte []b= receive();
          
        notifyLogEvent(b, 0);
        
        return b;
    }
    
    private HHRXModem1K xModem1K = null;
    private static final String XMODEM_CONN = "$?@CONN\r";
    private static final String XMODEM_DISC = "$?@DISC";
    private static final String READ_CONFIGURATION2D = "$?@GUI\r";
    private static final String READ_PARAM = "$?@READ\r";
    private static final String XMODEM_STATUS = "$?@GETS\r";
    
    /**
     * The bare carriage returns go out first, then the connect command. Both pass through
     * sendReceive, so they are framed and answered like any other command. The XMODEM handler is
     * then built on the current streams.
     */
    public void startXM1K () throws Exception {
        log.debug( "start XM1K");
        
        sendReceive("\r\r\r");
        String rx =sendReceive(XMODEM_CONN);
        log.debug( "rx start XM1K: " + rx);
        
        xModem1K = new HHRXModem1K(this.getInputStream(), this.getOutputStream());
    
    }
    
    /**
     * Builds the handler without sending any connect handshake.
     */
    public void startXM1KMuseo2D () throws Exception {
        xModem1K = new HHRXModem1K(this.getInputStream(), this.getOutputStream());
    
    }
    
      /**
       * After this, sendReceiveXM1K and receiveXM1K need startXM1K again, since xModem1K is null.
       */
      public void stopXM1K () throws Exception {
         log.debug( "end XM1K");
         String rx =sendReceive(XMODEM_DISC);
         log.debug( "rx end XM1K: " + rx);
        xModem1K = null;
    }
            
     /**
      * The monitor is attached for the transfer and detached afterwards. If send or receive
      * throws, the monitor stays attached.
      */
     public  byte[]  sendReceiveXM1K( String cmd, final ProgressMonitorInterface _monitor) throws Exception{

        xModem1K.setMonitor(_monitor);
        log.debug("read XM1K: " +  cmd );

        xModem1K.send(cmd);
        
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
        byte []b =dataOutputStream.toByteArray();
       
        return b;
    }

    public byte[] receiveXM1K( final ProgressMonitorInterface _monitor) throws Exception {
   
        xModem1K.setMonitor(_monitor);
      
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
       
        return dataOutputStream.toByteArray();
    }
    /**
     * Unlike receiveXM1K, this creates the handler on demand, so no start call is needed first.
     */
    public byte[] receiveXM1K2( final ProgressMonitorInterface _monitor) throws Exception {
        if (xModem1K == null) xModem1K = new HHRXModem1K(this.getInputStream(), this.getOutputStream());
       
        xModem1K.setMonitor(_monitor);
      
       
        ByteArrayOutputStream dataOutputStream = xModem1K.receive();
        xModem1K.setMonitor(null);
       
        return dataOutputStream.toByteArray();
    }
}
