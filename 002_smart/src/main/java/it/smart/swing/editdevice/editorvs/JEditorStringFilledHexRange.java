/*
 * Edits a ParameterStringFilledHexRange through a button showing its current view. Clicking opens
 * a StringHexRangeDialogEditor over listForView, and a result that is not cancelled is converted
 * by the parameter into its new actual value.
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

	public JEditorStringFilledHexRange(SimpleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorStringFilledHexRange() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
	}

	public SimpleParameter getParam() {
		return param;
	}

	/**
	 * Binds the button to the parameter; a second call would add another action listener and
	 * property listener, as none is removed.
	 */
	public void setParam(SimpleParameter _param) {
		param = (ParameterStringFilledHexRange) _param;
		ParamEditorFactory.setCommonAction(param, this);
		refreshTextButton();
		// Keeps the button text in step when the actual value changes from outside this editor.
		param.addPropertyChangeListener("actualValue",// NOI18N
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						refreshTextButton();
					}
				});
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor
						.create(open, param.listForView, param
								.actualValueToViewValueList(),
								param.getMaxLen(), param.getMinLen(), true);
				dialog.setTitle(" edit " + param.getName()); //$NON-NLS-1$
				dialog.pack();
				JUtil.locateOnScreenCenter(dialog);
				dialog.setVisible(true);
				// On cancel nothing is written; otherwise the selected list, passed through
				// viewValueToActualValue, replaces the actual value.
				if (dialog.cancel == false) {
					List selected = dialog.getListTo();
					String value = param.viewValueToActualValue(selected);
					param.setActualValue(value);
					refreshTextButton();
				}
			}
		});

	}

	/**
	 * The view is centered in 26 space-padded characters and used for both the text and the
	 * tooltip; a longer view is left whole.
	 */
	private void refreshTextButton() {
		String text = param.getActualViewValue().getView();
		text = StringUtils.center(text, 26, " ");
		open.setText(" " + text + " "); //$NON-NLS-1$
		open.setToolTipText(text);
	}
	
	/**
	 * Listeners go to the button, which fills the panel's BorderLayout center.
	 */
	public void addMouseListener(MouseListener mouseListener){
		open.addMouseListener(mouseListener);
	}

	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
