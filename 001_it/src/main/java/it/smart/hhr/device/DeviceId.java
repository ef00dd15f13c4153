/*
 * Identifies a device by model and software release, parsed either from a "<device" header or from
 * a plain identifier split at a configured release marker. It also records the connection line the
 * device was last seen on, "OFFLINE" by default. Image, help and XML path fall back to a
 * deviceLike id when they are not set locally. getDevice lazily builds the matching Device
 * subclass from flags read out of the XML file and binds itself to that device on every call.
 * Equality uses a key made of model, release, XML path and port name.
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
	private boolean linear=true;
	
	private boolean museo=false;
	private boolean mpx=false;
	private List deviceSiblings = new ArrayList();
	private String xml;
	private String image = "";
	private DeviceId deviceLike = null;
	private String help;
	private String xmlRW;
	private Device device = null;
	private boolean onCraddle=false;
	
	private String connectionLine = "OFFLINE";
		
	public DeviceId(String model, String swRelease, String xml) {
		super();
		this.setModel(model);
		this.setSwRelease(swRelease);
		this.setXml(xml);
	}
	
	/**
	 * In the header form, each substring call cuts id forward, so the keys must appear in the
	 * order name, model, sw_release. The model is the family plus the model value. In the plain
	 * form, with a marker "REL", "ABC REL 1.0 x" gives model "ABC" and release "1.0": the text
	 * after the marker is trimmed and cut at its first space.
	 */
	public DeviceId(String id) {
		super();
		if (id.startsWith("<device")) { 
			// 2D_MODELS Scenario
			setLinear(false);
			int index = id.indexOf("name");
			id = id.substring(index);
			String family = StringUtils.substringBetween(id, "\"", "\"");
			index = id.indexOf("model");
			id = id.substring(index);
			setModel(family + " " + StringUtils.substringBetween(id, "\"", "\""));
			setModel(getModel().trim());
			index = id.indexOf("sw_release");
			id = id.substring(index);
			setSwRelease(StringUtils.substringBetween(id, "\"", "\""));
		} else { // LINEAR_MODELS scenario 
			String swrelname = getSwRelName(id);
			if (swrelname!=null){
				setLinear(true);
				int index= id.indexOf(swrelname);
				setModel(id.substring(0, index));
				// devo eliminare il separatore che tolgo e metto come tipo ssc200 v1r000
				id = id.substring(index+swrelname.length(), id.length());
				id = id.trim();
				index=id.indexOf(" ");
				if (index>0) {
					setSwRelease(id.substring(0,index));
				} else {
					setSwRelease(id);
				}
			} else {
				// nessun identificatore di release: l'intera stringa e' il modello
				setModel(id);
			}
		}
		// Every id parsed from a string is passed to ConfigRepository to fill in further
		// information.
		ConfigRepository.get().setDeviceIdInfo(this);
	}
	/**
	 * Markers come from SW_REL_IDENTIFIER split on the trimmed SW_REL_IDENTIFIER_SEPARATOR, and
	 * the first one found past index 0 of the identifier is returned. A marker at index 0 does not
	 * count, and null means no marker is configured or matched.
	 */
	public static String getSwRelName(String identifier){
		String swrel = ARes.getString("SW_REL_IDENTIFIER");
		if (StringUtils.isNotBlank(swrel)) {
			String sep = ARes.getString("SW_REL_IDENTIFIER_SEPARATOR");
			sep=sep.trim();
			String [] swA = SmartUtil.splitAndTrim(swrel,sep);
			for (int i=0;i<swA.length;i++){
				if (identifier.indexOf(swA[i])>0) 
					return swA[i];
			}
		}
		return null;
	}
	private void init(){
		
	}
	/**
	 * Clears the list first, so an id holds at most one sibling and adding replaces the previous
	 * one.
	 */
	public void addDeviceIdSibling(DeviceId deviceId) {
		deviceSiblings.clear();
		deviceSiblings.add(deviceId);
	}

	public List getDeviceIdSiblings() {
		return deviceSiblings;
	}
	public void clearDeviceSiblings() {
		deviceSiblings.clear();
	}

	public boolean hasSiblings() {
		return deviceSiblings.size()>0;
	}

	public void removeDeviceSibling(DeviceId deviceId) {
		deviceSiblings.remove(deviceId);
	}
	
	public boolean hasSiblingsConnected() {
		if (deviceSiblings.size()>0){
			Iterator it = deviceSiblings.iterator();
			while (it.hasNext()) {
				DeviceId elem = (DeviceId) it.next();
				if (!elem.isOffline()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compares model and release ignoring case, unlike equals, which also compares the XML path
	 * and port and is case-sensitive.
	 */
	public boolean isSameDevice(DeviceId deviceId) {
		return (getModel().equalsIgnoreCase(deviceId.getModel()) && getSwRelease().equalsIgnoreCase(deviceId.getSwRelease()) );
	}
	public boolean equals(Object object) {
		DeviceId other = (DeviceId) object;
		if (other == null) {
			return false;
		} else {
			return (other.getKey().equals(this.getKey()));
		}		
	}
	public int hashCode() {
		return getKey().hashCode();
	}
	public String getName(){
		String string = getModel() + " " + getSwRelease();
		return string;
	}
	public String getNameAndConnection(){
		String string = getModel() + " " + getSwRelease() + " [" + getPortName() + "]";
		return string;
	}
	
	/**
	 * getXml may come from deviceLike, so two ids with no XML of their own can share a key through
	 * the same deviceLike.
	 */
	public String getKey() {
		String string = getModel() + " " + getSwRelease() + " " + getXml() + " " + getPortName();
		return string;
	}
	public String getPortName(){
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
		return (connectionLine.equals("OFFLINE"));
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

	/**
	 * True for models starting with "OM-", "C-" or "BC-". This is separate from the onCraddle
	 * flag, which only setOnCraddle changes.
	 */
	public boolean isCradle() {
		if (model != null
				&& (model.startsWith("OM-") || model.startsWith("C-") || model
						.startsWith("BC-")))
			return true;
		else
			return false;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		if (StringUtils.isBlank(image)  && deviceLike != null) return deviceLike.getImage();
		return image;
	}

	
	public void setDevice(Device _device){
		this.device = _device;
	}
	
	/**
	 * On first use, the museo, linear and mpx flags are reloaded from the XML file, and if loading
	 * fails the current flags decide. museo takes precedence over linear, and anything else
	 * becomes Device2D. setId runs on every call, so each getDevice refreshes the device's
	 * connection and fires a status event.
	 */
	public Device getDevice() {
		if (device==null) {
			try{
				DeviceId did = getDeviceIdByFile(new File(getXml()));
				this.museo=did.isMuseo();
				this.linear=did.isLinear();
				this.mpx=did.isMpx();
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
			if (this.museo) device = new DeviceMuseo();
			else if (this.linear) device = new DeviceLinear();
			else device = new Device2D();
		}
		
		// associo questo id al Device
		device.setId(this);
		
		return device;
	}


	public String getXml() {
		if (this.xml==null  && deviceLike != null) return deviceLike.getXml();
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
		if (StringUtils.isBlank(help)  && deviceLike != null) return deviceLike.getHelp();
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

	// ottiene un deviceId da un file di input (XML o validatorZip)
	public static DeviceId getDeviceIdByFile(File file) throws Exception {
		// Handles only xml and zip extensions, compared ignoring case. For xml, the file itself is
		// both the XML and the read/write path. For zip, the archive is unpacked, the XML is
		// searched for in the extracted folder, help and image come from that folder, and the zip
		// becomes the read/write path.
		String ext = FileUtil.getExtension(file);
		String xml = null;
		String xmlRW = null;
		DeviceId deviceId = null;
		if ("xml".equalsIgnoreCase(ext)){
			xml = file.getAbsolutePath();
			xmlRW=xml;
			// recupero il Device ID dal file XML
			deviceId = ConfigurationRW.getDeviceId(xml);
		} else if ("zip".equalsIgnoreCase(ext)){
			// se uno ZIP patchdevice!
			String destinationname = ZipUtil.doUnzipFiles(file);
			xml = ConfigRepository.get().searchXML(new File(destinationname));
			if (xml == null) {
				Object arguments[] = {file.getName()};
				String text = MessageFormat
						.format(
								LRes.getString("CONFIGURATION_FILE_NOT_FOUND"),
								arguments);
				throw new SmartException(text);
			} else {
				xmlRW=file.getAbsolutePath();
				// recupero il Device ID dal file XML
				deviceId = ConfigurationRW.getDeviceId(xml);
				ConfigRepository.get().setHelpAndImage( new File(destinationname), deviceId );
								
			}
		}
		// The paths found here override whatever ConfigurationRW put into the returned id.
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
