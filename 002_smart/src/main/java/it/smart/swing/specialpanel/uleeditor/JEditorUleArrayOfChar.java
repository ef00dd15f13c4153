/*
 * Shows a ULE parameter's current value as the text of a single button that fills the panel, and
 * edits that value through a hex-range dialog. setParam binds the parameter, sets the label, and
 * listens to its "value" property, so changes made elsewhere also update the button. A click opens
 * the dialog with the parameter's view list, current view values and max/min bounds. If the dialog
 * is not cancelled, the chosen list is converted back to an actual value and stored.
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

public class JEditorUleArrayOfChar extends JPanel
{

	JButton open = new JButton();

	UleParameter param;

	/**
	 * Runs the no-argument constructor first so the button is already laid out when setParam sets
	 * its text.
	 */
	public JEditorUleArrayOfChar(UleParameter _param)
	{
		this();
		setParam(_param);
	}

	public JEditorUleArrayOfChar()
	{
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
	}

	public UleParameter getParam()
	{
		return param;
	}

	public void setParam(UleParameter _param)
	{
		param = _param;
		refreshTextButton();
		// Keeps the label in step when any other code changes the value, not only this panel's
		// dialog.
		param.addPropertyChangeListener("value", new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent evt)
			{
				refreshTextButton();
			}
		});

		open.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent evt)
			{

				StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(open, param.getListForView(), param
					.actualValueToViewValueList(), param.getMax(), param.getMin(), true);
				dialog.setTitle(" edit " + param.getName());
				dialog.pack();
				JUtil.locateOnScreenCenter(dialog);
				dialog.setVisible(true);
				// Only a dialog that was not cancelled changes the parameter.
				if (!dialog.cancel)
				{
					List selected = dialog.getListTo();
					String value = param.viewValueToActualValue(selected);
					param.setActualValue(value);
					refreshTextButton();
				}
			}
		});
	}

	private void refreshTextButton()
	{
		String text = param.getActualViewValue().getView();
		// Pads the view text with spaces to 26 characters; StringUtils.center returns longer text
		// unchanged.
		text = StringUtils.center(text, 26, " ");
		open.setText(" " + text + " ");
		open.setToolTipText(text);
	}
	
	/**
	 * Forwarded to the button because it covers the whole panel and receives the mouse events.
	 */
	@Override
	public void addMouseListener(MouseListener mouseListener)
	{
		open.addMouseListener(mouseListener);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		open.setEnabled(enabled);
	}

}
