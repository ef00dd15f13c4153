/*
 * Edits a parameter's string value as text in a narrow right-aligned field, copying text to the
 * parameter when the field's value changes and reloading the text on each parameter "value" event.
 */
package it.smart.swing.specialpanel.uleeditor;

import it.smart.hhr.ule.UleParameter;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

public class JEditorUleString extends JFormattedTextField {

    UleParameter param;

    public JEditorUleString(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleString() {
        setHorizontalAlignment(JTextField.RIGHT);
        setPreferredSize(new Dimension(50, (int) getPreferredSize().height));
        setMaximumSize(new Dimension(50, (int) getPreferredSize().height));
    }

    public UleParameter getParam() {
        return param;
    }

    /**
     * The editor is filled before either listener is added, so loading the first value does not
     * trigger a write back.
     */
    public void setParam(UleParameter _param) {
        this.param = _param;

        updateEditorValue();

        // The text is copied only when the field's "value" property changes, for example on a
        // commit, not on each keystroke.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });

        this.param.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
    }

    private void updateEditorValue() {
        String v = param.getActualValue();
        // Sets the text rather than the value, so this reload does not fire the field's "value"
        // listener.
        this.setText(v);
    }

    private void updateParamValue() {
        String text = getText();
        // Stores the text exactly as typed, with no trimming or checking.
        param.setActualValue(text);
    }

}
