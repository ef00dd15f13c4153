/*
 * Edits the ULE text of a DeviceMuseo device in a syntax-highlighted editor. Four actions work on
 * that text: write it to the device, read it back from the device, load it from a file and save it
 * to a file. The constructor only builds the widgets, and nothing reaches the device until
 * setJPage supplies the page whose device manager returns the device, so setJPage must run before
 * the editor text can change. Text flows both ways: each edit goes to the device through setUle,
 * and a ULE_CHANGED event from the device replaces the editor contents.
 */
package it.smart.swing.specialpanel;

import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.editdevice.JPage;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.AutoIndentAction;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Color;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class JEditUle extends JPanel implements JCustomPanelInterface {

    /**
     * File extensions handed to both the open and the save dialog, so loading and saving offer the
     * same filters.
     */
    String exts[] = {"ule.txt", "txt", "ule"};
    private JPage jPage;
    /**
     * Starting path for the file dialogs, restored from the ULE_TXT preference, with an empty
     * default when none is stored. It is replaced and stored again only after a load or save
     * succeeds, so a later dialog opens at the last file that really worked.
     */
    String fileSelected = AppPreference.get().getProperty("ULE_TXT", "");

    public final AbstractAction ACT_WRITE_ULE = new LResAction("ACT_WRITE_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The device transfer runs inside the project's SwingWorker and starts only when start
            // is called. A modal progress monitor is shown while it runs.
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {

                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                        // The whole editor text is sent as it is at this moment.
                        String ule = jTextArea.getText();
                        dm.writeULE(ule);
                        ProgressUtil.stopMonitor(monitor);
                    } catch (Exception ex) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(ex);
                    } finally {
                        // Whether writeULE succeeds or throws, the finally block stops the
                        // monitor, so the modal progress display is closed on every path.
                        ProgressUtil.stopMonitor(monitor);
                    }

                    return null;
                }
            };

            worker.start();
        }
    };

    public final AbstractAction ACT_READ_ULE = new LResAction("ACT_READ_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            readUle();
        }
    };

    public final AbstractAction ACT_LOAD_ULE = new LResAction("ACT_LOAD_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A null file means the dialog was cancelled, and then nothing changes.
            File f = JUtil.getFileOpen(exts, LRes.getString("ULE"), fileSelected);
            if (f != null) {
                try {
                    String text = FileUtil.readFully(f);
                    // Replacing the text fires the document listener, which already passes the new
                    // text to the device through setUle before setNewUle is called below.
                    jTextArea.setText(text);
                    jTextArea.setCaretPosition(0);
                    // If reading the file throws, control jumps to the catch block before this
                    // line. The remembered path and the preference then keep their old values, and
                    // the editor keeps its old text.
                    fileSelected = f.getAbsolutePath();
                    AppPreference.get().setProperty("ULE_TXT", fileSelected);
                    DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                    dm.setNewUle(text);

                } catch (Exception ex) {
                    JException.showException(ex);
                }
            }
        }
    };

    public final AbstractAction ACT_SAVE_ULE = new LResAction("ACT_SAVE_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only an IOException from the write is caught, and in that case the path is left
            // unchanged.
            File f = JUtil.getFileSave(exts, LRes.getString("ULE"), fileSelected);
            if (f != null) {
                try {
                    FileUtil.writeEntireFile(f, jTextArea.getText());
                    fileSelected = f.getAbsolutePath();
                    AppPreference.get().setProperty("ULE_TXT", fileSelected);
                } catch (IOException ex) {
                    JException.showException(ex);
                }
            }
        }
    };

    /**
     * Creates new form JEditUle
     */
    public JEditUle() {
        initComponents();
        // This cast works only because initComponents creates jTextArea as an RSyntaxTextArea, so
        // it must come after initComponents.
        RSyntaxTextArea editor = (RSyntaxTextArea) jTextArea;
        editor.restoreDefaultSyntaxScheme();
        editor.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_C);
        editor.setSelectionColor(Color.YELLOW);

        // While the editor has focus, Enter is handled by AutoIndentAction instead of the default
        // newline handling.
        jTextArea.registerKeyboardAction(new AutoIndentAction(), KeyStroke
                .getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

        // Every insert, removal or attribute change copies the full current text into the device.
        // The listener reads jPage on each event, so it depends on setJPage having already run.
        jTextArea.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                ((DeviceMuseo) jPage.getDeviceManager().getDevice()).setUle(jTextArea.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                ((DeviceMuseo) jPage.getDeviceManager().getDevice()).setUle(jTextArea.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                ((DeviceMuseo) jPage.getDeviceManager().getDevice()).setUle(jTextArea.getText());
            }
        });
    }
