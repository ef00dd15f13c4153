/*
 * Builds a text configuration script by querying the device and writing, for each host interface
 * type, the parameters that differ from that interface's master defaults. getCCF enters
 * configuration mode and saves the current parameter list. It then covers the active default
 * interface, the other default (USB or non-USB) and each remaining type in listIfType, writing
 * each differing item as a "$C" line with a readable name and value. The script ends with commands
 * that set the default interfaces and with the user label edit commands. The finally block
 * switches back to the active interface, replays the saved items, commits them with "$As" and
 * calls readBack on the manager, whether or not generation succeeded.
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
	static Category log = Category.getInstance(CustomConfigurationFile.class.getName());
    
/**
 * Interface type codes written after the two defaults; a code equal to the USB or non-USB default
 * is skipped so it is not written twice, and every code is looked up in IFType.ifTypeMap and
 * dereferenced.
 */
public  static  String [] listIfType = new String [] { "45", "29","05","12","13","44","24"};


public String[]  getConfigurationItem(String conf)
{
// StringUtils.split drops empty tokens, so "A,,B" gives two items.
String conList[]=StringUtils.split(conf,",");

return conList;
}

// returns the items of conf1 that are not in conf2
public static List compareConf(String conf1,String conf2)
{
List diffList=new ArrayList();
// The leading and trailing commas let every item of conf2 match the same ",item," pattern.
conf2=","+conf2+",";
String[] confList1=StringUtils.split(conf1,",");
	for(int i=0;i<confList1.length;i++)
	{
	String item1=confList1[i];
// For example, conf1 "A1,B2,C3" and conf2 "B2" give conf2 ",B2," and a result of [A1, C3], in
// conf1 order.
int k=conf2.indexOf(","+item1+",");
if (k==-1) diffList.add(item1);

}
return diffList;
}


  public String getCCF(DeviceManager dm,ProgressMonitorInterface monitor ) throws Exception 
	{
DeviceMuseo device = (DeviceMuseo) dm.getDevice();
	  monitor=SafeMonitor.getSafeMonitor(monitor);
String  l= LRes.getString("WRITE_CCF_IFTYPE")+": ";
StringBuffer sb=new StringBuffer();
device.enterConfig();
// The list is read before any interface switch so the finally block can replay it.
String currentConf = device.sendComamnd("$a");
String  ule=	device.readULE();

String usbIFTYPE = device.sendComamnd("$hU");
String nonUsbIFTYPE = device.sendComamnd("$hN");
String currentIFTYPE = device.sendComamnd("$hA");
try {






String defaultIfTypeNotActive = "";
// If the active type is the non-USB default, the other default is the USB one; otherwise the other
// default is the non-USB one.
if (!currentIFTYPE.equals(nonUsbIFTYPE)) defaultIfTypeNotActive=nonUsbIFTYPE;
else  defaultIfTypeNotActive=usbIFTYPE;

setHeader(sb,device);

monitor.setCurrent(l+IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
defaultInterface(device, currentIFTYPE, sb);

setCommitUserAs(sb);

setCommitFactorAS(sb);

// A lone ";" line separates interface sections in the script.
sb.append(";\n");
monitor.setCurrent(l+IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
defaultInterface(device, defaultIfTypeNotActive, sb);

setCommitUserAs(sb);
String usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;
String nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;
// The first section always commits to factory, but the second does so only when the USB and
// non-USB types belong to different interface classes.
if(!usbIFTYPEClass.equals(nonUsbIFTYPEClass))setCommitFactorAS(sb);
sb.append(";\n");


for(int i=0;i<listIfType.length;i++)
{
String ift=listIfType[i];
	// Types already written as defaults are skipped.
	if (!ift.equals(nonUsbIFTYPE)&&!ift.equals(usbIFTYPE))
 {
monitor.setCurrent(l+IFType.ifTypeMap.get(ift).iF_Type);
otherInterface(device, ift, sb);
setCommitFactorAS(sb);
sb.append(";\n");
}
}


sb.append(";-------< Set Default Host Interface >----\n");
// The inactive default is written first and the active one last.
sb.append("$HA"+defaultIfTypeNotActive+"               ; Set not active default intreface to ");
sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
sb.append("\n");
sb.append("$HA"+currentIFTYPE+"               ; Set active default intreface to ");
sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
sb.append("\n");
// ULE
monitor.setCurrent(LRes.getString("ULE"));
sb.append(";-------< User Label Edit Script >----\n");
// Each command produced from the ULE text is written on its own line.
List cmdUleList=UleParameter.getUleCmdList(ule);
Iterator it1=cmdUleList.iterator();
while(it1.hasNext())
{
	String elem=	(String) it1.next();
	sb.append(elem);
	sb.append("\n");
}
	sb.append(";------< End >-----------------------");
	
} finally {
	//restore device
device.sendReceive("$HA"+currentIFTYPE);
	log.debug("currentConf : "+currentConf);
	monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));
 String[] restoreCmds=StringUtils.split(currentConf,",");
 	for(int i=0;i<restoreCmds.length;i++)
 	{
 		device.sendReceive("$C"+restoreCmds[i]);
 		
 	}
 	device.sendReceive("$As");

	dm.readBack();
}
return sb.toString();
}
/**
 * Writes the fixed header comments, the flash erase command and a "$YF" line built from the "$yF"
 * query response; the creation date has no zero padding.
 */
