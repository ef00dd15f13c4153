/*
 * Command-line tool that either upgrades a device's firmware from a dfw file over a serial or
 * USB-HID port, or compares a dfw file's model and version against given ones, and returns a JPOS
 * code. exec first prepares the environment (native libraries, comm properties, port list), then
 * loadArgs parses options into instance fields that the later steps read. For an upgrade,
 * searchDevice checks the port and may rewrite connectionLine to USB-HID before upgradeFirware
 * passes it to Upgrade. For a compare, compareDfw reads the file named by -dfw. returnCode turns a
 * numeric result into its constant name by reflection, for the help text and the final log line.
 */
package it.smart.light;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.Upgrade;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LOS;
import it.smart.util.ProgressMonitorInterface;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class LightMain {
	
	/**
	 * Progress sink given to Upgrade.upgradeFirmware. Lines are prefixed with perc: or PERC
	 * STATUS:, and isStopped always returns false, so this monitor never asks an upgrade to stop.
	 */
	ProgressMonitorInterface monitorPerc = new ProgressMonitorInterface() {
		public void setCurrent(String status, int current) {
			System.out.println("perc:"+status+":"+current);
		}
		
		public void setCurrent(String status) {
			System.out.println("PERC STATUS:"+status);
		}
		
		public boolean isStopped() {
			return false;
		}
	};
	
	
	/**
	 * Same as monitorPerc, but prints the status text without a prefix.
	 */
	ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
		public void setCurrent(String status, int current) {
			System.out.println(status+":"+current);
		}
		
		public void setCurrent(String status) {
			System.out.println(status);
		}
		
		public boolean isStopped() {
			return false;
		}
	};
	
	/**
	 * Result codes of exec and the program's exit status: -1 means success and 0 means failure. 0
	 * is also what a run with neither command returns.
	 */
	public final static int JPOS_ALADDIN_LIGHT_OK                			= -1;
	public final static int JPOS_ALADDIN_LIGHT_ERROR            			= 0;
	
	public final static int JPOSERREXT	                                 	= 200;
	/**
	 * Equals 281, that is 200 + 81. compareDfw also returns it when the model differs, when
	 * neither version is greater, or on any exception.
	 */
	public final static int JPOS_EFIRMWARE_BAD_FILE	                     	= JPOSERREXT + 81;
	
	

	/**
	 * Outcomes of compareDfw. NEWER means the dfw file's version part is greater than the -version
	 * value, and OLDER means the reverse.
	 */
	public final static int JPOS_CFV_FIRMWARE_OLDER   =1;
    public final static int JPOS_CFV_FIRMWARE_SAME    =2;
    public final static int JPOS_CFV_FIRMWARE_NEWER   =3;
    public final static int JPOS_CFV_FIRMWARE_DIFFERENT   =4;
    public final static int JPOS_CFV_FIRMWARE_UNKNOWN     =5;
	
	

	// maps the values of the public JPOS* constants to their names
	private Map<Integer, String> returnCode() throws IllegalArgumentException, SecurityException {
		Map<Integer, String> retCode = new TreeMap<Integer, String>();
		Class c = this.getClass();
		java.lang.reflect.Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			java.lang.reflect.Field field = fields[i];
			if (field.getName().startsWith("JPOS")) {
				int modifier = field.getModifiers();
				if (Modifier.isFinal(modifier)) {
					if (Modifier.isPrivate(modifier)) {
						continue;
					}
					try {
						// getLong widens the int constants. JPOSERREXT also matches the prefix, so
						// 200 is listed among the return codes. Two constants with the same value
						// would keep only one name in the TreeMap.
						int v = (int) field.getLong(this);
						retCode.put(v, field.getName());
					} catch (IllegalAccessException e) {

					}
				}
			}
		}
		return retCode;
	}
	
	
	private static Options options = null; 
	private static final String O_help = "h";
	private static final String O_firmwareupgrade = "firmwareupgrade";
	private static final String O_compare =  "compare";
	
	private static final String O_version = "version";
	private static final String O_model = "model";
	
	private static final String O_waittime = "waittime";
	private static final String O_boot = "boot";
	private static final String O_application = "application";
	private static final String O_checkpid = "checkpid";
	
	private static final String O_port = "port";
	private static final String O_baudRate = "baudrate";
	private static final String O_parity = "parity";
	private static final String O_dataBits = "databits";
	private static final String O_stopBits = "stopbits";
	
	private static final String O_dfw = "dfw";
	
	
	static {
		// PosixParser accepts every option name as a short option. The second argument says
		// whether the option takes a value.
		options = new Options();
				
		options.addOption(O_help, false, "help");
		
		options.addOption(O_firmwareupgrade, false, "exec firmware upgrade");
		  
		options.addOption( O_waittime, true, "wait time in msec. before start firmware upgrade; default 3000");
		options.addOption( O_boot, true, "upgrade boot: [1 | 0] default 0 (false) ");
		options.addOption( O_application, true, "upgrade application: [1 | 0] default 1 (true) ");
		options.addOption( O_checkpid, true, "check pid: [1 | 0] default 1 (true) ");
				
		options.addOption( O_port, true, "communication port: COMx | USB-HID");
		options.addOption( O_baudRate, true, "com baud rate: 9600, 115200, 57600, 38400, 19200, 4800,  2400, 1200, 600, 300, 150");
		options.addOption( O_parity, true, "com parity: N,O,E");
		options.addOption( O_dataBits, true, "com data bits: 8,7,9");
		options.addOption( O_stopBits, true, "com stop bits: 1,2");
		
		options.addOption( O_dfw, true, "dfw file name");
		
		options.addOption(O_compare, false, "exec version compare");
		options.addOption(O_version, true, "version to compare");
		options.addOption(O_model, true, "model to compare");
	}
	
	
	private CommandLine cmd = null;

	private boolean firmwareupgradeCmd = false;
	private String port = null;
	private String baudRate=null;
	private String parity=null;
	private String dataBits=null;
	private String stopBits=null;
	private String fileDfw = null;	
	/**
	 * Built by loadArgs from port and the serial settings. It stays null when no port is given,
	 * and searchDevice may replace it with USB-HID.
	 */
	private String connectionLine = null;
	
	private boolean withBoot = false;
	private boolean withApplication = true;
	private boolean checkPid = true;
	private int waitTime = 3000;
	
	private boolean compareCmd = false;
	
	private String version = "";
	private String model = "";
	
			
	
	/**
	 * Copies a class-path resource to a file. A failure is reported only when the destination does
	 * not exist afterwards, so an existing copy is kept without any message.
	 */
	private static void copyFile(String src, String dst) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream is = loader.getResourceAsStream(src);
		File dstF = new File(dst);
		try {
			FileUtil.writeFile(is, dstF);
			is.close();
		} catch (Exception x) {
			if (!dstF.exists()) {
				x.printStackTrace();
			
				System.out.println("error on copy " + src + " -> " + dst);
				System.out.println("try to run \"AladdinLight\" as administrator");
			}
		}
	}	
	
	private static void initEnviroment() {
				
		String dllDir = System.getProperty("sun.boot.library.path");
		
		// Each DLL is read from the class path under its bare name and written into the directory
		// named by sun.boot.library.path.
		String dlls[] = { "jacob.dll", "USBHID.dll","usbport.dll","win32com.dll" };
		
		for (String dll : dlls) {
			String fn = dllDir + "/" +dll;
			copyFile(dll, fn);
		}
		
		String javaHome = System.getProperty("java.home");
		String comm_properties = javaHome + "/lib/javax.comm.properties";
		copyFile("javax.comm.properties", comm_properties);
		
		
		try {
			String fn = dllDir + File.separator + "USBHID.dll";
			System.out.println("Register USBHID.dll ["+fn+"]");
			// regsvr32 /s registers the library silently. Waiting for it lets registration finish
			// before loadLibrary runs. Any failure here is only printed, so startup continues.
			Process regsvr = Runtime.getRuntime().exec("regsvr32 /s \"" + fn+"\"");
			try {
				regsvr.waitFor();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			System.loadLibrary("USBHID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The port list is cleared and the ConnectionLine parameters are reread after the files
		// above are in place. searchDevice later checks ports against ConnectionLine.portNames.
		HHRSerial.clearPortList();
		ConnectionLine.readParamList();
	}
	
	
	
	
	private void loadArgs(String[] args) throws Exception {					
		
		CommandLineParser parser = new PosixParser();
		try {
			// A parse error ends the process with status 0, the ERROR code, without returning to
			// exec.
			cmd = parser.parse(options, args);			
		} catch (ParseException e) {
			System.err.println("Error parsing arguments");
			e.printStackTrace();
			System.exit(0);
		}		
		
		// manage help
		if (cmd.hasOption(O_help)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar AladdinLight.jar ", options);
			// Help prints the usage plus each return code with its constant name, then exits with
			// status 0.
			Map<Integer, String> map = returnCode();
			StringBuilder sb = new StringBuilder();
			sb.append("\nreturn codes:\n");
			for (Integer v : map.keySet()) {
				sb.append(v + ":" + map.get(v)).append("\n");
			}
			System.out.println(sb);
			System.exit(0);
		}
		
		// load firmware upgrade arguments
		// ===============================
		firmwareupgradeCmd = cmd.hasOption(O_firmwareupgrade);
		
		String waitTimeS = cmd.getOptionValue(O_waittime, "3000");
		try{
			// An unparsable wait time leaves the field at its initial 3000.
			waitTime = Integer.parseInt(waitTimeS);
		}catch(Exception x){
			
		}			
		port = cmd.getOptionValue( O_port);
		
		
		baudRate = cmd.getOptionValue( O_baudRate, "115200");
		parity = cmd.getOptionValue( O_parity, "N");
		dataBits = cmd.getOptionValue( O_dataBits, "8");
		stopBits = cmd.getOptionValue( O_stopBits, "1");
		
		fileDfw = cmd.getOptionValue(O_dfw);
		
		String sBoot = cmd.getOptionValue(O_boot, "0");
		// Only the exact string 1 turns a flag on. Any other value, such as true, turns it off.
		withBoot ="1".equals(sBoot);
		
		String sAppli = cmd.getOptionValue(O_application, "1");
		withApplication = "1".equals(sAppli);
		
		String sCheckPid = cmd.getOptionValue(O_checkpid, "1");
		checkPid = "1".equals(sCheckPid);
		
		
		
		if (StringUtils.isNotEmpty(port)) {
			if (!port.startsWith("/")) {
				port = port.toUpperCase();
			}
			if (port.startsWith("COM") || port.startsWith("/")) {
				// COM and /dev ports get the full serial line, e.g. "RS232:COM3:115200:N:8:1" with the
				// defaults; any other port name is passed through unchanged.
				connectionLine = "RS232:" + port + ":" + baudRate + ":" + parity + ":" + dataBits + ":" + stopBits; 
				
			} else {
				connectionLine = port;
			}
		}
		
		
		
		// load compare arguments
		// =====================
		compareCmd = cmd.hasOption(O_compare);
		
		
		// Empty defaults keep compareDfw from working on null. With no -version, the split there
		// is skipped and both version halves stay empty.
		model = cmd.getOptionValue(O_model, "");
		version = cmd.getOptionValue(O_version, "");
		
		StringBuilder sb = new StringBuilder();
		sb.append("firmwareupgradeCmd: " + firmwareupgradeCmd).append("\n");
		sb.append("waittime: " + waitTime).append("\n");
		sb.append("withBoot: " + withBoot).append("\n");
		sb.append("withApplication: " + withApplication).append("\n");
		sb.append("checkPid: " + checkPid).append("\n");
		sb.append("connectionLine: " + connectionLine).append("\n");
		sb.append("\n");
		sb.append("compareCmd: " + compareCmd).append("\n");
		sb.append("model: " + model).append("\n");
		sb.append("version: " + version).append("\n");
		sb.append("dfw: " + fileDfw).append("\n");
		System.out.println(sb.toString());
		
		

	}
	
	
	private int upgradeFirware() throws Exception {

		// searchDevice must run first: it rejects unknown ports and can switch connectionLine to
		// USB-HID, which the upgrade call then uses.
		int ret = searchDevice();
		if (ret == 0) {
			return ret;	
		}
		
		System.out.println("start wait time " + waitTime);
		Thread.sleep(waitTime);
		
		System.out.println("start upgrade firmware on " +connectionLine);
		int endUpgrade = Upgrade.upgradeFirmware(connectionLine, fileDfw, withApplication, withBoot, checkPid, monitorPerc);
		
		// A 0 from Upgrade.upgradeFirmware is mapped to OK (-1), and any other value to ERROR (0).
		if (endUpgrade == 0) {
			return -1;
		} else {
			return 0;
		}
				
	}
	
	
	/**
	 * Returns -1 when the port is usable and 0 otherwise, matching the OK and ERROR codes.
	 */
	private int searchDevice() throws Exception{
		if (StringUtils.isBlank(port)) {
			System.out.println("port not defined");
			return 0;
		}
		
		// USB-HID is accepted as is, other ports must be in the known port list
		boolean portOk = false;
		// port has already been upper-cased in loadArgs (a /dev path keeps its case), so these prefix tests match "com3" and
		// "usb-hid" too.
		if (! port.startsWith("USB-HID") ) {
			for (String _port : ConnectionLine.portNames) {
				if (_port.equalsIgnoreCase(port)) {
					portOk = true;
					break;
				}
			}
		} else {
			portOk = true;
		}
		if (!portOk) {
			System.out.println("port "+port+" not found");
			return 0;
		}
		
		// a device on a USB-COM port is switched to USB-HID before the upgrade
		if (connectionLine.startsWith("RS232")){
			// Reads the device identification over the serial line. An empty answer means no
			// device responded, and the search fails.
			Connection connection = Connection.get(connectionLine);
		    			    
		    String id = Connection.readIdentification(connection);
		    if (StringUtils.isEmpty(id) ) {
		    		System.out.println("DEVICE NOT FOUND ON CONNECTION "+connectionLine);
		    		return 0;
		    }
		    
		    System.out.println("USB-COM: "+connection.isUSBCOM());
			if (connection.isUSBCOM()){
				System.out.println("reset device to USB-HID $?#G1");
				// The command asks the device to switch to USB-HID. The one-second pause comes
				// before the upgrade opens the new USB-HID connection.
				connection.sendReceive("$?#G1");
				Thread.sleep(1000);
				connectionLine = "USB-HID";
			}
		}
		
		return -1;
	}

	
	
	
	private int compareDfw() {
		
		FirmwareData  fwData=null;
		int ret = JPOS_EFIRMWARE_BAD_FILE;
	
		try {

			// Any exception from reading or parsing the file, or from indexing the split parts
			// below, reaches the catch and returns BAD_FILE.
			fwData =  new FirmwareData(new File(fileDfw));
		
			String APPL_SW_VERSION = fwData.release.trim();
			String PROD_NAME = fwData.deviceName.trim();
			// When DeviceId.getSwRelName returns a non-empty string, that many leading characters
			// are cut from the release and the rest is trimmed. Otherwise the whole release is
			// used as APPL.
			String APPL = DeviceId.getSwRelName(APPL_SW_VERSION);
			if (StringUtils.isNotEmpty(APPL)){
				APPL = APPL_SW_VERSION.substring(APPL.length()).trim();
			}else{
				APPL = APPL_SW_VERSION;
			}
			
			String version1 ="";
			String version2 ="";
			
			String APPL1 ="";
			String APPL2 ="";
			// Only the first two dash-separated parts are used, so 1.2-10-3 gives 1.2 and 10. With
			// no dash, or a dash only at index 0, both parts stay empty.
			if (version.indexOf("-")>0){
				String[] va = version.split("-");
				version1 = va[0];
				version2 = va[1];
			}
			
			if (APPL.indexOf("-")>0){
				String[] sv = APPL.split("-");
				APPL1 = sv[0];
				APPL2 = sv[1];
			}
			
			
			StringBuffer sb = new StringBuffer();
			sb.append("\n");
			sb.append("input model: ").append(model).append("\n");
			sb.append("input version: ").append(version).append("\n");
			sb.append("input version 1a: ").append(version1).append("\n");
			sb.append("input version 2a: ").append(version2).append("\n");
			sb.append("\n");
			sb.append("DWF PROD_NAME: ").append(PROD_NAME).append("\n");
			sb.append("DWF APPL_SW_VERSION: ").append(APPL_SW_VERSION).append("\n");
			sb.append("DWF APPL: ").append(APPL).append("\n");
			sb.append("DWF APPL 1a: ").append(APPL1).append("\n");
			sb.append("DWF APPL 2a: ").append(APPL2).append("\n");
			System.out.println(sb.toString());
			
			
			// Cases are checked in this order: same model with a different first part gives
			// DIFFERENT, another model gives BAD_FILE, and an exact match of the whole version
			// gives SAME; otherwise the second parts decide. Example: version 1.2-10 against APPL
			// 1.2-9 has equal first parts. 9 is not greater than 10 as a number, but 10 is greater
			// than 9, so the result is OLDER; compared as strings it would have come out NEWER.
			if (model.equals(PROD_NAME) && !version1.equals(APPL1)) {
				return JPOS_CFV_FIRMWARE_DIFFERENT;
				
			} else if (!model.equals(PROD_NAME)) {
				
				return JPOS_EFIRMWARE_BAD_FILE;
				
			} else if (model.equals(PROD_NAME) && version.equals(APPL)) {
				
				return JPOS_CFV_FIRMWARE_SAME;
				
			} else if (model.equals(PROD_NAME)) {
				
				// The second parts are compared as numbers when both are numeric, otherwise as
				// strings. If neither is greater, the result stays BAD_FILE.
				if (version1.equals(APPL1) && compareVersionPart(APPL2, version2)>0){
					ret = JPOS_CFV_FIRMWARE_NEWER;
				}else if (version1.equals(APPL1) && compareVersionPart(version2, APPL2)>0){
					ret = JPOS_CFV_FIRMWARE_OLDER;
				}
				
				
			}
			
			return ret;
			
		} catch (Exception x) {
			x.printStackTrace();
			return ret;
		}
	}

	/**
	 * Digit-only strings are compared as BigInteger values, so length does not matter, e.g. 10 >
	 * 9. Otherwise String.compareTo ordering is used. The result is negative, zero or positive.
	 */
	private static int compareVersionPart(String a, String b) {
		if (a.matches("\\d+") && b.matches("\\d+")) {
			return new BigInteger(a).compareTo(new BigInteger(b));
		}
		return a.compareTo(b);
	}

	
	public static int exec(String[] args) {
		int ret = JPOS_ALADDIN_LIGHT_ERROR;
		
		// Both standard streams are wrapped in LOS with the log4j root category, errors at ERROR
		// priority and standard output at INFO. Everything printed afterwards goes through them.
		System.setErr(new PrintStream(new LOS(Category.getRoot(), Priority.ERROR), true));
		System.setOut(new PrintStream(new LOS(Category.getRoot(), Priority.INFO), true));
		try{
			String s = "\n============================================================\n";
			s = s + "Light " + ARes.getApplicationNameAndVersionAndBuilNamber();
			s = s + "\n============================================================\n";
			System.out.println(s);
			
			
			System.getProperties().list(System.out);
			System.out.println("\n============================================================\n");
			
			
			
			
			initEnviroment();
			
			
			String cmd = StringUtils.join(args," ");
			System.out.println("input: "+cmd);
			
			// A fresh instance holds the parsed options. The firmware upgrade wins if both
			// commands are given, and with neither, ret stays ERROR (0).
			LightMain aladdinLight = new LightMain();
			aladdinLight.loadArgs(args);
			if (aladdinLight.firmwareupgradeCmd) {
				ret = aladdinLight.upgradeFirware();
				
			}else if (aladdinLight.compareCmd) {
				ret = aladdinLight.compareDfw();
			}
			
			
			// Looks up the constant name by reflection for the final log line, e.g. -1 prints as
			// -1-JPOS_ALADDIN_LIGHT_OK.
			String r = aladdinLight.returnCode().get(ret);
			System.out.println("end result: "+ret+"-"+r);
		}catch (Exception x) {
			x.printStackTrace();
			ret = JPOS_ALADDIN_LIGHT_ERROR;
		}
		return ret;
		
	}
	
	public static void main(String[] args) {
		int ret = exec(args);
		// The result code becomes the process exit status, so a successful run exits with -1.
		System.exit(ret);
	}
}
