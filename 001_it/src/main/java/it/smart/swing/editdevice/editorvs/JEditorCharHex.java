/*
 * Combo box that lets the user pick one of a ParameterCharHex's listed view values and stores the
 * chosen item's value in the parameter. Parameter changes move the selection through the
 * "actualValue" listener. User choices reach the parameter through the action listener added in
 * the constructor.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterCharHex;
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

public class JEditorCharHex extends JComboBox implements EditorInterface {
  public JEditorCharHex (SimpleParameter _param){
        this();
        setParam(_param);
    }
    public JEditorCharHex() {
        // Added before any model exists. setSelectedItem also fires action events, so selections
        // made by updateEditorValue write the same value straight back.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateParamValue();
            }
        });
    }
    ParameterCharHex param = null;

    public SimpleParameter getParam(){
        return param;
    }

    public void setParam(SimpleParameter _param){
        param = (ParameterCharHex)_param;        
        // The view list is copied into a new Vector, so later changes to the parameter's list do
        // not show in the combo.
        Vector vv =new Vector(param.getListForView());
        DefaultComboBoxModel model = new DefaultComboBoxModel(vv);
        setModel(model);
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });
    }
    private void updateEditorValue(){
        // Selects the parameter's current view value; through the action listener this also stores
        // that value again.
        setSelectedItem(param.getActualViewValue());
    }

    private void updateParamValue(){
        try {
            // A null selection makes getValue throw; that, a failed cast or a failed
            // setActualValue is only printed.
            ViewValue vv = (ViewValue) getSelectedItem();
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attaches the listener only to child AbstractButtons, such as the arrow button, and not to
     * the combo itself. Children exist only once the UI is installed, so a call before that
     * attaches nothing.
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