private void setHeader(StringBuffer sb,DeviceMuseo device ) throws Exception{
Date now=new Date();
String date=new SimpleDateFormat("M d yyyy H:m").format(now);
String year=new SimpleDateFormat("yyyy").format(now);
	sb.append(";START OF HEADER\n");
	sb.append(";Acme Scanner Configuration File\n");
	sb.append(";Config File Format: 0001\n");
	sb.append(";Master Config File: none");
	
	sb.append(";Copyright ").append(year).append(" by Acme Corp.\n");
	sb.append(";Creation Date: ").append(date).append("\n");
	sb.append(";File created by ").append(ARes.getApplicationNameAndVersionAndBuilNamber()).append("\n");

	
	sb.append(";\n");
	sb.append(";START OF COMMANDS\n");
	sb.append(";-------< Initialize >-----------------------------\n");
	sb.append("$AE                 ; Erase Config Flash\n");
	sb.append(";\n");

	sb.append(";-------< System Configuration >-------------------------------\n");

String response = device.sendComamnd("$yF");
	sb.append("$YF").append(response).append("; CONFIGURATION ID\n");
	sb.append(";\n");
	
}


/**
 * Switches the device to iFType, reads its items, loads master defaults with "$M", reads again and
 * writes each item found only in the first read; the device is left on master defaults until
 * getCCF restores it.
 */
private void otherInterface(DeviceMuseo device,String iFType,StringBuffer sb) throws Exception 
{
device.sendReceive("$HA"+iFType);

IFType ifType = (IFType) IFType.ifTypeMap.get(iFType);
         

String confInterfaceType = device.sendComamnd("$a");

setIfType(sb, ifType);

device.sendReceive("$M"+iFType);
String confMasterDefault = device.sendComamnd("$a");
List params =compareConf(confInterfaceType, confMasterDefault);
	Iterator it=params.iterator();
	while (it.hasNext())
	{
String parameter=(String) it.next();
writeParam(device,sb, parameter);

}
}
/**
 * The first four characters are the parameter code and the rest is the value, so "ABCD01" gives
 * code "ABCD" and value "01". The value is set on the known parameter only long enough to render
 * its text, then the old value is put back. Any exception, such as an item shorter than four
 * characters, leaves the line unannotated, and the newline is written in every case.
 */
private void writeParam(DeviceMuseo device,StringBuffer sb, String parameter) {


sb.append("$C").append(parameter);


try {
String paramCode=parameter.substring(0, 4);
Parameter p=device.conf.getParameterByCode(paramCode);
		if (p!=null) {

   			String value=parameter.substring(4);
    		String oldValue=p.getActualValue();
    		p.setActualValue(value);
    		  			
    		String report=getParamReport(p);
    			sb.append("  ;");

    			sb.append(report);
    		p.setActualValue(oldValue);
    				
		}
}catch (Exception x)
		{
		}
        sb.append("\n");
        }

/**
 * Produces a tab, the parameter's language name, ": " and the printable form of its current view
 * text.
 */
private String getParamReport(Parameter param) {

	        StringBuffer sb=new StringBuffer(150);
	     
	            sb.append("\t");
	       
	            sb.append(param.getNameLang());
	       
	            sb.append(": ");
	            ViewValue vv=param.getActualViewValue();
	            String view=vv.getView();
				String viewValue = CharsUtil.get(param.museo).getPrintableString(view);

				sb.append(viewValue);
				
	            return  sb.toString();
	    }


/**
 * Same sequence as otherInterface; getCCF writes the user and factory commit lines after it.
 */
private void defaultInterface(DeviceMuseo device,String iFType,StringBuffer sb) throws Exception 
{
device.sendReceive("$HA"+iFType);

IFType ifType = (IFType) IFType.ifTypeMap.get(iFType);
         

String confInterfaceType = device.sendComamnd("$a");

setIfType(sb, ifType);

device.sendReceive("$M"+iFType);
String confMasterDefault = device.sendComamnd("$a");
List params =compareConf(confInterfaceType, confMasterDefault);
	Iterator it=params.iterator();
	while (it.hasNext())
	{	
String parameter=(String) it.next();
	writeParam(device,sb, parameter);
	
}
}
private void setIfType(StringBuffer sb, IFType ifType) {
	sb.append(";------<").append(ifType.iF_Type).append(">------");
	sb.append("\n");
	// The "$M" line uses the type's iF_Value, while the section title uses iF_Type.
	sb.append("$M").append(ifType.iF_Value);
	sb.append("               ; Load Master defaults and set to ").append(ifType.iF_Type);
	sb.append("\n");
	
}
private void setCommitUserAs(StringBuffer sb) {
	sb.append("$As                 ; Commit Interface Class to user\n");
	
}
private void setCommitFactorAS(StringBuffer sb) {
	// Upper-case "$AS" commits to factory, lower-case "$As" to user.
	sb.append("$AS                 ; Commit Interface Class to factory\n");
	
}
public String toString()
{
	StringBuffer sb=new StringBuffer();
	sb.append("CustomConfigurationFile:\n");
	
	// getDeclaredFields also returns the static fields, whose values f.get reads regardless of the
	// instance; a field that cannot be read is printed and skipped.
	Field[] fs=this.getClass().getDeclaredFields();
	for (int i=0;i<fs.length;i++)
	{

		Field f=fs[i];
		try {
			sb.append(";"+f.getName()).append(": ").append(f.get(this)).append("\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	return sb.toString();
}
    
public static void main(String[] args) throws Exception
{
	}

}
