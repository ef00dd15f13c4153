/*
 * Forwards each HID operation by name to a COM component through JACOB's ActiveXComponent and
 * turns the reply into a String with toString. The static block silently registers USBHID.dll,
 * waits for regsvr32 to finish, then loads the native library; any failure there is only printed.
 */
package it.smart.hhr.upfirmware.linear.arch;

import com.jacob.activeX.ActiveXComponent;

import it.smart.util.HexUtil;

public class HidRxTxWindows extends HidRxTx {

	/**
	 * Static, so constructing a new instance replaces the component used by every existing
	 * instance.
	 */
	static ActiveXComponent activex ;

    String dllClassName = "USBHID.Smart";

    static {	             
	try {
	    // silently register the USBHID COM component
	    Process regsvr = Runtime.getRuntime().exec("regsvr32 /s USBHID.dll");
	    System.out.println("Register USBHID.dll");
	    try {
		regsvr.waitFor();
	    }
	    catch (InterruptedException ex) {
		ex.printStackTrace();
	    }
	    // load the native USBHID library
	    System.loadLibrary("USBHID");
	}
	catch (Exception e) {
	    e.printStackTrace();
	}       

	// The static block leaves the component null, so a constructor must run before any operation.
	activex=null;
    }


    public  HidRxTxWindows(){

	// Fails here with an exception if registration or loading in the static block did not succeed.
	activex = new ActiveXComponent (dllClassName);
    }


    //======================================
    public String FindTheHid(){
	return activex.invoke("FindTheHid").toString();           
    }

    //======================================
    public String SendFeature(String writeString){

	byte[] tx=writeString.getBytes();
	// The hex form is only printed to the console; the component receives the original string.
	String h=HexUtil.byteArrayToHexString(tx);
	System.out.println("SendFeature: "+h);
	System.out.println("");

	return activex.invoke("SendFeature", writeString).toString();    
    }

    //======================================
    public String SendFeature(String writeString,boolean closingCommand){
	// closingCommand is not used
	return SendFeature(writeString);    
    }


    //======================================
    public void WriteData(String writeString){

	activex.invoke("WriteData", writeString);

    }

    //======================================
    public String ReadData(int readTimeout){

	// The timeout is passed to the component unchanged, with no check on its range.
	return activex.invoke("ReadData", readTimeout).toString();       
    }

    //=======================================
}
