/*
 * Uses the same editing flow as the HTML variant, but shows the current value as plain text in a
 * read-only 8-row, 35-column text area below the button. setParam binds a
 * ParameterDriverLicenseMuseo and fills the area. The area refreshes when the parameter's
 * "actualValue" property changes and after each confirmed dialog.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.configuration.parametertype.ParameterDriverLicenseMuseo;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JEditorDriverLicenseMuseo1 extends JPanel implements EditorInterface {

	JButton open = new JButton();
	ParameterDriverLicenseMuseo param;
	private JTextArea textArea;

	public JEditorDriverLicenseMuseo1(SimpleParameter p) {
		this();
		setParam(p);
	}

	/**
	 * Here the button takes the centre and the text area the south edge, so any extra panel space
	 * goes to the button.
	 */
	public JEditorDriverLicenseMuseo1() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.CENTER);
		open.setText(LRes.getString("EDIT_LABEL"));

		textArea = new JTextArea(8, 35);
		JScrollPane scrollPane = new JScrollPane(textArea);
		textArea.setEditable(false);
		add(scrollPane, BorderLayout.SOUTH);
	}

	public SimpleParameter getParam() {
		return param;
	}

	public void setParam(SimpleParameter p) {
		// Any other parameter type throws ClassCastException. Listeners are added, not replaced,
		// on each call.
		param = (ParameterDriverLicenseMuseo) p;
		ParamEditorFactory.setCommonAction(param, this);

		refreshTextButton();
		param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	refreshTextButton();
            }
        });

		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The dialog gets the three field lists, the current value as a view list and the
				// parameter's length limits.
				DriverLicenseUsaDialogEditorMuseo sd = DriverLicenseUsaDialogEditorMuseo.create(open, param.listForViewDriverFieldField1, param.listForViewDriverFieldField2,
						param.listForViewCharField, param.actualValueToViewValueList(), param.getMaxLen(), param.getMinLen(), true);
		        sd.setTitle(" " + LRes.getString("EDIT_LABEL") + " " + param.getNameLang());
		        sd.pack();
				JUtil.locateOnScreenCenter(sd);
				sd.setVisible(true);
		        // A cancelled dialog leaves the stored value as it was.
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
	 * Clears and refills the area from the current value. Every entry adds its bare view text with
	 * no brackets or colour, so entries run together except where a line break is added.
	 */
	private void refreshTextButton() {
		textArea.setText("");
		List<ViewValue> list = param.actualValueToViewValueList();
		for (ViewValue vw : list) {
			// type "01" is a raw byte: CR/LF also break the line
			if(vw.getType().equalsIgnoreCase("01")) {
				textArea.append(vw.getView());
				// Read as hex, a value of "0D" (13) or "0A" (10) adds a newline after the view
				// text. A non-hex value throws NumberFormatException.
				int n = Integer.parseInt(vw.getValue(), 16);
				if(n==13 || n==10) {
					textArea.append("\n");
				}
			} else {
				textArea.append(vw.getView());
			}
		}
	}

	public void addMouseListener(MouseListener l) {
		open.addMouseListener(l);
	}

	/**
	 * Disables only the button, since the text area is never editable.
	 */
	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
