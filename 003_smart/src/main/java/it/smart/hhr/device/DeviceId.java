/*
 * Identifies a device by model and software release and links it to its configuration XML, image,
 * help page and Device implementation. The identity comes either from a "<device" header with
 * quoted name, model and sw_release attributes, or from a linear text split at a release marker
 * read from resources. equals and hashCode use getKey, which combines model, release, XML path and
 * the port taken from connectionLine, so the same model on another port is a different key.
 * isSameDevice compares only model and release. When this object has no XML, image or help of its
 * own, deviceLike supplies them. getDeviceIdByFile builds an instance from an .xml or .zip file,
 * and getDevice later reads that XML again to choose the Device subclass.
 */
package it.smart.hhr.device;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.SmartException;
import it.smart.util.SmartUtil;
import it.smart.util.ZipUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DeviceId {
	
	private String model = "";
	private String swRelease = "";
	private boolean linear = true;
	private boolean museo = false;
	private boolean mpx = false;
	private List deviceSiblings = new ArrayList();
	
	private String xml;
	private String image = "";
	private DeviceId deviceLike = null;
	private String help;
	private String xmlRW;
	private Device device = null;
	private boolean onCraddle = false;
	/**
	 * isOffline compares against this exact text, and it is the state until setConnectionLine
	 * assigns a line.
	 */
	private String connectionLine = "OFFLINE";
	
	public DeviceId(String model, String swRelease, String xml) {
		setModel(model);
		setSwRelease(swRelease);
		setXml(xml);
	}
	
	/**
	 * When config is true, the new object is passed to ConfigRepository.setDeviceIdInfo once
	 * parsing is done.
	 */
	public DeviceId(String id, boolean config) {
		// Each value is the first quoted text after its attribute name, and the search continues
		// from that point, so name, model and sw_release must appear in that order. For example,
		// name="A" model="B" gives the model "A B".
		if(id.startsWith("<device")){
			setLinear(false);
			int index = id.indexOf("name");
			id=id.substring(index);
			String family=StringUtils.substringBetween(id, "\"","\"");
			index = id.indexOf("model");
			id=id.substring(index);
			setModel(family + " " + StringUtils.substringBetween(id, "\"","\""));
			setModel(getModel().trim());
			index = id.indexOf("sw_release");
			id=id.substring(index);
			setSwRelease(StringUtils.substringBetween(id, "\"","\""));
		} else if (getSwRelName(id) != null) {
			String swrelname=getSwRelName(id);
			setLinear(true);
			int index = id.indexOf(swrelname);
			// The model is all the text before the first occurrence of the marker.
			setModel(id.substring(0,index));
			// The text after the release marker is trimmed, e.g. "ABC REL 1.2 x" and "ABC REL1.2 x"
			// with marker "REL" give model "ABC" and release "1.2".
			id=id.substring(index+swrelname.length(),id.length());
			id=id.trim();
			index=id.indexOf(" ");
			if(index>0)
				setSwRelease(id.substring(0,index));
			else
				setSwRelease(id);
		} else {
			// With no header and no marker, the whole id becomes the model and the release stays
			// "".
			setModel(id);
		}
		if (config)
			ConfigRepository.get().setDeviceIdInfo(this);
	}
	
	public DeviceId (String id) {
		this(id, true);
	}

	/**
	 * Splits the SW_REL_IDENTIFIER resource by its separator and returns the first listed marker
	 * found anywhere in the identifier. It returns null when the resource is blank or no marker
	 * matches, so list order matters when one marker contains another.
	 */
	public static String getSwRelName(String identifier) {
		String swrel = ARes.getString("SW_REL_IDENTIFIER");
		if (StringUtils.isNotBlank(swrel)) {
			String sep = ARes.getString("SW_REL_IDENTIFIER_SEPARATOR").trim();
			String[] swA = SmartUtil.splitAndTrim(swrel, sep);

			for (int i = 0; i < swA.length; i++) {
				if (identifier.indexOf(swA[i]) >= 0)
					return swA[i];
			}
		}
		return null;
	}
	
	private void init() {
		
	}
	
	/**
	 * a device may have another device that can be connected
	 * at the same time; the previous sibling is replaced.
	 * @param deviceId
	 */
	public void addDeviceIdSibling (DeviceId deviceId) {
		// Only one sibling is kept, and adding a new one drops the previous one.
		deviceSiblings.clear();
		deviceSiblings.add(deviceId);
	}
	
	public List getDeviceIdSiblings () {
		return deviceSiblings;
	}
	
	public void clearDeviceSiblings () {
		deviceSiblings.clear();
	}
	
	public boolean hasSiblings() {
		return (deviceSiblings.size() > 0);
	}
	
	public void removeDeviceSibling(DeviceId deviceId) {
		deviceSiblings.remove(deviceId);
	}
	
	/**
	 * Returns true as soon as any sibling has a connection line other than "OFFLINE".
	 */
	public boolean hasSiblingsConnected(){
		if(deviceSiblings.size() > 0){
			Iterator it = deviceSiblings.iterator();
			for (; it.hasNext();)
			{
				DeviceId elem = (DeviceId) it.next();
				if(!elem.isOffline())
					return true;
			}
		}
		return false;
	}
	
    public boolean isSameDevice(DeviceId deviceId){
    	return getModel().equalsIgnoreCase(deviceId.getModel()) && 
        getSwRelease().equalsIgnoreCase(deviceId.getSwRelease());
    }
	
	/**
	 * Equality follows getKey, so two objects that differ only in port or XML path are not equal,
	 * even when isSameDevice is true.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof DeviceId))return false;
		DeviceId other=(DeviceId)object;
		return (other.getKey().equals(getKey()));
	}
	

	public int hashCode() {
		return getKey().hashCode();
	}

	public String getName() {
		String string = getModel() + " " + getSwRelease();
		return string;
	}
	
	public String getNameAndConnection() {
		String string = getModel() + " " + getSwRelease() + " [" + getPortName() + "]";
		return string;
	}
	
	public String getKey() {
		// getXml may come from deviceLike, and a missing XML shows up as the text "null" in the
		// key.
		String string = getModel() + " " + getSwRelease() + " " + getXml() + " " + getPortName();
		return string;
	}
	
	public String getPortName() {
		return ConnectionLine.getPortName(connectionLine);
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model.trim();
	}

	public String getSwRelease() {
		return swRelease.trim();
	}

	public void setSwRelease(String swRelease) {
		this.swRelease = swRelease.trim();
	}

	public boolean isLinear() {
		return linear;
	}

	public void setLinear(boolean linear) {
		this.linear = linear;
	}
	
	public boolean isOffline() {
		return connectionLine.equals("OFFLINE");
	}

	public String toString() {
		return getName();
	}

	public String getConnectionLine() {
		return connectionLine;
	}

	public void setConnectionLine(String lastConnectionLine) {
		this.connectionLine = lastConnectionLine;
	}

	public boolean isCradle() {
		// Cradle status depends only on the model prefix. The onCraddle flag is set separately and
		// is not consulted here.
		if (model !=null && (model.startsWith("OM-") || model.startsWith("C-") || model.startsWith("BC-")))
			return true;
		else
			return false;
	}
	
	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		if(StringUtils.isBlank(image) && deviceLike!=null)
			return deviceLike.getImage();
		else
			return image;
	}
	
	public void setDevice(Device _device) {
		device = _device;
	}
	
	/**
	 * If no device is set yet, the museo, linear and mpx flags are read back from the XML file.
	 * When that read fails, the stack trace is printed and the current flags are kept. Museo wins
	 * over linear, and 2D is the fallback. The id is set again on every call.
	 */
	public Device getDevice() {
				
		if(device==null){
			try {
				DeviceId did = DeviceId.getDeviceIdByFile(new File(getXml()));
				museo = did.isMuseo();
				linear = did.isLinear();
				mpx = did.isMpx();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (museo) {
				device = new DeviceMuseo();
			} else if (isLinear()) {
				device = new DeviceLinear();
			} else {
				device = new Device2D();
			}
		}
		device.setId(this);
		return device;
	}
	
	public String getXml() {
		if(xml==null && deviceLike!=null)
			return deviceLike.getXml(); 
		else
			return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public DeviceId getDeviceLike() {
		return deviceLike;
	}

	public void setDeviceLike(DeviceId deviceLike) {
		this.deviceLike = deviceLike;
	}

	/**
	 * A blank help with deviceLike present is delegated to it. Otherwise HelpUrl.txt next to the
	 * xml field is read while help is null. The first "helpDevice" is replaced by "helpDevice_"
	 * plus the language, so "helpDevice/x" under Italian becomes "helpDevice_it/x", and the plain
	 * URL is tried if that fails. Without the file, help stays null and the check repeats on each
	 * call.
	 */
	public String getHelp() {
		if(StringUtils.isBlank(help) && deviceLike!=null){
			return deviceLike.getHelp(); 
		}else{
			if(help==null){
				String helpUrlTxt = new File(xml).getParentFile().getAbsolutePath()+"/HelpUrl.txt";
				if(new File(helpUrlTxt).exists()){
					String helpUrl;
					try {
						helpUrl = FileUtil.readFully(helpUrlTxt);
						Locale localeDef = Locale.getDefault();
						final String langC = localeDef.getLanguage();
						String helpUrlLang = StringUtils.replace(helpUrl, "helpDevice" , "helpDevice_"+langC, 1);
						help = getHelpUrl(helpUrlLang);
						if(help==null)
							help = getHelpUrl(helpUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return help;
	}
	
	private String getHelpUrl(String helpUrl) {
		String _help = null;
		// help.hs is looked up three folders above the folder of the XML, and a resource-relative
		// path is returned only if the file exists.
		String helpF = new File(xml).getParentFile().getParentFile().getParentFile().getAbsolutePath()+"/"+helpUrl+"/help.hs";
		if(new File(helpF).exists()){
			_help = "resource/"+helpUrl+"/help.hs";
		}
		return _help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getXmlRW() {
		return xmlRW;
	}

	/**
	 * For .xml, the file is both the xml and the xmlRW path. For .zip, the archive is unzipped and
	 * searched for its configuration XML, xmlRW keeps the zip path, and help and image come from
	 * the unzipped folder. A SmartException is thrown when the archive holds no configuration XML.
	 */
	public static DeviceId getDeviceIdByFile(File file) throws Exception {
		String ext = FileUtil.getExtension(file);
		String xml = null;
		String xmlRW = null;
		DeviceId deviceId = null;
		if ("xml".equalsIgnoreCase(ext)) {
			xml = file.getAbsolutePath();
			xmlRW = xml;
			deviceId = ConfigurationRW.getDeviceId(xml);
		} else if ("zip".equalsIgnoreCase(ext)) {
			String destinationname = ZipUtil.doUnzipFiles(file);
			xml = ConfigRepository.get().searchXML(new File(destinationname));
			if (xml == null) {
				Object[] arguments = { file.getName() };
				String text = MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
				throw new SmartException(text);
			} else {
				xmlRW = file.getAbsolutePath();
				deviceId = ConfigurationRW.getDeviceId(xml);
				ConfigRepository.get().setHelpAndImage(new File(destinationname), deviceId);
			}
		}
		// Both paths are set last, replacing whatever values ConfigurationRW.getDeviceId gave the
		// object.
		deviceId.setXmlRW(xmlRW);
		deviceId.setXml(xml);
		return deviceId;
	}


	public void setXmlRW(String xmlRW) {
		this.xmlRW = xmlRW;
	}

	public boolean isOnCraddle() {
		return onCraddle;
	}

	public void setOnCraddle(boolean onCraddle) {
		this.onCraddle = onCraddle;
	}
	
	
	public boolean isMuseo() {
		return museo;
	}
	
	public void setMuseo(boolean museo) {
		this.museo = museo;
	}

	public boolean isMpx() {
		return mpx;
	}

	public void setMpx(boolean mpx) {
		this.mpx = mpx;
	}

}
