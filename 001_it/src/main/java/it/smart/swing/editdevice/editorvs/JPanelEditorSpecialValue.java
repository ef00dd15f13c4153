/*
 * Placeholder editor panel: it keeps the parameter given to its constructor, shows nothing for it,
 * and getParam returns that parameter.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.swing.editdevice.EditorInterface;

import javax.swing.JPanel;

/**
 *  editor fittizio: setParam non fa nulla
 */
public class JPanelEditorSpecialValue extends JPanel implements EditorInterface
{
	SimpleParameter param;
	
	
	public JPanelEditorSpecialValue(SimpleParameter _param)
	{
		param = _param;
	}
	
	/**
	 * Ignores the argument, so getParam keeps returning the constructor's parameter.
	 */
	public void setParam(SimpleParameter _param) {}
	
	public SimpleParameter getParam() {
		return param;
	}
}
