/*
 * Starts a USB HID search task whose callback stores the found device pid in a shared static
 * field, then polls that field every 500 ms until a device appears. It then suspends the search,
 * waits 10 seconds, wraps the task in a firmware upgrader and calls end on it.
 */
package it.smart.hhr.upfirmware.linear.arch;

import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;

public class TextHid {

	static UsbHidTask usbHidTask;
	static String pidHID = null;

	public static void main(String[] args) throws Exception {

		try {
			
			usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
	
				@Override
				public void hidFound(String pid) {
	
					pidHID = pid;
					System.err.println("device found: " + pidHID);
				}
	
				@Override
				public void hidLose() {
	
					pidHID = null;
					System.err.println("pid lose");
				}
			});
			usbHidTask.setSuspendFind(false);
			
		} catch(Exception t) {
			t.printStackTrace();
		}

		// Because hidLose sets pidHID back to null, a device lost before this check keeps the loop
		// waiting.
		while (pidHID == null) {
			
			System.out.println("Riconnetti il dispositivo tenendo premuto il trigger");
			Thread.sleep(500);
		}

		usbHidTask.setSuspendFind(true);
		System.out.println("device found: " + pidHID);

		System.out.println("Si pu\ufffd rilasciare ll trigger del device");
		System.out.println("Fra 10 sec. ripartira' il device");
		Thread.sleep(10000);

		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(null, usbHidTask);
		
		ufHid.end();
		
	}
}
