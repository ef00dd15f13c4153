package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

public class JEditorNihil extends JLabel implements EditorInterface
{

	SimpleParameter param;
	
	/* (non-Javadoc)
	 * @see it.smart.swing.editdevice.EditorInterface#getParam()
	 */
	public SimpleParameter getParam() {
		return param;
	}

	/* (non-Javadoc)
	 * @see it.smart.swing.editdevice.EditorInterface#setParam(it.smart.hhr.configuration.SimpleParameter)
	 */
	public void setParam(SimpleParameter _param) {
		param = _param;
		setText(param.getActualViewValue().getView() + " (Editor TODO)");
		ParamEditorFactory.setCommonAction(param, this);
        // Rebuilds the same text as setParam, so the label follows later changes to the value.
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt)
            {
                setText(param.getActualViewValue().getView() + " (Editor TODO)");
            }
        });

	}
	

}
