/*
 * Collects two configuration files and opens a JXMLCompare window on the configurations they
 * contain. file1 is prefilled from the path stored under LAST_OPEN_XML_CONF, while file2 starts
 * null. jbOkStatus keeps the run button enabled only while both files are set, and each file
 * selector calls it after a choice. Pressing run closes the dialog, then a SwingWorker loads each
 * file into a Configuration behind a modal progress monitor and shows the comparison. Any
 * exception is reported through JException.
 */
package it.smart.swing.xmlcompare;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.ConfigurationFactory;
import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Finestra che permette di raccogliere i dati per
 * eseguire la comparazione tra due file di configurazione
 */
public class JDialogFileCompare extends JDialog {
	/**
	 * Values kept in returnStatus; every close path here records RET_CANCEL.
	 */
	static public final int RET_CANCEL = 0;
	static public final int RET_OK = 1;

	/**
	 * Package-private fields that the worker reads after the dialog is disposed; each is null
	 * until a file is set.
	 */
	File file1;
	/**
	 * Never restored from preferences, so jbOk starts disabled each time the dialog opens.
	 */
	File file2;
	private JButton cancelButton;
	private JButton jbOk;
	private JButton jbOpenFile1;
	private JButton jbOpenFile2;
	private JLabel jlFile1;
	private JLabel jlFile2;
	private JLabel jlTitle;

	private int returnStatus = RET_CANCEL;

	/** Creates new form JDialogFileCompare */
	public JDialogFileCompare(Frame parent, boolean modal) {
		super(parent, modal);
		// initComponents must run before any widget field is used.
		initComponents();

		String text = LRes.getString("COMPARE_FILES");
		setTitle(" " + text);
		jlTitle.setText(text);

		//Recupero l'ultimo file utilizzato
		String lastFile = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
		// Only the first file is restored from the stored path; its existence is not checked.
		file1 = (lastFile != null) ? new File(lastFile) : null;

		//abilizo il pulsante conferma solo quando i file sono tutti statti impostati
		jbOkStatus();

		// Clears the placeholder text so the run button shows only its icon.
		jbOk.setText("");
		cancelButton.setText(LRes.getString("CANCEL_LABEL"));
		jbOpenFile1.setText(LRes.getString("COMPARE_OPEN_FILE"));
		jbOpenFile2.setText(LRes.getString("COMPARE_OPEN_FILE"));
		
		jlFile1.setText(LRes.getString("FILE1"));
		jlFile2.setText(LRes.getString("FILE2"));
		jbOk.setIcon(JUtil.getIcon("run.gif"));
		
		// Replaces the generic open-file text with the restored path.
		if(file1!=null){
			jbOpenFile1.setText(file1.getAbsolutePath());
		}
		
		pack();
	}
	
	/** la funzione si occupa di permettere al pulsante di confema della selezione 
	 * dei file della comparazione quando tutti i parametri sono stati impostati */
	private void jbOkStatus(){
		// For example, with file1 restored and file2 null the button is disabled. Once selectFile2
		// returns a file it becomes enabled.
		jbOk.setEnabled(file1!=null && file2!=null);
	}

	/**
	 * Seleziona il primo file da utilizzare per il paragone
	 */
	private void selectFile1(){
		String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
		String exts [] = {"xml","zip"};
		// The chooser result always replaces file1, and the starting directory comes from the same
		// stored path.
		file1 = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
		if(file1!=null){
			jbOpenFile1.setText(file1.getAbsolutePath());
			pack();
		}
		// Runs whether or not a file was chosen, so the button always reflects the current pair.
		jbOkStatus();
	}
	
	/**
	 * Seleziona il secondo file da utilizzare per il paragone
	 */
	private void selectFile2(){
		String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
		String exts [] = {"xml","zip"};
		// Same steps as selectFile1, applied to the second file.
		file2 = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
		if(file2!=null){
			jbOpenFile2.setText(file2.getAbsolutePath());
			pack();
		}
		jbOkStatus();
	}
	
