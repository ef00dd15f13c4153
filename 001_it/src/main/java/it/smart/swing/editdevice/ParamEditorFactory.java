/*
 * Builds the Swing editor for a SimpleParameter: the numeric parameter type selects the editor
 * class, setParam binds the parameter to it, and makeButtonSpecialValue adds one button per
 * special value. setBorder and setCommonAction keep an editor's enabled state and border in step
 * with its parameter. They do this through "enable" and "value" property change listeners
 * registered on the parameter.
 */
package it.smart.swing.editdevice;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.SpecialValue;
import it.smart.swing.editdevice.editorvs.JEditorADV;
import it.smart.swing.editdevice.editorvs.JEditorCharHex;
import it.smart.swing.editdevice.editorvs.JEditorCommand;
import it.smart.swing.editdevice.editorvs.JEditorHexIntRange;
import it.smart.swing.editdevice.editorvs.JEditorIntEnum;
import it.smart.swing.editdevice.editorvs.JEditorIntRange;
import it.smart.swing.editdevice.editorvs.JEditorNihil;
import it.smart.swing.editdevice.editorvs.JEditorScanCode;
import it.smart.swing.editdevice.editorvs.JEditorStringETX;
import it.smart.swing.editdevice.editorvs.JEditorStringFilledHexRange;
import it.smart.swing.editdevice.editorvs.JEditorStringHexRange;
import it.smart.swing.editdevice.editorvs.JPanelEditorSpecialValue;
import it.smart.swing.util.JException;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ParamEditorFactory {

    /**
     * Types 1 to 10 each get a specific editor; any other type gets JEditorNihil.
     */
    public static JComponent getEditor(final SimpleParameter param) {
        JComponent editor;
        switch (param.getParamType()) {
            case 1:
                editor = new JEditorIntEnum();
                break;
            case 2:
                editor = new JEditorIntRange();
                break;
            case 3:
                editor = new JEditorStringHexRange();
                break;

            case 4:
                editor = new JEditorCharHex();
                break;
            case 5:
                editor = new JEditorCommand();
                break;
            case 6:
                // Type 6 assumes the parameter is a ParameterADV; any other subtype fails this
                // cast with a ClassCastException.
                editor = new JEditorADV((ParameterADV) param);
                break;
            case 7:
                editor = new JEditorScanCode();
                break;
            case 8:
                editor = new JEditorStringETX();
                break;
            case 9:
                editor = new JEditorStringFilledHexRange();
                break;
            case 10:
                editor = new JEditorHexIntRange();
                break;
            default:
                editor = new JEditorNihil();
                break;
        }
        ((EditorInterface) editor).setParam(param);
        return makeButtonSpecialValue(param, editor);
    }

    /**
     * With no special values the editor is returned unchanged. Otherwise it is placed first in a
     * left-aligned panel, followed by a vertical separator and a button for each special value, in
     * list order.
     */
    public static JComponent makeButtonSpecialValue(final SimpleParameter param, JComponent editor) {
        java.util.List sivs = param.getSpecialValues();
        if (sivs.size() == 0)
            return editor;
        JPanel jPanel = new JPanelEditorSpecialValue(param);
        jPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        jPanel.add(editor);

        for (Iterator it = sivs.iterator(); it.hasNext();) {
            final SpecialValue siv = (SpecialValue) it.next();
            final JButton jb = new JButton();
            jb.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    try {
                        String value = siv.getValue();
                        // A click writes the special value's string as the actual value; a
                        // NumberFormatException goes to JException.showException instead of
                        // propagating.
                        param.setActualValue(value);

                    } catch (NumberFormatException ex) {
                        JException.showException(ex);
                    }
                }
            });
            // Each button follows the parameter's enable state now and again on every "enable"
            // change.
            jb.setEnabled(param.isEnableState());
            param.addPropertyChangeListener("enable", new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    jb.setEnabled(param.isEnableState());
                }
            });
            // The button is labelled with the special value's context, not with the value it
            // writes.
            jb.setText(siv.getContext());
            JSeparator jSeparator1 = new JSeparator();
            jSeparator1.setOrientation(SwingConstants.VERTICAL);
            jPanel.add(jSeparator1);
            jPanel.add(jb);
        }
        return jPanel;
    }

    /**
     * A green line border marks a parameter whose value is waiting to be written; otherwise the
     * border is empty.
     */
    public static void setBorder(Parameter param, JComponent editor) {
        if (param.isValueToWrite()) {
            editor.setBorder(BorderFactory.createLineBorder(Color.GREEN));
        } else {
            editor.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    /**
     * Sets the editor's initial enabled state and border, then registers listeners. An "enable"
     * change updates both the enabled state and the border; a "value" change updates only the
     * border.
     */
    public static void setCommonAction(final Parameter param, final JComponent editor) {
        editor.setEnabled(param.isEnableState());
        param.addPropertyChangeListener("enable", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                editor.setEnabled(param.isEnableState());
                setBorder(param, editor);
            }
        });
        setBorder(param, editor);
        param.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setBorder(param, editor);
            }
        });
    }

}
