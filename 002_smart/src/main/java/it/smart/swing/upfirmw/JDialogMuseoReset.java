/*
 * Drives a dialog that restarts a Museo device from its firmware loader and then connects to it,
 * over either a serial port or a USB HID link. The constructor fills a port combo from the serial
 * port list, and a UsbHidTask callback adds or removes a USB-HID entry as a HID device appears or
 * vanishes. The Go button runs resetHID or resetCom on a SwingWorker thread, with the HID search
 * suspended meanwhile. When either routine reaches the device it calls startEditDevice, which
 * reads the identification, registers the device in the welcome list, closes the dialog and
 * switches the main frame content. doClose closes the serial connection for non-HID ports, ends
 * the HID task and disposes the dialog.
 */
package it.smart.swing.upfirmw;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.upfirmware.linear.DeviceFrame;
import it.smart.hhr.upfirmware.linear.HostFrame;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Holds the chosen port, the delete-configuration flag and the HID task, which the Swing thread
 * and the worker thread both read.
 */
public class JDialogMuseoReset extends JDialog {
    
    static Category log = Category.getInstance(JDialogMuseoReset.class.getName());
    
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;
    
    private JTextField jfile;
    private JComboBox jcbPort;
    private JButton jbGo;
    /**
     * Mirrors the combo's selected item. The worker reads it to pick the HID or serial reset, and
     * doClose reads it too; it is null when the combo is empty.
     */
    private String port;
    /**
     * Progress monitor of the running reset. resetCom and resetHID replace it between phases and
     * stop it in their finally blocks.
     */
    private JmProgressMonitor monitor;
    
    /**
     * Set in initHID. The Go handler and doClose use it to suspend, resume or end the HID search.
     */
    UsbHidTask usbHidTask;
    
    /**
     * When modal, setVisible blocks until the dialog closes, so the returned dialog is already
     * closed and getReturnStatus can be read at once.
     */
    public static JDialogMuseoReset openJDialogMuseoReset(Frame parent, boolean modal) {
        JDialogMuseoReset jd = new JDialogMuseoReset(parent, modal);
        JUtil.locateOnScreenCenter(jd);
        jd.setVisible(true);
        return jd;
    }
    
    /**
     * Reference to this dialog for use inside the anonymous listeners and the worker.
     */
    JDialogMuseoReset dialog;
    Frame parent;
    /**
     * Set only by the developer checkbox; it selects the start command that also deletes the
     * device configuration.
     */
    boolean deleteConf = false;
    
