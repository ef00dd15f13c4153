/*
 * Builds a scanner configuration script by driving a connected device through its interface types
 * and recording, for each one, the settings that differ from that interface's master defaults.
 * getCCF saves the device's current item list, then switches to the active interface, the inactive
 * default interface and every remaining interface class in turn. For each, defaultInterface or
 * otherInterface reads the item list ("$a"), loads master defaults ("$M"), reads again and writes
 * the items that changed as "$C" lines. The device is left changed by these switches until
 * getCCF's finally block restores it, so no other caller should use the device meanwhile.
 */
package it.smart.hhr.ccf;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.ule.UleParameter;
import it.smart.util.ARes;
import it.smart.util.CharsUtil;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.MuseoTexUtil;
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
	
	static Category log = Category.getInstance(CustomConfigurationFile.class.getName());
	
	/**
	 * Interface codes probed after the two defaults, in this order; each code must have an entry
	 * in IFType.ifTypeMap or getCCF fails on the lookup.
	 */
	public static String[] listIfType = { "45", "35", "05", "12", "13", "44", "24"};
	/**
	 * Collects codes whose switch the device did not acknowledge; entries accumulate across calls
	 * on the same instance.
	 */
	private List listIfTypeError = new ArrayList();
	private String codeIdentifier = "AE";
	public CustomConfigurationFile() {
	}
	public String[] getConfigurationItem(String conf) {
		String[] confList = StringUtils.split(conf,",");
		return confList;
	}
	/**
	 * Returns the items of conf1 that do not appear in conf2, matched by a leading comma. Example:
	 * conf1 "A1,B2" and conf2 "A1,B3" makes conf2 ",A1,B3"; "A1" is found and "B2" is not, so the
	 * result is ["B2"].
	 */
	public static List compareConf(String conf1, String conf2) {
		List diffList = new ArrayList();
		// The leading comma lets the first item of conf2 match the same way as the others.
		conf2 = "," + conf2;
		String[] confList1 = StringUtils.split(conf1,",");
		for (int i = 0; i < confList1.length; i++) {
			String item1 = confList1[i];
			if ( conf2.indexOf("," + item1)== -1 ) {
				diffList.add(item1);
			}
		}
		return diffList;
	}
	
	/**
	 * Builds the configuration script by switching the device across interface types. It ends by
	 * switching back to the active interface and replaying the saved "$a" items as "$C" commands.
	 * The switch back and replay run even if an exception occurs midway.
	 */
	public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor ) throws Exception {
		DeviceMuseo device = (DeviceMuseo)dm.getDevice();
		monitor = SafeMonitor.getSafeMonitor(monitor);
		String l = LRes.getString("WRITE_CCF_IFTYPE")+ ": ";
		StringBuffer sb = new StringBuffer();
		device.enterConfig();
		// read the current configuration and save
		String currentConf = device.sendComamnd("$a");
		// read the User Label Edit
		String ule = device.readULE();
		
		String usbIFTYPE = device.sendComamnd("$hU");
		String nonUsbIFTYPE = device.sendComamnd("$hN");
		String currentIFTYPE = device.sendComamnd("$hA");
		String defaultIfTypeNotActive = "";
		// When the active interface is the non-USB one, the USB one becomes the inactive default,
		// and the other way round.
		if ( !currentIFTYPE.equals(nonUsbIFTYPE) ) {
			defaultIfTypeNotActive = nonUsbIFTYPE;
		} else {
			defaultIfTypeNotActive = usbIFTYPE;
		}
		try {
		setHeader(sb, device);
			
		monitor.setCurrent( l + IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
		defaultInterface(device, currentIFTYPE, sb);
		setCommitUserAs(sb);
		setCommitFactorAS(sb);
		sb.append(";\n");
		
		monitor.setCurrent( l + IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
		defaultInterface(device, defaultIfTypeNotActive, sb);
		setCommitUserAs(sb);
		// If both defaults share an interface class, the factory commit from the first section
		// already covers it, so the second commits to user only.
		String usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;
		String nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;
		if ( !usbIFTYPEClass.equals(nonUsbIFTYPEClass) ) {
			setCommitFactorAS(sb);
		}
		sb.append(";\n");
		
		for (int i = 0; i < listIfType.length; i++) {
			String ift= listIfType[i];
			if ( ift.equals(nonUsbIFTYPE) )
				continue;
			if ( ift.equals(usbIFTYPE) )
				continue;
			String iftClass = IFType.ifTypeMap.get(ift).iF_Class;
			// Skipping types whose class matches either default keeps one section per class
			// already handled.
			if ( iftClass.equals(nonUsbIFTYPEClass) )
				continue;
			if ( iftClass.equals(usbIFTYPEClass) )
				continue;
			monitor.setCurrent( l + IFType.ifTypeMap.get(ift).iF_Type);
			// An interface the device rejects adds nothing to the script, so no commit or
			// separator is written for it.
			if ( otherInterface(device, ift, sb )) {
				setCommitFactorAS(sb);
				sb.append(";\n");
			}
		}
		
		sb.append(";-------< Set Default Host Interface >----\n");
		// The inactive default is set first and the active one last, so the script leaves the
		// scanner on the interface that was active when it was read.
		sb.append("$HA" + defaultIfTypeNotActive + "               ; Set not active default intreface to ");
		sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
		sb.append("\n");
		sb.append("$HA" + currentIFTYPE + "               ; Set active default intreface to ");
		sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
		sb.append("\n");
		
		monitor.setCurrent( LRes.getString("ULE") );
		sb.append(";-------< User Label Edit Script >----\n");
		List cmdUleList = UleParameter.getUleCmdList(ule);
		// The ULE section body is written only when the command list has more than one entry;
		// otherwise only its heading appears.
		if ( cmdUleList.size() > 1 ) {
			Iterator it = cmdUleList.iterator();
			while (it.hasNext()) {
				String elem = (String) it.next();
				sb.append(elem);
				sb.append("\n");
			}
		}
		
		sb.append(";------< End >-----------------------");
		} finally {
		// set interface to the original conf
		
		device.sendReceive("$HA" + currentIFTYPE );
		log.debug("currentConf : " + currentConf  );
		monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));
		// Replays each saved item as a "$C" command and then commits to user with "$As", returning
		// the device to the settings it had before the script was built.
		String[] restoreCmds = StringUtils.split(currentConf,",");
		for (int i = 0; i < restoreCmds.length; i++) {
			device.sendReceive("$C" + restoreCmds[i] );
		}
		device.sendReceive("$As" );
		}
		// Runs only when the script was built without an exception, since it follows the finally
		// block.
		dm.readBack();
		return sb.toString();
	}
	private void setHeader(StringBuffer sb, DeviceMuseo device) throws Exception {
		Date now = new Date();
		String date = new SimpleDateFormat("M d yyyy H:m").format(now);
		String year = new SimpleDateFormat("yyyy").format(now);
		sb.append(";START OF HEADER\n");
		sb.append(";").append(ARes.getCompanyNameShort());
		sb.append(" Scanner Configuration File\n");
		sb.append(";Config File Format: 0001\n");
		sb.append(";Master Config File: none\n" );
		sb.append(";Copyright ").append(year).append(" by ").append(ARes.getCompanyNameShort())
			.append(" Scanning Inc.\n");
		sb.append(";Creation Date: ").append(date).append("\n");
		sb.append(";File created by ").append(ARes.getApplicationNameAndVersionAndBuilNamber()).append("\n");
		sb.append(";\n");
		sb.append(";START OF COMMANDS\n");
		sb.append(";-------< Initialize >-----------------------------\n");
		// The first command is "$" followed by codeIdentifier, which setCodeIdentifier can change
		// from its initial "AE".
		sb.append("$" + codeIdentifier + "                 ; Erase Config Flash\n");
		sb.append(";\n");
		sb.append(";-------< System Configuration >-------------------------------\n");
		// The configuration ID is read live from the device and written back as a "$YF" command.
		String response = device.sendComamnd("$yF");
		sb.append("$YF").append(response).append("; CONFIGURATION ID\n");
		sb.append(";\n");
	}
	
	private boolean otherInterface(DeviceMuseo device, String iFType, StringBuffer sb) throws Exception {
		// Only a response beginning with "$>" counts as acceptance; null or any other reply
		// records the code in listIfTypeError and returns false.
		String response = device.sendReceive("$HA" + iFType);
		if ( response != null)
			if (response.startsWith("$>"))	{
				IFType ifType = IFType.ifTypeMap.get(iFType);
				// Same read, master-default load and diff as defaultInterface, run only after
				// acknowledgement.
				String confInterfaceType = device.sendComamnd("$a");
				setIfType(sb, ifType);
				device.sendReceive("$M" + iFType);
				String confMasterDefault = device.sendComamnd("$a");
				List params = compareConf(confInterfaceType, confMasterDefault);
				Iterator it = params.iterator();
				while (it.hasNext()) {
					String parameter = (String) it.next();
					writeParam(device, sb, parameter);
				} 
				return true;
			}
		listIfTypeError.add(iFType);
		return false;
	}
	private void writeParam(DeviceMuseo device, StringBuffer sb, String parameter) {
			// The "$C" command is always written; the trailing report is added only if the first
			// four characters name a known parameter.
			sb.append("$C").append(parameter);
			try {
				// A parameter shorter than four characters throws here, and the empty catch leaves
				// just the bare command on the line.
				String paramCode = parameter.substring(0,4);
				Parameter p = device.conf.getParameterByCode(paramCode);
				if ( p != null) {
					String value = parameter.substring(4);
					String oldValue = p.getActualValue();
					// The parameter model is set to the script's value only long enough to format
					// the report, then the previous value is put back.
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
	 * Formats a tab, the localized parameter name and the printable form of its current view
	 * value.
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
		String s = sb.toString();
		// Newlines become spaces so the report stays a single script comment line.
		s = StringUtils.replace(s,"\n"," ");
		return s;
	}

	private void defaultInterface(DeviceMuseo device, String iFType, StringBuffer sb) throws Exception {
		// Unlike otherInterface, the reply is ignored, since both default interfaces are expected
		// to be accepted.
		device.sendReceive("$HA" + iFType);
		IFType ifType = IFType.ifTypeMap.get(iFType);
		// This read must precede "$M", which overwrites the interface's settings with master
		// defaults; the diff then yields only user changes.
		String confInterfaceType = device.sendComamnd("$a");
		setIfType(sb, ifType);
		device.sendReceive("$M" + iFType);
		String confMasterDefault = device.sendComamnd("$a");
		List params = compareConf(confInterfaceType, confMasterDefault);
		Iterator it = params.iterator();
		while (it.hasNext()) {
			String parameter = (String) it.next();
			writeParam(device, sb, parameter);
		} 
	}
	private void setIfType(StringBuffer sb, IFType ifType) {
		sb.append(";------<").append(ifType.iF_Type).append(">------");
		sb.append("\n");
		sb.append("$M").append(ifType.iF_Value);
		sb.append("               ; Load Master defaults and set to ").append(ifType.iF_Type);
		sb.append("\n");
	}
	private void setCommitUserAs(StringBuffer sb) {
		sb.append("$As                 ; Commit Interface Class to user\n");
	}
	private void setCommitFactorAS(StringBuffer sb) {
		sb.append("$AS                 ; Commit Interface Class to factory\n");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CustomConfigurationFile:\n");
		// Lists every declared field by reflection, including the static ones.
		Field[] fs = this.getClass().getDeclaredFields();
		for (int i = 0; i < fs.length; i++) {
			Field f = fs[i];
			try {
				sb.append(";" + (f.getName())).append(": ").append(f.get(this)).append("\n");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}

	public String getCodeIdentifier() {
		return codeIdentifier;
	}
	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}

	/**
	 * Manual driver: sends two commands over a serial line, raises the line speed to 115200, then
	 * sends each command of a script file in order.
	 */
	public static void main(String[] args) throws Exception  {
		Connection connection = Connection.get("RS232:COM1:9600:N:8:1");
		
 		connection.setMuseo(true);
 		
		String tx = "$+$!";
		String respone = connection.sendReceive(tx);
		System.out.println(tx + ": " + respone);

		connection.clearRx();
		
		tx = "$S";
		respone = connection.sendReceive(tx);
		System.out.println(tx + ": " + respone);
		
		String newConLine = ConnectionLine.setSpeed( connection.getConnectionLine(), "115200");
		connection.setConnectionLine(newConLine);
		
		String ccf = FileUtil.readFully("C:\\Documents and Settings\\devuser\\Documenti\\Aladdin\\BUG\\COLUMBUS_SWCR_847\\SWCR-847-DR9610011_HH_Test_Config2.txt");
		List cmdList = MuseoTexUtil.getCmdList( ccf );
		if ( cmdList != null && cmdList.size()>0) {
			Iterator it1 = cmdList.iterator();
			while (it1.hasNext()) {
				String cmd = (String) it1.next();
				String response = connection.sendReceive(cmd);
				// Stops at the first command whose reply does not begin with "$>", printing that
				// command and reply.
				if ( !  response.startsWith("$>")) {
					System.err.println(cmd + ": " + response );
					return;
				}
				// Waits 500 ms between commands before sending the next.
				Thread.sleep(500);
			}
		}
	}

}
