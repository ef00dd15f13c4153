/*
 * Callback for a USB HID device appearing with its PID or disappearing.
 */
package it.smart.hhr.upfirmware.linear;

public interface UsbHidFindEvent {
	public void hidFound(String pid);
	public void hidLose();

}