	/**
	 * Effettua l'azione di comparazione tra le configuration
	 * dei due file selezionati
	 */
	private void comapareWithFile(){
		// Closes first; file1 and file2 stay readable by the worker after dispose.
		doClose(RET_CANCEL);
		
		SwingWorker worker = new SwingWorker() {
	        @Override
			public Object construct() {
	        	JmProgressMonitor monitor = null;
	        	try {
	        		// Created inside try, so the monitor can still be null when catch or finally
	        		// stop it.
	        		monitor = ProgressUtil.createModalProgressMonitor();

	        		//recupero le 2 configuration da comparare
	    			DeviceId deviceId1 = DeviceId.getDeviceIdByFile(file1);
	    			// file1 becomes a DeviceId, its XML is turned into a Configuration, and that
	    			// configuration is loaded from its own XML to fill its device structure.
	    			Configuration conf1 = ConfigurationFactory.elabConfig(deviceId1.getXml());
	    			//Carico i devices dal'elenco della struttura delle 2 configurazioni
	    			new ConfigurationRW(conf1).load(conf1.getXml());

	    			// The second file goes through the same steps. A failure in either file ends
	    			// in the catch before any window is created.
	    			DeviceId deviceId2 = DeviceId.getDeviceIdByFile(file2);
	    			Configuration conf2 = ConfigurationFactory.elabConfig(deviceId2.getXml());
	    			new ConfigurationRW(conf2).load(conf2.getXml());
	    			
	    	        // The first file is passed as conf1 and the second as conf2, in the order they
	    	        // were picked.
	    	        JXMLCompare jd = new JXMLCompare(JFrameMain.jf, true, conf1, conf2);
	    			JUtil.locateOnScreenCenter(jd);
	    			// Stopped before the window is shown. The catch and finally blocks call
	    			// stopMonitor again.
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
		return returnStatus;
	}
	/**
	 * Creates the widgets with placeholder texts that the constructor replaces.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		jlTitle = new JLabel();
		jlFile1 = new JLabel();
		jbOpenFile1 = new JButton();
		jlFile2 = new JLabel();
		jbOpenFile2 = new JButton();
		jbOk = new JButton();
		cancelButton = new JButton();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});
		jlTitle.setText("jLabel1");
		// The labels are right-aligned next to left-aligned path buttons.
		jlFile1.setHorizontalAlignment(SwingConstants.RIGHT);
		jlFile1.setText("111");
		jbOpenFile1.setText("ooo1");
		jbOpenFile1.setHorizontalAlignment(SwingConstants.LEFT);
		jbOpenFile1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOpenFile1ActionPerformed(evt);
			}
		});
		jlFile2.setHorizontalAlignment(SwingConstants.RIGHT);
		jlFile2.setText("222");
		jbOpenFile2.setText("oo2");
		jbOpenFile2.setHorizontalAlignment(SwingConstants.LEFT);
		jbOpenFile2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOpenFile2ActionPerformed(evt);
			}
		});
		jbOk.setText("ok");
		jbOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOkActionPerformed(evt);
			}
		});
		cancelButton.setText("ccc");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		// The file labels are fixed at 58 wide and the path buttons at 459, so long paths do not
		// widen the dialog.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(layout.createSequentialGroup()
								.add(jlTitle)
								.add(512, 512, 512))
							.add(layout.createSequentialGroup()
								.add(jlFile1, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(jbOpenFile1, GroupLayout.PREFERRED_SIZE, 459, GroupLayout.PREFERRED_SIZE))))
					.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.TRAILING)
							.add(layout.createSequentialGroup()
								.add(jbOk)
								.add(30, 30, 30)
								.add(cancelButton))
							.add(layout.createSequentialGroup()
								.add(jlFile2, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(jbOpenFile2, GroupLayout.PREFERRED_SIZE, 459, GroupLayout.PREFERRED_SIZE)))))
				.addContainerGap())
		);
		// Rows from top to bottom are the title, file 1, file 2 and the button row, each aligned
		// on its baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(jlTitle)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jlFile1)
					.add(jbOpenFile1))
				.add(14, 14, 14)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jbOpenFile2)
					.add(jlFile2))
				.add(19, 19, 19)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jbOk)
					.add(cancelButton))
				.addContainerGap(26, Short.MAX_VALUE))
		);
		pack();
	}//GEN-END:initComponents

	/**
	 * Each handler below only forwards its event to the matching private method.
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void jbOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOkActionPerformed
		comapareWithFile();
	}//GEN-LAST:event_jbOkActionPerformed

	private void jbOpenFile2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOpenFile2ActionPerformed
		selectFile2();
	}//GEN-LAST:event_jbOpenFile2ActionPerformed

	private void jbOpenFile1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOpenFile1ActionPerformed
		selectFile1();
	}//GEN-LAST:event_jbOpenFile1ActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

	/** Closes the dialog */
	private void doClose(int retStatus) {
		// Stored before hiding, so getReturnStatus is already valid when the dialog disappears.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Runs the dialog on its own on the event dispatch thread. Unlike the device dialog, it
		// does not exit after the dialog closes.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
				} catch (UnsupportedLookAndFeelException ex) {
					ex.printStackTrace();
				}
				JDialogFileCompare dialog = new JDialogFileCompare(new JFrame(), true);
				dialog.setVisible(true);
			}
		});
	}


}
