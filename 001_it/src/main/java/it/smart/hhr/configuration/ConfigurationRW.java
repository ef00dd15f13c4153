/*
 * Saves and restores a Configuration's parameter values as XML, plain or inside a zip archive.
 * loadConfValues takes a snapshot of each coded parameter's default, device and actual value into
 * v, keyed by command code. The save methods copy one of those three columns into toSave, all of
 * them or only those differing from the default. createXml then appends them as URL-encoded value
 * elements to a fresh copy of the base XML, with the device element stamped from deviceId. load
 * checks the file's device element against deviceId, then writes each decoded value into the
 * parameter with that code. Saving needs setConfigXml and setDeviceId first; the DeviceManager
 * constructor sets both.
 */
package it.smart.hhr.configuration;

import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.addressbook.SendInfos;
import it.smart.util.EmailUtil;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/** 
 * this class is used read write and save xml configuration files 
 */

public class ConfigurationRW {

	private Configuration conf = null;
	private String baseXml = null;
	/**
	 * Each Vector holds [default, device, actual]; the save methods index it with 0, 1 and 2. The
	 * linked map keeps registration order in the written file. Values are a snapshot taken at
	 * loadConfValues time, so later parameter changes are saved only after calling it again.
	 */
	private HashMap<String, Vector> v = new LinkedHashMap<String, Vector>();
	/**
	 * Rebuilt on every save; it holds just the command codes and values chosen for the next
	 * createXml.
	 */
	private HashMap<String, String> toSave = new HashMap<String, String>();
	private boolean zip = false;
	private boolean isOnline = false;
	private DeviceId deviceId = null;
	/**
	 * Path actually written by the last save, with ".zip" appended when zipping; sendEmail
	 * attaches this file.
	 */
	private String realName = ""; // set if filename xml or xml.zip

	public ConfigurationRW() {
	}

	public ConfigurationRW(Configuration config) {
		setConfiguration(config);
		loadConfValues();
	}

	public ConfigurationRW(DeviceManager dm) {
		// The configuration must be set before loadConfValues runs. Online mode, taken from the
		// device manager, decides how load applies values.
		setConfiguration(dm.getConf());
		loadConfValues();
		setConfigXml(dm.getDeviceId().getXml());
		setOnline(!dm.isOffline());
		setDeviceId(dm.getDeviceId());
	}

	public void setConfiguration(Configuration config) {
		conf = config;
	}

	public void setConfigXml(String xml) {
		baseXml = xml;
	}

	public void setZip(boolean zipped) {
		zip = zipped;
	}

	public void setOnline(boolean online) {
		isOnline = online;
	}

	public void setDeviceId(DeviceId id) {
		deviceId = id;
	}

	public void loadConfValues() {
		for (Parameter p : (List<Parameter>) conf.getParameterList()) {
			// Parameters with an empty code and PackParameters get no entry, so they are never
			// saved.
			if (p.getCode().length() > 0 && ! (p instanceof PackParameter)) {
				Vector<String> vals = new Vector<String>();
				vals.add(p.getDefaultValue());
				vals.add(p.getDeviceValue());
				vals.add(p.getActualValue());

				v.put(p.getCmdCode(), vals);
			}
		}
	}

	private void saveAll(String fileName, int type) throws Exception {
		toSave = new LinkedHashMap<String, String>();

		for (String cmd : v.keySet()) {
			toSave.put(cmd, (String) v.get(cmd).get(type));
		}
		createXml(fileName);
	}

	public void saveAllActual(String fileName) throws Exception {
		saveAll(fileName, 2);
	}
	public void saveAllDevice(String fileName) throws Exception {
		saveAll(fileName, 1);
	}
	public void saveAllDefault(String fileName) throws Exception {
		saveAll(fileName, 0);
	}

