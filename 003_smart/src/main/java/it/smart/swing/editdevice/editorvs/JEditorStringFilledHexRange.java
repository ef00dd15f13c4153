/*
 * Edits a ParameterStringFilledHexRange through a single button that shows the current view text
 * and opens a StringHexRangeDialogEditor when pressed. setParam binds the parameter, sets the
 * label, and keeps it current through the "actualValue" listener and after each confirmed dialog.
 * The parameter itself turns the confirmed list back into the stored value.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterStringFilledHexRange;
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

public class JEditorStringFilledHexRange extends JPanel implements EditorInterface {

	JButton open = new JButton();
	ParameterStringFilledHexRange param;

	public JEditorStringFilledHexRange(SimpleParameter p) {
		this();
		setParam(p);
	}

	/**
	 * The button has no text until setParam runs.
	 */
	public JEditorStringFilledHexRange() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
	}

	public SimpleParameter getParam() {
		return param;
	}

	public void setParam(SimpleParameter p) {
		// Any other parameter type throws ClassCastException.
		param = (ParameterStringFilledHexRange) p;
		ParamEditorFactory.setCommonAction(param, this);
		refreshTextButton();
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	refreshTextButton();
            }
        });

		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The dialog starts from the current value and the parameter's maximum and minimum
				// length, and the dialog title is the parameter's context.
				StringHexRangeDialogEditor sd = StringHexRangeDialogEditor.create(open, param.listForView, param.actualValueToViewValueList(), param.getMaxLen(), param.getMinLen(), true);
		        sd.setTitle(param.getContext());
		        sd.pack();
				JUtil.locateOnScreenCenter(sd);
				sd.setVisible(true);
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
	 * Centres the view text in 26 characters and adds one space on each side. For example, "ABC"
	 * gets 11 spaces before and 12 after, and text longer than 26 characters is kept whole.
	 */
	private void refreshTextButton() {
		String txt = param.getActualViewValue().getView();
		txt = StringUtils.center(txt, 26, " ");
		open.setText(" " + txt + " ");
		// The tooltip shows the centred text without the extra outer spaces.
		open.setToolTipText(txt);
	}

	public void addMouseListener(MouseListener l) {
		open.addMouseListener(l);
	}

	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
