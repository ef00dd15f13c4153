/*
 * Edits a parameter by picking one entry of its view list in a combo box. setParam builds the
 * model from that list and selects the parameter's current view value. It then keeps both sides in
 * step: parameter "value" events move the selection, and combo actions write the chosen entry's
 * value back.
 */
package it.smart.swing.specialpanel.uleeditor;

import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.ule.UleParameter;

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

public class JEditorUleChar extends JComboBox {

    UleParameter param;

    public JEditorUleChar(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleChar() {

    }

    public UleParameter getParam() {
        return param;
    }

    public void setParam(UleParameter _param) {
        this.param = _param;
        // Copies the view list into a new Vector, so later changes to the parameter's list do not
        // reach the combo.
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(new Vector(param.getListForView()));
        setModel(cbm);
        // Runs before the action listener is added, so the first selection does not write back to
        // the parameter.
        updateEditorValue();
        this.param.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });

        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        // JComboBox only selects an item found in its model, so the current view value must equal
        // one of the listed entries or the selection stays as it was.
        setSelectedItem(param.getActualViewValue());
    }

    private void updateParamValue() {
        try {
            ViewValue vv = (ViewValue) this.getSelectedItem();
            // The write goes through getValue, the actual value behind the chosen view entry; a
            // null selection throws here, and the exception is only printed.
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes listeners to the button children, such as the arrow, and not to the combo itself,
     * since super is not called.
     */
    @Override
    public void addMouseListener(MouseListener mouseListener) {
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component component = this.getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }

}
