/*
 * Multi-line editor for a string parameter whose stored value ends with the parameter's ETX
 * marker. The view shows the value without its last marker character; every document change writes
 * the trimmed text back with ETX appended. Typing is possible only in developer mode; otherwise a
 * warning label naming the parameter sits above the text. View refreshes run later on the event
 * thread, and updatingView stops those refreshes from being written back as edits.
 */
package it.smart.swing.editdevice.editorvs;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterStringETX;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JEditorStringETX extends JPanel implements EditorInterface
{

	ParameterStringETX param;

	private JTextPane textPane;
	
	/**
	 * Decided once in the constructor from the developer flag; setParam reads it to choose whether
	 * to add the warning label.
	 */
	private boolean editable = false;
	
    private LimitedStyledDocument lsd;
    
    /**
     * True while the view is being set from the parameter value.
     */
    private boolean updatingView = false;
    
    /**
     * Passed to LimitedStyledDocument when it is constructed.
     */
    static final int MAX_CHARACTERS = 500;
	
	public JEditorStringETX()
	{
        super(new BorderLayout());
        lsd = new LimitedStyledDocument(MAX_CHARACTERS);
        textPane = new JTextPane(lsd);
        editable = ApplicationStatus.isDeveloper();
        textPane.setEditable(editable);
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(5, 5, 5, 5));
        lsd.addDocumentListener(new MyDocumentListener());
        
        JScrollPane sp = new JScrollPane(textPane);
        // A maximal minimum width lets the surrounding layout stretch the pane across; 200 pixels
        // is the height.
        sp.setMinimumSize(new Dimension(Integer.MAX_VALUE, 200));
        sp.setPreferredSize(new Dimension(200, 200));
        add(sp, BorderLayout.CENTER);		
	}
	
	/* (non-Javadoc)
	 * @see it.smart.swing.editdevice.EditorInterface#getParam()
	 */
	public SimpleParameter getParam()
	{
		return param;
	}

	/* (non-Javadoc)
	 * @see it.smart.swing.editdevice.EditorInterface#setParam(it.smart.hhr.configuration.SimpleParameter)
	 */
	public void setParam(SimpleParameter _param)
	{
		param = (ParameterStringETX)_param;
		if (!editable)
		{
			Object[] arguments = { param.getNameLang() };
			String text = MessageFormat.format(LRes.getString("ADV_2D_WARNING"),
					arguments);
			// The label goes to NORTH, above the scroll pane in CENTER.
			add(new JLabel(text), BorderLayout.NORTH);
		}
		updateEditorValue();
		ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }});
	}
	
	private void updateEditorValue()
	{
		// The value is read when the runnable runs, not when the change is reported, so the latest
		// value is shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				String v = param.getActualValue();
				// Only one trailing marker is removed, by dropping the last character.
				if (v.endsWith(param.ETX))
				{
					v = v.substring(0, v.length() - 1);
				}
				String vOld = textPane.getText();
				if (vOld == null) vOld = "";
				// The text is set only when it differs, apart from the spaces that updateParamValue
				// trims, so spaces being typed stay in the view.
				if (!vOld.trim().equals(v))
				{
					// Flag set around setText so the document events it causes return early in
					// updateParamValue; finally resets it even on failure.
					updatingView = true;
					try
					{
						textPane.setText(v);
					}
					finally
					{
						updatingView = false;
					}
				}
			}
		});
	}

    /**
     * valuto il nuovo valore scrivendolo nel parametro; 
     * se manca, il carattere ETX viene aggiunto in fondo alla stringa
     */
    private void updateParamValue()
    {
    	if (updatingView)
    	{
    		return;
    	}
    	String value = textPane.getText();
    	if (value == null)
    	{
    		value = "";
    	}
    	// Trimmed, then the marker is appended only if missing; e.g. " abc " becomes "abc"+ETX,
    	// and empty text becomes just ETX.
    	value = value.trim();
		if (!value.endsWith(param.ETX))
		{
			value += param.ETX;
		}
		param.setActualValue(value);
    }

	/**
	 * Listeners go to the text pane, which receives the mouse events in this panel.
	 */
	@Override
	public void addMouseListener(MouseListener mouseListener)
	{
		textPane.addMouseListener(mouseListener);
	}
	/**
	 * Only the text pane is enabled or disabled; the panel's own enabled state is not changed.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		textPane.setEnabled(enabled);
	}

    /**
     * Every document change, except those made by updateEditorValue, writes the value to the parameter.
     */
    protected class MyDocumentListener implements DocumentListener {
        /**
         * Insert, remove and attribute changes all write the whole text back, one write per event.
         */
        public void insertUpdate(DocumentEvent e) {
        	updateParamValue();
        }
        public void removeUpdate(DocumentEvent e) {
        	updateParamValue();
        }
        public void changedUpdate(DocumentEvent e) {
        	updateParamValue();
        }
    }

}
