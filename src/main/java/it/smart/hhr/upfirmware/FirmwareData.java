package it.smart.hhr.upfirmware;

import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.SmartException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A .dfw firmware file: an XML document whose md5 element (checked by XMLMD5) covers the rest. The
 * device element holds the description; application and boot hold the pages of a linear firmware
 * (page elements with an address attribute and hex text); hex holds the image of a 2D firmware.
 *
 * <pre>
 * &lt;dfw&gt;
 *   &lt;device name="HR200" model="HR200" release="2.02" releaseBoot="1.00" pid="0x1234" maxSpeed="115200"
 *      timeout="5000" linear="true" museo="false" byCradle="false" usbKbd="false" usbOem="false"
 *      checkPid="true" sendSignature="false" validPidCradle="0x1234,0x1235" resetLabel=""/&gt;
 *   &lt;application&gt;&lt;page address="00004000"&gt;0102...&lt;/page&gt;&lt;/application&gt;
 *   &lt;boot&gt;&lt;page address="00000000"&gt;...&lt;/page&gt;&lt;/boot&gt;
 *   &lt;hex&gt;...&lt;/hex&gt;
 *   &lt;md5&gt;...&lt;/md5&gt;
 * &lt;/dfw&gt;
 * </pre>
 */
public class FirmwareData {
	static Category log = Category.getInstance(FirmwareData.class.getName());

	/** The boot signature block, sent before the boot part when sendSignature is set. */
	public static String addrBootFirm = "0000FFF0";
	public static String dataBootFirm = "5AA55AA5";

	public boolean sendApplication = true;
	public boolean sendBoot = false;
	public boolean sendSignature = false;
	public boolean checkPid = true;
	public boolean linear = false;
	public boolean isMuseo = false;
	public boolean byCradle = false;
	public boolean usb_kbd = false;
	private boolean usbOem = false;

	public String pid = "";
	public String maxSpeed = "115200";
	public String release = "";
	public String releaseBoot = "";
	public String deviceName = "";
	public String reset_label = "";
	public String hex = "";
	public String[] validPidCradle = new String[0];
	/** ms */
	public int timeout = 5000;

	private String model;
	private final FirmwarePage applicationPages = new FirmwarePage();
	private final FirmwarePage bootPages = new FirmwarePage();

	public FirmwareData(File file) throws Exception {
		Document document = new SAXReader().read(file);
		Element root = document.getRootElement();
		Element md5 = root.element("md5");
		// The checksum is tested before any other element is read, so a file that fails it gives
		// no data at all. A missing md5 element fails the same way.
		if (md5 == null || !XMLMD5.testMD5(document, md5.getTextTrim())) {
			throw new SmartException("Bad MD5: " + file.getName());
		}
		Element dev = root.element("device");
		if (dev == null) {
			throw new SmartException("No device element: " + file.getName());
		}
		deviceName = dev.attributeValue("name", "");
		// When the model attribute is absent, the model falls back to the device name.
		model = dev.attributeValue("model", deviceName);
		release = dev.attributeValue("release", "");
		releaseBoot = dev.attributeValue("releaseBoot", "");
		pid = dev.attributeValue("pid", "");
		maxSpeed = dev.attributeValue("maxSpeed", maxSpeed);
		// A non-numeric timeout makes parseInt throw NumberFormatException, which ends the
		// constructor like the other read failures.
		timeout = Integer.parseInt(dev.attributeValue("timeout", "" + timeout));
		linear = flag(dev, "linear");
		isMuseo = flag(dev, "museo");
		byCradle = flag(dev, "byCradle");
		usb_kbd = flag(dev, "usbKbd");
		usbOem = flag(dev, "usbOem");
		// checkPid defaults to true: only an explicit "false" (any case) turns it off. The flags
		// read by flag() default to false instead.
		checkPid = !"false".equalsIgnoreCase(dev.attributeValue("checkPid"));
		sendSignature = flag(dev, "sendSignature");
		reset_label = dev.attributeValue("resetLabel", "");
		String cradle = dev.attributeValue("validPidCradle");
		if (StringUtils.isNotBlank(cradle)) {
			// Adjacent commas count as one separator and each item is stripped. For example,
			// "0x1234, 0x1235" gives two pids.
			validPidCradle = StringUtils.stripAll(StringUtils.split(cradle, ","));
		}
		readPages(root.element("application"), applicationPages);
		readPages(root.element("boot"), bootPages);
		// A linear firmware needs at least one block in application or boot. A page whose text
		// holds no hex digits adds no block.
		if (linear && getApplicationNumBlock() == 0 && getBootNumBlock() == 0) {
			throw new SmartException("No application or boot part: " + file.getName());
		}
		Element hexE = root.element("hex");
		if (hexE != null) {
			hex = hexE.getTextTrim();
		}
		// A non-linear firmware needs the hex image instead. A linear one may have none.
		if (!linear && hex.length() == 0) {
			throw new SmartException("No firmware image: " + file.getName());
		}
		// The boot part is sent only when it has blocks. sendApplication keeps its default.
		sendBoot = getBootNumBlock() > 0;
	}

