/*
 * Collects the second side of a configuration comparison, either another device manager from the
 * shared list or a configuration file, to be compared against the configuration of the currently
 * selected device manager. The constructor fills the combo with every device manager except the
 * selected one, restores the last file path from application preferences, and enables each compare
 * button only when its source is available. Either compare button first closes the dialog, then a
 * SwingWorker loads both configurations behind a modal progress monitor and opens a JXMLCompare
 * window on them. Errors are shown through JException. Every close path passes RET_CANCEL to
 * doClose.
 */
package it.smart.swing.xmlcompare;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.ConfigurationFactory;
import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.layout.GroupLayout;

/**
 * Finestra che permette di raccogliere i dati per mettere a confronto
 * due configurations
 */
public class JDialogDeviceCompare extends JDialog {
	/**
	 * Values kept in returnStatus and returned by getReturnStatus; no close path in this class
	 * passes RET_OK.
	 */
	static public final int RET_CANCEL = 0;
	static public final int RET_OK = 1;
	
	/**
	 * Configuration file used as the second side of a file comparison. A non-null value enables
	 * jbOkFile, and the worker in comapareWithFile reads it after the dialog is disposed.
	 */
	private File file;
	private JButton cancelButton;
	private JButton jbOkDevice;
	private JButton jbOkFile;
	private JButton jbOpenFile;
	/**
	 * Holds the candidate DeviceManager objects; comapareWithDevice reads its selected item as the
	 * second configuration.
	 */
	private JComboBox jcDevices;
	private JLabel jlDevice;
	private JLabel jlFile;
	private JLabel jlTitle;

	/**
	 * Starts as RET_CANCEL, so a dialog closed without any action still reports cancel.
	 */
	private int returnStatus = RET_CANCEL;

	/** Creates new form JDialogDeviceCompare */
	public JDialogDeviceCompare(Frame parent, boolean modal) {
		// initComponents must run first, because every widget field stays null until it has built
		// them.
		super(parent, modal);
		initComponents();

		// May be null when no device manager is selected; the title below falls back to dashes in
		// that case.
		DeviceManager dmSelected = DeviceManagerList.get().getDeviceManagerSelected();
		//recupero una lista di devices compatibili scartando quello che e' attualmente
		//selezionato nell'applicazione
		//(Nota: occorre creare un nuovo vector perche' altrimenti non lo posso rimuovere)
		Vector<DeviceManager> dmList = new Vector<DeviceManager>(DeviceManagerList.get().getDeviceManagerList());
		// Vector.remove(Object) drops the first element equal to the selected manager. For
		// example, a list of three managers that includes the selected one leaves two candidates.
		dmList.remove(dmSelected);
		// The combo gets its own copy of the list, and DefaultComboBoxModel preselects its first
		// element when the list is not empty.
		jcDevices.setModel(new DefaultComboBoxModel(new Vector<DeviceManager>(dmList)));

		// MessageFormat needs an argument array; index 0 fills the {0} placeholder of the
		// localized COMPARE_WITH pattern.
		Object [] arguments = {((dmSelected!=null) ? dmSelected.getDeviceId().getNameAndConnection() : "-----------------")};
		String text = MessageFormat.format(LRes.getString("COMPARE_WITH"), arguments);
		setTitle(" " + text);
		jlTitle.setText(text);

		jbOkDevice.setIcon(JUtil.getIcon("run.gif"));
		jbOkFile.setIcon(JUtil.getIcon("run.gif"));

		//Recupero l'ultimo file utilizzato
		String lastFile = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
		// The stored path is not checked for existence here; a non-null preference alone is enough
		// to enable the file compare button.
		file = (lastFile != null) ? new File(lastFile) : null;
		if(file!=null){
			jbOkFile.setEnabled(true);
			jbOpenFile.setText(file.getAbsolutePath());
		}

		//Abilizto comapra paragonca con altri devices solo quando necessario
		jcDevices.setEnabled(dmList.size() > 0);
		// With no other device manager, for example a list holding only the selected one, both the
		// combo and its run button stay disabled.
		jbOkDevice.setEnabled(dmList.size() > 0);

		jlFile.setText(LRes.getString("FILE"));
		jlDevice.setText(LRes.getString("DEVICE"));
		cancelButton.setText(LRes.getString("CANCEL_LABEL"));
		// Re-packs after the localized texts are set, so the dialog size matches the final labels.
		pack();
	}
	
