/*
 * Edits the parameters of a text template that sits next to the device's XML file, and sends the
 * filled-in text to the device. setJPage loads the template text and, the first time a template
 * name is seen, parses its parameter list into the shared Configuration. It then builds a form
 * with one editor per parameter. The write action puts each parameter's actual value into its
 * $Name$ placeholders and sends the result to the device. The read action puts device values back
 * into the editors, and the view action previews the filled-in text. Editors get a green border
 * while their actual value differs from the device value. setJPage must run before any action,
 * because it sets the template name and the configuration.
 */
package it.smart.swing.specialpanel;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif_lite.component.Factory;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.ule.UleParameter;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.editdevice.JPage;
import it.smart.swing.specialpanel.uleeditor.JEditorUleArrayOfChar;
import it.smart.swing.specialpanel.uleeditor.JEditorUleBoolean;
import it.smart.swing.specialpanel.uleeditor.JEditorUleChar;
import it.smart.swing.specialpanel.uleeditor.JEditorUleEnum;
import it.smart.swing.specialpanel.uleeditor.JEditorUleInt;
import it.smart.swing.specialpanel.uleeditor.JEditorUleString;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class JEditUleADV extends JPanel implements JCustomPanelInterface {

	private JPage jPage;
	/**
	 * Raw template text with its placeholders still in place; replaxeUleDeviceValue works on a
	 * copy, so this stays reusable.
	 */
	String ule = "";
	/**
	 * Default name only; setJPage replaces it with the page's template file name.
	 */
	String uleTemplate = "template.ule.txt";
	private Configuration conf;

	/**
	 * Enabled only while the device manager is not offline; setJPage keeps this in step with
	 * device status changes.
	 */
	public final AbstractAction ACT_WRITE_ULEADV = new LResAction(
			"ACT_WRITE_ULEADV") {

		public void actionPerformed(ActionEvent e) {
			// The device write happens inside the worker's construct method, and the worker is
			// started at the end of actionPerformed.
			SwingWorker worker = new SwingWorker() {
				@SuppressWarnings("unused")
				public Object construct() {
					JmProgressMonitor monitor = null;
					try {
						monitor = ProgressUtil.createModalProgressMonitor();
						DeviceMuseo dm = ((DeviceMuseo) jPage
								.getDeviceManager().getDevice());
						String uleVlue = replaxeUleDeviceValue();
						dm.writeULE(uleVlue);
						
						// After a successful write, each device value is set to the value just
						// written, so the changed-value borders and later reads compare against
						// what the device now holds.
						for (UleParameter p : conf.getListUleParameter(uleTemplate)) {
							String v = p.getActualValue();
							p.setDeviceValue(p.getActualValue());
						}

						ProgressUtil.stopMonitor(monitor);

					} catch (Exception ex) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(ex);
						return null;
					} finally {
						ProgressUtil.stopMonitor(monitor);
					}
					return null;
				}
			};
			worker.start();
		}
	};


	public final AbstractAction ACT_READ_ULEADV = new LResAction(
			"ACT_READ_ULEADV") {

		public void actionPerformed(ActionEvent e) {
			// Nothing is read from the device here: each actual value goes back to the last known
			// device value, which discards unsent edits.
			for (UleParameter p : conf.getListUleParameter(uleTemplate)) {
				p.setActualValue(p.getDeviceValue());
			}
		}
	};
	


	
	public final AbstractAction ACT_VIEW_ULEADV = new LResAction(
			"ACT_VIEW_ULEADV") {

		public void actionPerformed(ActionEvent e) {

			String title = ARes.getApplicationName() + ": "
			+ LRes.getString("ACT_VIEW_ULEADV.LABEL");
			JDialog jdialog = JUtil.getJDialog(title, true);
			try {
				// The preview shows exactly the text a write would send at this moment.
				String uleVlue = replaxeUleDeviceValue();
				JTextViewUle htmlView = new JTextViewUle(uleVlue);
				jdialog.getContentPane().add(htmlView);
				jdialog.setSize(800, 600);
				JUtil.locateOnScreenCenter(jdialog);
			    jdialog.setVisible(true);
			} catch (Exception x) {
				new JException(jdialog, x);
				JException.showException(x);
			}
		}
	};

	
	
	public JEditUleADV() {
		initComponents();
	}

	public void setJPage(JPage _jPage) {
		this.jPage = _jPage;
        // The template name and configuration must be set before readUle, which uses both.
        this.uleTemplate = jPage.getPage().getFileUleTemplate();
        this.conf = jPage.getDeviceManager().getConf();
        readUle();
		this.ACT_WRITE_ULEADV.setEnabled(!jPage.getDeviceManager().isOffline());
		jPage.getDeviceManager().addPropertyChangeListener( "PROPERTY_DEVICE_STATUS_CHANGE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
						ACT_WRITE_ULEADV.setEnabled(!jPage.getDeviceManager().isOffline());
					}
				});
	}


	/**
	 * Example: a parameter Mode with actual value a"b becomes a\"b and replaces every $Mode$ in
	 * the template text.
	 */
	private String replaxeUleDeviceValue(){
		String uleValue = this.ule;
		for (UleParameter p : conf.getListUleParameter(uleTemplate)) {
			String value = p.getActualValue();
			value = StringUtils.replace(value, "\"", "\\\"");
			if (p.isType("ArrayOfChar") || p.isType("Char") ) {
				value= UleParameter.normalize(value);
			}
			uleValue = StringUtils.replace(uleValue, "$" + p.getName() + "$", value);
			
			// a TxOrder value also fills one placeholder per character: $Name1$, $Name2$, ...
			if (p.isType("TxOrder")) {
				// Example: a TxOrder named T with max 3 and value XYZ replaces $T1$ with X, $T2$
				// with Y and $T3$ with Z.
				for (int i = 1; i <= p.getMax() ; i++) {
					String name = p.getName()+i ;
					String valueTxOrd = p.getActualValue();
					String s = valueTxOrd.substring(i-1, i);
					uleValue = StringUtils.replace(uleValue, "$" + name + "$", s);
				}
			}
		}
		return uleValue;
		
	}
	
    
	private void  readUle(){
        
        // Each panel reads the template text; it is parsed only once per template name, and later
        // panels reuse the parameter list cached in the configuration.
    		try {
    			String xml = jPage.getDeviceManager().getXml();
    			// The template is looked up in the same directory as the device XML file.
    			String uleTemplateFile = new File(xml).getParent() + "/" + uleTemplate;
    			ule = FileUtil.readFully(uleTemplateFile);
    			if (conf.getListUleParameter(uleTemplate) == null){
    			List<UleParameter> listUleParameter = UleParameter.readListUleParameter(ule);
    			conf.setListUleParameter(uleTemplate,listUleParameter);
    			}
    		} catch (Exception ex) {
    			JException.showException(ex);
    		}

		
		
		
		// Replaces the panel's previous contents, so a later setJPage call rebuilds the form
		// instead of adding a second one.
		Component editPanel  = buildEditPanel();
		this.removeAll();
		this.add(editPanel, BorderLayout.CENTER);
		System.out.println(ule);
	}
	

	
	

	
	/**
	 * Lays out label and editor pairs in two columns inside a scroll pane, with the shared tip
	 * label above and the Write, Read and View buttons below.
	 */
	public  Component  buildEditPanel() {
			

		JLabel  labelTip = getLabelTip();
		
        FormLayout layout = new FormLayout(
        		"right:pref, 3dlu,  left:p");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		
		
		
		CellConstraints cc = new CellConstraints();
		for (UleParameter  p : conf.getListUleParameter(uleTemplate)) {
			JLabel label = new JLabel(p.getNameLang());

			JComponent editor = null;
			// The editor is chosen by parameter type: ArrayOfChar and TxOrder share one editor,
			// and any unlisted type falls back to the enum editor.
			if (p.isType("Integer")) {
				editor = new JEditorUleInt(p);
			}
			else if (p.isType("String")) {
				editor = new JEditorUleString(p);
			}
			else if (p.isType("Boolean")) {
				editor = new JEditorUleBoolean(p);
			}
			else if (p.isType("Char")) {
				editor = new JEditorUleChar(p);
			}
			else if (p.isType("ArrayOfChar")  || p.isType("TxOrder")) {
				editor = new JEditorUleArrayOfChar(p);
			}
			else {
				editor = new JEditorUleEnum(p);				
			}
			
			builder.append(label);
			builder.append(editor);
			// Both the label and the editor update the shared tip, so hovering over either one
			// shows it.
			bindingLabelTip(labelTip, label, p);
			bindingLabelTip(labelTip, editor, p);
			setCommonAction(p, editor);
	    }
		
		JButton jbRead     = JUtil.getJButton(ACT_READ_ULEADV);
		JButton jbWrite     = JUtil.getJButton(ACT_WRITE_ULEADV);
		JButton jbUlePreview     = JUtil.getJButton(ACT_VIEW_ULEADV);
		
       	
    	JButton[] jbs = {jbWrite, jbRead, jbUlePreview};
    	JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(jbs);
    	buttonPanel.setBorder(BorderFactory.createEmptyBorder(20,1,20,1));

		JPanel editPanel 	= new JPanel(new BorderLayout());
		editPanel.add(getPanelLabelTip(labelTip), BorderLayout.NORTH);		
		editPanel.add(Factory.createStrippedScrollPane(builder.getPanel()),
				BorderLayout.CENTER);
		editPanel.add(buttonPanel, BorderLayout.SOUTH);

        
        return editPanel;
	} 

	
	
	/**
	 * Sets the border once for the current state and again on every value property change of the
	 * parameter.
	 */
	public static void setCommonAction(final UleParameter p, final JComponent editor){
		setBorder(p, editor);
		p.addPropertyChangeListener(
		        "value", new PropertyChangeListener() {
		            public void propertyChange(PropertyChangeEvent evt) {
		            	setBorder(p, editor);
		            }
		        }
		);		

	}

	public static void setBorder(final UleParameter p, final JComponent editor)
	{
		// A green border marks a value that has been edited but not yet written; the device value
		// must not be null here.
		boolean isValueToWrite = !p.getDeviceValue().equals(p.getActualValue());
		if (isValueToWrite)
			editor.setBorder(BorderFactory.createLineBorder(Color.GREEN));
		else 
			editor.setBorder(BorderFactory.createEmptyBorder());
		
	}	


   
    public  JPanel getPanelLabelTip(JLabel labelTip) {
    	FormLayout layout = new FormLayout("right:pref, 3dlu, p:grow, " + "1dlu, p, 1dlu, " + "p");
    	DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    	builder.setDefaultDialogBorder();
    	CellConstraints cc = new CellConstraints();
    	builder.append(labelTip);		  
    	return builder.getPanel();
    }		


    private static Font fontTip = new Font("MS Sans Serif", 1, 12);  
    private static Color colorTip = new Color(8, 84, 152);
    
	
	/**
	 * Returns a new label on each call; its single-space text is replaced by bindingLabelTip.
	 */
	static  public JLabel   getLabelTip() {	
		JLabel jLabel1 = new JLabel();
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setFont(fontTip);
		jLabel1.setForeground(colorTip);
		jLabel1.setIcon(JUtil.getIcon("info.gif"));
		jLabel1.setText(" ");
		return jLabel1;
	} 
	
	/**
	 * The tip is set on focus gain or mouse entry and is never cleared, so the last tip stays
	 * visible after the pointer leaves.
	 */
	public static void  bindingLabelTip(final JLabel  _labelTip,
			final javax.swing.JComponent  _component,  final UleParameter  param
			) {	
		
		_component.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				_labelTip.setText(param.getTipLang());
			}
		});

		_component.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				_labelTip.setText(param.getTipLang());
			}
		});	
	}

	private void initComponents() {

		setLayout(new BorderLayout());

	}

}
