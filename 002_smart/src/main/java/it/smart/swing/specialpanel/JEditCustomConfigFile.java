/*
 * Provides an editor panel for a device's custom configuration text, with buttons to read that
 * text from the device, write it back command by command, and load or save it as a file. setJPage
 * must be called before any action runs, because it supplies the page, the device and the
 * code-identifier combo contents. The four actions share the editor text: read fills it, write
 * sends it, load replaces it and save stores it. Read and write run on a SwingWorker behind a
 * modal progress monitor and are enabled only while the device manager is online. The last file
 * path is kept in fileSelected and persisted under the CUSTOMCONFIG_TXT preference.
 */
package it.smart.swing.specialpanel;

import it.smart.hhr.ccf.CustomConfigurationFile;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.editdevice.JPage;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.AutoIndentAction;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.MuseoTexUtil;
import it.smart.util.ProgressMonitorInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Panel hosted by a JPage; it does nothing useful until setJPage binds it to the page's device
 * manager.
 */
public class JEditCustomConfigFile extends javax.swing.JPanel implements JCustomPanelInterface {

    /**
     * Stays null until setJPage casts the device manager's device to DeviceMuseo, so setJPage must
     * precede any read, write or combo change.
     */
    DeviceMuseo device;
    /**
     * Extensions offered by both the open and save dialogs.
     */
    String exts[] = new String[]{"TEX.txt", "TEX", "txt"};
    private JPage jPage;
    /**
     * Starts from the CUSTOMCONFIG_TXT preference (empty if unset) and is replaced only after a
     * successful load or save, so the next dialog opens at the last file used.
     */
    String fileSelected = AppPreference.get().getProperty("CUSTOMCONFIG_TXT", "");

    /**
     * Creates new form JEditCustomConfigFile
     */
    public JEditCustomConfigFile() {
        // Must run first, since it creates jTextArea, which the cast and key binding below use.
        initComponents();

        // The field is typed JTextArea, but initComponents assigns an RSyntaxTextArea, so this
        // cast succeeds.
        RSyntaxTextArea editor = (RSyntaxTextArea) jTextArea;
        editor.restoreDefaultSyntaxScheme();
        editor.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_ASSEMBLER_X86);