	/**
	 * Seleziona il file da utilizzare per il paragone
	 */
	private void selectFile(){
		// The last opened path is handed to the chooser as its starting point.
		String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
		String exts [] = {"xml","zip"};
		// The chooser result always overwrites file. Only a non-null result updates the button
		// label, enables jbOkFile and re-packs.
		file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
		if(file!=null){
			jbOkFile.setEnabled(true);
			jbOpenFile.setText(file.getAbsolutePath());
			pack();
		}
	}
	
	/**
	 * Effettua l'azione di comparazione tra una configuration e quella
	 * attualmente controllata
	 */
	private void comapareWithFile(){
		// The dialog is hidden and disposed before any loading starts. dispose does not clear
		// fields, so the worker below can still read file.
		doClose(RET_CANCEL);
		
		SwingWorker worker = new SwingWorker() {
	        @Override
			public Object construct() {
	        	JmProgressMonitor monitor = null;
	        	try {
	        		// The monitor is created inside the try block, so it can still be null when
	        		// catch or finally hand it to stopMonitor.
	        		monitor = ProgressUtil.createModalProgressMonitor();

	        		//recupero la prima configuration (quella attualmente selezionata)
	        		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
	    			// If no device manager is selected, this throws NullPointerException, which
	    			// the catch below reports through JException.
	    			Configuration conf1 = deviceManager.getConf();
	    			
	    			//recupero la seconda Configuration
	    			DeviceId deviceId = DeviceId.getDeviceIdByFile(file);
	    			// The file is turned into a DeviceId, its XML becomes a Configuration, and the
	    			// configuration is then loaded from its own XML to fill its device structure.
	    			Configuration conf2 = ConfigurationFactory.elabConfig(deviceId.getXml());
	    			//Carico i devices dal'elenco della struttura della configurazione
	    			new ConfigurationRW(conf2).load(conf2.getXml());
	    			
	    	        // conf1 is the selected device and conf2 the file, and the comparison window
	    	        // receives them in that order.
	    	        JXMLCompare jd = new JXMLCompare(JFrameMain.jf, true, conf1, conf2);
	    			JUtil.locateOnScreenCenter(jd);
	    			// The monitor is stopped before the window is shown. The finally block calls
	    			// stopMonitor again, and so does catch on failure, so repeated calls reach it.
	    			ProgressUtil.stopMonitor(monitor);
	    			jd.setVisible(true);
	    		} catch (Exception ex) {
	    			ProgressUtil.stopMonitor(monitor);
	    			// Any exception from loading or window creation ends up here and is reported
	    			// through JException.
	    			JException.showException(ex);
	    		}
	    		finally{
	    			ProgressUtil.stopMonitor(monitor);
	    		}
	    		// The worker's result is not used, so construct returns null.
	    		return null;
	        }
	    };
	    // start launches the construct sequence above.
	    worker.start();
	}
	
	/**
	 * Effettua l'azione di comparazione tra due devices
	 */
	private void comapareWithDevice(){
		// Closes the dialog before the work starts, as in comapareWithFile.
		doClose(RET_CANCEL);
		
		SwingWorker worker = new SwingWorker() {
	        @Override
			public Object construct() {
	        	JmProgressMonitor monitor = null;
	        	try {
	        		monitor = ProgressUtil.createModalProgressMonitor();

	        		//recupero le configuration
	        		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
	    			Configuration conf1 = deviceManager.getConf();
	    			
	    			// The combo is read after dispose. jbOkDevice is enabled only when the
	    			// candidate list is not empty, and that model preselects its first item, so a
	    			// selection is normally present.
	    			deviceManager = (DeviceManager)jcDevices.getSelectedItem();
	    			Configuration conf2 = deviceManager.getConf();
	    			
	    	        JXMLCompare jd = new JXMLCompare(JFrameMain.jf, true, conf1, conf2);
	    			JUtil.locateOnScreenCenter(jd);
	    			ProgressUtil.stopMonitor(monitor);
	    			jd.setVisible(true);
	    		} catch (Exception ex) {
	    			ProgressUtil.stopMonitor(monitor);
	    			JException.showException(ex);
	    		}
	    		finally{
	    			ProgressUtil.stopMonitor(monitor);
	    		}
	    		return null;
	        }
	    };
	    worker.start();
	}