	private void saveNotDefault(String fileName, int type) throws Exception {
		toSave = new LinkedHashMap<String, String>();

		for (String cmd : v.keySet()) {
			// Compares against column 0, the default. With default "0", an actual value of "5" is
			// written and an actual value of "0" is left out.
			if (! v.get(cmd).get(type).equals(v.get(cmd).get(0))) {
				toSave.put(cmd, (String) v.get(cmd).get(type));
			}
		}
		createXml(fileName);
	}

	public void saveNotDefaultActual(String fileName) throws Exception {
		saveNotDefault(fileName, 2);
	}
	public void saveNotDefaultDevice(String fileName) throws Exception {
		saveNotDefault(fileName, 1);
	}

	public static DeviceId getDeviceId(String fileName) throws Exception {
		// Returns null when the file's device element lacks a non-blank name or releaseSW.
		Document doc = getDocument(fileName);
		DeviceId devId = getDeviceId(fileName, doc);
		return devId;
	}

	// reader that does not resolve external entities or load external DTDs
	private static SAXReader createSafeReader() throws Exception {
		// Turns off external general and parameter entities and external DTD loading, so parsing
		// reads only the given file.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}

	private static Document getDocument(String fileName) throws Exception {

		// Only the first archive entry is parsed.
		ZipInputStream in = new ZipInputStream(new FileInputStream(fileName));
		ZipEntry cfile = in.getNextEntry();

		Document doc;
		if (cfile != null) {
			doc = createSafeReader().read(in);
		} else {
			// not a zip archive: read the plain xml file
			doc = createSafeReader().read(new File(fileName));
		}
		in.close();

		return doc;
	}

	private static DeviceId getDeviceId(String fileName, Document doc) throws Exception {
		// Uses the first device element anywhere in the document. type is compared
		// case-insensitively with LINEAR and museo, while readimage must equal "MPX" exactly.
		Node deviceNode = doc.selectSingleNode("//device");
		String model = deviceNode.valueOf("@name");
		String rId = deviceNode.valueOf("@releaseSW");
		boolean linear = deviceNode.valueOf("@type").equalsIgnoreCase("LINEAR");
		String mpx = deviceNode.valueOf("@readimage");
		boolean museo = deviceNode.valueOf("@type").equalsIgnoreCase("museo");

		if (StringUtils.isBlank(model) || StringUtils.isBlank(rId))
			return null;

		DeviceId devId = new DeviceId(model, rId, fileName);
		devId.setLinear(linear);
		devId.setMuseo(museo);
		if (StringUtils.equals(mpx, "MPX")) {
			devId.setMpx(true);
		}
		return devId;
	}

	public static boolean testFile(String fileName, DeviceId deviceId) throws Exception {
		//test xml
		Document doc = getDocument(fileName);
		DeviceId devId = getDeviceId(fileName, doc);
		// Either throws a SmartException with a localized message naming the expected device, the
		// file and the device found, or returns true.
		if (! devId.isSameDevice(deviceId)) {
			Object[] arguments = {deviceId.getName(), fileName, devId.getName()};
			String text = MessageFormat.format(LRes.getString("XML_LOAD_ERROR"), arguments);
			throw new SmartException(text);
		}
		return true;

	}

	//	if online set actual value else set offline value
	public boolean load(String fileName) throws Exception {
		//test xml
		Document doc = getDocument(fileName);
		// The device check runs only when deviceId is set. A mismatch is accepted if the file
		// matches deviceId's "device like" alternative. Returns false only when the file has no
		// value elements; unknown codes are printed to stderr and skipped.
		if (deviceId != null) {
			DeviceId devId = getDeviceId(fileName, doc);
			boolean ok = devId.isSameDevice(deviceId);
			if (! ok) {
				DeviceId deviceLike = deviceId.getDeviceLike();
				if (deviceLike != null) {
					ok = devId.isSameDevice(deviceLike);
				}
			}
			if (! ok) {
				Object[] arguments = {deviceId.getName(), fileName, devId.getName()};
				String text = MessageFormat.format(LRes.getString("XML_LOAD_ERROR"), arguments);
				throw new SmartException(text);
			}
		}

		List<Element> nodesValue = doc.selectNodes("//device//values//value");
		if (nodesValue.size() == 0) {
			return false;
		}

		for (Element val : nodesValue) {
			String code = val.valueOf("@code");

			if (conf.getParameterByCode(code) == null) {
				System.err.println(code);
			}
			Parameter p = conf.getParameterByCode(code);
			try {
				// don't test on this changing
				conf.supendTest = true;
				if (p != null) {
					String decValue = val.getText();
					try {
						// Reverses the URLEncoder step in createXml; for example, "a b" is stored
						// as "a+b" and read back as "a b".
						decValue = URLDecoder.decode(decValue, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace();
					}
					if (isOnline) {
						p.setActualValue(decValue);
					} else {
						// Offline, the code is prefixed to the value, so code "AB" with value "12"
						// passes "AB12" to setReadValue.
						p.setReadValue(code + decValue);
					}
				}
			} finally {
				conf.supendTest = false;
			}
		}
		return true;
	}

	private void createXml(String fileName) throws Exception {
		// Re-reads the base XML on every save, so each file gets a single fresh values element
		// built from toSave.
		Document doc = new SAXReader().read(new File(baseXml));

		Element dev = (Element) doc.selectSingleNode("//device");
		dev.attribute("name").setValue(deviceId.getModel());
		dev.attribute("releaseSW").setValue(deviceId.getSwRelease());

		Element root = dev.addElement("values");

		for (String cmd : toSave.keySet()) {
			// save URLEncoded
			String encValue = toSave.get(cmd);

			try {
				encValue = URLEncoder.encode(encValue, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			root.addElement("value").addAttribute("code", cmd).addText(encValue);
		}
		if (zip) {
			// In zip mode the document goes into an archive named fileName plus ".zip", and
			// realName is set by zip().
			XMLWriter writer = new XMLWriter(zip(fileName), OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.close();
		} else {
			XMLWriter writer = new XMLWriter(new FileWriter(fileName), OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.close();
			realName = fileName;
		}
	}

	private ZipOutputStream zip(String fileName) throws Exception {

		String outFilename = fileName + ".zip";
		// For "/tmp/conf.xml" this creates "/tmp/conf.xml.zip" with one entry named "conf.xml",
		// since getName drops the directories.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
		out.putNextEntry(new ZipEntry(new File(fileName).getName()));
		realName = outFilename;
		return out;
	}

	/** 
	 * serialize actual configuration and send to mail
	 */
	public void sendEmail(String from, String fromName, String subject, String to, String toName, String smtp,
			String msg) throws Exception {
		// Saves all actual values, zipped, to a temporary file named after the device's
		// configuration, then mails the archive at realName. setZip(true) stays in effect, so
		// later saves on this object are zipped too. The archive is deleted when the JVM exits.
		String fileName = "toSend.xml";
		if (deviceId != null) {
			fileName = ConfigRepository.getConfigNameFor(deviceId);
		}
		String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();
		setZip(true);
		saveAllActual(tmpName);
		File realFile = new File(realName);
		realFile.deleteOnExit();
		if (StringUtils.isBlank(msg)) {
			msg = "Aladdin device configuration";
		}
		EmailUtil.sendFile(realName, realFile.getName(), subject, from, fromName, to, toName, smtp, msg);
	}
	public void sendEmail(SendInfos sendInfo) throws Exception {
		// Same steps as the other sendEmail, but the mail details come from sendInfo and no
		// default message text is filled in.
		String fileName = "toSend.xml";
		if (deviceId != null) {
			fileName = ConfigRepository.getConfigNameFor(deviceId);
		}
		String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();
		setZip(true);
		saveAllActual(tmpName);
		File realFile = new File(realName);
		realFile.deleteOnExit();
		EmailUtil.sendFile(realName, realFile.getName(), sendInfo);
	}

}
