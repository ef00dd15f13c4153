/*
 * Combo box that edits a ParameterIntEnum by choosing one of its listed view values. Changes to
 * the parameter's "actualValue" move the selection. User choices store the selected item's value
 * in the parameter.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterIntEnum;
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

public class JEditorIntEnum extends JComboBox implements EditorInterface{
   public JEditorIntEnum(SimpleParameter _param){
        this();
        setParam(_param);
    }
    /**
     * Leaves the combo with no model or listeners; setParam does all the binding.
     */
    public JEditorIntEnum() {
    }

    ParameterIntEnum param = null;
    public SimpleParameter getParam(){
        return param;
    }

    public void setParam(SimpleParameter _param){
        param = (ParameterIntEnum)_param;
        // The view list is copied into a new Vector, so later changes to it do not reach the
        // combo.
        Vector vv =new Vector(param.getListForView());
        DefaultComboBoxModel model = new DefaultComboBoxModel(vv);
        setModel(model);
        // Selected before the action listener exists, so this first selection writes nothing back.
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);

        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
        // Also fires when updateEditorValue selects an item, which stores the same value once
        // more.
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
        
        try{
            // A null selection or failed write throws; it is only printed and the parameter keeps
            // its value.
            ViewValue vv =  (ViewValue)getSelectedItem();
            param.setActualValue(vv.getValue());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

   /**
    * Attaches the listener only to child AbstractButtons, such as the arrow button, not to the
    * combo; nothing is attached before the UI has created them.
    */
   public void addMouseListener(MouseListener mouseListener)
    {
        for( int i = 0; i < getComponentCount(); i++)
        {
            Component component = getComponent( i );
            if(component instanceof AbstractButton)
                component.addMouseListener( mouseListener );
        }
    }
}
