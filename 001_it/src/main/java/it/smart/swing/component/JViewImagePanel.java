/*
 * Opens a modal dialog that reads images from the connected device and shows each one in its own
 * closable tab. init picks a ReadImageTask for the connection and device type and hands it
 * imageReadyAction, which the task calls when an image is ready; the action fetches the bytes,
 * renders them and adds the tab. A terminal strip at the bottom sends typed text or one of four
 * preset commands through the same task. start, stop and sendCommand each run their device call on
 * a SwingWorker behind a modal progress monitor and report failures in a dialog.
 */
package it.smart.swing.component;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.readimage2D.ImageReadyAction;
import it.smart.hhr.readimage2D.ReadImageTask;
import it.smart.hhr.readimage2D.ReadImageTaskMPX;
import it.smart.hhr.readimage2D.ReadImageTaskXModem1k;
import it.smart.swing.component.closetab.CloseableTabbedPane;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.imagevisualizer.ImageVisualizerPane;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

public class JViewImagePanel extends JDialog  {

    static Category log =
            Category.getInstance(JViewImagePanel.class.getName());
    private CloseableTabbedPane jTP;
    private JTextField jTextFieldSend;
    private Connection connection;
    /**
     * Chosen once in init; every command, start and stop goes through it, and it calls
     * imageReadyAction when an image can be fetched.
     */
    ReadImageTask readImageTask;
    DeviceManager deviceManager;
    /**
     * Owner window used for every modal progress monitor this dialog opens.
     */
    Window parent;
    JmProgressMonitor monitor = null;
    WindowListener listener = null;



