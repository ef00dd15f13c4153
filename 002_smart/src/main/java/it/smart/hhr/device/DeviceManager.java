/*
 * Pairs one Device with the Configuration parsed from its XML. It turns page, message and
 * single-parameter requests into reads and writes on that device, keeping each parameter's actual
 * and device values in step. Calls must follow an order: the constructor opens the device and
 * parses the configuration, readConfiguration gives it to the device and builds the TestSlot, and
 * only then do reads and writes work. getDeviceManager runs these steps and then a full read.
 * While the device is offline, reads and writes only copy values between a parameter's actual and
 * device values. A change to an interface parameter takes the device offline and closes its
 * connection.
 */
package it.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.ConfigurationFactory;
import it.smart.hhr.configuration.Message;
import it.smart.hhr.configuration.MultiParameter;
import it.smart.hhr.configuration.Page;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.TestSlot;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import it.smart.hhr.connection.Connection;
import it.smart.util.ARes;
import it.smart.util.CharsUtil;
import it.smart.util.MTime;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Extends the JGoodies binding Model, so firePropertyChange reaches the listeners registered on
 * this manager. Device events are re-fired under this manager's own property names.
 */
public class DeviceManager extends Model {

	static Category log = Category.getInstance(DeviceManager.class.getName()); 
	
	/**
	 * In the events fired from the anonymous listeners, the new value is that listener object,
	 * because `this` there refers to the listener. close and propertyDeviceStatusChange pass the
	 * manager itself.
	 */
	public static final String PROPERTY_DEVICE_STATUS_CHANGE = "PROPERTY_DEVICE_STATUS_CHANGE";
	public static final String PROPERTY_DEVICE_CLOSE          = "PROPERTY_DEVICE_CLOSE";
	public static final String PROPERTY_DEVICE_MUSEO_SERVICE_MODE = "DEVICE_MUSEO_SERVICE_MODE";
	
	private Device device;
	private String xml;
	private Configuration conf;
	/**
	 * Stays null until readConfiguration runs.
	 */
	private TestSlot testSlot;
	
	/**
	 * Created once and reused, so setDevice can detach it from the previous device before
	 * attaching it to the next one.
	 */
	PropertyChangeListener deviceStatusListener;
	
