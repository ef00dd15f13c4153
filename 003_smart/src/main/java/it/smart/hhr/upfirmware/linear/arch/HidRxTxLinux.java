package it.smart.hhr.upfirmware.linear.arch;

import it.smart.util.HexUtil;

import java.util.Arrays;

import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbHostManager;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.UsbUtil;

import org.apache.log4j.Category;

/**
 * Device state is filled by JSR80 attach and detach callbacks, and the handle becomes usable only
 * after FindTheHid has claimed it.
 */
public class HidRxTxLinux extends HidRxTx implements UsbServicesListener {

	static Category log = Category.getInstance(HidRxTxLinux.class.getName());
  
	/** The interesting device. */
	private UsbDevice usbDevice;

	/** The HID interface. */
	private UsbInterface usbInterface;

	/** The pipe used to read the data coming from the HID device. */
	private UsbPipe pipeReceive;

	/** The pipe used to write the data sent to the HID device. */
	private UsbPipe pipeSend;

	/** The frame managed by the host through which the commands are send. */
	private byte [] hostFrame = new byte[5];

	/** The frame managed by the host through which the data are sent. Actually the size 
	 * of this frame is 2048 + 9 bytes. */
	private byte [] dataFrame = new byte[2048 + 9];

	/** The buffer for the received data. */
	private byte [] responseBuffer;

	/** The UsbControlIrp used to send data through endpoint 0. */
	private UsbControlIrp controlIrp;

	private boolean gotDevice = false;

	private boolean closingCommand=false;


	public HidRxTxLinux(){        
		try {
			UsbHostManager.getUsbServices().addUsbServicesListener(this);
		} catch (Exception ex)  {                    
			ex.printStackTrace();                
		}
	}    
	//==================================================================

	/**
	 * This method is called by the Java Service JSR80 and does not 
	 * have to be called  by the library client.
	 * This method will set the internal variable usbDevice so that
	 * the client has only to call the method FindTheHid to know
	 * if there is or less a device attached.
	 */
	public void usbDeviceAttached(UsbServicesEvent use){
		UsbDevice newDevice = use.getUsbDevice();            
		// Once a device is claimed, later attach events are ignored so the active handle is never
		// swapped mid-session.
		if(!gotDevice && interestingDevice(newDevice)){                    
			usbDevice = newDevice;                    
			log.error("USB device attached  "
					+ Jsr80Utils.getDeviceReadbleID(usbDevice));                
		}    
	}

	//==================================================================

	/** 
	 * This method is called by the Java Service JSR80 and does not 
	 * have to be called  by the library client. 
	 * This method will reset de usbDevice variable so that
	 * the client has only to call the FindTheHid method to know
	 * if there is or less a device attached.
	 */
	public void usbDeviceDetached(UsbServicesEvent use){
		// Only the claimed device's detach clears state; after that FindTheHid must be called
		// again to rebuild the interface and pipes.
		if(gotDevice && Arrays.equals(Jsr80Utils.getDeviceByteID(usbDevice), Jsr80Utils.getDeviceByteID(use.getUsbDevice()))){                
			log.error("USB device detached  "
					+ Jsr80Utils.getDeviceReadbleID(usbDevice));                
			usbDevice =  null; 
			gotDevice = false;
		}    
	}

	//==================================================================

	/**
	 * The FindTheHid method is used to get the device
	 * into the client's software (interface, pipes and claim).
	 * 
	 * @return a String which will be "true" if the device is ready 
	 * to be used, else it will be "false"
	 */
	public String FindTheHid() {

		// Returns early so a second call never claims the interface or rebuilds the pipes again.
		if (gotDevice) return "true";

		if(usbDevice !=  null){
			// find and choose the interface to configure after the device detection
			log.error("Recupero l'interfaccia attiva su  "
					+ UsbUtil.toHexString(usbDevice.getUsbDeviceDescriptor().idVendor()) +
					":"+ UsbUtil.toHexString(usbDevice.getUsbDeviceDescriptor().idProduct()));
			usbInterface = Jsr80Utils.getFirstActiveInterface(usbDevice);
			log.error("Recupero le pipe di ricezione ed invio");
			pipeReceive = Jsr80Utils.getReceivePipe(usbInterface);
			pipeSend = Jsr80Utils.getSendPipe(usbInterface);      
			// The claim is only forced when the receive pipe requires it, and a failed claim
			// throws instead of returning "false".
			boolean claimNeeded = Jsr80Utils.checkClaimNeeded(pipeReceive);      
			if (claimNeeded) {
				// claim interface 
				log.error("Effettuo il claim sull'interfaccia n\ufffd"
						+ UsbUtil.toHexString(usbInterface.getUsbInterfaceDescriptor().bInterfaceNumber()));
				if (!Jsr80Utils.forceClaim(usbInterface)) {
					log.error("Impossibile ottenere il controllo sull'interfaccia HID del dispositivo!");
					throw new IllegalStateException("Claim dell'interfaccia fallito");
				}
			}
			controlIrp = Jsr80Utils.createControlIrp(usbDevice, usbInterface);
			// The response buffer is sized to one packet of the receive pipe, so a single read is
			// capped at that size.
			responseBuffer = new byte[Jsr80Utils.getPipePacketSize(pipeReceive)];
			gotDevice = true;
			return "true";        
		}
		return "false";        
	}

