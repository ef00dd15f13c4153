/*
 * Edits a ParameterStringHexRange with one button whose label is the current view text. Pressing
 * the button opens a StringHexRangeDialogEditor built from the parameter's choice list and current
 * value. A confirmed selection is converted by the parameter and stored, and the label follows
 * both that path and any "actualValue" change on the parameter.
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

	JButton open = new JButton();
	ParameterStringHexRange param;

	public JEditorStringHexRange(SimpleParameter p) {
		this();
		setParam(p);
	}

	/**
	 * The label stays empty until setParam is called.
	 */
	public JEditorStringHexRange() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
	}

	public SimpleParameter getParam() {
		return param;
	}

	public void setParam(SimpleParameter p) {
		// Throws ClassCastException unless p is a ParameterStringHexRange.
		param = (ParameterStringHexRange) p;
		ParamEditorFactory.setCommonAction(param, this);
		refreshTextButton();
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	refreshTextButton();
            }
        });

		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				StringHexRangeDialogEditor sd = StringHexRangeDialogEditor.create(open, param.listForView, param.actualValueToViewValueList(), param.getMaxLen(), param.getMinLen(), true);
		        sd.setTitle(param.getContext());
		        sd.pack();
				JUtil.locateOnScreenCenter(sd);
				sd.setVisible(true);
		        // When cancelled, nothing is written and the label stays as it was.
		        if(!sd.cancel) {
		        	List listTo = sd.getListTo();
		        	String actualValue = param.viewValueToActualValue(listTo);
		        	param.setActualValue(actualValue);
		        	refreshTextButton();
		        }
			}
		});

	}

	/**
	 * Pads the view text to 26 characters, half on each side with the extra space on the right,
	 * then adds one more space at each end. An empty value gives a label of spaces only.
	 */
	private void refreshTextButton() {
		String txt = param.getActualViewValue().getView();
		txt = StringUtils.center(txt, 26, " ");
		open.setText(" " + txt + " ");
		open.setToolTipText(txt);
	}

	public void addMouseListener(MouseListener l) {
		open.addMouseListener(l);
	}

	/**
	 * Enables or disables only the button, not the panel.
	 */
	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
