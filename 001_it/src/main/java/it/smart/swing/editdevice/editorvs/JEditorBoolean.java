/*
 * Check box that mirrors a parameter stored as the string "1" when checked, writing "1" or "0"
 * back when the user toggles it.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

public class JEditorBoolean extends JCheckBox  implements  EditorInterface {
    public JEditorBoolean (SimpleParameter _param){
        this();
        setParam(_param);
    }
    public JEditorBoolean() {
        setBorderPainted(true);

    }
    SimpleParameter param = null;

    public SimpleParameter getParam(){
        return param;
    }

    /**
     * The box is set from the parameter before the item listener is added, so that first
     * setSelected writes nothing back. A write from the item listener fires "actualValue" again,
     * but setSelected with an unchanged state fires no new item event, so the loop stops. Each
     * call adds another pair of listeners.
     */
    public void setParam(SimpleParameter _param){
        param = _param ;
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param,this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
         addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue(){
        // Only the exact string "1" checks the box; "0", "true" or anything else unchecks it.
        boolean selected = param.getActualValue().equals("1");
         setSelected(selected);
    }

    private void updateParamValue(){
        try {
            String value = isSelected() ? "1" : "0";
            // A failing setActualValue is only printed, and the box keeps its new state.
            param.setActualValue(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