	//==================================================================

	/**
	 * The SendFeature method is used to send commands to the device.
	 * This method takes a String which represent the 
	 * data to send as input and returns a String in which
	 * the sent command is encapsulated. 
	 * Such encapsulated command will be used by the ReadData method 
	 * to get the answer from the polled device.
	 */
	public String SendFeature(String writeString, boolean end) {

		// Returns an empty string rather than throwing when FindTheHid has not completed.
		if(usbDevice ==  null || usbInterface == null ||
				pipeReceive == null || pipeSend == null) {
			log.error("Non \ufffd possibile inviare un comando di set_feature_report: la device non \ufffd stata " +
					"acquisita correttamente");
			return "";
		}

		// Stored so the next ReadData knows whether a reply is expected, and only WriteData resets
		// it.
		this.closingCommand = end;

		// This uses the platform default charset, so the 5-byte limit applies to encoded bytes;
		// for example "Ei\r" is 3 bytes and leaves 2 zero bytes of padding.
		byte [] commandBytes = writeString.getBytes();

		if(commandBytes.length > 5) {
			throw new IllegalArgumentException("Impossibile inviare un comando " +
			"composto da pi\ufffd di 5 byte");
		}

		/** Fill the host frame with 0 and put the command data in the 
	     * first positions of the array */
		for (int i = 0 ; i < hostFrame.length ; ++i) {
			// Every call rewrites the whole frame, so bytes from a longer earlier command never
			// leak into a shorter one.
			if (i < commandBytes.length) {
				hostFrame[i] = commandBytes[i];
			} else {
				hostFrame[i] = (byte) 0;
			}
		}

		log.error("Send feature: " + Jsr80Utils.byteArrayToHexPlain(hostFrame));

		if (closingCommand) {
			log.error("This is a CLOSING COMMAND --> no read attempt.");
		}

		Jsr80Utils.sendControl(hostFrame, controlIrp, usbDevice);        
		// The returned hex covers all 5 frame bytes, padding included.
		return Jsr80Utils.byteArrayToHexPlain(hostFrame);
	}

	//==================================================================

	/**
	 * The SendFeature method is used to send commands to the device.
	 * This method takes a String which represent the 
	 * data to send as input and returns a String in which
	 * the sent command is encapsulated. 
	 * Such encapsulated command will be used by the ReadData method 
	 * to get the answer from the polled device.
	 */
	public String SendFeature(String writeString) {
		return SendFeature(writeString,false);
	}

	//==================================================================

	/**
	 * The WriteData method is used to send data to the device.
	 * This method takes the data to write as a hex String 
	 * and sends it on the send pipe. 
	 */
	public void WriteData(String writeString) {

		// The input is hex text, so 2 characters make 1 byte and up to 4114 characters fit the
		// 2057-byte frame.
		byte [] dataBytes = Jsr80Utils.hexStringToByteArray(writeString);

		if (dataBytes.length > dataFrame.length) {
			throw new IllegalArgumentException("Impossibile inviare dati per una lunghezza "
					+ "di pi\ufffd di " + dataFrame.length + " byte");
		}

		// A data write always expects a reply, which cancels any earlier closing flag.
		closingCommand=false;

		log.error("Pulisco il frame di dati da popolare inviare");
		// The full frame is always sent, so zeroing keeps old data out of the tail.
		Arrays.fill(dataFrame, (byte) 0);

		for (int i = 0 ; i < dataBytes.length ; ++i) {
			dataFrame[i] = dataBytes[i];
		}               

		Jsr80Utils.sendData(dataFrame, pipeSend);        
	}

	//==================================================================