// Variables declaration - do not modify

    private JScrollPane jScrollPane1;
    /**
     * Declared as JTextArea but holding the RSyntaxTextArea built in initComponents.
     */
    private JTextArea jTextArea;
    private JButton jbLoad;
    private JButton jbRead;
    private JButton jbSave;
    private JButton jbWrite;

    /**
     * Binds the page and its device. It must be called once the panel exists and before the user
     * edits text.
     */
    public void setJPage(JPage _jPage) {

        jPage = _jPage;
        // Each button gets its action through JUtil.
        JUtil.setJButtonAction(jbWrite, ACT_WRITE_ULE);
        JUtil.setJButtonAction(jbRead, ACT_READ_ULE);
        JUtil.setJButtonAction(jbLoad, ACT_LOAD_ULE);
        JUtil.setJButtonAction(jbSave, ACT_SAVE_ULE);
        // Write and read need a connected device, so they are disabled while the device manager
        // reports offline. Load and save only touch files and the device object in memory, so they
        // stay enabled.
        ACT_WRITE_ULE.setEnabled(!jPage.getDeviceManager().isOffline());
        ACT_READ_ULE.setEnabled(!jPage.getDeviceManager().isOffline());

        DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
        // When the device reports a changed ULE, its current text replaces the editor contents.
        // Setting the text also fires the document listener, which hands the same text back
        // through setUle.
        dm.addPropertyChangeListener("ULE_CHANGED", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                DeviceMuseo dm1 = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                String ule = dm1.getUle();
                jTextArea.setText(ule);
            }
        });

        // The enabled state is checked again on every status change, so write and read follow the
        // connection, for example turning on again when the device comes back online.
        jPage.getDeviceManager().addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                ACT_WRITE_ULE.setEnabled(!jPage.getDeviceManager().isOffline());
                ACT_READ_ULE.setEnabled(!jPage.getDeviceManager().isOffline());
            }
        });
        // The editor starts with the text the device holds now, with the caret at the top.
        jTextArea.setText(dm.getUle());
        jTextArea.setCaretPosition(0);
    }

    /**
     * Reads the ULE from the device in the worker, then shows it in the editor with the caret at
     * the start. The new text also reaches the device again through the document listener.
     */
    private void readUle() {
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {

                // The monitor is created inside the try, so it may still be null if its creation
                // throws.
                JmProgressMonitor monitor = null;
                try {
                    monitor = ProgressUtil.createModalProgressMonitor();
                    DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                    String ule = dm.readULE();
                    jTextArea.setText(ule);
                    jTextArea.setCaretPosition(0);
                    ProgressUtil.stopMonitor(monitor);
                } catch (Exception ex) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(ex);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                }

                return null;
            }
        };

        worker.start();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTextArea = new RSyntaxTextArea();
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

        jbSave.setText("save");
        jbSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jbSaveActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The scroll pane starts 382 pixels wide and can grow without limit. A fixed 29-pixel gap
        // follows it on the right.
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

        // Linking the sizes makes all four buttons as wide as the widest label.
        layout.linkSize(new Component[]{jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.HORIZONTAL);

        // A fixed 20-pixel gap sits above the editor, which starts 241 pixels high and takes up
        // any extra height. The button row, aligned on its baseline, lies below it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jbWrite)
                .add(jbRead)
                .add(jbLoad)
                .add(jbSave))
                .addContainerGap())
        );

        // The buttons are also linked vertically, so they share one height.
        layout.linkSize(new Component[]{jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.VERTICAL);

    }

    /**
     * The visible behaviour of this button comes from the action set in setJPage, not from this
     * handler.
     */
    private void jbWriteActionPerformed(ActionEvent evt) {
    }

    private void jbReadActionPerformed(ActionEvent evt) {
    }

    private void jbLoadActionPerformed(ActionEvent evt) {
    }

    private void jbSaveActionPerformed(ActionEvent evt) {
    }

}
