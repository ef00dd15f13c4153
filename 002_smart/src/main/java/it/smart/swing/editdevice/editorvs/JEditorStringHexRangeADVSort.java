/*
 * An editor of the same one-button kind for a ParameterADV, where the edited value is the
 * sub-parameter returned by getTxOrderP. Entries whose value is "0" are removed both from the
 * offered choices and from the current selection, before the dialog sees them and before the label
 * is built. The minimum selection is 1, and the maximum is the sub-parameter's getMaxLen only when
 * isOrdTxTypeDuplication allows repeats. On confirm, the converted string loses its first
 * character, is right-padded with "0" to getNumAdd()+getNumField() characters, and gets that sum
 * prefixed in decimal before it is stored on the sub-parameter.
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

/**
 * Class JEditorStringHexRangeADVSort allows the:
 *      selection of hex's value included in a range
 */
public class JEditorStringHexRangeADVSort extends JPanel implements EditorInterface {
	
	JButton open = new JButton();
	ParameterADV param;
	
	public JEditorStringHexRangeADVSort(ParameterADV _param) {
		this();
		setParam(_param);	
	}
	
	public JEditorStringHexRangeADVSort() {
		setLayout(new BorderLayout());
		add(open,BorderLayout.CENTER);
	}
	
	@Override
	public SimpleParameter getParam() {
		return param;
	}

	@Override
	public void setParam(SimpleParameter _param) {
		// Throws ClassCastException unless the parameter is a ParameterADV.
		param = (ParameterADV)_param;
		
		ParamEditorFactory.setCommonAction(param,this);
		refreshTextButton();
		
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				refreshTextButton();
			}
		});
		
		open.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent evt) {
				ParameterStringHexRange phex = param.getTxOrderP();
				
				List listForView = new ArrayList(phex.listForView);
				listForView = removeParamNotDefined(listForView);
				int max = param.getTxOrderP().getMaxLen();
				List selectedView = new ArrayList(phex.actualValueToViewValueList());
				
				selectedView = removeParamNotDefined(selectedView);
				boolean duplicate = param.isOrdTxTypeDuplication();
				// Without repeats each choice can be chosen at most once, so the cap becomes the
				// number of remaining choices; for example 5 non-"0" entries give max 5, whatever
				// getMaxLen returns.
				if (!duplicate)
					max = listForView.size();
				
				StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(open,listForView,selectedView,
						max,1,duplicate);
				dialog.setTitle(" edit "+param.getName());
				dialog.pack();
				JUtil.locateOnScreenCenter(dialog);
				dialog.setVisible(true);
				if (!dialog.cancel) {
					List selected = dialog.getListTo();
					String value = param.getTxOrderP().viewValueToActualValue(selected);
					// Throws StringIndexOutOfBoundsException if the converted string is empty.
					value = value.substring(1);					
					// Worked example: converted "3ABC" with numAdd+numField = 6 gives "ABC", then
					// "ABC000", then "6ABC000". rightPad never truncates, and a sum of 10 or more
					// adds two leading digits.
					int k = param.getNumAdd()+param.getNumField();
					value = StringUtils.rightPad(value,param.getNumAdd()+param.getNumField(),"0");
					value = k + value;					
					param.getTxOrderP().setActualValue(value);
					// The listener above watches param, not the sub-parameter that was just set,
					// so the label is refreshed here explicitly.
					refreshTextButton();
				}				
			}
		});		
	}	

	/**
	 * Returns the entries of the given list whose value is not "0".
	 */
	private List removeParamNotDefined(List listForView2) {
		List listForView = new ArrayList();
		for (Iterator it = listForView2.iterator();it.hasNext();) {
			// Every element must be a ViewValue with a non-null value, or this throws.
			ViewValue vv = (ViewValue)it.next();
			if (!vv.getValue().equals("0"))
				listForView.add(vv);
		}
		return listForView;
	}
	
	private void refreshTextButton() {
		List list = param.getTxOrderP().actualValueToViewValueList();
		list = removeParamNotDefined(list);
		// Each remaining entry's toString is joined with " | ", so two entries A and B show as "A
		// | B".
		String text = StringUtils.join(list.iterator()," | ");
		text = StringUtils.center(text, 26, " ");
		open.setText(" "+text+" ");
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
