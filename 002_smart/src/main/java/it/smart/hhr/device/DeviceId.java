/*
 * Describes one device model: the model and software release parsed from an identification string,
 * the configuration XML that defines it, and the port line it was found on. The configuration file
 * supplies the museo, linear and mpx flags that getDevice uses to choose DeviceMuseo, DeviceLinear
 * or Device2D, and that Device is then bound to this id. A deviceLike id lends its XML, image and
 * help when this one has none. Equality and hashing use a key made of model, release, XML path and
 * port name.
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

import org.apache.commons.lang.StringUtils;

public class DeviceId {
	
	private String model = ""; 
	private String swRelease = "";
	private boolean linear = true;
	private boolean museo = false;
	private boolean mpx = false;
	
	
	//per saperte se è supportato da altri devices
	private List deviceSiblings = new ArrayList();
	private String xml;
	private String image = "";
	private DeviceId deviceLike = null;
	
	private String help;
	private String xmlRW;
	private Device device = null;
	
	private boolean onCraddle = false;
	
	
	private String connectionLine = "OFFLINE";
	
	public DeviceId(String model, String swRelease, String xml) {
		setModel(model);
		setSwRelease(swRelease);
		setXml(xml);
	}

	public DeviceId(String id) {
		if(id.startsWith("<device")){
			//format:  <device family="COSMO" name="PC40" model="C54-05-00A" sw_release="V6.46C00RA"/>
			setLinear(false);
			
			// For the example tag, the text from "name" yields PC40 and the text from "model"
			// yields C54-05-00A. The model becomes "PC40 C54-05-00A" and the release V6.46C00RA.
			int index = id.indexOf("name");
			id = id.substring(index);
			String family = StringUtils.substringBetween(id, "\"", "\"");
			index = id.indexOf("model");
			id = id.substring(index);
			setModel(family+" "+StringUtils.substringBetween(id, "\"", "\""));
			setModel(getModel().trim());

			index = id.indexOf("sw_release");
			id = id.substring(index);
			setSwRelease(StringUtils.substringBetween(id, "\"", "\""));
			
		}
		//PANNELLO V5.54A01RC
		else{

			String swrelname = getSwRelName(id);
			if(swrelname!=null){
				setLinear(true);

				// Example with a configured identifier REL: "ABC REL V1 x" gives model "ABC". The
				// text after the identifier and one separator character is "V1 x", and the release
				// is the part up to the next space, "V1".
				int index = id.indexOf(swrelname);
				setModel(id.substring(0, index));
				id = id.substring(index+swrelname.length()+1, id.length());
				id = id.trim();
				index = id.indexOf(" ");
				if(index>0)
					setSwRelease(id.substring(0, index));
				else
					setSwRelease(id);
			}
			else {
				// When no identifier is found, the whole string is the model, the release stays
				// empty and linear keeps its default of true.
				setModel(id);
			}
		}
		
		ConfigRepository.get().setDeviceIdInfo(this);
		
		
	}
	
	
	/**
	 * Returns the first entry that occurs in the identifier, taken from the configured
	 * SW_REL_IDENTIFIER list split on the configured separator. Returns null if the list is blank
	 * or no entry occurs.
	 */
	public static String getSwRelName(String identifier){
		String swrel = ARes.getString("SW_REL_IDENTIFIER");
		if(StringUtils.isNotBlank(swrel)){
			String sep = ARes.getString("SW_REL_IDENTIFIER_SEPARATOR").trim();
			String[] swA = SmartUtil.splitAndTrim(swrel, sep);
			for (int i = 0; i < swA.length; i++) {
				if(identifier.indexOf(swA[i])>=0){
					return swA[i];
				}
			}
		}
		return null;
	}
	private void init(){}
	/**
	 * The list is cleared first, so at most one sibling is kept.
	 */
	public void addDeviceIdSibling(DeviceId deviceId){
		deviceSiblings.clear();
		deviceSiblings.add(deviceId);
	}
	public List getDeviceIdSiblings(){
		return deviceSiblings;
	}
	public void clearDeviceSiblings(){
		deviceSiblings.clear();
	}
	public boolean hasSiblings(){
		return deviceSiblings.size()>0;
	}
	public void removeDeviceSibling(DeviceId deviceId){
		deviceSiblings.remove(deviceId);
	}
	
	/**
	 * True as soon as any sibling's line is not OFFLINE.
	 */
	public boolean hasSiblingsConnected(){
		if(deviceSiblings.size()>0){
			Iterator it = deviceSiblings.iterator();
			while(it.hasNext()){
				DeviceId elem = (DeviceId)it.next();
				if(!elem.isOffline()) return true;
			}
		}
		return false;
	}
	/**
	 * Compares only model and release, ignoring case; equals also needs the same XML path and
	 * port.
	 */
	public boolean isSameDevice(DeviceId deviceId) {
		return (getModel().equalsIgnoreCase(deviceId.getModel()) && getSwRelease().equalsIgnoreCase(deviceId.getSwRelease()));
	}

	public boolean equals(Object object) {
		DeviceId other = (DeviceId) object;
		if(other==null) return false;
		return other.getKey().equals(getKey());
	}
	public int hashCode() {
		return getKey().hashCode();
	}
	
	public String getName() {
		String string = getModel()+" "+getSwRelease();
		return string;
	}
	public String getNameAndConnection() {
		String string = getModel()+" "+getSwRelease()+" ["+getPortName()+"]";
		return string;
	}
	
	
	public String getKey() {
		String string = getModel()+" "+getSwRelease()+" "+getXml()+" "+getPortName();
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

	public boolean isOffline(){
		return connectionLine.equals("OFFLINE");
	}
	
	public String toString(){
		return getName();
	}

	public String getConnectionLine() {
		return connectionLine;
	}

	public void setConnectionLine(String lastConnectionLine) {
		this.connectionLine = lastConnectionLine;
	}
	
	public boolean isCradle() {
		// Cradle models are recognised only by the OM-, C- or BC- prefix of the model string.
		if (model != null && (model.startsWith("OM-") || model.startsWith("C-") || model.startsWith("BC-")))
			return true;
		else
			return false;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		if(StringUtils.isBlank(image) && deviceLike!=null){
			return deviceLike.getImage();
		}
		else return image;
		
	}

	public void setDevice(Device _device) {
		this.device = _device;
	}
	
	public Device getDevice() {
		// The device is built only once. Its flags are first reloaded from the configuration file,
		// and if that fails the current flags decide. Museo wins over linear, and anything else
		// becomes Device2D.
		if(device==null){
			try {
					DeviceId did = getDeviceIdByFile(new File(getXml()));
					museo = did.isMuseo();
					linear = did.isLinear();
					mpx = did.isMpx();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(museo)
				device = new DeviceMuseo();
			else if(linear)
				device = new DeviceLinear();
			else
				device = new Device2D();

		}
		// Runs on every call, so each call rebinds the device's connection to this id's line and
		// fires a status event.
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

	public String getHelp() {
		// Without a help path of its own, the location comes from a HelpUrl.txt beside the XML.
		// Its text names a folder inside the directory two levels above the XML's directory, and
		// "resource/<folder>/help.hs" is kept only if that folder holds help.hs. Otherwise help
		// stays null and the lookup repeats on the next call.
		if(StringUtils.isBlank(help) && deviceLike!=null){
			return deviceLike.getHelp();
		}
		else if(help==null){
			String helpUrlTxt = new File(xml).getParentFile().getAbsolutePath()+"/HelpUrl.txt";
			if(new File(helpUrlTxt).exists()){
				try {
					String helpUrl = FileUtil.readFully(helpUrlTxt);
					String helpF = new File(xml).getParentFile().getParentFile().getParentFile().getAbsolutePath()+"/"+helpUrl+"/help.hs";
					
					if(new File(helpF).exists()){
						help = "resource/"+helpUrl+"/help.hs";
					}

				} catch (Exception ex) { ex.printStackTrace(); };
			}
		}
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getXmlRW() {
		return xmlRW;
	}

	public void setXmlRW(String xmlRW) {
		this.xmlRW = xmlRW;
	}
	
	public static DeviceId getDeviceIdByFile(File file) throws Exception {
		
		String ext = FileUtil.getExtension(file);
		
		String xml = null;
		String xmlRW = null;
		DeviceId deviceId = null;
		
		// For a plain XML, both paths are the file itself. For a zip, the archive is unpacked, the
		// XML found inside is used for reading, the zip path is kept as xmlRW, and help and image
		// are set from the unpacked folder. A zip with no XML raises CONFIGURATION_FILE_NOT_FOUND
		// with the archive name.
		if ("xml".equalsIgnoreCase(ext)) {
			xml = file.getAbsolutePath();
			xmlRW = xml;
			deviceId = ConfigurationRW.getDeviceId(xml);
		}
		else if ("zip".equalsIgnoreCase(ext)) {
			String destinationname = ZipUtil.doUnzipFiles(file);
			xml = ConfigRepository.get().searchXML(new File(destinationname));
			if (xml == null) {
				Object[] arguments = { file.getName() };
				String text = MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
				throw new SmartException(text);
			}
			xmlRW = file.getAbsolutePath();
			deviceId = ConfigurationRW.getDeviceId(xml);
			
			ConfigRepository.get().setHelpAndImage(new File(destinationname), deviceId);
		}
		
		deviceId.setXmlRW(xmlRW);
		deviceId.setXml(xml);
		
		return deviceId;
		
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
