/*
 * Base for devices that exchange parameter commands over a Connection. The connection starts as
 * ConnectionOffline and is replaced whenever setId receives a DeviceId with its connection line.
 * Writes collect the parameters to write into one command string through the subclass's
 * addParamCmd and hand it to writeParams. Reads send codes in chunks through readParams and map
 * the space-separated reply back to parameters by position. setId, open and close publish status
 * changes as DEVICE_STATUS_CHANGED property events. Equality and hashing use toString, which is
 * the DeviceId model, so deviceId must be set before either is used.
 */
package it.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Message;
import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionOffline;
import it.smart.util.ARes;
import it.smart.util.LRes;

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
	protected abstract String addParamCmd(String cmd, String writeP) throws Exception;
	protected abstract void writeParams(String paramsCodeList) throws Exception;
	protected abstract String readParams(String paramsCodeList) throws Exception;
	/**
	 * Starts offline so that calls made before setId reach a ConnectionOffline rather than null.
	 */
	private Connection connection = new ConnectionOffline();
	protected DeviceId deviceId;
	public void clearMemoryMap() {}
	public Configuration conf;
	/**
	 * Chunk limit for reads, taken from the "maxNumParRead" resource with a default of 250.
	 */
	protected int maxNumParRead=ARes.getInt("maxNumParRead",250);
	public void execMessage(Message message) throws Exception {
		getConnection().send(message.getCmd());
	}
	
	public void readAllParams() throws Exception {};
	
	public String sendReceive(String cmd) throws Exception {
		return getConnection().sendReceive(cmd);
	}
	public void send(String cmd) throws Exception {
		getConnection().send(cmd);
	}

	public Device(){
		super();
		log.debug("maxNumParRead: " + maxNumParRead);
	}
	/**
	 * Two devices are equal when their models match, whatever their connections.
	 */
	public boolean equals(Object object) {
		Device other = (Device) object;
		return other.toString().equals(this.toString());
	}
	public int hashCode() {
		return this.toString().hashCode();
	}

	public String toString(){
		return deviceId.getModel();
	}
	
	public String getNameAndConn(){
		String 	text = deviceId.getModel() + " ";
		String connectionLine = deviceId.getConnectionLine();
		// An OFFLINE line is shown as is; any other line is prefixed with the localized
		// DETECTED_ON_LABEL text.
		if (connectionLine.equals("OFFLINE")) {
			text +="[" + connectionLine + "]";	
		} else {
			text +="[" + LRes.getString("DETECTED_ON_LABEL") + " " + connectionLine + "]";	
		}
		return text;
	}
	/**
	 * Sets this id's line to OFFLINE and re-runs setId so the connection is looked up again for
	 * that line, then recurses into the siblings. A sibling whose connection is already a
	 * ConnectionOffline is skipped, which ends the recursion between mutually linked siblings.
	 */
	public void setOffline(){
		getDeviceId().setConnectionLine("OFFLINE");
		this.setId(getDeviceId());
		Iterator it = getDeviceId().getDeviceIdSiblings().iterator();
		while (it.hasNext()) {
			DeviceId _deviceId = (DeviceId) it.next();
			if (!_deviceId.getDevice().isOffline()) {
				_deviceId.getDevice().setOffline();
			}
		}
	}

	public DeviceId getDeviceId() {
		return deviceId;
	}

	public void setId(DeviceId id) {
		// Copies the mpx and museo flags from the previous id onto the new one, so replacing the
		// id keeps them.
		if (deviceId!=null){
			id.setMpx(deviceId.isMpx());
			id.setMuseo(deviceId.isMuseo());
		}
		this.deviceId=id;
		// A lookup failure is only printed; the previous connection stays and the status event
		// still fires.
		try {
			setConnection(Connection.get(id.getConnectionLine()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		firePropertyChange(Device.DEVICE_STATUS_CHANGED, null, this);
		
	}
	public Connection getConnection() {
		return connection;
	}
	
	public boolean isOffline(){
		return (getConnection() instanceof ConnectionOffline);
	}

	public void close() throws Exception {
		DeviceManagerList.get().closeConnection(getConnection());
		firePropertyChange(Device.DEVICE_STATUS_CHANGED, null, this);
	}

	public void open() throws Exception {
		if (getConnection()!=null){
			getConnection().open();
			firePropertyChange(Device.DEVICE_STATUS_CHANGED, null, this);
		}
		
	}
	public void restoreDefaultParameterList(List pList) throws Exception {
		Iterator it = pList.iterator();
		while (it.hasNext()) {
			Parameter param = (Parameter) it.next();
			param.restoreDefault();
		}
	}

	public void writeParameterList(List pList) throws Exception {
		String writeP = formatCmd(pList);
		// Nothing is sent when no parameter has a value to write.
		if (writeP.length()>0){
			writeParams(writeP);
		}
	}
	
	// ritorna una stringa di comandi di scrittura parametri inviabile al device
	protected String formatCmd(List pList) throws Exception {
		String writeP = "";
		Iterator it = pList.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			Parameter param = (Parameter) o;
			if (param.isValueToWrite()) {
				// A pack parameter appends its pre-command, then each enabled child's command
				// value, then its post-command, in that order; the pack's own command value is not
				// used.
				if (param instanceof PackParameter){
					PackParameter packParam = (PackParameter) o;
					writeP = addParamCmd(packParam.getPreCmd(), writeP);
					List list = packParam.getChildParameters();
					Iterator childIt = list.iterator();
					while (childIt.hasNext()) {
						Parameter sp = (Parameter) childIt.next();
						if (sp.isEnableState()) {
							writeP = addParamCmd(sp.getCmdValue(), writeP);
						}
					}
					writeP = addParamCmd(packParam.getPostCmd(), writeP);
				} else {
					writeP = addParamCmd(param.getCmdValue(), writeP);
				}

			}
		}
		return writeP;
	}
	
	
	public void readParameterList(List pList) throws Exception {
		readParameterList(pList, true);
	}
	public void readParameterList(List pList, boolean actualValueSet) throws Exception {
		List trunkList = new ArrayList();
		Iterator it = pList.iterator();
		while (it.hasNext()) {
			Parameter p = (Parameter) it.next();
			trunkList.add(p);
			// uso un MAX con default 250 (maxNumParRead)
			if (trunkList.size() > maxNumParRead) {
				readParameterListTrunk(trunkList, actualValueSet);
				trunkList = new ArrayList();
			}
		}
		if (trunkList.size() > 0) {
			readParameterListTrunk(trunkList, actualValueSet);
		}
	}

	/**
	 * Builds a space-separated code list and a code-to-parameter map, with pack parameters
	 * contributing their children. A later duplicate code overwrites the earlier map entry.
	 */
	protected void readParameterListTrunk(List pList, boolean actualValueSet) throws Exception {
		String readP = "";
		Map paramMapByCode = new HashMap();
		Iterator it = pList.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			Parameter param = (Parameter) o;
			if (param instanceof PackParameter){
				PackParameter packParam = (PackParameter) param;
				List list = packParam.getChildParameters();
				Iterator childIt = list.iterator();
				while (childIt.hasNext()) {
					Parameter sp = (Parameter) childIt.next();
					readP += sp.getCmdCode() + " ";
					paramMapByCode.put(sp.getCmdCode(),sp);

				}
			} else {
				String cmCode = param.getCmdCode();
				// Top-level parameters whose code starts with "GC" are left out, while pack
				// children are read whatever their code.
				if (!cmCode.startsWith("GC")){ // i parametri con codice GC non sono riletti
					readP += param.getCmdCode() + " ";
					paramMapByCode.put(param.getCmdCode(),param);
				}
			}
		}
		if (readP.length()>0){
			String pV = readParams(readP);
			// Values are paired with codes by position, so the reply must give one token per
			// requested code in request order. A value containing a space would shift every later
			// pairing.
			String readParam[] = StringUtils.split(pV, " ");
			String readCmd[] = StringUtils.split(readP, " ");
			for (int i=0;i<readParam.length;i++){
				String readValue = readParam[i];
				String readCode= readCmd[i];
				Parameter param = (Parameter) paramMapByCode.get(readCode);
				// When actualValueSet is false, the actual value saved here is put back after
				// setReadValue, so only the read value changes.
				String actualValueOld = param.getActualValue();
				param.setReadValue(readValue);
				if (!actualValueSet){
					param.setActualValue(actualValueOld);
				}
			}
		}
	}	
	
	public void setConnection(Connection connection) {
		this.connection = connection;	
	}
	public void setConfiguration(Configuration config){
		this.conf = config;
	}
}