        // While the editor has focus, Enter is routed to AutoIndentAction.
        jTextArea.registerKeyboardAction(new AutoIndentAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);

    }

    /**
     * Binds the panel to a page: it rebuilds the code-identifier combo from the device's current
     * value, wires the combo back to the device, attaches the four actions to their buttons, and
     * keeps read and write enabled only while the device is online.
     */
    public void setJPage(JPage jpage) {
        jPage = jpage;
        this.device = (DeviceMuseo) jPage.getDeviceManager().getDevice();

        // Drops the placeholder entries that initComponents puts into the combo model.
        jComboBoxUsaEU.removeAllItems();
        ViewValue vUsa = new ViewValue("AE", LRes.getString("CUSTOM_CODE_IDENTIFER_USA"));
        ViewValue vEu = new ViewValue("Ae", LRes.getString("CUSTOM_CODE_IDENTIFER_EU"));
        jComboBoxUsaEU.addItem(vUsa);
        jComboBoxUsaEU.addItem(vEu);
        // Selects the entry whose value equals the device's code identifier; if neither value
        // matches, the first entry added stays shown and the device's identifier is left
        // unchanged.
        for (int i = 0; i < jComboBoxUsaEU.getItemCount(); i++) {
            ViewValue v = (ViewValue) jComboBoxUsaEU.getItemAt(i);
            if (this.device.getCodeIdentifier().equals(v.getValue())) {
                jComboBoxUsaEU.setSelectedItem(v);
                break;
            }
        }
        jLabelUsaEU.setText(LRes.getString("CUSTOM_CODE_IDENTIFER_LABEL") + ":");
        // Added after the initial selection, so the setSelectedItem call above does not push the
        // value straight back to the device; from here on, each user choice updates the device.
        jComboBoxUsaEU.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                ViewValue c = (ViewValue) jComboBoxUsaEU.getSelectedItem();
                device.setCodeIdentifier(c.getValue());
            }
        });

        JUtil.setJButtonAction(jbWrite, ACT_WRITE_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbRead, ACT_READ_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbLoad, ACT_LOAD_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbSave, ACT_SAVE_CUSTOMCONFIG);
        // Read and write talk to the device, so they start disabled when the device manager
        // reports offline.
        ACT_WRITE_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
        ACT_READ_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());

        // Every device status change re-evaluates the offline flag for both device actions.
        jPage.getDeviceManager().addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
                new java.beans.PropertyChangeListener() {
                    public void propertyChange(java.beans.PropertyChangeEvent propertyChangeEvent) {
                        ACT_WRITE_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
                        ACT_READ_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
                    }
                });

    }

    /**
     * Builds the configuration text from the live device: a new CustomConfigurationFile gets the
     * device's code identifier and then produces the text through the device manager, reporting
     * progress to the given monitor. Any exception propagates to ACT_READ_CUSTOMCONFIG.
     */
    public String createCCF(ProgressMonitorInterface monitor) throws Exception {

        CustomConfigurationFile ccf = new CustomConfigurationFile();
        ViewValue c = (ViewValue) jComboBoxUsaEU.getSelectedItem();
        ccf.setCodeIdentifier(device.getCodeIdentifier());
        String s = ccf.getCCF(jPage.getDeviceManager(), monitor);
        return s;
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        jbWrite = new javax.swing.JButton();
        jbRead = new javax.swing.JButton();
        jbLoad = new javax.swing.JButton();
        jbSave = new javax.swing.JButton();
        jComboBoxUsaEU = new javax.swing.JComboBox<>();
        jLabelUsaEU = new javax.swing.JLabel();

        jTextArea.setColumns(20);
        jTextArea.setRows(5);
        jScrollPane1.setViewportView(jTextArea);

        jbWrite.setText("write");
        jbWrite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbWriteActionPerformed(evt);
            }
        });

        jbRead.setText("read");
        jbRead.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbReadActionPerformed(evt);
            }
        });

        jbLoad.setText("laod");
        jbLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbLoadActionPerformed(evt);
            }
        });

        jbSave.setText("save");
        jbSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbSaveActionPerformed(evt);
            }
        });

        // Placeholder model; setJPage replaces these strings with ViewValue entries.
        jComboBoxUsaEU.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"U.S.A.", "EU"}));

        jLabelUsaEU.setText("Code Identifier:");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jbWrite)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbRead)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbLoad)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbSave)
                        .add(27, 27, 27)
                        .add(jLabelUsaEU)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jComboBoxUsaEU, javax.swing.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Gives the four buttons a common width.
        layout.linkSize(new java.awt.Component[] {jbLoad, jbRead, jbSave, jbWrite}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jbWrite)
                    .add(jbRead)
                    .add(jbLoad)
                    .add(jbSave)
                    .add(jLabelUsaEU)
                    .add(jComboBoxUsaEU, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Gives the four buttons a common height.
        layout.linkSize(new java.awt.Component[] {jbLoad, jbRead, jbSave, jbWrite}, org.jdesktop.layout.GroupLayout.VERTICAL);

    }// </editor-fold>//GEN-END:initComponents

    private void jbWriteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbWriteActionPerformed
    }//GEN-LAST:event_jbWriteActionPerformed

    private void jbReadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbReadActionPerformed
    }//GEN-LAST:event_jbReadActionPerformed

    private void jbLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbLoadActionPerformed
    }//GEN-LAST:event_jbLoadActionPerformed

    private void jbSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbSaveActionPerformed
    }//GEN-LAST:event_jbSaveActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox jComboBoxUsaEU;
    private javax.swing.JLabel jLabelUsaEU;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Holds the RSyntaxTextArea created in initComponents.
     */
    private javax.swing.JTextArea jTextArea;
    private javax.swing.JButton jbLoad;
    private javax.swing.JButton jbRead;
    private javax.swing.JButton jbSave;
    private javax.swing.JButton jbWrite;
    // End of variables declaration//GEN-END:variables

    public final AbstractAction ACT_WRITE_CUSTOMCONFIG = new LResAction("ACT_WRITE_CUSTOMCONFIG") {

        // Sends the editor's commands to the device on a worker thread, then reloads the device
        // parameters and reports the outcome in a dialog.
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {

                // Runs off the event thread, so the modal monitor can show progress while the
                // device exchange blocks.
                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        String write = LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL") + " ";

                        List cmdListError = new ArrayList();
                        // Turns the editor text into the list of command strings to send.
                        List cmdList = MuseoTexUtil.getCmdList(jTextArea.getText());

                        // A null or empty list sends nothing and only shows the FILE_EMPTY
                        // warning.
                        if (cmdList != null && cmdList.size() > 0) {
                            // Configuration mode is entered once, before the first command.
                            device.enterConfig();
                            // stop at the first command the device rejects
                            for (Iterator cmdIterator = cmdList.iterator(); cmdIterator.hasNext();) {
                                String cmd = (String) cmdIterator.next();
                                monitor.setCurrent(write + cmd);
                                String response = device.sendReceive(cmd);
                                // A reply starting with "$>" counts as accepted. Any other reply
                                // is recorded as "command: reply" and ends the loop, so the error
                                // list holds at most one entry. For example, with commands A, B
                                // and C where B is rejected, A and B are sent, B is reported, and
                                // C is never sent.
                                if (!response.startsWith("$>")) {
                                    cmdListError.add(cmd + ": " + response);
                                    break;
                                }
                            }

                            // Runs whether the loop finished or stopped early: "$r02" is sent and
                            // readBack is called, so the page reflects what the device actually
                            // holds, including any commands applied before a rejection.
                            monitor.setCurrent(LRes.getString("READ_ALL_DEVICE_PARAMETER"));
                            device.sendReceive("$r02");
                            jPage.getDeviceManager().readBack();

                            // The monitor is closed before the result dialog opens, so the modal
                            // progress window is gone when the message appears.
                            ProgressUtil.stopMonitor(monitor);
                            Window window = ActiveWindowTracker.findActiveWindow();
                            if (cmdListError.size() > 0) {
                                // The error entries are joined one per line and shown in a
                                // read-only, 10-row scrollable area, so long replies stay
                                // readable.
                                String cmd = StringUtils.join(cmdListError.iterator(), "\n");
                                JTextArea jt = new JTextArea(cmd);
                                jt.setRows(10);
                                jt.setEditable(false);
                                JScrollPane jScrollPane1 = new JScrollPane();
                                jScrollPane1.setViewportView(jt);
                                JOptionPane.showMessageDialog(window, jScrollPane1,
                                        LRes.getString("WRITE_CCF_ERROR"),
                                        JOptionPane.ERROR_MESSAGE);
                                // Both branches return here, but the finally block still runs and
                                // stops the monitor again.
                                return null;
                            } else {
                                JOptionPane.showMessageDialog(window,
                                        LRes.getString("WRITE_CCF_OK"),
                                        LRes.getString("WRITE_CCF"),
                                        JOptionPane.INFORMATION_MESSAGE);
                                return null;
                            }
                        } else {
                            ProgressUtil.stopMonitor(monitor);
                            Window window = ActiveWindowTracker.findActiveWindow();
                            JOptionPane.showMessageDialog(window, LRes.getString("FILE_EMPTY"),
                                    LRes.getString("WRITE_CCF"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception ex) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(ex);
                        return null;
                    } finally {
                        // Runs on every exit path, including the returns above and errors not
                        // caught as Exception, so the monitor is always released.
                        ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }
            };
            // Starts the worker; construct then runs on its own thread.
            worker.start();
        }
    };
    public final AbstractAction ACT_READ_CUSTOMCONFIG = new LResAction("ACT_READ_CUSTOMCONFIG") {

        // Replaces the editor text with the configuration generated from the device, on a worker
        // thread behind a modal monitor.
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {

                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        // The editor is cleared first; if createCCF throws, it stays empty rather
                        // than showing stale text.
                        jTextArea.setText("");
                        String ccf = createCCF(monitor);
                        jTextArea.setText(ccf);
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
    public final AbstractAction ACT_LOAD_CUSTOMCONFIG = new LResAction("ACT_LOAD_CUSTOMCONFIG") {

        public void actionPerformed(ActionEvent e) {
            // Opens a file dialog filtered by exts and starting at the last path; a null result
            // means the user cancelled and nothing changes.
            File f = JUtil.getFileOpen(exts, LRes.getString("CUSTOMCONFIG"), fileSelected);
            if (f != null) {
                try {
                    // The file replaces the whole editor content, and moving the caret to 0
                    // scrolls back to the top.
                    String text = FileUtil.readFully(f);
                    jTextArea.setText(text);
                    jTextArea.setCaretPosition(0);
                    // The path is remembered and persisted only after the read succeeds, so a
                    // failed load keeps the previous path.
                    fileSelected = f.getAbsolutePath();
                    AppPreference.get().setProperty("CUSTOMCONFIG_TXT", fileSelected);
                } catch (Exception ex) {
                    JException.showException(ex);
                }
            }
        }
    };
    public final AbstractAction ACT_SAVE_CUSTOMCONFIG = new LResAction("ACT_SAVE_CUSTOMCONFIG") {

        public void actionPerformed(ActionEvent e) {
            // Writes the full editor text to the chosen file; a cancelled dialog returns null and
            // nothing is written.
            File f = JUtil.getFileSave(exts, LRes.getString("CUSTOMCONFIG"), fileSelected);
            if (f != null) {
                try {
                    FileUtil.writeEntireFile(f, jTextArea.getText());
                    // As with load, the path is updated and persisted only after the write
                    // succeeds.
                    fileSelected = f.getAbsolutePath();
                    AppPreference.get().setProperty("CUSTOMCONFIG_TXT", fileSelected);
                } catch (Exception ex) {
                    JException.showException(ex);
                }
            }
        }
    };
}
