/*
 * Base for the device types: it holds a DeviceId and the Connection bound from that id's
 * connection line, and turns parameter lists into device commands. Writing collects command values
 * from the parameters marked for sending and hands them to the subclass through addParamCmd and
 * writeParams. Reading sends parameter codes in chunks through readParams and stores each returned
 * value back on its parameter by position. Status changes are published as DEVICE_STATUS_CHANGED
 * property events, and a device stays on a ConnectionOffline until setId binds another connection.
 */
package it.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Message;
import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionOffline;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public abstract class Device extends Model {
	static Category log = Category.getInstance(Device.class.getName());

	public static final String DEVICE_STATUS_CHANGED = "DEVICE_STATUS_CHANGED"; 
	public static final String DEVICE_MUSEO_SERVICE_MODE = "DEVICE_MUSEO_SERVICE_MODE"; 
	
	private Connection connection = new ConnectionOffline();
	protected DeviceId deviceId;

	public Configuration conf;
	
	/**
	 * Chunk size limit for reads. A chunk is flushed once it grows past this, so with the default
	 * of 250 each request carries 251 codes.
	 */
	protected int maxNumParRead = ARes.getInt("maxNumParRead", 250);
	
	public static String PARAM_NOT_DEFINED = "____PARAM_NOT_DEFINED_____";
	
	public Device() {
		log.debug("maxNumParRead: " + maxNumParRead);
	}
	
	public void execMessage(Message message) throws Exception {
		getConnection().send(message.getCmd());
	}
	public String sendReceive(String cmd) throws Exception{
		return getConnection().sendReceive(cmd);
	}
	public void send(String cmd) throws Exception{
		getConnection().send(cmd);
	}
	
	/**
	 * Devices are equal when their model strings match, because toString returns the model.
	 */
	public boolean equals(Object object) {
		Device other = (Device) object;
		return other.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
	
	public String toString() {
		return deviceId.getModel(); 
	}
	public String getNameAndConn() {
		String text = deviceId.getModel() + " ";
		String connectionLine = deviceId.getConnectionLine();
		// Example: model PC40 while offline gives "PC40 [OFFLINE]"; on a port, the localized
		// detected-on label comes before the line.
		if(connectionLine.equals("OFFLINE"))
			text += "[" + connectionLine + "]";
		else
			text += "[" + LRes.getString("DETECTED_ON_LABEL") + " " + connectionLine + "]";
		return text;
	}

	/**
	 * Setting the line to OFFLINE and re-running setId rebinds the connection for that line and
	 * fires a status event. Siblings that are still online are then taken offline the same way.
	 */
	public void setOffline() {
		getDeviceId().setConnectionLine("OFFLINE");
		setId(getDeviceId());
		//set offline anche devices che sono su MPX
		Iterator it = getDeviceId().getDeviceIdSiblings().iterator();
    	while(it.hasNext()){
    		DeviceId _deviceId = (DeviceId)it.next();
            if(!_deviceId.getDevice().isOffline()){
            	_deviceId.getDevice().setOffline();
            }
    	}
	}
	
	public DeviceId getDeviceId() {
		return deviceId;
	}
	public void setId(DeviceId id) {
		
		// Carries the mpx and museo flags of the previous id onto the new one, so replacing the id
		// does not reset them.
		if(deviceId!=null){
			id.setMpx(deviceId.isMpx());
			id.setMuseo(deviceId.isMuseo());
		}
		
		this.deviceId = id;
		
		// If no connection can be made for the line, the error is printed and the previous
		// connection stays.
		try{
			setConnection(Connection.get(id.getConnectionLine()));
		}catch(Exception ex){ex.printStackTrace(); };
		
		firePropertyChange("DEVICE_STATUS_CHANGED", null, this);
	}
	
	
	public Connection getConnection() {
		return connection;
	}

	public boolean isOffline(){
		return (getConnection() instanceof ConnectionOffline);
	}
	public void close() throws Exception {
		DeviceManagerList.get().closeConnection(getConnection());
		firePropertyChange("DEVICE_STATUS_CHANGED", null, this);
	}
	
	public void open() throws Exception {
		if(getConnection()!=null){
			getConnection().open();
			firePropertyChange("DEVICE_STATUS_CHANGED", null, this);
		}
	}

	public void clearMemoryMap() {
	};

	public void restoreDefaultParameterList(List pList) throws Exception {
		Iterator it = pList.iterator();
		while(it.hasNext()) {
			Parameter param = (Parameter) it.next();
			param.restoreDefault();
		}
		
	}
	public void writeParameterList(List pList) throws Exception {
		String writeP = formatCmd(pList);
		if (writeP == null)
			writeP = "";
		writeParams(writeP);
	}
	protected String formatCmd(List pList) throws Exception {
		String writeP = "";
		Iterator it = pList.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			Parameter param = (Parameter) o;
			// Only parameters flagged both to write and for the device contribute. A pack emits
			// its pre-command, then the command value of each enabled child, then its
			// post-command.
			if(param.isValueToWrite() && param.isSendToDevice()){
				
				if(param instanceof PackParameter){
					PackParameter packParam = (PackParameter)o;
					writeP = addParamCmd(packParam.getPreCmd(), writeP);
					List list = packParam.getChildParameters();
					Iterator itp = list.iterator();
					while(itp.hasNext()) {
						Parameter sp = (Parameter) itp.next();
						if(sp.isEnableState())
							writeP = addParamCmd(sp.getCmdValue(), writeP);
					}
					writeP = addParamCmd(packParam.getPostCmd(), writeP);
				}
				else
					writeP = addParamCmd(param.getCmdValue(), writeP);
			}
		}
		return writeP;
	}
	protected abstract String addParamCmd(String param, String cmd) throws Exception;
	protected abstract void writeParams(String cmd) throws Exception;
	
	
	public void readParameterList(List pList) throws Exception {
		readParameterList(pList, true);
	}

	public void readParameterList(List pList, boolean actualValueSet) throws Exception {
		// countError tolerates failed chunks: it starts at 1000, drops by one per failure and
		// resets on success. The throw comes on the 1002nd failure in a row.
		int maxError = 1000;
		int countError = maxError;
		
		List trunkList = new ArrayList();
		
		Iterator it = pList.iterator();
		while(it.hasNext()) {
			Parameter p = (Parameter) it.next();
			// The driver-license parameter is read on its own, not in the chunk.
			if(p.getName().equalsIgnoreCase("DriverLicense")){
				readParameterDriverLicense((ParameterDriverLicense) p, actualValueSet);
				continue;
			}
			trunkList.add(p);
			if(trunkList.size()>maxNumParRead){
				boolean ok = readParameterListTrunk(trunkList, actualValueSet);
				if(!ok){
					if(countError--<0)
						throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
				}
				else countError = maxError;
				trunkList = new ArrayList();
			}
		}
		
		// The last, shorter chunk is read after the loop, and its result is not checked.
		if(trunkList.size()>0)
			readParameterListTrunk(trunkList, actualValueSet);
	
	}

	/**
	 * Reads one parameter on its own: its code plus a space goes to readParams, a blank reply
	 * returns false, and otherwise the whole reply becomes its value.
	 */
	protected boolean readParameterDriverLicense(ParameterDriverLicense paramDL, boolean actualValueSet) throws Exception {
		String readP = "";
		readP+=paramDL.getCmdCode()+" ";
		
		if (readP.length() > 0) {
			String pV = readParams(readP);
			if (StringUtils.isBlank(pV))
				return false;
			
			String actualValueOld = paramDL.getActualValue();
			((ParameterDriverLicense)paramDL).setReadValue((String)pV);
			// With actualValueSet false, the read value is stored but the previous actual value is
			// put back, so the read does not change it.
			if(!actualValueSet)
				paramDL.setActualValue(actualValueOld);
			
		}
		return true;
		
	}
	
	protected boolean readParameterListTrunk(List pList, boolean actualValueSet) throws Exception {
		String readP = "";
		Map paramMapByCode = new HashMap();
		Iterator it = pList.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			Parameter param = (Parameter) o;
			
			// Packs are read through their children: each child's code is requested and mapped,
			// while the pack itself is not.
			if(param instanceof PackParameter) {
				PackParameter packParam = (PackParameter)o;
				List list = packParam.getChildParameters();
				Iterator itp = list.iterator();
				while(itp.hasNext()) {
					Parameter sp = (Parameter) itp.next();
					readP+=sp.getCmdCode()+" ";
					paramMapByCode.put(sp.getCmdCode(), sp);
				}
				continue;
			}

			String cmCode = param.getCmdCode();
			// Codes starting with GC are left out of the read request.
			if(cmCode.startsWith("GC")) continue;
			
			readP+=param.getCmdCode()+" ";
			paramMapByCode.put(param.getCmdCode(), param);
		}
		
		if(readP.length()>0){
			String pV = readParams(readP);
			if(StringUtils.isBlank(pV))
				return false;
			
			// Reply values and requested codes are paired by position: with request "A B " and
			// reply "1 2", A gets 1 and B gets 2. Values containing PARAM_NOT_DEFINED are skipped
			// and leave the parameter unchanged.
			String[] readParam = StringUtils.split(pV, " ");
			String[] readCmd = StringUtils.split(readP, " ");
			for(int i=0;i<readParam.length;i++){
				String readValue = readParam[i];
				String readCode = readCmd[i];
				if(StringUtils.indexOf(readValue, Device.PARAM_NOT_DEFINED)<0){
					Parameter param = (Parameter)paramMapByCode.get(readCode);
					String actualValueOld = param.getActualValue();
					param.setReadValue(readValue);
					if(!actualValueSet)
						param.setActualValue(actualValueOld);
				}
			}
		}
		
		return true;
	}
	protected abstract String readParams(String cmd) throws Exception ;
	
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setConfiguration(Configuration config){
		conf = config;
	}

	public void readAllParams() throws Exception{};
}
