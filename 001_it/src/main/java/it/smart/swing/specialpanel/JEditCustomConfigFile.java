/*
 * Edits a custom configuration as plain text and moves it between a device, the editor and files.
 * Four actions drive the panel. Write parses the text into commands and sends them one by one.
 * Read has CustomConfigurationFile rebuild the text from the device. Load and save copy the text
 * to and from a chosen file. Device work runs on a SwingWorker behind a modal progress monitor,
 * and setJPage must run first: it binds the actions to the buttons, stores the device and keeps
 * the two device actions enabled only while the device manager is not offline.
 */
package it.smart.swing.specialpanel;

import it.smart.hhr.ccf.CustomConfigurationFile;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.editdevice.JPage;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.AutoIndentAction;
import it.smart.swing.util.CurrentLineHighlighter;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.MuseoTexUtil;
import it.smart.util.ProgressMonitorInterface;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class JEditCustomConfigFile  extends JPanel implements JCustomPanelInterface {

    /**
     * Museo device taken from the page's device manager in setJPage; it is null until then, so the
     * write action needs setJPage to have run.
     */
    DeviceMuseo device; 
    /**
     * Extension list handed to both JUtil file dialogs, so load and save offer the same choices.
     */
    String[] exts = {"TEX.txt","TEX","txt"};
    private JPage jPage;
    /**
     * Last file path used, seeded from the CUSTOMCONFIG_TXT preference (empty when unset) and
     * passed as the starting point of the file dialogs; load and save update it and the preference
     * only after they succeed.
     */
    String fileSelected = AppPreference.get().getProperty("CUSTOMCONFIG_TXT", "");
    
    /**
     * Write customconfig File To Device
     * <li>action to write customconfig file on memory </li>
     * </br>
     */
    public final AbstractAction ACT_WRITE_CUSTOMCONFIG = new LResAction("ACT_WRITE_CUSTOMCONFIG") {

        // Runs the device exchange on a SwingWorker so the event thread is not blocked; results
        // come back only as dialogs.
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        String write = LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL") + " ";
                        List<String> cmdListError = new ArrayList<String>();
                        // Splits the editor text into device commands; a null or empty list takes
                        // the FILE_EMPTY branch without touching the device.
                        List<String> cmdList = MuseoTexUtil.getCmdList(jTextArea.getText());
                        if (cmdList != null && cmdList.size() > 0) {
                            // Puts the device into configuration mode once, before the first
                            // command is sent.
                            device.enterConfig();
                            for (Iterator<String> it1 = cmdList.iterator(); it1.hasNext(); ) {
						           String cmd = (String) it1.next();
                                // Shows the write label, a space and the command being sent, so
                                // the monitor always names the current command.
                                monitor.setCurrent(write+cmd);
						           String ris = device.sendReceive(cmd);
                                // stop at the first command the device does not acknowledge
                                if (!ris.startsWith("$>")) {
                                     // Records the failing command with the device reply as
                                     // "command: reply"; with commands A, B, C and an
                                     // unacknowledged reply to B, the list holds only "B: reply"
                                     // and C is never sent.
                                     cmdListError.add(cmd+": "+ris);
										   break;
                                }
						      }
						      // Reads the device back only when every command was acknowledged;
						      // after a failure no read back happens.
						      if(cmdListError.size()==0)
						   	    jPage.getDeviceManager().readBack();
                            // Stops the progress monitor before any result dialog opens; the
                            // finally block stops it again on every path, including the exception
                            // path.
                            ProgressUtil.stopMonitor(monitor);
                            String msg = "";
                            JScrollPane jScrollPane1 = null;
                            Window window = ActiveWindowTracker.findActiveWindow();
                            if (cmdListError.size() > 0) {
                                // Joins the error entries with newlines; because the loop breaks
                                // on the first failure the list holds at most one entry.
                                String cmd = StringUtils.join(cmdListError.iterator(),"\n");
                                // Read-only ten-row text area inside a scroll pane, so a long
                                // device reply fits in the error dialog.
                                final JTextArea jt = new JTextArea(cmd);
                                jt.setRows(10);
                                jt.setEditable(false);
                                jScrollPane1 = new JScrollPane ();
                                jScrollPane1.setViewportView(jt);
                                JOptionPane.showMessageDialog(window,jScrollPane1,LRes.getString("WRITE_CCF_ERROR"),JOptionPane.ERROR_MESSAGE);
                            } else {
                            	   msg = LRes.getString("WRITE_CCF_OK");
                            	   
                                JOptionPane.showMessageDialog(window,msg,LRes.getString("WRITE_CCF"),JOptionPane.INFORMATION_MESSAGE);
                            }
                        } else {
                            // Empty command list: stop the monitor and warn that there is nothing
                            // to write.
                            ProgressUtil.stopMonitor(monitor);
                            Window window = ActiveWindowTracker.findActiveWindow();
                            JOptionPane.showMessageDialog(window,LRes.getString("FILE_EMPTY"),LRes.getString("WRITE_CCF"),JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception e) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(e);
                    } finally {
                        ProgressUtil.stopMonitor(monitor);
                    }
                    // The worker result is not used by anyone.
                    return null;
                }
            };
            worker.start();
        }
    };

    /**
     * Read customconfig from Device
     * <li>action to build the customconfig file from the device </li>
     * </br>
     */
    public final AbstractAction ACT_READ_CUSTOMCONFIG = new LResAction("ACT_READ_CUSTOMCONFIG") {

        // Rebuilds the editor text from the device on a SwingWorker; if createCCF throws, setText
        // is never reached and the current text stays as it was.
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        final String ccf = createCCF(monitor);
                        jTextArea.setText(ccf);
                        ProgressUtil.stopMonitor(monitor);
                    } catch (Exception e) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(e);
                    } finally {
                        ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    /**
     * load customconfig File into the editor
     * <li>action to read the customconfig text from a file</li>
     *
     */
    public final AbstractAction ACT_LOAD_CUSTOMCONFIG = new LResAction("ACT_LOAD_CUSTOMCONFIG") {

        // Opens a file dialog starting at fileSelected; a null file leaves the editor and the
        // stored path unchanged.
        public void actionPerformed(ActionEvent e) {
            File f = JUtil.getFileOpen(exts,LRes.getString("CUSTOMCONFIG"),fileSelected);
            if (f!= null) {
                try{
                	// Reads the whole file, replaces the editor text and moves the caret to the
                	// start; the path and preference are updated only after the read succeeded.
                	String text = FileUtil.readFully(f);
	               jTextArea.setText(text);
	               jTextArea.setCaretPosition(0);
	               fileSelected = f.getAbsolutePath();
                   AppPreference.get().setProperty("CUSTOMCONFIG_TXT", fileSelected);                
                } catch(Exception ex){
                    // Read failures are shown to the user and leave the editor text as it was.
                    JException.showException(ex);
                }
            }
        }
    };

    /**
     * save customconfig to File
     * <li>action to write the editor text to a file</li>
     *
     */
    public final AbstractAction ACT_SAVE_CUSTOMCONFIG = new LResAction("ACT_SAVE_CUSTOMCONFIG") {

        // Writes the whole editor text to a file picked through a save dialog; a null file does
        // nothing.
        public void actionPerformed(ActionEvent e) {
            File f = JUtil.getFileSave(exts,LRes.getString("CUSTOMCONFIG"),fileSelected);
            if (f!= null){
                try{
                    FileUtil.writeEntireFile(f,jTextArea.getText());
                    fileSelected = f.getAbsolutePath();
                    // Remembers the saved path so the next load or save dialog starts there.
                    AppPreference.get().setProperty("CUSTOMCONFIG_TXT", fileSelected);                
                }catch(Exception ex){
                    JException.showException(ex);
                }
            }
        }
    };


    /**
     * Builds the generated layout, then highlights the caret line and binds Enter to
     * AutoIndentAction while the text area has focus.
     */
    public JEditCustomConfigFile() {
        initComponents();
        CurrentLineHighlighter.install(jTextArea);
        jTextArea.registerKeyboardAction(new AutoIndentAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), JComponent.WHEN_FOCUSED);
    }


    /**
     * Wires the panel to its page and is meant to run once after construction; each call adds
     * another status listener to the device manager.
     */
    public void setJPage(JPage _jPage) {
        this.jPage = _jPage;
        // Until these bindings the buttons carry only the generated listeners, whose handlers have
        // no body.
        JUtil.setJButtonAction(jbWrite, ACT_WRITE_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbRead, ACT_READ_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbLoad, ACT_LOAD_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbSave, ACT_SAVE_CUSTOMCONFIG);

        // Write and read start enabled only when the manager is online, and the listener below
        // repeats the check on each device status change.
        ACT_WRITE_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
        ACT_READ_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
        jPage.getDeviceManager().addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                ACT_WRITE_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
                ACT_READ_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
            }
        });
        // Requires the manager's device to be a DeviceMuseo; any other type throws
        // ClassCastException here, after the listener has already been added.
        device = (DeviceMuseo) jPage.getDeviceManager().getDevice(); 
    }

    /**
     * Builds the configuration text from the page's device manager through a new
     * CustomConfigurationFile, passing the monitor along; exceptions go to the caller, so it needs
     * setJPage to have run.
     */
    public String createCCF(ProgressMonitorInterface monitor) throws Exception {
        CustomConfigurationFile ccf = new CustomConfigurationFile();
        return ccf.getCCF(jPage.getDeviceManager(),monitor);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Generated form: a text area inside a scroll pane above a row of four buttons.
        jScrollPane1 = new JScrollPane();
        jTextArea = new JTextArea();
        jbWrite = new JButton();
        jbRead = new JButton();
        jbLoad = new JButton();
        jbSave = new JButton();

        jTextArea.setColumns(20);
        jTextArea.setRows(5);
        jScrollPane1.setViewportView(jTextArea);

        jbWrite.setText("write");
        jbWrite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbWriteActionPerformed(evt);
            }
        });

        jbRead.setText("read");
        jbRead.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbReadActionPerformed(evt);
            }
        });

        jbLoad.setText("laod");
        jbLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbLoadActionPerformed(evt);
            }
        });

        jbSave.setText("save");  //NOI18N
        jbSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbSaveActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontal: the scroll area starts at 382 wide and may grow, the buttons sit in one row
        // under it with related gaps, and a fixed 29 gap closes the right side.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)
                .add(layout.createSequentialGroup()
                .add(jbWrite)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jbRead)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jbLoad)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jbSave)))
                .add(29, 29, 29))
                );
        // Gives the four buttons one common width; the matching call below does the same for
        // height.
        layout.linkSize(new Component[] {jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.HORIZONTAL);
        // Vertical: a fixed 20 gap on top, the scroll area 241 high by default and free to grow,
        // an unrelated gap, then the buttons aligned on their baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jbWrite)
                .add(jbRead)
                .add(jbLoad)
                .add(jbSave))
                .addContainerGap())
                );
        layout.linkSize(new Component[] {jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.VERTICAL);
    }//GEN-END:initComponents

    private void jbWriteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbWriteActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbWriteActionPerformed

    private void jbReadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbReadActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbReadActionPerformed

    private void jbLoadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbLoadActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbLoadActionPerformed

    private void jbSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbSaveActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbSaveActionPerformed

// Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    /**
     * Editor text shared by all four actions: write and save read it, while read and load replace
     * it.
     */
    private JTextArea jTextArea;
    private JButton jbLoad;
    private JButton jbRead;
    private JButton jbSave;
    private JButton jbWrite;
// End of variables declaration//GEN-END:variables

}