	/**
	 * The ReadData method is used to interact with the device.
	 * This method takes an int which represent the timeout for
	 * answer as input. It returns the response form device encapsulated
	 * into a String, or "TIMEOUT".
	 */
	public String ReadData(int readTimeoutInSeconds){

		// The last host frame is passed along so the receive step can match the reply to the
		// command that was sent.
		String outputBuffer = Jsr80Utils.receive(
				responseBuffer,
				pipeReceive,
				hostFrame, 
				readTimeoutInSeconds,
				closingCommand);

		// "TIMEOUT" is passed through as is, while any other reply comes back as hex text.
		if (outputBuffer.equals("TIMEOUT")) {
			log.error("Response : " + outputBuffer);
			return outputBuffer;
		}
		else {
			log.error("Response : " + Jsr80Utils.byteArrayToHexPlain(outputBuffer.getBytes()));
			return Jsr80Utils.byteArrayToHexPlain(outputBuffer.getBytes());
		}            
	}

	
	//==================================================================

	/**
	 * This method is private and does not have to be called 
	 * by the library client. It checks if the newly attached
	 * device has one of the (currently hardcoded) device IDs.
	 * @param usbDevice :  thedevice to be checked
	 * @return true if the given device has one of the
	 * (currently hardcoded) device IDs, false otherwise.
	 */
	private boolean interestingDevice(final UsbDevice usbDevice) {
		// The device must match one of the two vendor/product pairs.
		if (!Arrays.equals(Jsr80Utils.getDeviceByteID(usbDevice), DEVICE_ID_1) &&
				!Arrays.equals(Jsr80Utils.getDeviceByteID(usbDevice), DEVICE_ID_2)) 
		{
			return false;
		}
		log.error("Interesting USB device found! --> "
				+ Jsr80Utils.getDeviceReadbleID(usbDevice));
		return true;              
	}




	//==================================================================
	
	public final static String EXT="L"+ (char)(new Integer((char)3).byteValue())+""+(char)13;
	public final static String ACK="L"+(char)6+""+(char)13;


	static public void main(String argv[]) {
		//STARTING USB STACK
		HidRxTxLinux hrt = new HidRxTxLinux();
		//POLLING LOOP
		System.out.println("Waiting the hid:... ");

		do {

			// Polls once per second and sends a command only while the device is claimed.
			if (hrt.FindTheHid().equals("true")) {

				// Sends the bytes 'E', 'i', CR as the command.
				hrt.SendFeature(new String(new byte[] { 69, 105, 13 }));

				System.out.println("Host frame: " + HexUtil.byteArrayToHexString(hrt.getHostFrame()));

				hrt.ReadData(7);

			}

			Jsr80Utils.waitMillisec(1000);

		} while (true);



	}

	/**
	 * Gets the usb device.
	 * 
	 * @return the usb device
	 */
	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	/**
	 * Sets the usb device.
	 * 
	 * @param usbDevice the new usb device
	 */
	public void setUsbDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	/**
	 * Gets the usb interface.
	 * 
	 * @return the usb interface
	 */
	public UsbInterface getUsbInterface() {
		return usbInterface;
	}

	/**
	 * Sets the usb interface.
	 * 
	 * @param usbInterface the new usb interface
	 */
	public void setUsbInterface(UsbInterface usbInterface) {
		this.usbInterface = usbInterface;
	}

	/**
	 * Gets the pipe receive.
	 * 
	 * @return the pipe receive
	 */
	public UsbPipe getPipeReceive() {
		return pipeReceive;
	}

	/**
	 * Sets the pipe receive.
	 * 
	 * @param pipeReceive the new pipe receive
	 */
	public void setPipeReceive(UsbPipe pipeReceive) {
		this.pipeReceive = pipeReceive;
	}

	/**
	 * Gets the pipe send.
	 * 
	 * @return the pipe send
	 */
	public UsbPipe getPipeSend() {
		return pipeSend;
	}

	/**
	 * Sets the pipe send.
	 * 
	 * @param pipeSend the new pipe send
	 */
	public void setPipeSend(UsbPipe pipeSend) {
		this.pipeSend = pipeSend;
	}

	/**
	 * Gets the host frame.
	 * 
	 * @return the host frame
	 */
	public byte[] getHostFrame() {
		return hostFrame;
	}

	/**
	 * Sets the host frame.
	 * 
	 * @param hostFrame the new host frame
	 */
	public void setHostFrame(byte[] hostFrame) {
		this.hostFrame = hostFrame;
	}

	/**
	 * Gets the got device.
	 * 
	 * @return the got device
	 */
	public boolean getGotDevice() {
		return gotDevice;
	}

	/**
	 * Sets the got device.
	 * 
	 * @param gotDevice the new got device
	 */
	public void setGotDevice(boolean gotDevice) {
		this.gotDevice = gotDevice;
	}






}
