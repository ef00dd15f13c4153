/*
 * Contract for a component that edits one SimpleParameter, which is set in and read back.
 */
package it.smart.swing.editdevice;

import it.smart.hhr.configuration.SimpleParameter;

public interface EditorInterface {
	public void setParam(SimpleParameter param);
	public SimpleParameter getParam();
}
