/*
 * Shows a list-valued parameter as a single button and edits it through a range dialog. setParam
 * binds the panel to a parameter: it labels the button from the parameter's view text, relabels it
 * on each "value" change, and opens the dialog on click. A confirmed dialog choice is turned back
 * into the parameter's actual value. setParam must run before the button is usable, since the
 * click handler reads the field it sets.
 */
package it.smart.swing.specialpanel.uleeditor;

import it.smart.hhr.ule.UleParameter;
import it.smart.swing.editdevice.editorvs.StringHexRangeDialogEditor;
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

public class JEditorUleArrayOfChar extends JPanel {

    JButton open = new JButton();
    UleParameter param;

    public JEditorUleArrayOfChar(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleArrayOfChar() {
        setLayout(new BorderLayout());
        add(open, BorderLayout.CENTER);
    }

    public UleParameter getParam() {
        return param;
    }

    /**
     * Adds listeners on each call, so call it once per parameter.
     */
    public void setParam(UleParameter _param) {
        this.param = _param;

        refreshTextButton();

        this.param.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            }
        });

        open.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The dialog gets the full view list, the currently chosen entries, and the max
                // and min bounds, in that order.
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(open, param.getListForView(), param.actualValueToViewValueList(), param.getMax(), param.getMin(), true);
                dialog.setTitle("edit " + param.getName());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                // The code reads cancel as soon as setVisible returns, so it relies on the dialog
                // blocking until it is closed.
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    String value = param.viewValueToActualValue(selected);
                    param.setActualValue(value);
                    // Relabels directly as well, so the button is updated even if setting the
                    // value fires no "value" event.
                    refreshTextButton();
                }
            }
        });
    }

    private void refreshTextButton() {
        String text = this.param.getActualViewValue().getView();
        // Pads to 26 characters with spaces on both sides; for example "AB" gets 12 spaces on each
        // side, and text longer than 26 is left as is.
        text = StringUtils.center(text, 26, " ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }

    /**
     * Mouse listeners go to the button, which covers the whole panel, so clicks are seen there.
     */
    @Override
    public void addMouseListener(MouseListener mouseListener) {
        open.addMouseListener(mouseListener);
    }

    /**
     * Only the button is disabled; the panel's own enabled state is not changed.
     */
    public void setEnabled(boolean enabled) {
        open.setEnabled(enabled);
    }

}
