/*
 * Reads a linear reader's whole configuration as one memory dump over the connection, decodes it
 * with DeviceLinearMemoryMap against the device's XML model, and serves parameter reads and writes
 * from that decoded map rather than per-parameter commands. readParameterList calls
 * getDeviceValueMap, which runs readMemoryMap only while the cached map is null; clearMemoryMap
 * drops the cache. readMemoryMap brackets the transfer with startReadMemoryMap and
 * endReadMemoryMap, which share the cmd, rxCmd and readConfRS232 fields. Writes and default
 * restores push values into the same memElab, so they rely on memElab created by an earlier read.
 */
package it.smart.hhr.device;

import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.ReadMemoryMapSet;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DeviceLinear extends DeviceDatalogic {
    /**
     * Cached code-to-value map from memElab; null means the next read must fetch and decode a
     * fresh dump.
     */
    Map deviceValueMap;
    /**
     * Decoded dump; read by readParameterList and updated by the write and restore methods.
     */
    DeviceLinearMemoryMap memElab;
    
    public DeviceLinear () {
        super();
    }
    
    /* (non-Javadoc)
     * @see it.smart.hhr.device.Device#clearMemoryMap()
     */
    @Override
    public void clearMemoryMap() {
        // The cache is dropped only when online, so offline work keeps using the last decoded
        // dump.
        if (!isOffline()) {
            deviceValueMap = null;
        }
    }

    protected void getDeviceValueMap() throws Exception {
        if (deviceValueMap == null ) {
                        
            String actualValue = readMemoryMap();

    		memElab = new DeviceLinearMemoryMap ();
    		memElab.elabDump(actualValue);
    		
            String xml = deviceId.getXml();
    		memElab.readConf(xml);
    		
            // testChecksum returns -1 when the values match or no checksum field is defined;
            // otherwise it returns the value read from the dump.
            if (memElab.testChecksum() != -1) {
                log.debug("Checksum Errato [letto:"+memElab.testChecksum()+" calcolato:"+memElab.checksum+"]");
                // The message carries the difference, e.g. read 1200 and calculated 1190 gives 10.
                Object[] arguments = {new Integer(memElab.testChecksum()-memElab.checksum)};
                String text = MessageFormat.format(LRes.getString("CHK_ERROR_LABEL"), arguments);
            	throw new SmartException(text);
            }

    		
    		deviceValueMap = memElab.getCodeMap();
        }
    }
    
    /* (non-Javadoc)
     * @see it.smart.hhr.device.Device#restoreDefaultParameterList(java.util.List)
     */
    @Override
    public void restoreDefaultParameterList(List pList) throws Exception {
        super.restoreDefaultParameterList(pList);
        
        // Offline, only the superclass restore runs and memElab is left unchanged.
        if (!isOffline()) {
	        Iterator iterator = pList.iterator();
	        
	        while(iterator.hasNext()){
	            Parameter param = ((Parameter)iterator.next());
	            
	            if (param instanceof PackParameter) {
	                PackParameter packParam = (PackParameter)param;
	                List list= packParam.getChildParameters();
	                Iterator childIterator = list.iterator();
	                while (childIterator.hasNext()) {
	
	                    Parameter sp = (Parameter)childIterator.next();
	                    String cmdValue = sp.getReadValue();
	
	                    sp.setReadValue(cmdValue);
	            		String cmdCode = sp.getCmdCode();
	            		String aValue = sp.getActualValue();            		
	            		// Each child of a pack is stored under its own command code; the pack
	            		// itself gets no entry.
	            		memElab.setValueByCode(cmdCode, aValue);
	                }                    
	            }else
		        {
	        		String readValue = param.getReadValue();
	        		param.setReadValue(readValue);
	        		String cmdCode = param.getCmdCode();
	        		String aValue = param.getActualValue();            		
	        		memElab.setValueByCode(cmdCode, aValue);
		        }
	        } 
        }
    }

    /* (non-Javadoc)
     * @see it.smart.hhr.device.Device#writeParameterList(java.util.List)
     */
    @Override
    public void writeParameterList(List pList) throws Exception {
        super.writeParameterList(pList);
        
        // Unlike the restore, this runs online or offline, copying each actual value into memElab
        // by command code.
        Iterator iterator = pList.iterator();
        
        while(iterator.hasNext()){
            Parameter param = ((Parameter)iterator.next());
            
            if (param instanceof PackParameter) {
                PackParameter packParam = (PackParameter)param;
                List list= packParam.getChildParameters();
                Iterator childIterator = list.iterator();
                while (childIterator.hasNext()) {

                    Parameter sp = (Parameter)childIterator.next();
                    String cmdValue = sp.getReadValue();

                    sp.setReadValue(cmdValue);
            		String cmdCode = sp.getCmdCode();
            		String aValue = sp.getActualValue();            		
            		memElab.setValueByCode(cmdCode, aValue);
                }                    
            }else
	        {
        		String readValue = param.getReadValue();
        		param.setReadValue(readValue);
        		String cmdCode = param.getCmdCode();
        		String aValue = param.getActualValue();            		
        		memElab.setValueByCode(cmdCode, aValue);
	        }
        }                    
    }

    /* (non-Javadoc)
     * @see it.smart.hhr.device.Device#readParameterList(java.util.List , boolean)
     */
    @Override
    public void readParameterList(List pList, boolean actualValueSet) throws Exception {

        // Loads and checksum-checks the dump on first use; a checksum mismatch throws before any
        // parameter is touched.
        getDeviceValueMap();
        
        Iterator iterator = pList.iterator();
        
        while(iterator.hasNext()){
            Parameter param = ((Parameter)iterator.next());
            
            if (param instanceof PackParameter) {
                PackParameter packParam = (PackParameter)param;
                List list= packParam.getChildParameters();
                Iterator childIterator = list.iterator();
                while (childIterator.hasNext()) {

                    Parameter sp = (Parameter)childIterator.next();
            		String cmdCode = sp.getCmdCode();
                    String actualValueOld = sp.getActualValue();
                    
            		String readValue = memElab.getValueByCode(cmdCode);
            		if (readValue != null) {
            		    
						// The read value is the command code followed by the decoded value, e.g.
						// code "C1" and value "3" give "C13".
						sp.setReadValue(cmdCode+readValue);
            		}
            		    
	        		// setReadValue may change the actual value, so the old one is put back unless
	        		// the caller asked for the read values to become actual.
	        		if (!actualValueSet) {
						//se actualValueSet=true leggo il valore attuale
	        		    sp.setActualValue(actualValueOld);
	        		}
                }                    
            }else
	        {
        		String actualValueOld = param.getActualValue();
        		String cmdCode = param.getCmdCode();

        		String readValue = memElab.getValueByCode(cmdCode);
        		if (readValue != null) {
            		
            		param.setReadValue(cmdCode+readValue);
            		// Here the actual value is restored only when the code was found in the map.
            		if (!actualValueSet) {
            			//se actualValueSet=true leggo il valore attuale
        		        	param.setActualValue(actualValueOld);
            		}
        		}
	        }
        }                    
    }

    @Override
    protected String readParams (String paramsCodeList) throws Exception {
        // Linear readers expose values only through the memory dump, so single-parameter reads are
        // refused.
        throw new UnsupportedOperationException ("Per i lettori lineari i valori dei paramtri non si possono leggere!");
    }

    public String getReadMemoryMapCmd() {
    	// Cradle and non-cradle readers use different request and response prefixes.
    	if (getDeviceId().isCradle()) return "$+ZZ3$-";
        return "$+ZZ0$-";
    }

    public String getReadMemoryMapResponse() {
    	if (getDeviceId().isCradle()) return "$+ZZ4";
        return "$+ZZ1";
    }

    /**
     * State set by startReadMemoryMap and used by readMemoryMap and endReadMemoryMap;
     * readConfRS232 is non-null only while a serial line switch is in effect.
     */
    ReadMemoryMapSet readConfRS232 = null;
    String cmd;
    String rxCmd;

	
    protected void startReadMemoryMap() throws Exception {
        //richiedo la configurazione
        
        cmd = getReadMemoryMapCmd();
        rxCmd = getReadMemoryMapResponse();
        
        readConfRS232 = null;
        
        Connection connection = getConnection();
        
        if (connection instanceof HHRSerial) {

            // A serial connection whose configuration defines an RS232 read setup overrides the
            // default command and response prefix.
            readConfRS232 = conf.readConfRS232;
            if (readConfRS232 != null) {
                HHRSerial serial = (HHRSerial)connection;
                
                readConfRS232.orginalConnectionLine = connection.getConnectionLine();
                // The dump is read on a separate line built from the port name and the configured
                // RS232 settings; the original line is kept for the restore.
                readConfRS232.connectionLineForRead = "RS232:"+serial.getConnName()+":"+readConfRS232.rs232.trim();
                
                cmd = readConfRS232.txCmd;
                // The configured command holds the two characters backslash and r, which are
                // turned into a real carriage return.
                cmd = cmd.replaceAll("\\\\r", "\r");
                rxCmd = readConfRS232.rxCmd;
            }
        } 

        connection.send(cmd);
        
        // Pause after the request before any reply is read or the line is changed.
        Thread.sleep(100);

        if (readConfRS232 != null) {
	        // When configured, one reply is read and only logged before the line is switched.
	        if (readConfRS232.waitRxCmd) {
		        String rx = connection.sendReceive("");
		        log.debug("receive RxCmd: "+rx);
	        }
	        
	        if (readConfRS232.connectionLineForRead != null) {
	            log.debug("set serial for MemoryMap: "+readConfRS232.connectionLineForRead);
	            connection.setConnectionLine(readConfRS232.connectionLineForRead);
	            // Gives the connection time to settle on the new line before the dump is read.
	            Thread.sleep(200);
			}
        }
    }

    protected void endReadMemoryMap() throws Exception {

        if (readConfRS232 != null) {
            Connection connection = getConnection();
            // Puts back the line saved in startReadMemoryMap; without this the connection stays on
            // the dump-reading settings.
            connection.setConnectionLine(readConfRS232.orginalConnectionLine);
            log.debug("restore serial for MemoryMap: "+readConfRS232.orginalConnectionLine);
        }
        readConfRS232 = null;
    }

    public String readMemoryMap() throws Exception {

        String actualValue = "";
    	
        // Holding the reader lock keeps other traffic from mixing into the chunks of the dump.
        synchronized (getConnection().getSynchronizedReader() ) {
        try {
        //richiedo la configurazione
	        log.debug("read config Linear");
	
        	startReadMemoryMap();
        
            String chunk = getConnection().sendReceive("");
            
            int numRetry = 0;
            int maxRetry = 10;
            boolean end = false;
            
	        while (!end) {
	            if (chunk!=null && chunk.length()>0) {
	                log.debug("chunk read: "+chunk);
		            // Each chunk loses its trailing line break before being appended.
		            actualValue+=StringUtils.chomp (chunk);
		            numRetry = 0;
			            // "$-" terminates the dump, so reading stops as soon as the accumulated
			            // text ends with it.
			            if (actualValue.endsWith("$-")){
			                end = true;
			            }
	            } else {
	                log.debug("found chunk null");
	            }
	            
	            // numRetry is reset to 0 by each non-empty chunk and then counts up, so the loop
	            // stops after 10 empty reads in a row.
	            numRetry ++;
	            if (numRetry>maxRetry) {
	                end = true;
	            }
	            
	            if (!end) {
	            	chunk = getConnection().sendReceive((String) null);
	            }
	        }            

	        log.debug("config read: "+actualValue);
	        
	        // After a normal end numRetry is 1; a timeout leaves it at 11, which raises the error.
	        if (numRetry>=maxRetry) {
	            log.debug("error on read conf");
	            throw new SmartException(LRes.getString("ERROR_ON_READING_CONF"));
	        } else {
	            log.debug("ok on read conf");
	        }
        } finally {
        	// Runs even when reading fails, so the serial line is always restored.
        	endReadMemoryMap();
        }
        }
        // Strips the response prefix, e.g. "$+ZZ1" from "$+ZZ1A0B1$-", leaving "A0B1$-"; the
        // terminator stays in the result.
        if (actualValue.startsWith(rxCmd)) actualValue = actualValue.substring(rxCmd.length());

		return actualValue;

    }

}
