/*
 * Command-line entry point that either upgrades a device's firmware from a dfw file over a serial
 * or USB-HID connection, or compares a model and version against those in a dfw file, and returns
 * a numeric status. exec redirects console output to LOS streams on the log4j root category and
 * copies and registers the native libraries. loadArgs then fills the instance fields that
 * upgradeFirware (through searchDevice) or compareDfw read. The status is printed with its
 * constant name, found by reflection in returnCode, and main passes it to System.exit.
 */
package it.smart.light;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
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
	 * Progress sink handed to the firmware upgrade; it prints each step as perc:status:value and
	 * never asks to stop.
	 */
	ProgressMonitorInterface monitorPerc = new ProgressMonitorInterface() {

		@Override
		public void setCurrent(String status, int current) {
			System.out.println("perc:" + status + ":" + current);
		}

		@Override
		public void setCurrent(String status) {
			System.out.println("PERC STATUS:" + status);
		}

		@Override
		public boolean isStopped() {
			return false;
		}
	};

	ProgressMonitorInterface monitor = new ProgressMonitorInterface() {

		@Override
		public void setCurrent(String status, int current) {
			System.out.println(status + ":" + current);
		}

		@Override
		public void setCurrent(String status) {
			System.out.println(status);
		}

		@Override
		public boolean isStopped() {
			return false;
		}
	};

	/**
	 * OK is -1 and ERROR is 0, so main exits with -1 on success and 0 on failure; the comparison
	 * results are 1 to 5. Every non-private final field whose name starts with JPOS, JPOSERREXT
	 * included, is listed by returnCode, so the values must stay distinct.
	 */
	public static final int JPOS_ALADDIN_LIGHT_OK = -1;
	public static final int JPOS_ALADDIN_LIGHT_ERROR = 0;
	public static final int JPOSERREXT = 200;
	public static final int JPOS_EFIRMWARE_BAD_FILE = JPOSERREXT + 81; // 281
	public static final int JPOS_CFV_FIRMWARE_OLDER = 1; // >
	public static final int JPOS_CFV_FIRMWARE_SAME = 2; // ==
	public static final int JPOS_CFV_FIRMWARE_NEWER = 3;// <
	public static final int JPOS_CFV_FIRMWARE_DIFFERENT = 4;// !=
	public static final int JPOS_CFV_FIRMWARE_UNKNOWN = 5;// ?

	/**
	 * Built once in the static block and shared by every parse; the O_ constants are the option
	 * names.
	 */
	private static Options options = null;

	private final static String O_help = "h";
	private final static String O_firmwareupgrade = "firmwareupgrade";
	private final static String O_compare = "compare";
	private final static String O_version = "version";
	private final static String O_model = "model";
	private final static String O_waittime = "waittime";
	private final static String O_boot = "boot";
	private final static String O_application = "application";
	private final static String O_checkpid = "checkpid";

	private final static String O_port = "port";
	private final static String O_baudRate = "baudrate";
	private final static String O_parity = "parity";
	private final static String O_dataBits = "databits";
	private final static String O_stopBits = "stopbits";

	private final static String O_dfw = "dfw";

	private CommandLine cmd = null;

	private boolean firmwareupgradeCmd = false;

	private String port = null;
	private String baudRate = null;
	private String parity = null;
	private String dataBits = null;
	private String stopBits = null;
	private String fileDfw = null;

	private String connectionLine = null;

	private boolean withBoot = false;
	private boolean withApplication = true;
	private boolean checkPid = true;
	/**
	 * waitTime is in milliseconds and keeps this default when -waittime cannot be parsed.
	 */
	private int waitTime = 3000;

	private boolean compareCmd = false;

	private String version = "";
	private String model = "";

	static {
		options = new Options();
		options.addOption(O_help, false, "help");
		options.addOption(O_firmwareupgrade, false, "exec firmware upgrade");
		options.addOption(O_waittime, true, "wait time in msec. before start firmware upgrade; default 3000");
		options.addOption(O_boot, true, "upgrade boot: [1 | 0] default 0 (false) ");
		options.addOption(O_application, true, "upgrade application: [1 | 0] default 1 (true) ");
		options.addOption(O_checkpid, true, "check pid: [1 | 0] default 1 (true) ");
		options.addOption(O_port, true, "communication port: COMx | USB-HID");
		options.addOption(O_baudRate, true, "com baud rate: 9600, 115200, 57600, 38400, 19200, 4800,  2400, 1200, 600, 300, 150");
		options.addOption(O_parity, true, "com parity: N,O,E");
		options.addOption(O_dataBits, true, "com data bits: 8,7,9");
		options.addOption(O_stopBits, true, "com stop bits: 1,2");
		options.addOption(O_dfw, true, "dfw file name");
		options.addOption(O_compare, false, "exec version compare");
		options.addOption(O_version, true, "version to compare");
		options.addOption(O_model, true, "model to compare");
	}

	/**
	 * Builds a value-to-name table of the JPOS status constants by reflection, sorted by value
	 * because it is a TreeMap. Int fields are read through getLong and narrowed back. If two
	 * constants shared a value, one name would overwrite the other.
	 */
	private Map<Integer, String> returnCode() throws IllegalArgumentException, SecurityException {
		Map<Integer, String> retCode = new TreeMap<Integer, String>();

		Class c = this.getClass();
		Field fields[] = c.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getName().startsWith("JPOS")) {
				int modifier = field.getModifiers();

				if (Modifier.isFinal(modifier) && !Modifier.isPrivate(modifier)) {
					try {
						int v = (int) field.getLong(this);
						retCode.put(v, field.getName());
					} catch (IllegalAccessException e) {
					}
				}
			}
		}
		return retCode;
	}

	/**
	 * Copies a classpath resource to a file path. A failure is reported only when the destination
	 * does not exist, so a file left from an earlier run counts as success.
	 */
	private static void copyFile(String src, String dst) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream is = loader.getResourceAsStream(src);

		File dstF = new File(dst);

		try {

			FileUtil.writeFile(is, dstF);
			is.close();

		} catch (Exception x) {
			if (dstF.exists())
				;
			else {
				x.printStackTrace();
				System.out.println("error on copy " + src + " -> " + dst);
				System.out.println("try to run \"AladdinLight\" as administrator");
			}
		}
	}

	private static void initEnviroment() {
		// Native libraries go into the JVM's boot library path so that System.loadLibrary below
		// can find them, which is why this copy comes first.
		String dllDir = System.getProperty("sun.boot.library.path");
		String dlls[] = { "jacob.dll", "USBHID.dll", "usbport.dll", "win32com.dll" };

		for (String dll : dlls) {
			String fn = dllDir + "/" + dll;
			copyFile(dll, fn);
		}

		String javaHome = System.getProperty("java.home");
		String comm_properties = javaHome + "/lib/javax.comm.properties";
		copyFile("javax.comm.properties", comm_properties);

		try {
			String fn = dllDir + File.separator + "USBHID.dll";
			System.out.println("Register USBHID.dll [" + fn + "]");
			// regsvr32 /s registers the DLL silently, and waitFor holds the load until
			// registration finishes. Any failure here is only printed, and setup continues.
			Process regsvr = Runtime.getRuntime().exec("regsvr32 /s \"" + fn + "\"");

			try {
				regsvr.waitFor();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			System.loadLibrary("USBHID");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// searchDevice later checks the requested port against ConnectionLine.portNames.
		HHRSerial.clearPortList();
		ConnectionLine.readParamList();
	}

	private void loadArgs(String[] args) throws Exception {
		CommandLineParser parser = new PosixParser();

		try {
			// A parse error ends the process with status 0, the same value as
			// JPOS_ALADDIN_LIGHT_ERROR.
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.err.println("Error parsing arguments");
			e.printStackTrace();
			System.exit(0);
		}

		// Help prints the options and then the return-code table from returnCode, e.g.
		// -1:JPOS_ALADDIN_LIGHT_OK, and exits with 0.
		if (cmd.hasOption(O_help)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar AladdinLight.jar ", options);

			Map<Integer, String> map = returnCode();
			StringBuilder sb = new StringBuilder();
			sb.append("\nreturn codes:\n");
			for (Integer v : map.keySet()) {
				sb.append(v + ":" + map.get(v)).append("\n");
			}
			System.out.println(sb);
			System.exit(0);
		}

		firmwareupgradeCmd = cmd.hasOption(O_firmwareupgrade);
		String waitTimeS = cmd.getOptionValue(O_waittime, "3000");

		// A non-numeric value is ignored, and waitTime keeps its default of 3000.
		try {
			waitTime = Integer.parseInt(waitTimeS);
		} catch (Exception x) {
		}

		port = cmd.getOptionValue(O_port);
		baudRate = cmd.getOptionValue(O_baudRate, "115200");

		parity = cmd.getOptionValue(O_parity, "N");
		dataBits = cmd.getOptionValue(O_dataBits, "8");
		stopBits = cmd.getOptionValue(O_stopBits, "1");

		fileDfw = cmd.getOptionValue(O_dfw);

		// Each flag is true only for the exact string 1; any other value, such as true, reads as
		// false.
		String sBoot = cmd.getOptionValue(O_boot, "0");
		withBoot = "1".equals(sBoot);

		String sAppli = cmd.getOptionValue(O_application, "1");
		withApplication = "1".equals(sAppli);

		String sCheckPid = cmd.getOptionValue(O_checkpid, "1");
		checkPid = "1".equals(sCheckPid);

		// With -port com3 and no other serial options, the line becomes RS232:COM3:115200:N:8:1.
		// Any other port, e.g. USB-HID, is used as given. Without a port, connectionLine stays
		// null and searchDevice rejects the run.
		if (StringUtils.isNotEmpty(port)) {
			port = port.toUpperCase();

			if (port.toUpperCase().startsWith("COM")) {
				connectionLine = "RS232:" + port + ":" + baudRate + ":" + parity + ":" + dataBits + ":" + stopBits;
			} else {
				connectionLine = port;
			}

		}

		compareCmd = cmd.hasOption(O_compare);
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

	/**
	 * Validates the port and, for COM ports, checks that a device answers; returns OK or ERROR and
	 * may rewrite connectionLine.
	 */
	private int searchDevice() throws Exception {

		if (StringUtils.isBlank(port)) {
			System.out.println("port not defined");
			return JPOS_ALADDIN_LIGHT_ERROR;
		}

		boolean portOk = false;

		// Ports not starting with USB-HID must appear in ConnectionLine.portNames, compared
		// ignoring case; USB-HID ports are accepted without a check.
		if (port.startsWith("USB-HID") == false) {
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
			System.out.println("port " + port + " not found");
			return JPOS_ALADDIN_LIGHT_ERROR;
		}

		// Only COM ports are probed, and an empty identification means no device. A port that
		// passed the list check but does not start with COM goes on unprobed.
		if (port.startsWith("COM")) {
			Connection connection = Connection.get(connectionLine);
			String id = Connection.readIdentification(connection);

			if (StringUtils.isEmpty(id)) {
				System.out.println("DEVICE NOT FOUND ON CONNECTION " + connectionLine);
				return JPOS_ALADDIN_LIGHT_ERROR;
			}

			System.out.println("USB-COM: " + connection.isUSBCOM());

			// For a USB-COM connection, $?#G1 is sent and one second is allowed to pass. The
			// upgrade is then directed to USB-HID instead of the serial line.
			if (connection.isUSBCOM()) {
				System.out.println("reset device to USB-HID $?#G1");
				connection.sendReceive("$?#G1");
				Thread.sleep(1000);
				connectionLine = "USB-HID";
			}
		}
		return JPOS_ALADDIN_LIGHT_OK;
	}

	/**
	 * Runs searchDevice, waits waitTime ms, then upgrades over connectionLine, which searchDevice
	 * may have switched to USB-HID. An Upgrade result of 0 maps to ERROR, and any other value maps
	 * to OK.
	 */
	private int upgradeFirware() throws Exception {

		int ret = searchDevice();
		if (ret == JPOS_ALADDIN_LIGHT_ERROR)
			return ret;

		System.out.println("start wait time " + waitTime);
		Thread.sleep(waitTime);
		System.out.println("start upgrade firmware on " + connectionLine);

		int endUpgrade = Upgrade.upgradeFirmware(connectionLine, fileDfw, withApplication, withBoot, checkPid, monitorPerc);

		if (endUpgrade == 0)
			return JPOS_ALADDIN_LIGHT_ERROR;
		else
			return JPOS_ALADDIN_LIGHT_OK;

	}

	/**
	 * Compares the model and version given on the command line with those of the dfw file.
	 */
	private int compareDfw() {

		FirmwareData fwData = null;

		int ret = JPOS_EFIRMWARE_BAD_FILE;

		try {
			fwData = new FirmwareData(new File(fileDfw));

			// Release and device name come from the dfw file. If DeviceId.getSwRelName finds a
			// name, that many leading characters are cut from the release, leaving the version
			// part to compare.
			String APPL_SW_VERSION = fwData.release.trim();
			String PROD_NAME = fwData.deviceName.trim();
			String APPL = DeviceId.getSwRelName(APPL_SW_VERSION);

			if (StringUtils.isNotEmpty(APPL)) {
				APPL = APPL_SW_VERSION.substring(APPL.length()).trim();
			} else {
				APPL = APPL_SW_VERSION;
			}

			String version1 = "";
			String version2 = "";

			String APPL1 = "";
			String APPL2 = "";

			// Each version is split on a dash only when the dash is not the first character, and
			// only the first two parts are kept; e.g. 1-2-3 gives 1 and 2. Without a dash both
			// parts stay empty.
			if (version.indexOf("-") > 0) {
				String[] va = version.split("-");
				version1 = va[0];
				version2 = va[1];
			}

			if (APPL.indexOf("-") > 0) {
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

			// Order matters. A matching model with different first parts is DIFFERENT, a different
			// model is BAD_FILE, and an exact match is SAME. Second parts are then compared as
			// strings: input 1.2-5 against file 1.2-7 gives NEWER, while input 9 against file 10
			// gives OLDER, since 9 sorts after 10. Unequal versions with no dash on either side
			// fall through to BAD_FILE.
			if (model.equals(PROD_NAME) && !version1.equals(APPL1)) {
				return JPOS_CFV_FIRMWARE_DIFFERENT;
			} else if (!model.equals(PROD_NAME)) {
				return JPOS_EFIRMWARE_BAD_FILE;
			} else if (model.equals(PROD_NAME) && version.equals(APPL)) {
				return JPOS_CFV_FIRMWARE_SAME;
			} else if (!model.equals(PROD_NAME)) {
				return ret;
			}

			else if (version1.equals(APPL1) && APPL2.compareTo(version2) > 0) {
				return JPOS_CFV_FIRMWARE_NEWER;
			} else if (version1.equals(APPL1) && version2.compareTo(APPL2) > 0) {
				return JPOS_CFV_FIRMWARE_OLDER;
			} else
				return ret;
		} catch (Exception x) {
			x.printStackTrace();
			return ret;
		}

	}

	/**
	 * ret code error -> return code
	 */
	public static int exec(String[] args) {
		int ret = JPOS_ALADDIN_LIGHT_ERROR;

		// From here on, System.out and System.err write through LOS streams on the log4j root
		// category, at INFO and ERROR priority.
		System.setErr(new PrintStream(new LOS(Category.getRoot(), Priority.ERROR), true));
		System.setOut(new PrintStream(new LOS(Category.getRoot(), Priority.INFO), true));

		try {
			String s = "\n============================================================\n";
			s += "Light " + ARes.getApplicationNameAndVersionAndBuilNamber();
			s += "\n============================================================\n";
			System.out.println(s);
			System.getProperties().list(System.out);

			System.out.println("\n============================================================\n");

			// Native setup runs before the arguments are parsed, so it also happens for -h.
			initEnviroment();

			String cmd = StringUtils.join(args, " ");

			System.out.println("input: " + cmd);

			LightMain aladdinLight = new LightMain();

			aladdinLight.loadArgs(args);

			// An upgrade takes precedence when both -firmwareupgrade and -compare are given; with
			// neither, ret stays ERROR.
			if (aladdinLight.firmwareupgradeCmd)
				ret = aladdinLight.upgradeFirware();
			else if (aladdinLight.compareCmd)
				ret = aladdinLight.compareDfw();

			// The result is printed with its constant name, looked up in the returnCode table.
			String r = aladdinLight.returnCode().get(ret);
			System.out.println("end result: " + ret + "-" + r);

		} catch (Exception x) {
			x.printStackTrace();
			// Any exception reports 0, the ERROR value.
			ret = 0;
		}

		return ret;

	}

	public static void main(String[] args) {
		int ret = exec(args);
		// The exit status is the status code itself, so success exits with -1.
		System.exit(ret);
	}

}
