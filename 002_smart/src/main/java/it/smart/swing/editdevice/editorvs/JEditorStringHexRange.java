/*
 * A panel with a single button that shows the current value of a ParameterStringHexRange and opens
 * a modal picker to change it. setParam casts the parameter, hands it to ParamEditorFactory for
 * the shared behaviour, fills the button text, and listens to "actualValue" so that changes made
 * elsewhere also update the label. Clicking the button builds a StringHexRangeDialogEditor from
 * the parameter's choices, current selection and length bounds. If the user confirms, the chosen
 * view values are converted back into the stored string. Mouse listeners and the enabled state go
 * to the button, not to the panel.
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

/**
 * Class JEditorStringHexRange allows the:
 *      selection of hex's value included in a range
 */
public class JEditorStringHexRange extends JPanel implements EditorInterface {
	
	JButton open = new JButton();
	ParameterStringHexRange param;

	public JEditorStringHexRange(SimpleParameter _param) {
		this();
		setParam(_param);	
	}
	
	public JEditorStringHexRange() {
		setLayout(new BorderLayout());
		add(open,BorderLayout.CENTER);
	}	

	@Override
	public SimpleParameter getParam() {
		return param;
	}

	@Override
	public void setParam(SimpleParameter _param) {
		// Throws ClassCastException for any other SimpleParameter subtype.
		param = (ParameterStringHexRange)_param;
		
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
				// The bounds come from the parameter as max then min, and the final true allows
				// the same entry to be picked more than once.
				StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(open,param.listForView,
						param.actualValueToViewValueList(),param.getMaxLen(),param.getMinLen(),true);
				dialog.setTitle(" edit "+param.getName());
				dialog.pack();
				JUtil.locateOnScreenCenter(dialog);
				dialog.setVisible(true);
				// The dialog is modal, so this runs only after it is disposed; cancel stays true
				// unless OK was pressed, including when the window is closed.
				if (!dialog.cancel) {
					List selected = dialog.getListTo();
					String value = param.viewValueToActualValue(selected);
					param.setActualValue(value);
					refreshTextButton();
				}				
			}
		});		
	}	
	
	private void refreshTextButton() {
		String text = param.getActualViewValue().getView();
		// Pads to a width of 26 and leaves longer text unchanged; for example "AB" gets 12 spaces
		// on each side.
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
