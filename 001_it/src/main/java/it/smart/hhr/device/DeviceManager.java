/*
 * Wraps one Device with its parsed Configuration and re-fires the device's status events as its
 * own, so GUI code can observe a single manager. The constructor opens the device, and
 * readConfiguration must then run before any read, write or message method, since they all use
 * conf. Reads, writes and messages reach the hardware only while the device is online. Otherwise
 * they copy values between each parameter's actual and device fields. When a write or message
 * changes an interface parameter, the device is set offline and its connection is passed to
 * DeviceManagerList for closing. conf.supendTest is raised during reads and message execution and
 * cleared in finally blocks.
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

public class DeviceManager extends Model{
	static Category log = Category.getInstance(DeviceManager.class.getName());
	public static final String PROPERTY_DEVICE_STATUS_CHANGE = "PROPERTY_DEVICE_STATUS_CHANGE";
	public static final String PROPERTY_DEVICE_CLOSE = "PROPERTY_DEVICE_CLOSE";
	public static final String PROPERTY_DEVICE_MUSEO_SERVICE_MODE = "DEVICE_MUSEO_SERVICE_MODE";
	private Device device;
	private String xml;
	private Configuration conf;
	private TestSlot testSlot;
	/**
	 * Kept in a field so setDevice can detach this exact instance from the old device before
	 * attaching it to the new one.
	 */
	PropertyChangeListener deviceStatusListener;
	
	/**
	 * Exceptions from opening the device or registering listeners are printed and swallowed, so
	 * the manager is still built around a device that may not be open.
	 */
	public DeviceManager(Device _device,String _xml){
		setDevice(_device);
		xml=_xml;
		try {
			_device.open();
			device.addPropertyChangeListener("DEVICE_STATUS_CHANGED",new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt) {
					firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
				}
			});
			
			// Decided once, here: service-mode events are relayed only when the device is a
			// DeviceMuseo at construction time.
			if(isMuseo()){
				device.addPropertyChangeListener(Device.DEVICE_MUSEO_SERVICE_MODE,new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent evt) {
						firePropertyChange(PROPERTY_DEVICE_MUSEO_SERVICE_MODE, null,this);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setDevice(Device _device) {
		if(device!=null){
			if(deviceStatusListener!=null)
				device.removePropertyChangeListener(deviceStatusListener);
		}
		if(deviceStatusListener==null){
				deviceStatusListener=new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent evt) {
						firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
					}
				};
		}
		device=_device;
		device.addPropertyChangeListener("DEVICE_STATUS_CHANGED",deviceStatusListener);
	}

	/**
	 * Parses the xml given at construction, hands the result to the device and builds the TestSlot
	 * from it; conf stays null until this runs.
	 */
	public void readConfiguration() throws Exception{
		conf=ConfigurationFactory.elabConfig(xml);
		device.setConfiguration(conf);
		testSlot=new TestSlot(conf);
	}
	
	public TestSlot getTestSlot(){
		return testSlot;
	}
	
	/**
	 * The connection check runs on the full list before the write, so it sees the values still
	 * pending. If an interface parameter was pending, the device is taken offline right after the
	 * write.
	 */
	public void writeParameterList(List pList)throws Exception{
		List pList2=new ArrayList();
		if(!device.isOffline()){
			boolean connChange=isConnectionChange(pList);
			pList2=conf.filterParameterList(pList);
			device.writeParameterList(pList2);		
			if(connChange)
				setOffline();
		}

		// Read-back happens only if the device is still online after any setOffline above and the
		// writeReadBack resource is true; it waits readSleep ms (default 1250) and then reads back
		// the same filtered list.
		boolean writeReadBack=ARes.getBoolean("writeReadBack");
		boolean readBack=false;
		if((!device.isOffline())&&writeReadBack){
			int readSleep=ARes.getInt("readSleep",1250);
			log.debug("readSleep: "+readSleep);
			Thread.sleep(readSleep);
			readParameterList(pList2);
		}else{
			// Without read-back, each SimpleParameter is marked written by copying its actual
			// value into its device value. One parameter with the readBack flag is enough to
			// trigger a full readBack afterwards.
			for (Iterator it = pList.iterator(); it.hasNext();) {
				Object o = it.next();
				if(o instanceof SimpleParameter){
					SimpleParameter param=(SimpleParameter)o;
					param.setDeviceValue(param.getActualValue());
					if(param.isReadBack())
						readBack=true;
				}
			}
		}
		if(readBack)
			readBack();
	}
	
	/**
	 * True only when no parameter in the whole configuration still has a value pending; every
	 * element must be a Parameter or the cast throws.
	 */
	public boolean isOkToClose(){
		List pList = conf.getParameterList();
		List pList2=new ArrayList();
		pList2=conf.filterParameterList(pList);
		
		for (Iterator it = pList.iterator(); it.hasNext();) {
			Object o = it.next();
			Parameter param=(Parameter)o;
			if(param.isValueToWrite())
				return false;
		}
		return true;
	}
	
	/**
	 * Predicts whether executing the message will alter the connection. This is true if a
	 * parameter the message restores is an interface parameter whose device value is not its
	 * default, or if any explicitly set value differs from the current device value. The second
	 * check covers all parameters, not only interface ones.
	 */
	public boolean isConnectionChangeOnMessage(Message message){
		List pList=getParameterMessage(message);

		if(isOffline())
			return false;

		boolean ret=false;
		for (Iterator it = pList.iterator(); it.hasNext();) {
			Object o = it.next();
			if(!(o instanceof Parameter))
				continue;
			Parameter p=(Parameter)o;
			if(p.isInterfaceParam()&&(p.isDeviceValueNotDefault())){
				ret=true;
				break;
			}
		}

		if(!ret){
			Map setValueMap =message.getParameterSetValueMap();
			for (Iterator it = setValueMap.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				String value=(String)setValueMap.get(name);
				Parameter param=conf.getParameterByName(name);
				if(!param.getDeviceValue().equals(value)){
					ret=true;
					break;
				}
			}
		}

		
		return ret;
	}
	
	public boolean isConnectionChange(){
		return isConnectionChange(conf.getParameterList());
	}
	
	public boolean isConnectionChange(Page page){
		return isConnectionChange(page.getContents());
	}
	
	/**
	 * Offline and Museo devices always report false, so writes to them never trigger setOffline.
	 * Entries that are not Parameters, such as other page contents, are skipped.
	 */
	public boolean isConnectionChange(List pList){
		if(isOffline())
			return false;
		if(isMuseo())
			return false;

		boolean ret=false;
		for (Iterator it = pList.iterator(); it.hasNext();) {
			Object o = it.next();
			if(!(o instanceof Parameter))
				continue;
			Parameter p=(Parameter)o;
			if(p.isValueToWrite()&&p.isInterfaceParam()){
				ret=true;
				break;
			}
		}
		return ret;
	}
	
	public void writeAllParam()throws Exception{
		List pList = conf.getParameterList();
		writeParameterList(pList);
	}

	public void writePage(Page page)throws Exception{
		List pList = page.getContents();
		writeParameterList(pList);
	}
	
	public void writeVSParameter(SimpleParameter parameter)throws Exception{
		List pList =new ArrayList();
		pList.add(parameter);
		writeParameterList(pList);
		
	}
	
	public void readParameterList(List pList)throws Exception{
		readParameterList(pList,true);
	}		
	
	/**
	 * Online, only the filtered list is read and actualValueSet is passed through to the device.
	 * Offline, actualValueSet is ignored and each SimpleParameter's actual value is reset to its
	 * last device value. supendTest is cleared in finally even when the read throws.
	 */
	public void readParameterList(List pList,boolean actualValueSet)throws Exception{
		try{
			conf.supendTest=true;
			if(!device.isOffline()){
				List pList2=new ArrayList();
				pList2=conf.filterParameterList(pList);
				device.readParameterList(pList2,actualValueSet);
			}else{
				for (Iterator it = pList.iterator(); it.hasNext();) {
					Object o = it.next();
					if(o instanceof SimpleParameter){
						SimpleParameter param=(SimpleParameter)o;
						param.setActualValue(param.getDeviceValue());
					}
				}
			}
		}finally{
			conf.supendTest=false;
		}
	}	

	public void readPage(Page page)throws Exception{
		List pList = page.getContents();
		readParameterList(pList);
	}
	
	public void readAllParam()throws Exception{
		readAllParam(true);
	}
	public void readAllParam(boolean actualValueSet)throws Exception{
		// The device memory map is cleared before the whole parameter list is read.
		device.clearMemoryMap();
		List pList = conf.getParameterList();
		readParameterList(pList,actualValueSet);
	}
	
	public void readParamValue(Parameter param)throws Exception{
		List pList = new ArrayList();
		pList.add(param);
		readParameterList(pList);
	}

	public void readParamValueByName(String name)throws Exception{
		Parameter param=conf.getParameterByName(name);
		readParamValue(param);
	}
	
	public void readCommandParameter()throws Exception{

		// parameter type 5: command parameters
		List list=new ArrayList(conf.getParameterListByParamType(5));
		readParameterList(list);

	}
	
	/**
	 * Builds the list of parameters a message restores to defaults. "*" adds every parameter and
	 * stops reading further names, "I" adds every interface parameter, and any other name is
	 * looked up singly. Excluded names are then removed. Example: names ["*"] with exclude ["A"]
	 * give all parameters but A. A parameter added twice, via "I" and by name, loses only one copy
	 * on exclusion, because List.remove drops the first match.
	 */
	private List getParameterMessage(Message message){
		List paramsName=message.getParameterSetDeafultNames();
		List pList=new ArrayList();
		for (Iterator it = paramsName.iterator(); it.hasNext();) {
			String paramName = (String) it.next();
			if(paramName.equals("*")){
				pList.addAll(conf.getParameterList());
				break;
			}else if(paramName.equals("I")){
				List list=conf.getParameterList();
				for (Iterator it2 = list.iterator(); it2.hasNext();) {
					Parameter elem = (Parameter) it2.next();
					if(elem.isInterfaceParam())
						pList.add(elem);
				}
			}else{			
				Parameter param=conf.getParameterByName(paramName);
				pList.add(param);
			}
		}
		
		List paramsNameExclude=message.getExludeParameterSetDefaultNamesList();
		for (Iterator it = paramsNameExclude.iterator(); it.hasNext();) {
			String paramName = (String) it.next();
			Parameter param=conf.getParameterByName(paramName);
			pList.remove(param);
		}
		return pList;
	}
	
	public void execMessage(String messageName)throws Exception{
		Message message=conf.getMessage(messageName);
		if(message!=null)
			execMessage(message);
	}
	
	/**
	 * The connection-change test must run before the set values below overwrite device values,
	 * since it compares against them. Defaults and set values are applied to the local model
	 * whether or not the device is online. setOffline comes last, after any readBack. The final
	 * timing mark is skipped if an exception escapes.
	 */
	public void execMessage(Message message)throws Exception{
		MTime.resetmTime();
		conf.supendTest=true;
		try{
			boolean connChange=isConnectionChangeOnMessage(message);
			if(!device.isOffline()){
				MTime.mTime("start rx tx");
				device.execMessage(message);
				MTime.mTime("end rx tx");
			}

			List pList=getParameterMessage(message);
			
			List pList2=conf.filterParameterList(pList);
			device.restoreDefaultParameterList(pList2);
			
			Map setValueMap =message.getParameterSetValueMap();
			for (Iterator it = setValueMap.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				String value=(String)setValueMap.get(name);
				Parameter param=conf.getParameterByName(name);
				param.setActualValue(value);
				param.setDeviceValue(value);
			}
			
			if(message.isReadBack())
				readBack();
			
			if(connChange)
				setOffline();
			
		}finally{
			conf.supendTest=false;
		}
		MTime.mTime("end execMessage");
	}
	
	public Device getDevice() {
		return device;
	}

	public void readBack()throws Exception{
		device.readAllParams();
		readCommandParameter();
	}
	
	/**
	 * The connection is captured first and handed to closeConnection, which closes it only if no
	 * registered manager still uses its port.
	 */
	public void setOffline(){
		Connection connection=getConnection();
		getDevice().setOffline();
		DeviceManagerList.get().closeConnection(connection);
	}

	public DeviceId getDeviceId(){
		return device.getDeviceId();
	}
	
	/**
	 * The new id inherits the current id's xml before it replaces the device id; the device is
	 * then reopened.
	 */
	public void setDeviceId(DeviceId deviceId){
		deviceId.setXml(getDeviceId().getXml());
		device.setId(deviceId);
		open();
	}
	
	/**
	 * Walks a copy of the sibling list, so the loop is unaffected if clearing a sibling edits this
	 * id's list. Any failure is printed and swallowed.
	 */
	public void close(){
		try{
			device.close();
			List l=new ArrayList(getDeviceId().getDeviceIdSiblings());
			for (Iterator it = l.iterator(); it.hasNext();) {
				DeviceId elem = (DeviceId) it.next();
				elem.clearDeviceSiblings();
			}
			getDeviceId().clearDeviceSiblings();

			firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
			firePropertyChange(PROPERTY_DEVICE_CLOSE, null,this);
			conf.resetListUleParameter();
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	public void open(){
		try {
		device.open();
		firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
		} catch (Exception ex) {
		ex.printStackTrace();
		}
	}
		
	public void propertyDeviceStatusChange(){
		firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
	}
	
	public boolean isOffline(){
		return device.isOffline();
	}
	
	public Connection getConnection(){
		return device.getConnection();
	}
	
	public Configuration getConf() {
		return conf;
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

	public void setConfVS(Configuration confVS) {
		conf = confVS;
	}

	/**
	 * Every PageManager handed out stays here, so selection changes reach all of them; entries are
	 * never removed.
	 */
	private List pageManagerList = new ArrayList();
	public PageManager getPageManager(Page rootPage){
		PageManager pg=new PageManager(rootPage,this);
		pageManagerList.add(pg);
		return pg;
	}

	public void setParameterSelected(Parameter param){
		for (Iterator it = pageManagerList.iterator(); it.hasNext();) {
			PageManager pg = (PageManager) it.next();
			pg.setParameterSelected(param);
		}
	}

	/**
	 * Builds a ready manager from a connection line. It reads the device identification, takes the
	 * xml and device from the resulting DeviceId, and then opens, configures and fully reads the
	 * device. The manager is not registered in DeviceManagerList.
	 */
	public static DeviceManager  getDeviceManager(String connectionLine)throws Exception{
		Connection connection=Connection.get(connectionLine);
		String id=Connection.readIdentification(connection);
		DeviceId deviceId=new DeviceId(id);
		deviceId.setConnectionLine(connectionLine);
		String xml=deviceId.getXml();
		Device device=deviceId.getDevice();
		DeviceManager vsdm=new DeviceManager(device,xml);
		vsdm.readConfiguration();
		vsdm.readAllParam();
		return vsdm;
	}

	/**
	 * True only for a USB connection to a device whose id is not linear.
	 */
	public boolean terminal2D(){
		boolean ok=getConnection().isUSB()&&(!getDeviceId().isLinear());
		return ok;
	}
	
	public boolean  viewImage2D(){
		boolean ok=!getDeviceId().isLinear();
		return ok;
	}
	
	@Override
	public String toString(){
		return getDeviceId().getNameAndConnection();
	}

	/**
	 * Short date style of the default locale; the cast relies on getDateInstance returning a
	 * SimpleDateFormat.
	 */
	protected static SimpleDateFormat sdf =
		(SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);

	/**
	 * Report of a header with the device id and today's date, then one line per enabled
	 * non-default parameter, all ending in CRLF. A page-title line is written whenever the title
	 * differs from the previous entry's. Example: parameters from pages A, A, B give "A:" before
	 * the first two and "B:" before the third.
	 */
	public String getCfgReport(){
		StringBuffer sb=new StringBuffer(150);
		sb.append(getDeviceId().toString());
		sb.append(" ");
		sb.append(sdf.format(new Date()));
		sb.append("\r\n");
		
		List list=getParameterPages();
		String pageTitle="";
		for (Iterator it = list.iterator(); it.hasNext();) {
			SimpleParameter p = (SimpleParameter) it.next();
			if(!pageTitle.equals(p.pageTitle)){
				sb.append(p.pageTitle);
				sb.append(":\r\n");
				pageTitle=p.pageTitle;
			}
			sb.append(getParamReport(p));
		}
		return sb.toString();
	}
	
	private List getParameterPages(){
		List list=new ArrayList();
		for (Iterator it = conf.rootPage.pages.iterator(); it.hasNext();) {
			Page page = (Page) it.next();
			addParamPage(list,page);
		}
		return list;
	}
	
	/**
	 * Depth first: a page's own contents come before its subpages. The pageTitle field is set on
	 * each collected parameter, which getCfgReport reads.
	 */
	private void addParamPage(List list,Page page){
		for (Iterator it = page.getContents().iterator(); it.hasNext();) {
			Object elem = it.next();
			if(elem instanceof ParameterADV){
				ParameterADV adv=(ParameterADV)elem;
				for (Iterator ita =  adv.getInternalParam().iterator(); ita.hasNext();) {
					SimpleParameter pi = (SimpleParameter) ita.next();
					if(pi.isEnableState()&&pi.isActualValueNotDefault()){
						pi.pageTitle=page.getTitle();
						list.add(pi);
					}
				}
			}else if(elem instanceof SimpleParameter){
				SimpleParameter param=(SimpleParameter)elem;

				// A child of a MultiParameter is judged by its parent: if the parent is enabled
				// and not default, all of the parent's children are added.
				if(param.hasParent()&&param.getParent() instanceof MultiParameter){
					MultiParameter mp=(MultiParameter)param.getParent();
					if(mp.isEnableState()&&mp.isActualValueNotDefault()){
						for (Iterator itm = mp.getChildParameters().iterator(); itm.hasNext();) {
							Parameter p = (Parameter) itm.next();
							p.pageTitle=page.getTitle();
							list.add(p);
						}
					}
				}else if(param.isEnableState()&&param.isActualValueNotDefault()){
					param.pageTitle=page.getTitle();
					list.add(param);
				}
			}
		}
		for (Iterator it = page.pages.iterator(); it.hasNext();) {
			Page page2 = (Page) it.next();
			addParamPage(list,page2);
		}
	}

	
	/**
	 * Produces "\tName: view", plus " [cmd]" when the printable command value differs from the
	 * view. Any literal "null" text is removed from the command first. Example: view "On" and
	 * command "1" give "\tName: On [1]".
	 */
	private StringBuffer getParamReport(SimpleParameter param){
		StringBuffer sb=new StringBuffer(150);
		sb.append("\t");
		sb.append(param.getNameLang());
		sb.append(": ");
		ViewValue vv=param.getActualViewValue();
		String view=vv.getView();
		String viewValue = CharsUtil.get(param.museo).getPrintableString(view);
		sb.append(viewValue);
		
		String cmd=param.getCmdValue();
		if(cmd!=null){
			cmd = CharsUtil.get(param.museo).getPrintableString(cmd);
			cmd=StringUtils.replace(cmd, "null", "");
			if(!cmd.equals(viewValue)){
				sb.append(" [");
				sb.append(cmd);
				sb.append("]");
			}
		}
		sb.append("\r\n");
		return sb;
	}

	public boolean isMuseo(){
		return device instanceof DeviceMuseo;
	}

	/**
	 * Always false for devices that are not DeviceMuseo.
	 */
	public boolean isServiceMode(){
		if(isMuseo()){
			DeviceMuseo deviceMuseo=(DeviceMuseo)device;
			return deviceMuseo.isServiceMode();
		}
		return false;
	}

	
}
