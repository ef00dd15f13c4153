/*
 * Edits ULE text and moves it between the device, the editor and files. Each device action fetches
 * the device from the page's device manager, then calls readULE or writeULE on a SwingWorker
 * behind a modal progress monitor. Load and save copy the editor text to and from a file chosen
 * through JUtil dialogs. setJPage binds the four actions to the buttons, keeps write and read
 * enabled only while the manager is not offline, and then reads the device into the editor at
 * once.
 */
package it.smart.swing.specialpanel;

import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.editdevice.JPage;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.AutoIndentAction;
import it.smart.swing.util.CurrentLineHighlighter;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class JEditUle  extends JPanel implements JCustomPanelInterface {
    /**
     * Extension list handed to both JUtil file dialogs.
     */
    String[] exts = {"ule.txt","txt","ule"};
    private JPage jPage;
    /**
     * Last file path used, seeded from the ULE_TXT preference (empty when unset); it and the
     * preference change only after a successful load or save.
     */
    String fileSelected = AppPreference.get().getProperty("ULE_TXT", "");

    /**
     * Write ULE File To Device
     * <li>action to write ULE file on memory </li>
     * </br>
     */
    public final AbstractAction ACT_WRITE_ULE = new LResAction ("ACT_WRITE_ULE") {

        // Sends the whole editor text to the device with writeULE on a worker thread; success
        // shows nothing, while a failure shows an exception dialog.
        public void actionPerformed (ActionEvent e) {
            SwingWorker worker = new SwingWorker () {
                public Object construct () {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor ();
                        // The device is fetched on each run, so it is the manager's current one; a
                        // device that is not a DeviceMuseo throws ClassCastException, which the
                        // catch shows.
                        DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager ().getDevice ();
                        String ule = jTextArea.getText ();
                        dm.writeULE (ule);
                        // The monitor is stopped in the try, in the catch and again in the
                        // finally, so it closes on every path.
                        ProgressUtil.stopMonitor (monitor);
                    } catch (Exception e) {
                        ProgressUtil.stopMonitor (monitor);
                        JException.showException (e);
                    } finally {
                        ProgressUtil.stopMonitor (monitor);
                    }
                    return null;
                }
            };
            worker.start ();
        }
    };

    /**
     * Read ULE from Device
     * <li>action to read UlE file on memory </li>
     * </br>
     */
    public final AbstractAction ACT_READ_ULE = new LResAction ("ACT_READ_ULE") {

        // Shares readUle with setJPage, so a button press and the first page setup read the device
        // the same way.
        public void actionPerformed (ActionEvent e) {
            readUle ();
         }
    };

    /**
     * Reads the ULE text from the device on a SwingWorker, puts it in the editor and moves the
     * caret to the start; if readULE throws, the editor keeps its text and the error is shown.
     */
    private void readUle () {
        SwingWorker worker = new SwingWorker () {
                public Object construct () {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor ();
                        DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager ().getDevice ();
                        String ule = dm.readULE();
                        jTextArea.setText (ule);
                        jTextArea.setCaretPosition (0);
                        ProgressUtil.stopMonitor (monitor);
                    } catch (Exception e) {
                        ProgressUtil.stopMonitor (monitor);
                        JException.showException (e);
                    } finally {
                        ProgressUtil.stopMonitor (monitor);
                    }
                    return null;
                }
            };
        worker.start ();
    }
    
    /**
     * load ULE File into the editor
     * <li>carica ULE da file</li>
     *
     */
    public final AbstractAction ACT_LOAD_ULE = new LResAction ("ACT_LOAD_ULE") {

        public void actionPerformed (ActionEvent e) {
            // Opens a file dialog at the last path used; a null file leaves everything unchanged.
            File f = JUtil.getFileOpen (exts,LRes.getString ("ULE"),fileSelected);
            if (f!= null) {
                try{
                    // Reads the whole file into the editor; the caret goes to the start and the
                    // path is recorded only when the read succeeds.
                    String text = FileUtil.readFully(f);
                    jTextArea.setText (text);
                    jTextArea.setCaretPosition (0);
                    fileSelected = f.getAbsolutePath ();
                    AppPreference.get ().setProperty ("ULE_TXT", fileSelected);
                } catch(Exception ex){
                    JException.showException (ex);
                }
            }
        }
    };

    /**
     * save ULE to File
     * <li>salva ULE su file</li>
     *
     */
    public final AbstractAction ACT_SAVE_ULE = new LResAction ("ACT_SAVE_ULE") {

        public void actionPerformed (ActionEvent e) {
            // Writes the whole editor text to a file picked through a save dialog; a null file
            // does nothing.
            File f = JUtil.getFileSave (exts,LRes.getString ("ULE"),fileSelected);
            if (f!= null){
                try{
                    it.smart.util.FileUtil.writeEntireFile (f,jTextArea.getText ());
                    fileSelected = f.getAbsolutePath ();
                    AppPreference.get ().setProperty ("ULE_TXT", fileSelected);
                } catch (IOException ex){
                    JException.showException (ex);
                }
            }
        }
    };


    /**
     * Builds the generated layout, then highlights the caret line and binds Enter to
     * AutoIndentAction while the text area has focus.
     */
    public JEditUle () {
        initComponents ();
        CurrentLineHighlighter.install (jTextArea);
        jTextArea.registerKeyboardAction (new AutoIndentAction(), KeyStroke.getKeyStroke (KeyEvent.VK_ENTER,0), JComponent.WHEN_FOCUSED);
    }


    /**
     * Wires the panel to its page; each call adds one more status listener and starts one more
     * device read.
     */
    public void setJPage (JPage _jPage) {
        this.jPage = _jPage;
        JUtil.setJButtonAction (jbWrite, ACT_WRITE_ULE);
        JUtil.setJButtonAction (jbRead, ACT_READ_ULE);
        JUtil.setJButtonAction (jbLoad, ACT_LOAD_ULE);
        JUtil.setJButtonAction (jbSave, ACT_SAVE_ULE);

        // Write and read start enabled only when the manager is online, and the listener below
        // repeats the check on each device status change.
        ACT_WRITE_ULE.setEnabled (!jPage.getDeviceManager ().isOffline ());
        ACT_READ_ULE.setEnabled (!jPage.getDeviceManager ().isOffline ());
        jPage.getDeviceManager ().addPropertyChangeListener ("PROPERTY_DEVICE_STATUS_CHANGE",new PropertyChangeListener () {

            public void propertyChange (PropertyChangeEvent propertyChangeEvent) {
                ACT_WRITE_ULE.setEnabled (!jPage.getDeviceManager ().isOffline ());
                ACT_READ_ULE.setEnabled (!jPage.getDeviceManager ().isOffline ());
            }
        });

        // Fills the editor from the device as soon as the page is set, on its own worker; it runs
        // whatever the offline state, and a failure is shown through JException.
        readUle ();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents () {//GEN-BEGIN:initComponents
        // Generated form: a text area inside a scroll pane above a row of four buttons.
        jScrollPane1 = new JScrollPane ();
        jTextArea = new JTextArea ();
        jbWrite = new JButton ();
        jbRead = new JButton ();
        jbLoad = new JButton ();
        jbSave = new JButton ();

        jTextArea.setColumns (20);
        jTextArea.setRows (5);
        jScrollPane1.setViewportView (jTextArea);

        jbWrite.setText ("write");
        jbWrite.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                jbWriteActionPerformed (evt);
            }
        });

        jbRead.setText ("read");
        jbRead.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                jbReadActionPerformed (evt);
            }
        });

        jbLoad.setText ("laod");
        jbLoad.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                jbLoadActionPerformed (evt);
            }
        });

        jbSave.setText ("save");  //NOI18N
        jbSave.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                jbSaveActionPerformed (evt);
            }
        });

        GroupLayout layout = new GroupLayout (this);
        this.setLayout (layout);
        // Horizontal: the scroll area starts at 382 wide and may grow, the buttons sit in one row
        // under it with related gaps, and a fixed 29 gap closes the right side.
        layout.setHorizontalGroup (
                layout.createParallelGroup (GroupLayout.LEADING)
                .add (layout.createSequentialGroup ()
                .addContainerGap ()
                .add (layout.createParallelGroup (GroupLayout.LEADING)
                .add (jScrollPane1, GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)
                .add (layout.createSequentialGroup ()
                .add (jbWrite)
                .addPreferredGap (LayoutStyle.RELATED)
                .add (jbRead)
                .addPreferredGap (LayoutStyle.RELATED)
                .add (jbLoad)
                .addPreferredGap (LayoutStyle.RELATED)
                .add (jbSave)))
                .add (29, 29, 29))
                );
        // Gives the four buttons one common width; the matching call below does the same for
        // height.
        layout.linkSize (new Component[] {jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.HORIZONTAL);
        // Vertical: a fixed 20 gap on top, the scroll area 241 high by default and free to grow,
        // an unrelated gap, then the buttons aligned on their baseline.
        layout.setVerticalGroup (
                layout.createParallelGroup (GroupLayout.LEADING)
                .add (GroupLayout.TRAILING, layout.createSequentialGroup ()
                .add (20, 20, 20)
                .add (jScrollPane1, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                .addPreferredGap (LayoutStyle.UNRELATED)
                .add (layout.createParallelGroup (GroupLayout.BASELINE)
                .add (jbWrite)
                .add (jbRead)
                .add (jbLoad)
                .add (jbSave))
                .addContainerGap ())
                );
        layout.linkSize (new Component[] {jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.VERTICAL);
    }//GEN-END:initComponents

    private void jbWriteActionPerformed (ActionEvent evt) {//GEN-FIRST:event_jbWriteActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbWriteActionPerformed

    private void jbReadActionPerformed (ActionEvent evt) {//GEN-FIRST:event_jbReadActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbReadActionPerformed

    private void jbLoadActionPerformed (ActionEvent evt) {//GEN-FIRST:event_jbLoadActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_jbLoadActionPerformed

    private void jbSaveActionPerformed (ActionEvent evt) {//GEN-FIRST:event_jbSaveActionPerformed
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