	/**
	 * Exceptions from open or from parsing are printed and swallowed, so a failed parse leaves
	 * conf null. Later reads and writes depend on conf.
	 */
	public DeviceManager(Device _device, String _xml) 
	{
		// Runs before open, so the status listener is already attached when the connection comes
		// up.
		setDevice(_device);
		xml = _xml;
		
		try {
			// per forzare la connessione
			_device.open();

			device.addPropertyChangeListener("DEVICE_STATUS_CHANGED", new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, this);
				}
				
			});

			// The choice is made once, from the device type at construction. A device set later
			// through setDevice gets no service-mode forwarding.
			if (isMuseo()) {
				device.addPropertyChangeListener(Device.DEVICE_MUSEO_SERVICE_MODE, new PropertyChangeListener() {

					public void propertyChange(PropertyChangeEvent evt) {
						firePropertyChange(PROPERTY_DEVICE_MUSEO_SERVICE_MODE, null, this);
					}
					
				});
			}
			
			conf = ConfigurationFactory.elabConfig(xml);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * _device must not be null, because the listener is attached to it without a check.
	 */
	public void setDevice(final Device _device) {

		// Remove listener from old device
		if (device != null && deviceStatusListener != null) {
			device.removePropertyChangeListener(deviceStatusListener);
		}
		
		if (deviceStatusListener == null) {
			deviceStatusListener = new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, this);
				}
				
			};
		}
		
		device = _device;
		
		device.addPropertyChangeListener("DEVICE_STATUS_CHANGED", deviceStatusListener);

	}

	/**
	 * Both the device and the TestSlot are built from the same conf, so later changes through
	 * setConfVS need this call again to reach them.
	 */
	public void readConfiguration() throws Exception {
		device.setConfiguration(conf);
		testSlot = new TestSlot(conf);
	}

	public TestSlot getTestSlot() {
		return testSlot;
	}
	
	/**
	 * Online, the filtered list is written and may trigger a delayed read-back. Offline, or with
	 * read-back disabled, each SimpleParameter's actual value is copied into its device value. In
	 * that case one full readBack runs if any written parameter is flagged for it.
	 */
	public void writeParameterList(List pList) throws Exception {

		List pList2 = new ArrayList();		
		
		if (! device.isOffline()) {
			
			// Checked before the write, on the list as requested, because the write itself could
			// change the pending state.
			boolean connChange = isConnectionChange(pList);
			
			pList2 = conf.filterParameterList(pList);
			device.writeParameterList(pList2);

			// setOffline makes device.isOffline true. So after a connection change the immediate
			// read-back below is skipped and the offline branch runs instead.
			if (connChange) {
				setOffline();
			}
		}
		
		// Read Back
		boolean writeReadBack = ARes.getBoolean("writeReadBack");
		boolean readBack = false;
		if (! device.isOffline()  && writeReadBack) {
			// Waits 1250 ms unless readSleep is configured, giving the device time before the
			// written values are read again.
			int readSleep = ARes.getInt("readSleep", 1250);
			log.debug("readSleep: "+readSleep);
			Thread.sleep(readSleep);
			// Reads only the filtered list that was actually written.
			readParameterList(pList2);
		}
		else {
			// chiedo se c'e' readBack da eseguire piu' avanti.
			for(Iterator iterator = pList.iterator(); iterator.hasNext();) {
				Object o = iterator.next();
				if (o instanceof SimpleParameter) {
					SimpleParameter param = (SimpleParameter)o;
					param.setDeviceValue(param.getActualValue());
					if (param.isReadBack()) {
						readBack = true;
					}
				}
			}
		}
		
		if (readBack) {
			readBack();
		}
		
	}
	
	/**
	 * Returns false as soon as any configured parameter still has a value to write. An empty
	 * parameter list returns true.
	 */
	public boolean isOkToClose() {
		
		List pList = conf.getParameterList();		
		List pList2 = new ArrayList();		
		
		pList2 = conf.filterParameterList(pList);
		
		for(Iterator iterator = pList.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			Parameter param = (Parameter)o;
			if ( param.isValueToWrite()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The check has two passes. The first finds an interface parameter whose device value is not
	 * its default, since the message restores defaults. If none is found, the second compares
	 * every value the message sets with the current device value. Example: the message sets a
	 * parameter to "1" while its device value is "0", so the method returns true.
	 */
	public boolean isConnectionChangeOnMessage(Message message) {
		
		List pList = getParameterMessage(message);
		
		if (isOffline()) return false;

		boolean ret = false;
		
		for(Iterator iterator = pList.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			if (!(o instanceof Parameter)) continue;
			Parameter p = (Parameter)o;
			if (p.isInterfaceParam()) {
				if (p.isDeviceValueNotDefault()) {
					ret = true;
					break;
				}
			}
		}
		
		if (!ret) {
			// NON HO TROVATO PARAMETRI DI INTERFACCIA CAMBIATI TRA LISTA PAR.
			// confronto i valori attuali dei parametri con quelli impostati nel messaggio.
			Map setValueMap = message.getParameterSetValueMap();
			for(Iterator iterator = setValueMap.keySet().iterator(); iterator.hasNext();) {
				String name = (String)iterator.next();
				String value = (String)setValueMap.get(name);
				Parameter param = conf.getParameterByName(name);
				
				if (!param.getDeviceValue().equals(value)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;	
	}
	
	
	
	public boolean isConnectionChange() {
		return isConnectionChange(conf.getParameterList());
	}
	
	public boolean isConnectionChange(Page page) {
		return isConnectionChange(page.getContents());
	}
	
	/**
	 * Returns false when offline or for a Museo device. Otherwise it returns true on the first
	 * Parameter that is both pending a write and an interface parameter. List entries that are not
	 * Parameters are skipped.
	 */
	public boolean isConnectionChange(List pList) {

		if (isOffline()) return false;

		if (isMuseo()) return false;   // in MUSEO per ora non esiste connextion change.
		
		boolean ret = false;
		
		for(Iterator iterator = pList.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			if (!(o instanceof Parameter)) continue;
			Parameter p = (Parameter)o;
			if (p.isValueToWrite() && p.isInterfaceParam()) {
				ret = true;
				break;
			}	
		}
		
		return ret;
	}
	
	public void writeAllParam() throws Exception {
		List pList = conf.getParameterList();
		writeParameterList(pList);
	}
	
	public void writePage(Page page) throws Exception {
		List pList = page.getContents();
		writeParameterList(pList);
	}
	

	/**
	 * Wraps a single parameter, so it follows the same offline and read-back rules as a full
	 * write.
	 */
	public void writeVSParameter(SimpleParameter parameter) throws Exception {
		List pList = new ArrayList();
		pList.add(parameter);
		writeParameterList(pList);
	}
	
	public void readParameterList(List pList) throws Exception {
		readParameterList(pList, true);
	}
	
	/**
	 * supendTest stays true for the whole read and is cleared in finally, even when the device
	 * throws. Offline, the device value is copied back into the actual value, mirroring the
	 * offline branch of writeParameterList.
	 */
	public void readParameterList(List pList, boolean actualValueSet) throws Exception {
		try {
			conf.supendTest = true;
			if (! device.isOffline()) {
				List pList2 = conf.filterParameterList(pList);
				device.readParameterList(pList2, actualValueSet);
			}
			else {
				// l'unica cosa che faccio e' fare una copia di devicevalue in actualvalue.
				for(Iterator iterator = pList.iterator(); iterator.hasNext();) {
					Object o = iterator.next();
					if (o instanceof SimpleParameter) {
						SimpleParameter param = (SimpleParameter)o;
						param.setActualValue(param.getDeviceValue());
					}
				}
			}
		}
		finally {
			conf.supendTest = false;
		}
	}
	
	public void readPage(Page page) throws Exception {
		List pList = page.getContents();
		readParameterList(pList);
	}
	
	public void readAllParam() throws Exception {
		readAllParam(true);
	}
	
	public void readAllParam(boolean actualValueSet) throws Exception {
		// Clears the device memory map before the full list is read.
		device.clearMemoryMap();
		List pList = conf.getParameterList();
		readParameterList(pList, actualValueSet);
	}

	public void readParamValue(Parameter param) throws Exception {
		List pList = new ArrayList();
		pList.add(param);
		readParameterList(pList);
	}

	public void readParamValueByName(String name) throws Exception {
		Parameter param = conf.getParameterByName(name);
		readParamValue(param);
	}
	
	
	public void readCommandParameter() throws Exception {
		// Copies the type-5 list, so the read works on a list separate from the one conf holds.
		List list = new ArrayList(conf.getParameterListByParamType(5));
		readParameterList(list);
	}
	
	
	/**
	 * The names "*" and "I" are wildcards. "*" adds every configured parameter and stops scanning
	 * further names. "I" adds all interface parameters, and any other name adds that parameter.
	 * The excluded names are then removed, and List.remove drops only the first occurrence of
	 * each. Example: names ["I", "A"], where A is an interface parameter, put A in the list twice,
	 * and excluding A leaves one copy.
	 */
	private List getParameterMessage(Message message) {
		
		List paramsName = message.getParameterSetDeafultNames();
		
		List pList = new ArrayList();
		
		for(Iterator iterator = paramsName.iterator(); iterator.hasNext();) {
			String paramName =  (String)iterator.next();
			if (paramName.equals("*")) {
				pList.addAll(conf.getParameterList());
				break;
			}
			else if (paramName.equals("I")) {
				List list = conf.getParameterList();
				for(Iterator iterator2 = list.iterator(); iterator2.hasNext();) {
					Parameter elem = (Parameter)iterator2.next();
					if (elem.isInterfaceParam()) {
						pList.add(elem);
					}
				}
			}
			else {
				Parameter param = conf.getParameterByName(paramName);
				pList.add(param);
			}
		}
		
		
		List paramsNameExclude = message.getExludeParameterSetDefaultNamesList();
		
		for(Iterator iterator = paramsNameExclude.iterator(); iterator.hasNext();) {
			String paramName =  (String)iterator.next();
			Parameter param = conf.getParameterByName(paramName);
			pList.remove(param);
		}
		
		return pList;
	}

	/**
	 * A name with no matching message is ignored without error.
	 */
	public void execMessage(String messageName) throws Exception {
		
		Message message = conf.getMessage(messageName);
		if (message != null) {
			execMessage(message);
		}
	}
	
	/**
	 * The order of steps matters. The connection change is measured before any value moves. The
	 * message is sent only when online, but defaults are restored either way. The message's own
	 * set values then overwrite both the actual and device values. The read-back runs while still
	 * connected, and going offline comes last.
	 */
	public void execMessage(Message message) throws Exception {

		MTime.resetmTime();

		conf.supendTest = true;
		try {
			
			// Evaluated before restoreDefaultParameterList, because it compares against device
			// values that the restore would overwrite.
			boolean connChange = isConnectionChangeOnMessage(message);
			
			if (! device.isOffline()) {
				MTime.mTime("start rx tx");
				device.execMessage(message);
				MTime.mTime("end rx tx");
			}
			
			List pList = getParameterMessage(message);
			
			List pList2 = conf.filterParameterList(pList);
			
			device.restoreDefaultParameterList(pList2);
			
			// i parametri impostati dal messaggio vanno applicati
			// sia che siano compresi tra quelli da ripristinare sia che no.
			Map setValueMap = message.getParameterSetValueMap();
			
			for(Iterator iterator = setValueMap.keySet().iterator(); iterator.hasNext();) {
				String name = (String)iterator.next();
				String value = (String)setValueMap.get(name);
				Parameter param = conf.getParameterByName(name);
				param.setActualValue(value);
				param.setDeviceValue(value);
			}
			
			if (message.isReadBack()) {
				readBack();
			}
			
			if (connChange) {
				setOffline();
			}
			
		}
		finally {
			conf.supendTest = false;
		}
		
		// Skipped when an exception leaves the try block. supendTest is still reset by the finally
		// block.
		MTime.mTime("end execMessage");
		
	}
	
	/**
	 * @return Returns the device.
	 */
	public Device getDevice() {
		return device;
	}
	
	public void readBack() throws Exception {
		// The device's full read comes first. The type-5 command parameters are then read again
		// through readParameterList.
		device.readAllParams();
		readCommandParameter();
	}

	
	public void setOffline() {
		// The connection is taken before the device goes offline, so the same connection is handed
		// to DeviceManagerList to be closed.
		Connection connection = getConnection();		
		getDevice().setOffline();
		DeviceManagerList.get().closeConnection(connection);
	}
	
	public DeviceId getDeviceId() {
		return device.getDeviceId();
	}
	
	/**
	 * The new id receives the current id's XML, so conf is not parsed again. open then reconnects
	 * and fires a status change.
	 */
	public void setDeviceId(DeviceId deviceId) {
		// collezionare xml dal precedente
		deviceId.setXml(getDeviceId().getXml());
		device.setId(deviceId);
		open();
	}
	
	/**
	 * The device is closed first, then every sibling link is cleared on both sides, iterating over
	 * a copy of the sibling list. The status and close events fire next, followed by the ule
	 * parameter reset. If device.close throws, none of the later steps run.
	 */
	public void close() {
		
		try {
			device.close();

			// stacco tutti i siblings
			List siblings = new ArrayList(getDeviceId().getDeviceIdSiblings());
			for(Iterator iterator = siblings.iterator(); iterator.hasNext();) {
				DeviceId elem = (DeviceId)iterator.next();
				elem.clearDeviceSiblings();
			}
			getDeviceId().clearDeviceSiblings();
			
			firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, this);
			firePropertyChange(PROPERTY_DEVICE_CLOSE, null, this);
			conf.resetListUleParameter();
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		
	}
	public void open() {
		
		try {
			device.open();
			
			firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void propertyDeviceStatusChange() {
		firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, this);
	}
	
	public boolean isOffline() {
		return device.isOffline();
	}
	
	public Connection getConnection() {
		return device.getConnection();
	}
	
	/**
	 * For a Museo device, conf.ule is refreshed from the device on every call.
	 */
	public Configuration getConf() {
		if (isMuseo()) conf.ule = getUle();
		return conf;
	}
	
	public boolean isMuseo2D() {
		return isMuseo() && conf.museo2D;
	}
	
	public String getXml() {
		return getDeviceId().getXml();
	}

	public String getXmlRW() {
		return getDeviceId().getXmlRW();
	}
	
	public void setXmlRW(String xml) {
		getDeviceId().setXmlRW(xml);
		propertyDeviceStatusChange();
	}
	
	/**
	 * Only replaces conf. The device and testSlot keep what readConfiguration last gave them.
	 */
	public void setConfVS(Configuration confVS) {
		conf = confVS;
	}  
	
	
	// servono dei PageManager
	private List pageManagerList = new ArrayList();

	/**
	 * Torna un pageManager associato al DeviceManager.
	 */
	public PageManager getPageManager(Page rootPage) {
		// A new PageManager is created on each call, even for the same root page.
		PageManager pg = new PageManager(rootPage, this); 
		pageManagerList.add(pg);
		return pg;
	}

	public void setParameterSelected(Parameter param) {
		for(Iterator iterator = pageManagerList.iterator(); iterator.hasNext();) {
			PageManager pg = (PageManager)iterator.next();
			pg.setParameterSelected(param);
		}
	}
	
	// Torna un DeviceManager passando la connection line
	public static DeviceManager getDeviceManager(String connectionLine) throws Exception {
		
		// The connection line is opened and its identification read. From it the DeviceId, XML and
		// Device are built, then configured and fully read, so the returned manager already holds
		// current values.
		Connection connection = Connection.get(connectionLine);
		String id = Connection.readIdentification(connection);
		
		DeviceId deviceId = new DeviceId(id);
		deviceId.setConnectionLine(connectionLine);
		
		String xml = deviceId.getXml();
		
		Device device = deviceId.getDevice();
		
			DeviceManager vsdm = new DeviceManager(device, xml);

		vsdm.readConfiguration();
		vsdm.readAllParam();
		
		return vsdm;
	}
	
	public boolean terminal2D() {
		// True only for a USB connection to a non-linear model.
		boolean ok = getConnection().isUSB() && !getDeviceId().isLinear();   
		return ok;
	}
	// l'immagine si vede per tutti i modelli non lineari
	public boolean viewImage2D() {
		boolean ok = !getDeviceId().isLinear();   
		return ok;
	}
	
	@Override
	public String toString() {
		return getDeviceId().getNameAndConnection();
	}
	
	// formato data per il cfgReport
	protected static SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Output is a header of the device id and today's date, then a "Title:" line whenever the page
     * title changes, then one line per parameter. Example: "Id 01/02/24", "Setup:", "\tMode: ON
     * [1]", each line ending with CRLF.
     */
    public String getCfgReport() {
    	StringBuffer sb = new StringBuffer(150);
    	sb.append(getDeviceId().toString());
    	
    	sb.append(" ");
    	sb.append(sdf.format(new Date()));
    	
    	sb.append("\r\n");
    	List list = getParameterPages();
    	
    	String pageTitle = "";
    	
    	for(Iterator iterator = list.iterator(); iterator.hasNext();) {
			SimpleParameter p = (SimpleParameter)iterator.next();
			
			// The header is written only when a parameter's page differs from the previous one, so
			// a title that reappears later is printed again.
			if (!pageTitle.equals(p.pageTitle)) {
				sb.append(p.pageTitle);
				sb.append(":\r\n");
				pageTitle = p.pageTitle;
			}
			 
			sb.append(getParamReport(p));
		}
    	return sb.toString();
    }

    private List getParameterPages() {
    	List list = new ArrayList();
    	// Starts from the root page's child pages, so parameters held directly by the root page
    	// are left out.
    	for(Iterator iterator = conf.rootPage.pages.iterator(); iterator.hasNext();) {
			Page page = (Page)iterator.next();
			addParamPage(list, page);
		}
    	return list;
    }
    
    /**
     * Collects, depth first, the enabled parameters whose actual value differs from the default
     * and tags each with its page title. A child of a MultiParameter adds all the children of its
     * parent, once, when the parent qualifies.
     */
    private void addParamPage(List list, Page page) {
    	for(Iterator iterator = page.getContents().iterator(); iterator.hasNext();) {
			Object elem = iterator.next();
			// Tested before ParameterADV, so an element that is also a ParameterADV takes this
			// branch.
			if (elem instanceof ParameterADVMuseo) {
				ParameterADVMuseo adv = (ParameterADVMuseo)elem;
				for(Iterator internalIterator = adv.getInternalParam().iterator(); internalIterator.hasNext();) {
					SimpleParameter pi = (SimpleParameter)internalIterator.next();
					if (pi.isEnableState() && pi.isActualValueNotDefault()) {
						pi.pageTitle = page.getTitle();				
						list.add(pi);
					}
				}
				
				
			}
			else if (elem instanceof ParameterADV) {
				ParameterADV adv = (ParameterADV)elem;
				for(Iterator internalIterator = adv.getInternalParam().iterator(); internalIterator.hasNext();) {
					SimpleParameter pi = (SimpleParameter)internalIterator.next();
					if (pi.isEnableState() && pi.isActualValueNotDefault()) {
						pi.pageTitle = page.getTitle();				
						list.add(pi);
					}
				}
			}
			else if (elem instanceof SimpleParameter) {
				SimpleParameter param = (SimpleParameter)elem;
				
				if (param.hasParent() && param.getParent() instanceof MultiParameter) {
					MultiParameter mp = (MultiParameter)param.getParent();
					// All children are added without checking their own enable or default state.
					// Later siblings then find themselves already in the list and add nothing.
					if (mp.isEnableState() && mp.isActualValueNotDefault() && !list.contains(param)) {
						for(Iterator childIterator = mp.getChildParameters().iterator();childIterator.hasNext();) {
							Parameter p = (Parameter)childIterator.next();
							p.pageTitle = page.getTitle();				
							list.add(p);
						}
					}
				}
				else {
					if (param.isEnableState() && param.isActualValueNotDefault()) {
						param.pageTitle = page.getTitle();				
						list.add(param);
					}
				}
			}
		}
    	
    	// Subpages are visited after the page's own contents, so a parent page's parameters come
    	// before its children's.
    	for(Iterator iterator = page.pages.iterator(); iterator.hasNext();) {
			Page page2 = (Page)iterator.next();
			addParamPage(list, page2);
    	}
    }
    
    /**
     * Produces "\tName: view" and appends " [cmd]" only when a command value exists. It must still
     * differ from the printable view after the same conversion and after every "null" substring is
     * removed. Example: view "ON" and command "1" give "\tName: ON [1]".
     */
    private StringBuffer getParamReport(SimpleParameter param) {
    	StringBuffer sb = new StringBuffer(150);
    	
    	sb.append("\t");
    	
    	sb.append(param.getNameLang());
    	 
    	sb.append(": ");
    	
    	ViewValue vv = param.getActualViewValue();
    	String view = vv.getView();
    	
    	// conversione caratteri per il Museo
    	String viewValue = CharsUtil.get(param.museo).getPrintableString(view); 
    	    	
    	sb.append(viewValue);
    	
    	String cmd = param.getCmdValue();
    	if (cmd != null) {
    		
    		cmd = CharsUtil.get(param.museo).getPrintableString(cmd); 
        	cmd = StringUtils.replace(cmd, "null", "");
        	
        	if (!cmd.equals(viewValue)) {
        		sb.append(" [");
        		sb.append(cmd);
        		sb.append("]");
        	}
    	}
    	sb.append("\r\n");
    	return sb;    	
    }
    
	public boolean isMuseo() {
		// Based on the current device's runtime type. The getters below return false or "" for
		// other devices, and setUle then does nothing.
		return device instanceof DeviceMuseo;
	}
    
    public boolean isServiceMode() {
    	if (isMuseo()) {
    		DeviceMuseo deviceMuseo = (DeviceMuseo) device;
    		return deviceMuseo.isServiceMode();
    	}
    	return false;
    }
    public String getUle() {
    	if (isMuseo()) {
    		return ((DeviceMuseo) device).getUle();
    	}
    	return "";
    }
    
    public void setUle(String _ule) {
    	if (isMuseo()) {
    		((DeviceMuseo) device).setUle(_ule);
    	}
    }
	
	
}
