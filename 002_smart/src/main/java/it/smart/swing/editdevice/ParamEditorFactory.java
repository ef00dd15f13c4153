/*
 * Builds the Swing editor for a configuration parameter. getEditor picks an editor component by
 * the parameter's numeric type code and binds the parameter to it through EditorInterface. It then
 * hands the editor to makeButtonSpecialValue, which wraps it in a panel with one button per
 * special value when the parameter has any. setCommonAction and setBorder keep an editor's enabled
 * state and border in step with the parameter through property-change listeners on "enable" and
 * "value".
 */
package it.smart.swing.editdevice;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import it.smart.hhr.configuration.parametertype.SpecialValue;
import it.smart.swing.editdevice.editorvs.JEditorADV;
import it.smart.swing.editdevice.editorvs.JEditorADVMuseo;
import it.smart.swing.editdevice.editorvs.JEditorCharHex;
import it.smart.swing.editdevice.editorvs.JEditorCommand;
import it.smart.swing.editdevice.editorvs.JEditorDriverLicense;
import it.smart.swing.editdevice.editorvs.JEditorDriverLicenseMuseo;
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

public class ParamEditorFactory {
    

    /**
     * Type codes 1 to 10, 33, 34 and 66 map to dedicated editors. Any other code, for example 0 or
     * 11, falls to JEditorNihil, so an unknown type still yields a component rather than null.
     */
    public static JComponent getEditor(final SimpleParameter param) {
        JComponent editor;
        switch(param.getParamType()){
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
                // Type 6 needs the parameter to be a ParameterADV instance, and type 66 needs a
                // ParameterADVMuseo; otherwise the cast throws ClassCastException before any
                // editor exists.
                editor = new JEditorADV((ParameterADV)param);
                editor.putClientProperty("ADV", "ADV");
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
            case 33:
                editor = new JEditorDriverLicense();
                break;
            case 34:
                editor = new JEditorDriverLicenseMuseo();
                break;
            case 66:
                editor = new JEditorADVMuseo((ParameterADVMuseo)param);
                editor.putClientProperty("ADV", "ADV");
                break;
            default:
                editor = new JEditorNihil();
        }
        ((EditorInterface)editor).setParam(param);
        return makeButtonSpecialValue(param, editor);
    }

    /**
     * The caller gets either the bare editor or a JPanelEditorSpecialValue holding it, depending
     * on whether the special-value list is empty. getSpecialValues must not return null, or size()
     * throws.
     */
    public static JComponent makeButtonSpecialValue(final SimpleParameter param, JComponent editor){
        List sivs = param.getSpecialValues();
        if(sivs.size() == 0) return editor;
        JPanel jPanel = new JPanelEditorSpecialValue(param);
        // Left alignment with zero gaps, so the editor and buttons sit tight in one row.
        jPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        jPanel.add(editor);
        Iterator sivIterator = sivs.iterator();
        while(sivIterator.hasNext()){
            // siv and jb are final so the anonymous listeners below can capture this iteration's
            // values. A click writes that special value's string into the parameter. A
            // NumberFormatException from setActualValue is shown in a dialog instead of escaping
            // the event thread.
            final SpecialValue siv = (SpecialValue)sivIterator.next();  
            final JButton jb = new JButton();
            
            jb.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    try {
                        String value = siv.getValue();
                        param.setActualValue(value);
                    } catch (NumberFormatException ex) {
                        JException.showException(ex);
                    }
                }
            });
            jb.setEnabled(param.isEnableState());
            // Each button registers its own "enable" listener on the parameter, so every button
            // follows the parameter's enabled state. Nothing here removes these listeners.
            param.addPropertyChangeListener("enable", new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    jb.setEnabled(param.isEnableState());
                }
            });
            
            jb.setText(siv.getContext());
            // A vertical separator goes before each button, giving the layout editor, separator,
            // button, separator, button.
            JSeparator separator = new JSeparator();
            separator.setOrientation(JSeparator.VERTICAL);
            jPanel.add(separator);
            jPanel.add(jb);
            
        }
        return jPanel;
    }
    
    /**
     * A green line border flags a parameter whose value is pending write. Otherwise an empty
     * border clears any earlier green one.
     */
    public static void setBorder(Parameter param, JComponent editor) {
        if(param.isValueToWrite()){
            editor.setBorder(BorderFactory.createLineBorder(Color.GREEN));
        }else{
            editor.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    /**
     * Applies the current enabled state and border at once, then repeats both on each "enable"
     * change. Each "value" change refreshes only the border.
     */
    public static void setCommonAction(final Parameter param, final JComponent editor){
        editor.setEnabled(param.isEnableState());
        param.addPropertyChangeListener("enable", new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                editor.setEnabled(param.isEnableState());
                setBorder(param, editor);
            }
        });
        setBorder(param, editor);
        param.addPropertyChangeListener("value", new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                setBorder(param, editor);
            }
        });

    }
    

}
