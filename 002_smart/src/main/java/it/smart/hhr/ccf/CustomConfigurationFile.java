/*
 * Builds a scanner configuration script as text by querying a device over its command channel,
 * then puts the device back into its saved configuration. getCCF takes a "$a" snapshot and writes
 * a header. It then emits blocks for the active interface, the inactive default interface and each
 * listed interface type whose class differs from both defaults. For each block it loads master
 * defaults, compares "$a" before and after, and writes only the differing items, each annotated
 * with a readable value. It finishes with default-interface and user-label commands; a finally
 * block replays the snapshot.
 */
package it.smart.hhr.ccf;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.ule.UleParameter;
import it.smart.util.ARes;
import it.smart.util.CharsUtil;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class CustomConfigurationFile {
	static Category log = Category.getInstance(CustomConfigurationFile.class
			.getName());

	/**
	 * Interface codes tried, in this order, after the two default interfaces; each one is looked
	 * up in IFType.ifTypeMap for its class and name.
	 */
	public static String[] listIfType = { "45", "35", "05", "12", "13", "44",
			"24" };

	/**
	 * otherInterface adds each type whose selection reply was rejected; nothing shown ever clears
	 * it, so entries accumulate across getCCF calls on one instance.
	 */
	private List listIfTypeError = new ArrayList();

	/**
	 ** 
	 ** Code written after "$" in the erase command at the begin of the script,
	 ** Default is "AE"
	 ** 
	 **/
	private String codeIdentifier = "AE";
	
	/**
	 * StringUtils.split drops empty tokens, so "a,,b" gives ["a","b"] and a null input gives null.
	 */
	public String[] getConfigurationItem(String conf) {

		String[] confList = StringUtils.split(conf, ",");

		return confList;

	}

	/**
	 * Returns the items of conf1 not found in conf2, in conf1 order. Wrapping conf2 in commas
	 * lets an item match at the start and the end too, e.g. conf1 "0001A,0002B" against conf2
	 * "0001A" gives ["0002B"]. An item that is a prefix of a longer conf2 item counts as missing.
	 */
	public static List compareConf(String conf1, String conf2) {

		List diffList = new ArrayList();

		conf2 = "," + conf2 + ",";
		
		String[] confList1 = StringUtils.split(conf1, ",");

		for (int i = 0; i < confList1.length; i++) {

			String item1 = confList1[i];

			if (conf2.indexOf("," + item1 + ",") == -1) {

				diffList.add(item1);

			}

		}

		return diffList;

	}

	/**
	 * dm.getDevice() must be a DeviceMuseo, or the cast throws ClassCastException before anything
	 * is sent.
	 */
	public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor)
			throws Exception {

		DeviceMuseo device = (DeviceMuseo) dm.getDevice();
				
		monitor = SafeMonitor.getSafeMonitor(monitor);

					
		String l = LRes.getString("WRITE_CCF_IFTYPE") + ": ";

		StringBuffer sb = new StringBuffer();

		device.enterConfig();

		// The snapshot is taken before any interface is switched, because the finally block
		// replays exactly these items to undo the changes made while building the script.
		String currentConf = device.sendComamnd("$a");
					
		String ule = device.readULE();	

		String usbIFTYPE = device.sendComamnd("$hU");

		String nonUsbIFTYPE = device.sendComamnd("$hN");

		String currentIFTYPE = device.sendComamnd("$hA");

		String defaultIfTypeNotActive = "";

		// Picks the default interface that is not active: if the active type equals the non-USB
		// type, the USB type is chosen, otherwise the non-USB one.
		if (!currentIFTYPE.equals(nonUsbIFTYPE)) {

			defaultIfTypeNotActive = nonUsbIFTYPE;

		} else {

			defaultIfTypeNotActive = usbIFTYPE;

		}

		try {
		setHeader(sb, device);

		monitor.setCurrent(l + IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
		
		// The active interface's block is committed both to user and to factory.
		defaultInterface(device, currentIFTYPE, sb);

		setCommitUserAs(sb);

		setCommitFactorAS(sb);

		sb.append(";\n");

		monitor.setCurrent(l + IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
		
		defaultInterface(device, defaultIfTypeNotActive, sb);

		setCommitUserAs(sb);

		String usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;

		String nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;

		// When the USB and non-USB types share a class, the second block gets only the user commit
		// line.
		if (!usbIFTYPEClass.equals(nonUsbIFTYPEClass)) {

			setCommitFactorAS(sb);

		}

		sb.append(";\n");

		// Skips both defaults and any type sharing a class with either of them; a type the device
		// rejects adds no block and no commit lines.
		for (int i = 0; i < listIfType.length; i++) {

			String ift = listIfType[i];

			if (!ift.equals(nonUsbIFTYPE) && !ift.equals(usbIFTYPE)) {

				String iftClass = IFType.ifTypeMap.get(ift).iF_Class;

				if (!iftClass.equals(nonUsbIFTYPEClass)
						&& !iftClass.equals(usbIFTYPEClass)) {
					
					monitor.setCurrent(l + IFType.ifTypeMap.get(ift).iF_Type);
					
					if (otherInterface(device, ift, sb)) {

						setCommitFactorAS(sb);

						sb.append(";\n");

					}

				}

			}
			
		}

		sb.append(";-------< Set Default Host Interface >----\n");

		// The inactive default is selected first and the active one last, so running the script
		// leaves the active interface selected.
		sb.append("$HA" + defaultIfTypeNotActive + "               ; Set not active default intreface to ");

		sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);

		sb.append("\n");

		sb.append("$HA" + currentIFTYPE + "               ; Set active default intreface to ");

		sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);

		sb.append("\n");
		
		monitor.setCurrent(LRes.getString("ULE"));
		
		sb.append(";-------< User Label Edit Script >----\n");
		
		List cmdUleList= UleParameter.getUleCmdList(ule);
		
		// A list of zero or one command adds nothing under the label heading.
		if (cmdUleList.size()>1){
					
			for (Iterator it1 = cmdUleList.iterator(); it1.hasNext();) {
				
				String elem =  (String) it1.next();
			
				sb.append(elem);
										
				sb.append("\n");
			
			}
		}
				
		
		sb.append(";------< End >-----------------------");

		} finally {
		// Restore, also after an exception: reselect the active interface, re-apply every item of
		// the saved "$a" snapshot and commit to user; then reload the device manager's view.
		device.sendReceive("$HA" + currentIFTYPE);

		log.debug("currentConf : " + currentConf);

		monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));
		
		// Each saved item is re-sent with the same "$C" prefix that writeParam uses in the script.
		String[] restoreCmds = StringUtils.split(currentConf, ",");

		for (int i = 0; i < restoreCmds.length; i++) {

			device.sendReceive("$C" + restoreCmds[i]);

		}

		device.sendReceive("$As");
		}
		
		// Outside the finally block, so readBack runs only when script building succeeded.
		dm.readBack();

		return sb.toString();

	}

	private void setHeader(StringBuffer sb, DeviceMuseo device) throws Exception {

		Date now = new Date();

		// Fields are not zero-padded, so a minute value below ten prints as a single digit.
		String date = new SimpleDateFormat("M d yyyy H:m").format(now);

		String year = new SimpleDateFormat("yyyy").format(now);

		sb.append(";START OF HEADER\n");

		sb.append(";").append(ARes.getCompanyNameShort());

		sb.append(" Scanner Configuration File\n");

		sb.append(";Config File Format: 0001\n");

		sb.append(";Master Config File: none\n");

		sb.append(";Copyright ").append(year).append(" by ")
				.append(ARes.getCompanyNameShort()).append(" Scanning Inc.\n");

		sb.append(";Creation Date: ").append(date).append("\n");

		sb.append(";File created by ").append(
				ARes.getApplicationNameAndVersionAndBuilNamber()).append("\n");

		sb.append(";\n");

		sb.append(";START OF COMMANDS\n");

		sb.append(";-------< Initialize >-----------------------------\n");

		// The erase command uses codeIdentifier, so setCodeIdentifier must be called before getCCF
		// to change it.
		sb.append("$"+ this.codeIdentifier + "                 ; Erase Config Flash\n");

		sb.append(";\n");

		sb.append(";-------< System Configuration >-------------------------------\n");

		String response = device.sendComamnd("$yF");

		// The value read with "$yF" is written back as a "$YF" command, so the script reproduces
		// this configuration ID.
		sb.append("$YF").append(response).append("; CONFIGURATION ID\n");

		sb.append(";\n");

	}

	private boolean otherInterface(DeviceMuseo device, String iFType,
			StringBuffer sb) throws Exception {

		String response = device.sendReceive("$HA" + iFType);

		// A null reply, or one not starting with "$>", counts as a rejection: the type is recorded
		// and no lines are appended.
		if (response == null || !response.startsWith("$>")) {

			listIfTypeError.add(iFType);

			return false;

		}

		IFType ifType = IFType.ifTypeMap.get(iFType);

		String confInterfaceType = device.sendComamnd("$a");

		setIfType(sb, ifType);

		device.sendReceive("$M" + iFType);

		String confMasterDefault = device.sendComamnd("$a");

		// Keeps only the items that loading master defaults changed. For example, "0001A,0002B"
		// before and "0001A,0002C" after gives ["0002B"].
		List params = compareConf(confInterfaceType, confMasterDefault);

		for (Iterator it1 = params.iterator(); it1.hasNext();) {

			String parameter = (String) it1.next();

			writeParam(device, sb, parameter);

		}

		return true;

	}

	/**
	 * The first four characters are the parameter code and the rest is the value, e.g. "0001A"
	 * gives code "0001" and value "A". The value is set only long enough to render the report,
	 * then reset. Any exception, such as an item shorter than four characters, is swallowed,
	 * leaving a bare "$C" line.
	 */
	private void writeParam(DeviceMuseo device, StringBuffer sb, String parameter) {

		sb.append("$C").append(parameter);

		try {

			String paramCode = parameter.substring(0, 4);

			Parameter p = device.conf.getParameterByCode(paramCode);

			if (p != null) {

				String value = parameter.substring(4);

				String oldValue = p.getActualValue();

				p.setActualValue(value);

				String report = getParamReport(p);

				sb.append("  ;");

				sb.append(report);

				p.setActualValue(oldValue);

			}

		} catch (Exception x) {

		}

		sb.append("\n");

	}

	/**
	 * Produces a tab, the parameter's localized name, ": ", then the current view value passed
	 * through CharsUtil's printable conversion.
	 */
	private String getParamReport(Parameter param) {

		StringBuffer sb = new StringBuffer(150);

		sb.append("\t");

		sb.append(param.getNameLang());

		sb.append(": ");

		ViewValue vv = param.getActualViewValue();

		String view = vv.getView();

		String viewValue = CharsUtil.get(param.museo).getPrintableString(view);

		sb.append(viewValue);

		return sb.toString();

	}

	/**
	 * Same steps as otherInterface, but the selection reply is not checked and nothing is
	 * returned, so a rejected type still gets a block.
	 */
	private void defaultInterface(DeviceMuseo device, String iFType,
			StringBuffer sb) throws Exception {

		device.sendReceive("$HA" + iFType);

		IFType ifType = IFType.ifTypeMap.get(iFType);

		String confInterfaceType = device.sendComamnd("$a");

		setIfType(sb, ifType);

		device.sendReceive("$M" + iFType);

		String confMasterDefault = device.sendComamnd("$a");

		List params = compareConf(confInterfaceType, confMasterDefault);

		for (Iterator it1 = params.iterator(); it1.hasNext();) {

			String parameter = (String) it1.next();

			writeParam(device, sb, parameter);

		}

	}

	/**
	 * Writes the section heading and a "$M" line taking its code from iF_Value, while the
	 * device-side calls use the code string itself.
	 */
	private void setIfType(StringBuffer sb, IFType ifType) {

		sb.append(";------<").append(ifType.iF_Type).append(">------");

		sb.append("\n");

		sb.append("$M").append(ifType.iF_Value);

		sb.append("               ; Load Master defaults and set to ").append(
				ifType.iF_Type);

		sb.append("\n");

	}

	private void setCommitUserAs(StringBuffer sb) {

		sb.append("$As                 ; Commit Interface Class to user\n");

	}

	private void setCommitFactorAS(StringBuffer sb) {

		sb.append("$AS                 ; Commit Interface Class to factory\n");

	}

	/**
	 * Lists every declared field through reflection, statics included; a field that cannot be read
	 * is skipped after printing the stack trace.
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("CustomConfigurationFile:\n");

		Field[] fs = this.getClass().getDeclaredFields();

		for (int i = 0; i < fs.length; i++) {

			Field f = fs[i];

			try {

				sb.append(";" + f.getName()).append(": ").append(f.get(this))
						.append("\n");

			} catch (Exception ex) {

				ex.printStackTrace();

			}

		}

		return sb.toString();

	}

	public static void main(String[] args) throws Exception {

	}

	public String getCodeIdentifier() {
		return codeIdentifier;
	}

	/**
	 * The value is read by setHeader each time a script is built.
	 */
	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}

}
