/*
 * Shows a driver-license parameter's current value as read-only HTML under an edit button, and
 * lets the user change it in a dialog. The no-argument constructor builds the button and the HTML
 * pane. setParam then binds a ParameterDriverLicenseMuseo, fills the pane, and wires two refresh
 * paths: a listener on the parameter's "actualValue" property and the button's dialog. A confirmed
 * dialog's list is turned back into a value by the parameter and stored with setActualValue.
 * refreshTextButton reads param, so it must not run before setParam.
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
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

public class JEditorDriverLicenseMuseo extends JPanel implements EditorInterface {

	JButton open = new JButton();
	ParameterDriverLicenseMuseo param;
	private JEditorPane edit;

	public JEditorDriverLicenseMuseo(SimpleParameter p) {
		// Builds the components first, so that setParam can fill the pane and hook up the button.
		this();
		setParam(p);
	}

	public JEditorDriverLicenseMuseo() {
		setLayout(new BorderLayout());
		add(open, BorderLayout.NORTH);
		open.setText(LRes.getString("EDIT_LABEL"));

		edit = new JEditorPane();
		edit.setEditable(false);
		HTMLEditorKit kit = new HTMLEditorKit();
        edit.setEditorKit(kit);

        Document doc = kit.createDefaultDocument();
        edit.setDocument(doc);
        // The same 400 by 200 size is set as preferred, maximum and minimum, and longer content
        // scrolls inside the scroll pane.
        setPreferredSize(new Dimension(400, 200));
        setMaximumSize(new Dimension(400, 200));
        setMinimumSize(new Dimension(400, 200));
		JScrollPane jScrollPane = new JScrollPane(edit);
		add(jScrollPane, BorderLayout.CENTER);
	}

	public SimpleParameter getParam() {
		return param;
	}

	public void setParam(SimpleParameter p) {
		// Any other parameter type throws ClassCastException. Each call adds its listeners on top
		// of any already registered.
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
				// The dialog starts from the current value as a view list and is bounded by the
				// parameter's maximum and minimum length.
				DriverLicenseUsaDialogEditorMuseo sd = DriverLicenseUsaDialogEditorMuseo.create(open, param.listForViewDriverFieldField1, param.listForViewDriverFieldField2, param.listForViewCharField,
						param.actualValueToViewValueList(), param.getMaxLen(), param.getMinLen(), true);
		        sd.setTitle(" " + LRes.getString("EDIT_LABEL") + " " + param.getNameLang());
		        sd.pack();
				JUtil.locateOnScreenCenter(sd);
				sd.setVisible(true);
		        // cancel and getListTo are read as soon as setVisible returns, and a cancelled
		        // dialog leaves the value unchanged.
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
	 * Rebuilds the whole pane from the current value inside a non-wrapping span. Entries not of
	 * type "01" appear as their view text in square brackets.
	 */
	private void refreshTextButton() {
		StringBuilder sb = new StringBuilder();
		sb.append("<span nowrap=\"nowrap\">");
		List<ViewValue> list = param.actualValueToViewValueList();
		for (ViewValue vw : list) {
			// type "01" is a raw byte: shown in blue, CR/LF also break the line
			if(vw.getType().equalsIgnoreCase("01")) {
				sb.append("<span nowrap=\"nowrap\" style=\"color:blue\">");
				sb.append(vw.getView());
				sb.append("</span>");
				// The value is read as hex, so "0D" gives 13 and "0a" gives 10, and both are
				// followed by a line break. A non-hex value throws NumberFormatException.
				int n = Integer.parseInt(vw.getValue(), 16);
				if(n==13 || n==10) {
					sb.append("<br>");
				}
			} else {
				sb.append("[").append(vw.getView()).append("]");
			}
		}
		sb.append("</span>");
		edit.setText(sb.toString());
	}

	/**
	 * Mouse listeners go to the button only, not to the panel itself.
	 */
	public void addMouseListener(MouseListener l) {
		open.addMouseListener(l);
	}

	/**
	 * Only the button changes state, and the panel's own enabled flag is left as it was.
	 */
	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
