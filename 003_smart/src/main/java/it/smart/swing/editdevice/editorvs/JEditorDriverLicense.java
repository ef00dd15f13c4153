/*
 * Shows a DriverLicense parameter as a single button labelled with the parameter's current view
 * value. Clicking it opens a DriverLicenseUsaDialogEditor, and when the dialog is confirmed, the
 * chosen entries are encoded into a space-separated string that becomes the parameter's actual
 * value. setParam does all the wiring: common actions, a listener that refreshes the button text
 * when actualValue changes, and the button's action listener. Mouse listeners and the enabled
 * state go to the button, not the panel.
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

/**
 * Editor per i parametri DriverLicense.
 */
public class JEditorDriverLicense extends JPanel implements EditorInterface {

    JButton open = new JButton();

    ParameterDriverLicense param;

    /**
     * Chains to the no-argument constructor so that the button is in place before setParam wires
     * it.
     */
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
     * Each call adds one more property listener and one more action listener to the button.
     */
    public void setParam(SimpleParameter _param) {
        param = (ParameterDriverLicense)_param;

        ParamEditorFactory.setCommonAction(param, this);

        refreshTextButton();
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshTextButton();
            } });

        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                DriverLicenseUsaDialogEditor dialog 
                        = DriverLicenseUsaDialogEditor.create(open, param.listForViewDataField, param.listForViewSeparatorField, param.actualValueToViewValueList()
                        		, param.getMaxLen(),param.getMinLen(),true);
                dialog.setTitle(param.getContext());
                dialog.pack();
                
                JUtil.locateOnScreenCenter(dialog);
                
                dialog.setVisible(true);
                
                // The result is read right after setVisible returns, and a new value is built only
                // when the dialog was not cancelled.
                if(!dialog.cancel) {
                	
	                List selected = dialog.getListTo();
	                List<String> resultValue = new ArrayList<String>();
	                int count = 1;
	                List<ViewValue> listVV =new ArrayList<ViewValue>();
	                
	                // Each DLB entry first flushes the DLX entries gathered before it as one
	                // separator token, then adds its own token. For example, [DLX a, DLB "5", DLX
	                // b] yields DLX01 plus the encoding of a, then DLB0105, then DLX02 plus the
	                // encoding of b.
	                for(Iterator i = selected.iterator(); i.hasNext(); ) {
	                    ViewValue vv = (ViewValue)i.next();
	                    String valueS="";
	                    if("DLB".equals(vv.getType())){
		                    
	                    	resultValue.add(getSepValue(listVV, count));	
	                    	
	                    	valueS=vv.getValue();
		                    // Pads the value to two digits, so "5" becomes "05"; longer values are
		                    // kept whole.
		                    valueS=StringUtils.leftPad(valueS, 2, "0");
	                    	
	                	    // The index is lower-case hex padded to two digits, so count 10 gives
	                	    // "0a"; above 255 it grows to three digits.
	                	    String countHex= Integer.toHexString(count);
	                	    countHex=StringUtils.leftPad(countHex, 2, "0");
	                	    
		                    String valueParamSingle=vv.getType()+countHex+valueS;
		                    resultValue.add(valueParamSingle);
		                    count++;
	                    }else if("DLX".equals(vv.getType())){
	                    	listVV.add(vv);
	                    }
	                }
	                
                	// A trailing separator token is always added, even when no DLX entry followed
                	// the last DLB.
                	resultValue.add(getSepValue(listVV, count));	

                	
	                String value =StringUtils.join(resultValue.iterator()," ");
	                param.setActualValue(value);
	                refreshTextButton();
                }
            } });
    }
    
    /**
     * Encodes the collected entries through pStringHexSample, prefixes them with DLX and the
     * two-digit hex count, and clears listVV so the next group starts empty.
     */
    private String getSepValue(List<ViewValue> listVV, int count) {
        String valueStemp=param.pStringHexSample.viewValueToActualValue(listVV);
	    String countHex= Integer.toHexString(count);
	    countHex=StringUtils.leftPad(countHex, 2, "0");
	    listVV.clear();
	    return "DLX"+countHex+valueStemp;
	}

	/**
	 * Centres the view text in 26 characters and adds a space on each side; longer text is not
	 * cut, and the tooltip gets the centred text.
	 */
	private void refreshTextButton() {
        String text = param.getActualViewValue().getView();
        text = StringUtils.center(text, 26," ");
        open.setText(" " + text + " ");
        open.setToolTipText(text);
    }
    
    @Override
    public void addMouseListener(MouseListener mouseListener){
    	open.addMouseListener(mouseListener);
    }

	/**
	 * Only the button is enabled or disabled; the panel's own enabled flag is left unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		open.setEnabled(enabled);
	}

}
