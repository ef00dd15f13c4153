/*
 * Button editor for a hex-range string parameter. The button shows the parameter's view text and
 * is refreshed on each "actualValue" change. A click opens StringHexRangeDialogEditor with the
 * available entries, the current entries, the length limits and duplicates allowed, and stores the
 * converted selection unless the dialog was cancelled.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;
import it.smart.swing.util.JUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class JEditorStringHexRange extends JPanel implements EditorInterface {

    /**
     * Sole child of the panel, placed in CENTER; mouse and enable calls are forwarded to it.
     */
    JButton open = new JButton();

    ParameterStringHexRange param;

    public JEditorStringHexRange(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorStringHexRange() {
        this.setLayout(new BorderLayout());
        this.add(open, BorderLayout.CENTER);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.swing.editdevice.EditorInterface#getParam()
     */
    public SimpleParameter getParam() {
        return param;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.swing.editdevice.EditorInterface#setParam(it.smart.hhr.configuration.SimpleParameter)
     */
    public void setParam(SimpleParameter _param) {
        param = (ParameterStringHexRange) _param;
        ParamEditorFactory.setCommonAction(param, this);
        refreshTextButton();
        param.addPropertyChangeListener("actualValue",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        refreshTextButton();
                    }
                });

        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Passes owner, listForView, current view list, max length, min length and true to
                // allow repeats.
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor
                        .create(open, param.listForView, param
                                .actualValueToViewValueList(), param
                                .getMaxLen(), param.getMinLen(), true);
                dialog.setTitle("edit " + param.getName());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                // The dialog's result fields are read right after setVisible returns.
                dialog.setVisible(true);
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    // Converted by the parameter from the selected view values into the stored
                    // string.
                    String value = param.viewValueToActualValue(selected);
                    param.setActualValue(value);
                    refreshTextButton();
                }
            }
        });
    }

    /**
     * aggiorna il testo del pulsante con il valore attuale del parametro;
     */
    private void refreshTextButton() {
        String text = param.getActualViewValue().getView();
        // Pads to 26 characters with spaces split around the text; e.g. "ABCD" gets 11 on each
        // side. Longer text is unchanged.
        text = StringUtils.center(text, 26, " ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }

    @Override
    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disables only the button; the panel's own enabled state is not touched.
        open.setEnabled(enabled);
    }
}