    /**
     * Fetches the image bytes under a modal monitor, renders them in a new tab and selects that
     * tab; errors are shown in a dialog, and the monitor is closed in finally.
     */
    private ImageReadyAction imageReadyAction = new ImageReadyAction() {

        public void imageReady() {
            try {
                // The monitor field is used only here; the worker methods keep their own
                // monitor in a local variable.
                monitor =
                        ProgressUtil.createModalProgressMonitor(parent);
                monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                log.debug("start read image");
                // The progress callback ignores the status text and shows the fixed reading label
                // with the received count; it never reports stopped, so the read cannot be
                // cancelled from here.
                byte[] rxByte = readImageTask.getImage(new ProgressMonitorInterface() {

                    public void setCurrent(String status, int current) {
                        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL") + " (" + current + ")");
                    }

                    public void setCurrent(String status) {
                        //nop
                    }

                    public boolean isStopped() {
                        return false;
                    }
                });
                monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
                log.debug("rendering image of " + rxByte.length);
                final ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
                int numTab = jTP.getTabCount();
                // Caps the pane at ten tabs: with the welcome tab plus nine images, the oldest
                // image at index 1 is removed before the new one is added, so the count stays at
                // ten.
                if (numTab >= 10) {
                    jTP.removeTabAt(1); //welcome tab is 0
                }
                // The tab title is the current time as hours, minutes and seconds, then a dot and
                // the image format reported by the viewer.
                jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date()) +
                        "." + iview.getFormat(), iview);
                jTP.setSelectedIndex(jTP.getTabCount() - 1);
                iview.setFit();
            } catch (Exception ex) {
                JException.showException(ex);
                return;
            } finally {
                ProgressUtil.stopMonitor(monitor);
            }
        }
    };

    /**
     * Parents the dialog on the active window; anything that is not a Frame is cast to Dialog, so
     * any other Window type throws ClassCastException.
     */
    public static JViewImagePanel get(DeviceManager _deviceManager) throws Exception {
        Window window = ActiveWindowTracker.findActiveWindow();
        if (window instanceof Frame) {
            return new JViewImagePanel((Frame) window, _deviceManager);
        } else {
            return new JViewImagePanel((Dialog) window, _deviceManager);
        }
    }

    protected JViewImagePanel(Frame parent, DeviceManager _deviceManager) throws Exception {
        super(parent, true);
        this.parent = parent;
        this.init(_deviceManager);
    }

    protected JViewImagePanel(Dialog parent, DeviceManager _deviceManager) throws Exception {
        super(parent, true);
        this.parent = parent;
        this.init(_deviceManager);
    }

    /**
     * connection must be set before the task is chosen below, because both task types are built
     * with it.
     */
    private void init(DeviceManager _deviceManager) throws Exception {
        this.deviceManager = _deviceManager;
        this.connection = deviceManager.getDevice().getConnection();
        this.initComponents();

        this.setLayout(new BorderLayout());
        this.setMinimumSize(new Dimension(1, 1));
        jTP = new CloseableTabbedPane();
        JPanel jpWelcome = new JPanel(new BorderLayout());
        String title = LRes.getString("IMAGEVISUALIZER_TITLE");
        JLabel jlWelcome = new JLabel(title);
        jlWelcome.setHorizontalAlignment(SwingConstants.CENTER);
        jpWelcome.add(jlWelcome, BorderLayout.CENTER);
        // The welcome tab at index 0 has an icon and an empty title; the ten-tab cap in
        // imageReadyAction never removes it.
        jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")), jpWelcome);
        this.add(jTP, BorderLayout.CENTER);
        this.add(getTerminalPane(), BorderLayout.SOUTH);

        this.setTitle(title);

        boolean usbcom = deviceManager.getDevice().getConnection().isUSBCOM();
        boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();
        // Only a USB COM connection to an MPX device uses the MPX reader; every other case uses
        // the XModem1k reader.
        if (!usbcom) {
            readImageTask = new ReadImageTaskXModem1k(connection, imageReadyAction);
        } else {
            if (mpx) {
                readImageTask = new ReadImageTaskMPX(connection, imageReadyAction);
            } else {
                readImageTask = new ReadImageTaskXModem1k(connection, imageReadyAction);
            }
        }

    }

    private JPanel getTerminalPane() {
        JPanel terminalPane = new JPanel();
        CellConstraints cc = new CellConstraints();
        // Column 1 holds the text field, 100 dlu wide and growing; columns 3, 5, 7 and 9 hold the
        // four preset buttons, with gap columns between them.
        ColumnSpec[] columnSpec = new ColumnSpec[]{
                    new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    //p1
                    new ColumnSpec("max(40dlu;pref)"),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    //p2
                    new ColumnSpec("max(40dlu;pref)"),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    //p3
                    new ColumnSpec("max(40dlu;pref)"),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    //p4
                    new ColumnSpec("max(40dlu;pref)"),
                };
        terminalPane.setLayout(new FormLayout(columnSpec, new RowSpec[]{
                        FormFactory.PREF_ROWSPEC,
                    }));

        jTextFieldSend = new JTextField();
        jTextFieldSend.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                String text = jTextFieldSend.getText();
                // An empty field sends a lone carriage return; the field is not cleared after
                // sending.
                if (text == null || text.length() == 0) {//enter
                    text = "\r";
                }
                sendCommand(text);
            }
        });


        terminalPane.add(jTextFieldSend, cc.xy(1, 1));
        // x starts at the text field's column and steps by two to skip each gap column, giving 3,
        // 5, 7 and 9 for the buttons.
        int x = 1;
        JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
        p1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Each preset sends its fixed command string through the same sendCommand path as
                // typed text.
                sendCommand("$?#A0");
            }
        });
        x = x + 2;
        terminalPane.add(p1, cc.xy(x, 1));

        JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
        p2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                sendCommand("$?#A1");
            }
        });
        x = x + 2;
        terminalPane.add(p2, cc.xy(x, 1));

        JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
        p3.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                sendCommand("$?#A2");
            }
        });
        x = x + 2;
        terminalPane.add(p3, cc.xy(x, 1));

        JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"), JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
        p4.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                sendCommand("$?#A3");
            }
        });
        x = x + 2;
        terminalPane.add(p4, cc.xy(x, 1));

        return terminalPane;
    }

    /**
     * Issues the command inside a SwingWorker with its own modal monitor; a failure is shown as an
     * exception dialog, and the worker's result is always null.
     */
    private void sendCommand(final String command) {

        final SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                JmProgressMonitor monitor = null;
                try {
                    monitor = ProgressUtil.createModalProgressMonitor(parent);
                    readImageTask.sendCommand(command);
                } catch (Exception ex) {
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

    /**
     * Same pattern as sendCommand, asking the task to start reading; images then arrive through
     * imageReadyAction.
     */
    public void start() {

        final SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                JmProgressMonitor monitor = null;
                try {
                    monitor =
                            ProgressUtil.createModalProgressMonitor(parent);
                    readImageTask.startRead();
                } catch (Exception ex) {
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

    /**
     * Same pattern as start, asking the task to stop reading.
     */
    public void stop() {
        final SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                JmProgressMonitor monitor = null;
                try {
                    monitor = ProgressUtil.createModalProgressMonitor(parent);
                    readImageTask.stopRead();
                } catch (Exception ex) {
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

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Toolbar placed at the top of the dialog; nothing else in this class adds to it.
        jToolBar1 = new JToolBar();

        setLayout(new BorderLayout());

        add(jToolBar1, BorderLayout.NORTH);

    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
}
