/*
 * Lets the user pick a parameter value from a combo box of view values. setParam fills the model
 * from the parameter's listForView, selects the current view value, and then adds three listeners:
 * an "actualValue" change reselects, a "listForView" change rebuilds the model and reselects, and
 * a combo action writes the selected item's value back. Mouse listeners are attached to the
 * combo's button children rather than to the combo itself.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterScanCode;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class JEditorScanCode extends JComboBox implements EditorInterface
{

	ParameterScanCode param;
	
	/* (non-Javadoc)
	 * @see it.smart.swing.editdevice.EditorInterface#getParam()
	 */
	public SimpleParameter getParam()
	{
		return param;
	}

	/* (non-Javadoc)
	 * @see it.smart.swing.editdevice.EditorInterface#setParam(it.smart.hhr.configuration.SimpleParameter)
	 */
	public void setParam(SimpleParameter _param)
	{
		param = (ParameterScanCode)_param;
		// The model is built before selecting, so the current value can be matched against its
		// entries.
		updateListForView();
		updateEditorValue();
		ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }});
        param.addPropertyChangeListener("listForView", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt)
            {
                updateListForView();
                // Reselects after the rebuild because a fresh model drops the previous selection.
                updateEditorValue();
            }});
        // Added last, after the first selection, so the initial fill does not go through this
        // listener.
        addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				updateParamValue();
			}
        });

	}
	
	private void updateListForView()
	{
        // Copies the list into a Vector for DefaultComboBoxModel; each call swaps in a whole new
        // model.
        Vector v = new Vector(param.getListForView());
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(v);
        setModel(cbm);
	}

    private void updateEditorValue()
    {
    	// Selects by the ViewValue object; on a non-editable combo an item matching no model entry
    	// leaves the selection as it was.
    	setSelectedItem(param.getActualViewValue());
    }

    /**
     * valuto il nuovo valore scrivendolo nel parametro;  
     */
    private void updateParamValue()
    {
    	try
    	{
    		// A null selection or an item that is not a ViewValue ends up in the catch; the trace
    		// is printed and the parameter is not changed.
    		ViewValue vv = (ViewValue)getSelectedItem();
    		param.setActualValue(vv.getValue());
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

    /**
     * Registers the listener on each AbstractButton child, such as the arrow button, and not on
     * the combo; children added after this call, or before the UI creates them, get nothing.
     */
    @Override
    public void addMouseListener(MouseListener mouseListener)
    {
    	for (int i = 0; i < getComponentCount(); i++)
    	{
    		Component component = getComponent(i);
    		if (component instanceof AbstractButton)
    		{
    			component.addMouseListener(mouseListener);
    		}
    	}
    }
}
