/*
 * Works the same way as JEditorStringHexRangeADVSort but for a ParameterADVMuseo: a button shows
 * the filtered selection of the getTxOrderP sub-parameter and opens the hex-range picker. Entries
 * whose value is "0" are left out of the choices, the preselection and the label.
 * isOrdTxTypeDuplication decides whether repeats are allowed; without them the maximum becomes the
 * number of choices that remain, and the minimum is always 1. A confirmed result is rebuilt as a
 * decimal count of getNumAdd()+getNumField(), followed by the converted string without its first
 * character, right-padded with "0" to that count.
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

/**
 * Class JEditorStringHexRangeADVSortMuseo allows the:
 *      selection of hex's value included in a range
 */
public class JEditorStringHexRangeADVSortMuseo extends JPanel implements EditorInterface {
	
	JButton open = new JButton();
	ParameterADVMuseo param;
	
	public JEditorStringHexRangeADVSortMuseo(ParameterADVMuseo _param) {
		this();
		setParam(_param);	
	}
	
	public JEditorStringHexRangeADVSortMuseo() {
		setLayout(new BorderLayout());
		add(open,BorderLayout.CENTER);
	}
	
	@Override
	public SimpleParameter getParam() {
		return param;
	}

	@Override
	public void setParam(SimpleParameter _param) {
		// Casting fails with ClassCastException for any parameter that is not a ParameterADVMuseo.
		param = (ParameterADVMuseo)_param;
		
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
				// For example 4 choices without repeats cap the selection at 4, since no entry can
				// appear twice.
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
					// An empty converted string makes substring(1) throw.
					value = value.substring(1);					
					// Example: converted "2XY" with a sum of 5 becomes "XY", then "XY000", then
					// "5XY000"; the prefix is the int printed in decimal, so 12 would add "12".
					int k = param.getNumAdd()+param.getNumField();
					value = StringUtils.rightPad(value,param.getNumAdd()+param.getNumField(),"0");
					value = k + value;					
					param.getTxOrderP().setActualValue(value);
					// Called directly because the registered "actualValue" listener is attached to
					// param, while the value was set on the sub-parameter.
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
			// A non-ViewValue element or a null value would throw here.
			ViewValue vv = (ViewValue)it.next();
			if (!vv.getValue().equals("0"))
				listForView.add(vv);
		}
		return listForView;
	}
	
	private void refreshTextButton() {
		List list = param.getTxOrderP().actualValueToViewValueList();
		list = removeParamNotDefined(list);
		// Labels come from ViewValue.toString, separated by " | ", and are then centered to a
		// width of 26.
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