	/** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
	public int getReturnStatus() {
		// Because of doClose, this reports RET_CANCEL after every close.
		return returnStatus;
	}
	/**
	 * Creates the widgets with placeholder texts and a placeholder combo model, all of which the
	 * constructor replaces.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		cancelButton = new JButton();
		jlTitle = new JLabel();
		jlDevice = new JLabel();
		jlFile = new JLabel();
		jcDevices = new JComboBox();
		jbOpenFile = new JButton();
		jbOkDevice = new JButton();
		jbOkFile = new JButton();

		// Closing from the title bar goes through closeDialog, which ends in doClose(RET_CANCEL).
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		jlTitle.setText("jLabel1");
		jlDevice.setText("jLabel1");
		jlFile.setText("jLabel2");
		jcDevices.setModel(new DefaultComboBoxModel(new String[]{"Item 1","Item 2","Item 3","Item 4"}));
		jbOpenFile.setText("jButton1");
		jbOpenFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOpenFileActionPerformed(evt);
			}
		});
		jbOkDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOkDeviceActionPerformed(evt);
			}
		});
		jbOkFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOkFileActionPerformed(evt);
			}
		});
		// Uses the swing-layout GroupLayout with fixed gaps, such as 62 before the labels and 17
		// before the run buttons.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(jlTitle))
					.add(layout.createSequentialGroup()
						.add(layout.createParallelGroup(GroupLayout.TRAILING)
							.add(GroupLayout.LEADING, layout.createSequentialGroup()
								.add(62, 62, 62)
								.add(layout.createParallelGroup(GroupLayout.LEADING)
									.add(jlDevice)
									.add(jlFile))
								.add(15, 15, 15)
								.add(layout.createParallelGroup(GroupLayout.LEADING, false)
									.add(jbOpenFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.add(jcDevices, 0, 237, Short.MAX_VALUE))
								.add(17, 17, 17)
								.add(layout.createParallelGroup(GroupLayout.LEADING)
									.add(jbOkDevice)
									.add(jbOkFile, 0, 0, Short.MAX_VALUE)))
							.add(layout.createSequentialGroup()
								.addContainerGap()
								.add(cancelButton)))
						.add(32, 32, 32)))
				.addContainerGap())
		);
		// Links the two run buttons so they share the same width.
		layout.linkSize(new Component[] {jbOkDevice, jbOkFile}, GroupLayout.HORIZONTAL);

		// Rows from top to bottom are the title, the device row, the file row and cancel. The
		// widgets in each row are aligned on their baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(jlTitle)
				.add(29, 29, 29)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jlDevice)
					.add(jbOkDevice)
					.add(jcDevices, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.add(19, 19, 19)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jlFile)
					.add(jbOkFile)
					.add(jbOpenFile))
				.add(20, 20, 20)
				.add(cancelButton)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		pack();
	}//GEN-END:initComponents

	/**
	 * Each handler below only forwards its event to the matching private method.
	 */
	private void jbOpenFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOpenFileActionPerformed
		selectFile();
	}//GEN-LAST:event_jbOpenFileActionPerformed

	private void jbOkFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOkFileActionPerformed
		comapareWithFile();
	}//GEN-LAST:event_jbOkFileActionPerformed

	private void jbOkDeviceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOkDeviceActionPerformed
		comapareWithDevice();
	}//GEN-LAST:event_jbOkDeviceActionPerformed

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

	/** Closes the dialog */
	private void doClose(int retStatus) {
		// returnStatus is stored before hiding, so it is already set when a modal setVisible call
		// returns.
		returnStatus = retStatus;
		setVisible(false);
		// dispose releases the window resources, but the object and returnStatus can still be
		// read.
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Runs the dialog on its own, on the event dispatch thread, with the Plastic3D look and
		// feel.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
				} catch (UnsupportedLookAndFeelException ex) {
					ex.printStackTrace();
				}
				// The constructor still reads DeviceManagerList, so what the combo shows depends
				// on whatever that list holds in a standalone run.
				JDialogDeviceCompare dialog = new JDialogDeviceCompare(new JFrame(), true);
				dialog.setVisible(true);
				// Because the dialog is modal, setVisible returns only after it closes, and the
				// JVM exits at that point.
				System.exit(0);
			}
		});
	}


}