    public JDialogMuseoReset(Frame parent, boolean modal) {
        super(parent, modal);
        
        this.dialog = this;
        this.parent = parent;
        this.setTitle(" " + LRes.getString("MUSEO_PROG_RESET.LABEL"));
        
        // Must run first: it creates cancelButton, which enableAction disables.
        initComponents();
        
        jfile = new JTextField();
        
        // Only serial ports are listed here; the USB-HID entry is added later, and only by the HID
        // callback.
        Vector ports = getPorts();
        jcbPort = new JComboBox(ports);
        jcbPort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                port = (String) jcbPort.getSelectedItem();
            }
        });
        // Sets the initial value, because the listener only sees later changes. An empty list
        // leaves port null.
        port = (String) jcbPort.getSelectedItem();
        
        jbGo = new JButton(LRes.getString("ACT_CONNECT_DEVICE.LABEL"), JUtil.getIcon("run.gif"));
        jbGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public Object construct() {
                        // Disables Cancel and Go so that a second reset cannot start while this
                        // one runs; the finally block enables them again.
                        enableAction(false);
                        String title = dialog.getTitle();
                        boolean ok = false;
                        try {
                            // Pauses the HID search for the whole reset; the finally block resumes
                            // it.
                            usbHidTask.setSuspendFind(true);
                            // port is null when no port was ever listed; no reset is tried then
                            // and the failure message is shown.
                            if(USB_HID.equals(port)) ok = resetHID();
                            else if(port != null) ok = resetCom();
                        
                            // On failure, shows the failure message and closes the dialog. Every
                            // path that returns true has already closed the dialog through
                            // doClose.
                            if(!ok) {
                                String text = LRes.getString("MUSEO_PROG_RESET_KO");
                                JOptionPane.showMessageDialog(dialog, text, title, JOptionPane.INFORMATION_MESSAGE);
                                doClose(RET_OK);
                            }
                        } finally {
                            enableAction(true);
                            usbHidTask.setSuspendFind(false);
                        }
                        return null;
                    }
                };
                worker.start();
            }
        });
        
        // Runs after jcbPort exists, because the HID callbacks edit the combo.
        initHID();
        
        add(getResetPanel(), BorderLayout.CENTER);
        
        pack();
    }
    
    /**
     * Combo entry that stands for the USB HID link. It is compared with port to choose the reset
     * path and in doClose.
     */
    String USB_HID = "USB-HID";
    /**
     * PID reported by the last hidFound callback; hidLose sets it back to null.
     */
    String pidHID = null;
    
    /**
     * Clears the cached serial port list, rereads the connection parameters and copies
     * ConnectionLine.portNames into a new Vector. resetHID calls it before and after restarting
     * the device to find the port that appeared.
     */
    public static Vector getPorts() {
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();

        Vector ports = new Vector();
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        
        return ports;
    }
        
    /**
     * Activates the HID task with callbacks that keep the USB-HID combo entry in step with the
     * device. Selecting the entry fires the combo listener, which sets port to USB-HID. If
     * activation throws, the error is shown and usbHidTask stays null.
     */
    private void initHID() {
        try {
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                public void hidFound(String pid) {
                    pidHID = pid;
                    // Removing before adding keeps a single USB-HID entry, placed last, when
                    // hidFound fires again.
                    jcbPort.removeItem(USB_HID);
                    jcbPort.addItem(USB_HID);
                    jcbPort.setSelectedItem(USB_HID);
                }
                
                public void hidLose() {
                    pidHID = null;
                    jcbPort.removeItem(USB_HID);
                }
            });
            
            usbHidTask.setSuspendFind(false);
        } catch (Exception ex) {
            JException.showException(ex);
        }
    }
    
    private void enableAction(boolean enable) {
        cancelButton.setEnabled(enable);
        jbGo.setEnabled(enable);
    }
    
    /**
     * Two help labels span all three columns, one row each. The optional developer checkbox, the
     * port combo and the Go button follow as label/component pairs in columns 1 and 3.
     */
    public JPanel getResetPanel() {
        
        // A right-aligned label column, a 3dlu gap, and a component column at least 300px wide
        // that takes any extra width.
        FormLayout layout = new FormLayout("right:pref, 3dlu, max(p;300px):grow", "top:pref, top:pref");
        
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();
        
        CellConstraints cc = new CellConstraints();
        
        JLabel jHelp = new JLabel(LRes.getString("UPGRADE_FIRMWARE_HELP_LABEL"));
        jHelp.setHorizontalAlignment(JLabel.LEFT);
        JPanel jpHelp = new JPanel(new BorderLayout());
        jpHelp.add(jHelp, BorderLayout.CENTER);
        JPanel jpHelpContainer = new JPanel(new BorderLayout());
        jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
        builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
        builder.nextRow();
        
        JLabel jHelpCom = new JLabel(LRes.getString("UPGRADE_FIRMWARE_HELP_LABEL_COM"));
        jHelpCom.setHorizontalAlignment(JLabel.LEFT);
        JPanel jpHelpCom = new JPanel(new BorderLayout());
        jpHelpCom.add(jHelpCom, BorderLayout.CENTER);
        JPanel jpHelpContainerCom = new JPanel(new BorderLayout());
        jpHelpContainerCom.add(jpHelpCom, BorderLayout.CENTER);
        builder.add(jpHelpContainerCom, cc.xyw(1, 2, 3));
        builder.nextRow();
                       
        
        // For non-developers deleteConf stays false.
        if (ApplicationStatus.isDeveloper()) {
            JCheckBox jcbDeleteConf = new JCheckBox();
            jcbDeleteConf.setSelected(false);
            jcbDeleteConf.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    deleteConf = ((JCheckBox) e.getSource()).isSelected();
                }
            });
            builder.append(LRes.getString("RESET_DEVICE_DELETE_CONF") + ":", jcbDeleteConf);
        }
        
        builder.append(LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPort);
        builder.append("", jbGo);
        
        return builder.getPanel();
    }
    
    /**
     * Fixed connection line that doClose uses to look up the connection it closes.
     */
    private String getDefaultConnectionLine() {
        return "RS232:COM1:9600:N:8:1";
    }
    
    /**
     * Sends HostFrame.ECHO_B over the chosen serial port until a device frame carries a PID, the
     * user stops the monitor, or 50 s pass. With a PID it sends the start command, with deletion
     * when deleteConf is set, waits a configurable time, and identifies the device through
     * startEditDevice. It returns true only when a device is identified; exceptions are shown and
     * give false.
     */
    private boolean resetCom() {
        
        new UpgradeFirmwareLinear(port, null);
        monitor = null;
        try {
            String pid = null;
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
            
            // For example, port COM3 gives RS232:COM3:9600:N:8:1. setSpeed derives the same line
            // at 115200, and the connection is switched to it for the reset and identification.
            String defConnectionLine = "RS232:" + port + ":9600:N:8:1";
            Connection connection = Connection.get(defConnectionLine);
            String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
            connection.setConnectionLine(resetConnectionLine);

            HostFrame hf = new HostFrame(connection);
            DeviceFrame df = new DeviceFrame(connection);
            
            long timeS = System.currentTimeMillis();
            // Each pass sends one echo, sleeps 2 ms, reads, then sleeps 50 ms. About 50000 / 52 ≈
            // 960 echoes therefore fit in the limit, and fewer when receive takes time.
            while(System.currentTimeMillis() - timeS < 50000
                    && pid == null && !monitor.isStopped()) {
                log.debug("send " + new String(HostFrame.ECHO_B));
                hf.send(HostFrame.ECHO_B);
                Thread.sleep(2);
                byte[] b = df.receive();
                if (b.length > 0) {
                    // A reply counts only when getPID extracts a PID; its bytes become a hex
                    // string, which ends the loop.
                    byte[] pidB = DeviceFrame.getPID(b);
                    if (pidB != null) {
                        pid = SmartUtil.bytesToHex(pidB);
                    }
                }            
                Thread.sleep(50);
            }
            
            DeviceId deviceId = null;
            if(pid != null) {
                // The search monitor is replaced by a waiting monitor before the device is
                // restarted.
                ProgressUtil.stopMonitor(monitor);
                monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                
                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                if (deleteConf) {
                    log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
                    hf.send(HostFrame.START_APP_AND_DELETE_B);
                    
                    // The wait gives the device time to restart before identification. This
                    // configuration key and the one in the other branch are separate, so the two
                    // waits are set independently; both default to 8000 ms.
                    long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
                    System.out.println("force_device_connectiom_delete_conf_timeout: " + timeout);
                    Thread.sleep(timeout);
                    
                    monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    // The DeviceId records the 115200 line, while the device keeps the 9600 line
                    // as its pre-service connection line.
                    deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null) {
                        ((DeviceMuseo)deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);
                    }
                } else {
                    log.debug("send start app.:" + new String(HostFrame.START_APP_B));
                    hf.send(HostFrame.START_APP_B);
                    
                    long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
                    System.out.println("force_device_connectiom_rs232_timeout: " + timeout);
                    Thread.sleep(timeout);
                    monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null) {
                        ((DeviceMuseo)deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);
                    }
                }
            }
            
            return (deviceId != null);
             
        } catch(Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(dialog, x);
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
        return false;
    }
    
    /**
     * Records the serial ports, then sends start or start-and-delete through UpgradeFirmwareHid.
     * After a configurable wait it rereads the ports and takes the first new one as the restarted
     * device, identifying it at 9600 through startEditDevice. A failed start command returns
     * false. When no new port appears it shows a message, closes the dialog and returns true, so
     * the worker adds no failure message.
     */
    private boolean resetHID() {
        Vector startPorts = getPorts();
        System.out.println("startPorts: " + startPorts);
        
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(null, usbHidTask);
        
        try {
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);

            boolean ok = false;
            if(deleteConf) {
                ok = ufHid.startAppAndDelete();
            } else {
                ok = ufHid.startApp();
            }
            
            if(!ok) return false;
            
            ProgressUtil.stopMonitor(monitor);
            
            monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                
            long timeout = ARes.getInt("force_device_connectiom_usb_hid_timeout", 8000);
            System.out.println("force_device_connectiom_usb_hid_timeout: " + timeout);
            Thread.sleep(timeout);
            monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
            
            Vector endPorts = getPorts();
            // For example, a start list of [COM1] and an end list of [COM1, COM5] leave [COM5], so
            // COM5 is tried. With several new ports only the first is used.
            endPorts.removeAll(startPorts);
            
            if (endPorts.size() > 0) {
                String newPort = (String) endPorts.get(0);

                String connectionLine = "RS232:"+newPort+":9600:N:8:1";
                Connection connection = Connection.get(connectionLine);

                System.out.println("startPorts: " + endPorts);
                
                DeviceId deviceId = startEditDevice(connection, connectionLine);
                return deviceId != null;
                
            } else {
                monitor.stop();
                String text = LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL");
                JOptionPane.showMessageDialog(dialog, text, dialog.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                doClose(RET_OK);
            }

            return true;
            
        } catch(Exception x) {
            // An IOException leaves the HID session as it is; any other exception ends it. A
            // failure of end is only printed.
            if (ufHid != null && !(x instanceof IOException)) {
                try {
                    ufHid.end();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            JException.showException(dialog, x);
            ProgressUtil.stopMonitor(monitor);
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
        
        return false;
    }
    
    /**
     * Reads the identification over the given connection; a blank or null answer returns null and
     * changes nothing. Otherwise it builds a DeviceId holding the given connection line and makes
     * it the current and selected device of the welcome list. It then closes this dialog and calls
     * setContent(2) on the main frame.
     */
    public DeviceId startEditDevice(Connection connection, String resetConnectionLine) throws Exception {
        String id = Connection.readIdentification(connection);
        if (StringUtils.isNotBlank(id)) {
            System.out.println("id: " + id);
            DeviceId deviceId = new DeviceId(id);
            deviceId.setConnectionLine(resetConnectionLine);
            WelcomeDeviceList.get().setDeviceId(deviceId);
            WelcomeDeviceList.get().setDeviceIdSelected(deviceId);
            doClose(RET_OK);
            JFrameMain.jf.setContent(2);
            return deviceId;
        }
        return null;
    }
    
    /**
     * RET_OK or RET_CANCEL as last set by doClose; it is RET_CANCEL until then.
     */
    public int getReturnStatus() {
        return returnStatus;
    }
    
    /**
     * Builds an empty north panel and a right-aligned south bar that holds Cancel; the constructor
     * adds the reset form in the centre later. Closing the window goes through doClose, the same
     * as Cancel.
     */
    private void initComponents() {
        jPanel = new JPanel();
        jPanel1 = new JPanel();
        cancelButton = new JButton();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel.setLayout(new BorderLayout());

        getContentPane().add(jPanel, BorderLayout.NORTH);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }
    
    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /**
     * Records the status and hides the dialog. Unless the HID link was selected, it asks the
     * device manager to close the fixed default serial connection. It then ends the HID task and
     * disposes the dialog; errors during cleanup are logged or printed and do not prevent
     * disposal.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        
        if (!USB_HID.equals(port)) {
            try {
                String defConnectionLine = getDefaultConnectionLine();
                Connection connection = Connection.get(defConnectionLine);
                DeviceManagerList.get().closeConnection(connection);
            } catch (Exception ex) {
                log.debug("upgr. firmw: " , ex);
            }
        }
        
        try {
            usbHidTask.end();
            usbHidTask.setSuspendFind(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        dispose();
    }
    
    private javax.swing.JButton cancelButton;
    private JPanel jPanel;
    private JPanel jPanel1;
    
    private int returnStatus = RET_CANCEL;
    
    /**
     * Shows a modal dialog on the given frame, or on a new one, for manual testing. Closing the
     * window also exits the JVM.
     */
    public static void testW(JFrame jFrame) {
        if(jFrame == null) jFrame = new JFrame();
        
        try {
            JDialogMuseoReset dialog = new JDialogMuseoReset(jFrame, true);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            dialog.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void main(String args[]) {
        testW(null);
    }
}