	/**
	 * Only "true" in any case counts. An absent attribute or any other value is false.
	 */
	private static boolean flag(Element e, String name) {
		return "true".equalsIgnoreCase(e.attributeValue(name));
	}

	private static void readPages(Element part, FirmwarePage pages) {
		if (part == null) {
			return;
		}
		// Pages are numbered from 1 in document order, separately within each part.
		int n = 1;
		for (Iterator it = part.elementIterator("page"); it.hasNext();) {
			Element page = (Element) it.next();
			// Whitespace and other non-hex characters are dropped. With an odd digit count,
			// HexPage leaves the last digit out.
			String data = page.getText().replaceAll("[^0-9A-Fa-f]", "");
			// A page without an address attribute starts at address 0.
			pages.getHPages().add(new HexPage(n++, page.attributeValue("address", "0"), data));
		}
	}

	/** The line the application and the boot loader start on; maxSpeed is reached later by speed frames. */
	public String getDefaultConnectionLine(String port) {
		return "RS232:" + port + ":9600:N:8:1";
	}

	public int getApplicationNumBlock() {
		return applicationPages.getNumBlock();
	}

	public int getBootNumBlock() {
		return bootPages.getNumBlock();
	}

	/**
	 * The list holds exactly one entry, the part's FirmwarePage, not its individual pages.
	 */
	public List getFirmwareApplicationPageList() {
		List list = new ArrayList();
		list.add(applicationPages);
		return list;
	}

	public List getFirmwareBootPageList() {
		List list = new ArrayList();
		list.add(bootPages);
		return list;
	}

	public String getModel() {
		return model;
	}

	public boolean isUSBOEM() {
		return usbOem;
	}

	/** Reads each .dfw file named by the dfw system property (else those of the current folder) and logs it. */
	public static void testDFW() {
		String names = System.getProperty("dfw");
		File[] files;
		if (names != null) {
			// Names are split on the platform path separator.
			String[] n = StringUtils.split(names, File.pathSeparator);
			files = new File[n.length];
			for (int i = 0; i < n.length; i++) {
				files[i] = new File(n[i]);
			}
		} else {
			// listFiles gives null when the folder cannot be read; the loop guard covers that.
			files = new File(".").listFiles();
		}
		for (int i = 0; files != null && i < files.length; i++) {
			// Files not ending in .dfw (in any case) are skipped, including names given by the
			// property.
			if (!files[i].getName().toLowerCase().endsWith(".dfw")) {
				continue;
			}
			try {
				FirmwareData fd = new FirmwareData(files[i]);
				log.info(files[i].getName() + ": OK " + fd.deviceName + " " + fd.release + " pid " + fd.pid
						+ (fd.linear ? " application blocks " + fd.getApplicationNumBlock() + ", boot blocks "
								+ fd.getBootNumBlock() : " image bytes " + fd.hex.replaceAll("[^0-9A-Fa-f]", "").length() / 2));
			} catch (Exception x) {
				log.error(files[i].getName() + ": " + x.getMessage());
			}
		}
	}
}
