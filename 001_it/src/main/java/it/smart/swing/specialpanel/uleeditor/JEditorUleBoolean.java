/*
 * Edits a parameter whose actual value is the string "1" or "0" as a check box, and keeps the box
 * and the parameter in step in both directions.
 */
package it.smart.swing.specialpanel.uleeditor;

import it.smart.hhr.ule.UleParameter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

public class JEditorUleBoolean extends JCheckBox {

    UleParameter param;

    public JEditorUleBoolean(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleBoolean() {

    }

    public UleParameter getParam() {
        return param;
    }

    /**
     * Syncs the box before the item listener is added, so the first sync does not write back to
     * the parameter.
     */
    public void setParam(UleParameter _param) {
        this.param = _param;
        updateEditorValue();
        this.param.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });

        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        // Only "1" ticks the box; any other value, including "0", leaves it unticked.
        this.setSelected(param.getActualValue().equals("1"));
    }

    private void updateParamValue() {
        try {
            // Writes "1" when ticked and "0" otherwise; failures are printed and the box keeps its
            // state.
            String vv = this.isSelected() ? "1" : "0";
            param.setActualValue(vv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
