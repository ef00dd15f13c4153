/*
 * Edits the transmission order of a ParameterADVMuseo through one button labelled with the chosen
 * entries joined by " | ". Pressing the button opens a StringHexRangeDialogEditor over the order's
 * choices and current entries, with every entry of value "0" removed first. A confirmed selection
 * is converted, stripped of its first character, padded with "0" to numAdd plus numField slots and
 * prefixed with that total. The result is stored on param.getTxOrderP(), and the label refreshes
 * from there.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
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

public class JEditorStringHexRangeADVSortMuseo extends JPanel implements EditorInterface {

	JButton open = new JButton();
	ParameterADVMuseo param;

	public JEditorStringHexRangeADVSortMuseo(ParameterADVMuseo p) {
		this();
		setParam(p);
	}

	public JEditorStringHexRangeADVSortMuseo() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
	}

	public SimpleParameter getParam() {
		return param;
	}

	public void setParam(SimpleParameter p) {
		// Throws ClassCastException unless p is a ParameterADVMuseo.
		param = (ParameterADVMuseo) p;
		ParamEditorFactory.setCommonAction(param, this);

		refreshTextButton();
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	refreshTextButton();
            }
        });

		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ParameterStringHexRange phex = param.getTxOrderP();
				List listForView = new ArrayList(phex.listForView);
				// Filtering happens on both lists, so the dialog never offers or preselects a "0"
				// entry.
				listForView = removeParamNotDefined(listForView);
				int maxLen = param.getTxOrderP().getMaxLen();
				List actualViewValueList = new ArrayList(phex.actualValueToViewValueList());
				actualViewValueList = removeParamNotDefined(actualViewValueList);
				boolean multiselect = param.isOrdTxTypeDuplication();
				// without duplicates each entry can be chosen at most once
				if(!multiselect) {
					// For example, with five defined choices and no duplication, at most five
					// entries can be picked.
					maxLen = listForView.size();
				}

				// The minimum length is fixed at 1 here, unlike the plain hex-range editors, which
				// pass the parameter's own minimum.
				StringHexRangeDialogEditor sd = StringHexRangeDialogEditor.create(open, listForView, actualViewValueList, maxLen, 1, multiselect);

		        sd.setTitle(param.getContext());
		        sd.pack();
				JUtil.locateOnScreenCenter(sd);
				sd.setVisible(true);
		        if(!sd.cancel) {
		        	List listTo = sd.getListTo();
		        	String actualValue = param.getTxOrderP().viewValueToActualValue(listTo);
		        	// replace the leading count with the total number of slots and pad the order with "0"
		        	actualValue = actualValue.substring(1);
		        	// For example, numAdd 1 and numField 2 give nsub 3. A converted value "31"
		        	// becomes "1", then "100" after padding, and is stored as "3100".
		        	int nsub = param.getNumAdd()+param.getNumField();
		        	actualValue = StringUtils.rightPad(actualValue, param.getNumAdd()+param.getNumField(), "0");
		        	actualValue = nsub + actualValue;
		        	param.getTxOrderP().setActualValue(actualValue);
		        	refreshTextButton();
		        }
			}
		});

	}

	/**
	 * Builds a new list, in the same order, of the entries whose value is not "0". The list passed
	 * in is left unchanged.
	 */
	private List removeParamNotDefined(List list) {
		List newList = new ArrayList();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ViewValue object = (ViewValue)iterator.next();
			if(!object.getValue().equals("0")){
				newList.add(object);
			}
		}
		return newList;
	}

	private void refreshTextButton() {
		List actualValueList = param.getTxOrderP().actualValueToViewValueList();
		actualValueList = removeParamNotDefined(actualValueList);
		// Joins the entries' string forms with " | ", then centres the result in 26 characters for
		// the label.
		String txt = StringUtils.join(actualValueList.iterator(), " | ");
		txt = StringUtils.center(txt, 26, " ");
		open.setText(" " + txt + " ");
		open.setToolTipText(txt);
	}

	public void addMouseListener(MouseListener l) {
		open.addMouseListener(l);
	}

	public void setEnabled(boolean enabled) {
		// The panel's own enabled state is untouched, and only the button changes.
		open.setEnabled(enabled);
	}

}
