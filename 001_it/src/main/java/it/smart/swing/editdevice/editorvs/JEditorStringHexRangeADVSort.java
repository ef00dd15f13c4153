/*
 * Button editor for the transmission order held in a ParameterADV's txOrderP. Entries whose value
 * is "0" are hidden from the available list, the current selection and the button text. A click
 * opens StringHexRangeDialogEditor with at least one entry required; the maximum is txOrderP's max
 * length when ordTxTypeDuplication allows repeats, otherwise the number of available entries. A
 * confirmed choice is encoded as a count prefix plus padded codes and stored in txOrderP.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterADV;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class JEditorStringHexRangeADVSort extends JPanel implements
        EditorInterface {

    JButton open = new JButton();

    ParameterADV param;

    /**
     * The constructor takes a ParameterADV directly; setParam still casts whatever it is given.
     */
    public JEditorStringHexRangeADVSort(ParameterADV _param) {
        this();
        setParam(_param);
    }

    public JEditorStringHexRangeADVSort() {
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
        param = (ParameterADV) _param;
        ParamEditorFactory.setCommonAction(param, this);
        refreshTextButton();
        // The listener is registered on param itself, while the button text is read from
        // param.txOrderP.
        param.addPropertyChangeListener("actualValue",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        refreshTextButton();
                    }
                });

        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ParameterStringHexRange phex = param.txOrderP;
                // Works on a copy of the parameter's list, then filters it.
                List listForView = new ArrayList(phex.listForView);
                listForView = removeParamNotDefined(listForView);
                int max = param.txOrderP.getMaxLen();
                List selectedView = new ArrayList(phex
                        .actualValueToViewValueList());
                selectedView = removeParamNotDefined(selectedView);

                boolean duplicate = param.ordTxTypeDuplication;
                // Without repeats no more entries than are available can be chosen; e.g. 5 defined
                // entries gives max 5.
                if (!duplicate) {
                    max = listForView.size();
                }
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor
                        .create(open, listForView, selectedView, max, 1, duplicate);
                dialog.setTitle("edit " + param.getName());
                dialog.pack();
                JUtil.locateOnScreenCenter(dialog);
                dialog.setVisible(true);
                if (!dialog.cancel) {
                    List selected = dialog.getListTo();
                    String value = param.txOrderP.viewValueToActualValue(selected);
                    // il primo carattere viene sostituito dal numero totale di
                    // elementi (numAdd + numField), completando con "0"
                    value = value.substring(1);
                    int k = param.numAdd + param.numField;
                    value = StringUtils.rightPad(value, param.numAdd + param.numField, "0");
                    value = k + value;
                    // The result goes to txOrderP, not to param.
                    param.txOrderP.setActualValue(value);
                    refreshTextButton();
                }
            }
        });
    }

    /**
     * elimina dalla lista gli elementi con valore "0" (parametro non definito);
     */
    private List removeParamNotDefined(List listForView) {
        // Builds a new list, so the list passed in is not modified; order is preserved.
        List result = new ArrayList();
        Iterator it = listForView.iterator();
        while (it.hasNext()) {
            ViewValue vv = (ViewValue) it.next();
            if (!vv.getValue().equals("0")) {
                result.add(vv);
            }
        }
        return result;
    }

    /**
     * aggiorna il testo del pulsante con l'ordine attuale;
     */
    private void refreshTextButton() {
        List list = param.txOrderP.actualValueToViewValueList();
        list = removeParamNotDefined(list);
        // Each remaining entry's string form, joined with " | ".
        String text = StringUtils.join(list.iterator(), " | ");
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
        open.setEnabled(enabled);
    }
}
