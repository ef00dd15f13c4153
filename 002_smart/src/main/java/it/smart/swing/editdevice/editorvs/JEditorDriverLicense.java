/*
 * Shows a ParameterDriverLicense as a button whose text is the parameter's current view. Clicking
 * it opens a DriverLicenseUsaDialogEditor and, when the dialog is not cancelled, encodes the
 * chosen items into DLB and DLX tokens that become the new actual value. setParam wires
 * everything, and the button text is refreshed after editing and on every actualValue change.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterDriverLicense;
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

public class JEditorDriverLicense extends JPanel implements EditorInterface {

	JButton open = new JButton();

	ParameterDriverLicense param;

	public JEditorDriverLicense(SimpleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorDriverLicense() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
	}

	public SimpleParameter getParam() {
		return param;
	}

	/**
	 * Each call registers a further property listener and a further button action listener; none
	 * is removed here.
	 */
	public void setParam(SimpleParameter _param) {
		param = (ParameterDriverLicense) _param;
		ParamEditorFactory.setCommonAction(param, this);
		refreshTextButton();
		param.addPropertyChangeListener("actualValue",// NOI18N
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						refreshTextButton();
					}
				});
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				DriverLicenseUsaDialogEditor dialog = DriverLicenseUsaDialogEditor
						.create(open, param.listForViewDataField,param.listForViewSeparatorField, param
								.actualValueToViewValueList(),
								param.getMaxLen(), param.getMinLen(), true);
				dialog.setTitle(" edit " + param.getName()); //$NON-NLS-1$
				dialog.pack();
				JUtil.locateOnScreenCenter(dialog);
				dialog.setVisible(true);
				if (dialog.cancel == false) {
					List selected = dialog.getListTo();
					List<String> resultValue = new ArrayList<String>();
					int count = 1;
					List<ViewValue> listVV = new ArrayList<ViewValue>();
					// DLX items accumulate until the next DLB, which first emits them as a
					// separator token with the current count and then emits its own token. For
					// [DLX a, DLB "5", DLX b] the result is DLX01 plus a converted, then DLB0105,
					// then DLX02 plus b converted.
					for(Iterator i = selected.iterator();i.hasNext();){
						ViewValue vv = (ViewValue) i.next();
						String valueS = "";
						if ("DLB".equals(vv.getType())) {
							resultValue.add(getSepValue(listVV, count));
							valueS = vv.getValue();
							valueS = StringUtils.leftPad(valueS, 2, "0");
							String countHex = Integer.toHexString(count); 
							countHex = StringUtils.leftPad(countHex, 2, "0");
							String valueParamSingle = vv.getType() + countHex + valueS;
							resultValue.add(valueParamSingle);
							count++;
						}else if ("DLX".equals(vv.getType())){
							listVV.add(vv);
						}
					}
					// The trailing separator holds the DLX items after the last DLB and is
					// numbered one past it; with no DLB at all it is numbered DLX01.
					resultValue.add(getSepValue(listVV, count));
					String value = StringUtils.join(resultValue.iterator(), " ");
					param.setActualValue(value);
					refreshTextButton();
				}
			}
		});

	}

	/**
	 * Converts the pending items through pStringHexSample before clearing listVV, so the next
	 * separator starts empty; leftPad only pads, so count 10 gives 0a and count 256 gives three
	 * hex digits.
	 */
	private String getSepValue(List<ViewValue> listVV, int count) {
		String valueStemp = param.pStringHexSample.viewValueToActualValue(listVV);
		String countHex = Integer.toHexString(count);
		countHex = StringUtils.leftPad(countHex, 2, "0");
		listVV.clear();
		return "DLX" + countHex + valueStemp;
	}

	/**
	 * center pads the view to 26 characters with spaces; longer text is kept whole.
	 */
	private void refreshTextButton() {
		String text = param.getActualViewValue().getView();
		text = StringUtils.center(text, 26, " ");
		open.setText(" " + text + " "); //$NON-NLS-1$
		open.setToolTipText(text);
	}
	 
	public void addMouseListener(MouseListener mouseListener){
		open.addMouseListener(mouseListener);
	}

	
	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
