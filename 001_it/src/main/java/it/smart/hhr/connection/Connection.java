/*
 * Abstract device link with a factory that builds offline, USB bulk or RS232 connections from a
 * colon-separated connection line, plus device discovery by identifier. Subclasses supply open,
 * send, receive and transfer; this class adds a background reader thread that forwards received
 * bytes to log listeners while logging is not suspended. searchDevice reads the identifier, builds
 * a DeviceId and, for a cradle, also reads the device on it and links both as siblings. The reader
 * thread takes the getSynchronizedReader lock around each receive, so code holding that lock keeps
 * the thread from reading.
 */
package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.util.ARes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public abstract class Connection implements RxTxLogSenderInterface {
	
	static Category log = Category.getInstance(Connection.class.getName());

    /**
     * Starts at 1000 and is replaced by the connectionTimeout resource when it parses as an
     * integer; any exception keeps the default.
     */
    public static int sleepDetection = 1000;

    static {

        try {
            sleepDetection = Integer.parseInt(ARes.getString("connectionTimeout"));
        } catch (Exception x){
        }
        log.debug("detection timeout: "+sleepDetection);
    }

    public static String[] getConnectionNames() throws Exception{

    	// The list starts with USB BULK, followed by the serial ports; with two ports the result
    	// has three entries.
    	String[] portNames = HHRSerial.getPortNames();
        String[] connNames = new String[ (portNames.length+1) ];
        connNames[0] = "USB BULK";
        for (int i=0;i<portNames.length;i++)
        	connNames[i+1] = portNames[i];

    	return connNames;
    }

    public static Connection get(String connectionLine) throws Exception{

    	// The first field picks the type; an unknown type, or USB BULK with no USB device present,
    	// yields null, and RS232 receives the whole line.
    	String[] param = SmartUtil.splitAndTrim(connectionLine, ":");

    	Connection connection = null;
    	String type = param[0];
		if(type.equals("OFFLINE"))
			connection = new ConnectionOffline();
        else if (type.equals("USB BULK")){
            if ( HHRUsb.USBExist() )
                connection = HHRUsb.getHHRUsb();
        }
        else if (type.equals("RS232")) {
        	connection = HHRSerial.getHHRSerial(connectionLine);
        }

    	if(connection!=null) {
    		connection.setConnectionLine(connectionLine);
    	}

    	return connection;
    }

    public static void shutDown(){
        try{
            HHRSerial.end();
        } catch (Exception x){
        }
    }

    public Connection() {
    }

    public abstract void open() throws Exception;

    public abstract void close() throws Exception;

    public abstract boolean isOpen();

    public abstract String getConnName();

    public abstract String sendReceive(String line) throws Exception;

 
    public abstract void send(String line) throws Exception;
    
    public abstract byte[] receive() throws Exception;

    public abstract byte[] receiveFast() throws Exception;

    /** Reads an image sent raw by the device; connections with their own image transfer override it. */
    public byte[] receiveImage() throws Exception {
        return receive();
    }

    public abstract void clearRx() throws Exception;

    public abstract void sendBytes(byte[] bytes) throws Exception;

    public abstract void startXM1K() throws Exception;

    public abstract void stopXM1K() throws Exception;

    public abstract byte[] sendReceiveXM1K(String line, ProgressMonitorInterface monitor) throws Exception;

    public abstract boolean hasParameter();

    public abstract boolean isUSBCOM();

    public abstract boolean isUSB();

    public boolean isRS232() {
        boolean res = (isUSB()|| isUSB());
        return !res;
    }

    /**
     * Does nothing here; readIdentification calls it when the device also answers at the changed
     * speed.
     */
    public void setUSBCOM() {
    }

    public String getId() {
        return this.identifier;
    }

    public void setId(String id) {
        this.identifier = id;
    }

    public Object getSynchronizedReader() {

        return this.reader;
    }

    protected String identifier = null;
    private Object reader = new Object();

    protected String connectionLine;
    public String getConnectionLine() {

    	return connectionLine;
    }
    public void setConnectionLine(String connectionLine) throws Exception {

    	this.connectionLine = connectionLine;
    }
    
    public void changeSpeed(String newSpeed) throws Exception {

    	// Goes through setConnectionLine, so an override of it also applies to speed changes.
    	String newConLine = ConnectionLine.setSpeed(getConnectionLine(), newSpeed);
    	setConnectionLine(newConLine);
    }

    protected boolean museo = false;
    
    public boolean isMuseo(){
    	return museo;
    }
    public void setMuseo(boolean museo){
    	this.museo = museo;
    }
    
    protected List logListeners = new ArrayList(10);

	/**
	 * Low-priority poller: every 50 ms, unless logging is suspended, it receives under the reader
	 * lock and forwards non-empty data as event type 2; while suspended it waits a further 200 ms.
	 */
	class ReaderThread extends Thread {

		ReaderThread(){
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			try {
				log.debug("start ReaderThread for SerialTerminal");
				while (true) {
					Thread.sleep(50);

					if ( ! isSuspend() ) {
						byte[] b;
						synchronized ( getSynchronizedReader() ) {
							b = receive();
						}
						if ( b.length > 0 )
							notifyLogEvent(b,2);
					} else
						Thread.sleep(200);
				}
			} catch ( Exception e ) {
				// Any exception, including an interrupt, ends the loop and the thread after the
				// trace is printed.
				e.printStackTrace();
			}
		}
	}

	private ReaderThread readerThread;

	public void addLogListener(RxTxLogEventListenerInterface log) {

        // Null listeners are ignored; adding the same listener twice registers it twice.
        if ( log == null ) return;

		logListeners.add(log);

		// The first listener starts the one reader thread; later listeners reuse it.
		if ( readerThread == null ) {
			readerThread = new ReaderThread();
			readerThread.start();
		}
	}

	public void removeLogListener(RxTxLogEventListenerInterface log) {

		if ( log != null ) {

            RxTxLogEventListenerInterface logListener;

            for (Iterator iter = logListeners.iterator(); iter.hasNext();) {
                logListener = (RxTxLogEventListenerInterface)iter.next();

                // Identity comparison removes every registration of this listener, duplicates
                // included.
                if ( logListener == log ) iter.remove();
            }
        }
	}

	protected void notifyLogEvent(byte[] b,int eventType) {
        if (b == null || b.length == 0) return;

        if ( isSuspend() ) return;
        // Iterating a copy lets listeners be removed during delivery without breaking the loop.
        Iterator iter = (new ArrayList(logListeners)).iterator();
        RxTxLogEventListenerInterface logListener = null;
        while (iter.hasNext()) {
            try {
                logListener = (RxTxLogEventListenerInterface)iter.next();
                logListener.log(b,eventType);
            } catch(Exception x){
                x.printStackTrace();
                // A listener that throws is removed, and the remaining listeners still receive the
                // bytes.
                removeLogListener(logListener);
            }
        }
	}

	private int logSuspend=0;
	public synchronized void suspendLog(boolean b) {

		// Calls nest: two suspends need two resumes, and the counter is floored at zero so an
		// extra resume has no effect.
		if ( b ) logSuspend++;
		else logSuspend--;

		if ( logSuspend < 0 ) logSuspend = 0;
	}
	protected synchronized boolean isSuspend() {
		// Delivery stops while the link is closed, while suspended, or when no listener is
		// registered.
		return !isOpen() ||( logSuspend > 0 || logListeners.size() == 0 );
	}

    public static List searchDevice(Connection connection) throws Exception {

        String id = null;
        List deviceFound = new ArrayList();

        // Null and offline connections yield an empty list without any exchange with the device.
        if (connection == null || (connection instanceof ConnectionOffline))
             return deviceFound;

        id = readIdentification(connection);
        if (id != null) {

            DeviceId deviceId = new DeviceId(id);
            deviceId.setConnectionLine( connection.getConnectionLine() );

            deviceFound.add(deviceId);

            // A cradle triggers a second query for the device on it; both ids share the connection
            // line and reference each other as siblings.
            if (deviceId.isCradle()) {
                id = readIdentificationOnCradle(connection);

                if (id != null) {

                    DeviceId deviceId2 = new DeviceId(id);
                    deviceId2.setConnectionLine( connection.getConnectionLine() );
                    deviceId2.setOnCraddle(true);
                    deviceFound.add(deviceId2);

                    deviceId2.addDeviceIdSibling(deviceId);
                    deviceId.addDeviceIdSibling(deviceId2);
                }
            }
        }

        return deviceFound;
    }

    public static List searchDevice(String connectionLine) throws Exception{

        Connection connection;
        try {
            connection =  get(connectionLine);
        } catch(Exception ex){
            return new ArrayList();
        }

        List deviceFound = searchDevice(connection);
        
        // The connection is passed to DeviceManagerList for closing even when nothing was found;
        // an exception from the search skips this.
        DeviceManagerList.get().closeConnection( connection );

        return deviceFound;
    }

    public static String _readIdentification( Connection connection, String cmd ) throws Exception{

        String identifier = null;

		identifier = connection.sendReceive(cmd);

        identifier = StringUtils.trim(identifier);

        // When the immediate reply is not a valid identifier, one more receive is read and checked
        // the same way before giving up with null.
        if ( ! isIdentifierValid(identifier) ) {
            identifier = null;

            identifier = new String(connection.receive());
            identifier = StringUtils.trim(identifier);

            if ( ! isIdentifierValid(identifier) ) identifier = null;
        }

        return identifier;
    }

    public static String readIdentification(Connection connection) throws Exception {

		String identifier = null;

        identifier = _readIdentification(connection,CmdList.SW_RELEASE);

		if ( identifier != null ) {

            // Links with parameters not yet flagged USB-COM are queried again at a changed speed;
            // an answer there marks the link USB-COM, and afterwards the original line is
            // restored.
            if ( connection.hasParameter() && ! connection.isUSBCOM() ) {

                String oldConnrectionLine = connection.getConnectionLine();

                String newConnrectionLine = ConnectionLine.changeSpeed(oldConnrectionLine);
                connection.setConnectionLine( newConnrectionLine );

                String identifier2 = _readIdentification(connection,CmdList.SW_RELEASE);

                if ( identifier2 !=null ) {
                    
                    connection.setUSBCOM();
                }

                connection.setConnectionLine(oldConnrectionLine);
            }

			String HHDII = ARes.getString("HHD_II_IDENTIFIER");

			// Such an identifier becomes a model name: if the reply to #+DEV is X, the value of
			// resource key HHD__X is used; with no matching key the base resource value stays.
			if ( identifier.startsWith(HHDII) ) {

                String value = null;
				String type = connection.sendReceive("#+DEV");
                e: for (Enumeration keys=ARes.getResourceBundle().getKeys();keys.hasMoreElements();) {
                    String key = (String) keys.nextElement();

                    if ( key.startsWith("HHD__") ) {
                        String id = key.substring("HHD__".length());

                        if ( type.equals(id) ) {
                            value = ARes.getString(key);
                            break e;
                        }
                    }
                }

                if (value == null) value = HHDII;

				identifier = value;
			}
		}

        // The id is stored even when null, replacing any earlier identifier.
        connection.setId(identifier);

        return identifier;
    }

    public static String readIdentificationOnCradle(Connection connection) throws Exception {

		String identifierOnCradle = connection.sendReceive(CmdList.SW_RELEASE_ON_CRADLES);

        // Unlike readIdentification, no second receive is tried when this reply is invalid.
        if ( ! isIdentifierValid(identifierOnCradle) ) identifierOnCradle = null;

        return identifierOnCradle;
    }

    public static boolean isIdentifierValid(String identifier){

        if ( identifier == null ) return false;

        // A valid identifier has at least 15 characters and either starts with <device or has a
        // release name DeviceId recognises; a 14-character reply is rejected regardless.
        if ( identifier.length() < 15 ) return false;

		if ( ! identifier.startsWith("<device") && DeviceId.getSwRelName(identifier) == null ) return false;

        return true;
    }
}
