/*
 * Combo box that edits a ParameterCommand by choosing one of its listed view values. Changes to
 * the parameter's "actualValue" move the selection. User choices write the chosen item's value
 * back.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterCommand;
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

/**
 * Only the implicit no-argument constructor exists, so the combo has no model or binding until
 * setParam is called.
 */
public class JEditorCommand extends JComboBox implements EditorInterface {

  ParameterCommand param = null;

    public SimpleParameter getParam(){
        return param;
    }

    public void setParam(SimpleParameter _param){
        param = (ParameterCommand)_param;        
        // The view list is copied into a new Vector, so the combo does not follow later changes to
        // it.
        Vector vv =new Vector(param.getListForView());
        DefaultComboBoxModel model = new DefaultComboBoxModel(vv);
        setModel(model);
        // This first selection comes before the action listener is added, so it writes nothing
        // back. Later selections from parameter changes do fire it and store the same value again.
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
 	addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        updateParamValue();
                    }
                });
    }
    private void updateEditorValue(){
        setSelectedItem(param.getActualViewValue());
    }

    private void updateParamValue(){
        try {
            Object sel = getSelectedItem();
            // A null or non-ViewValue selection throws here; the exception is only printed and the
            // parameter keeps its value.
            ViewValue vv = (ViewValue) sel;
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attaches the listener only to child AbstractButtons, such as the arrow button, not to the
     * combo; before the UI installs its children nothing is attached.
     */
    public void addMouseListener(MouseListener mouseListener) {
        for( int i = 0; i < getComponentCount(); i++)
        {
            Component component = getComponent( i );
            if(component instanceof AbstractButton)
                component.addMouseListener( mouseListener );
        }
    }
}
