/*
 * Presents a dialog that loads a firmware file, shows its device name, releases and PID, and
 * upgrades a device over a serial port or a detected USB-HID device. Choosing a file runs
 * openFirmwareFile, whose background worker builds fwData and sets up the check boxes. The upgrade
 * button's worker then uses fwData and port to pick upgrade2D, upgradeLinear or upgradeLinearHID.
 * The fields fwData, port, monitor and the withApplication/withBoot/checkPid flags are shared
 * across these steps; the two linear paths copy the flags into fwData before they start. A
 * UsbHidTask started by the constructor adds or removes the USB-HID combo entry, is paused while
 * an upgrade runs and is ended in doClose.
 */
package it.smart.swing.upfirmw;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.serial.HHRXModem1K;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.Upgrade2D;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class JDialogUpgradeFirmware extends javax.swing.JDialog {

    /**
     * log4j category for debug traces of transfer progress, received replies and errors that are
     * logged rather than shown.
     */
    static Category log = Category.getInstance(JDialogUpgradeFirmware.class.getName());

    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * A return status code - returned after a successful upgrade
     */
    public static final int RET_OK = 1;

    /**
     * File picked by the most recent open; the worker in openFirmwareFile reads it after the
     * chooser returns.
     */
    private File fileDFW;
    private JTextField jfile;
    private javax.swing.JButton open;

    /**
     * Holds the port names read from ConnectionLine, plus the USB_HID entry only while the HID
     * task reports a device.
     */
    private JComboBox jcbPort;
    private JButton jbupgrade;
    private JLabel jldeviceName = new JLabel("-");
    private JLabel jlsw_release = new JLabel("-");
    private JLabel jlboot_release = new JLabel("-");
    private JLabel jlpid = new JLabel("-");
    /**
     * Set by the worker in openFirmwareFile; the upgrade methods, getDefaultConnectionLine and
     * doClose read it.
     */
    private FirmwareData fwData;
    /**
     * Currently selected combo item; compared with USB_HID to choose the HID upgrade path and to
     * skip closing a serial connection in doClose.
     */
    private String port;
    /**
     * Progress monitor shared by openFirmwareFile, upgrade2D and upgradeLinearHID; each phase
     * stops the previous monitor before creating the next one. upgradeLinear uses its own local
     * monitor instead.
     */
    private JmProgressMonitor monitor;

    UsbHidTask usbHidTask;

    /**
     * Points back to this dialog so anonymous listeners and workers can use it as the owner of
     * message and error dialogs.
     */
    JDialogUpgradeFirmware t;
    JCheckBox bootButton;
    JCheckBox applicationButton;
    JCheckBox checkPidButton;
    JPanel jpHelpContainer;
    JPanel jpHelp;
    JPanel jpHelpReset;

    /**
     * Kept in step with the check boxes, with defaults of PID check on, application on and boot
     * off; upgradeLinear and upgradeLinearHID copy them into fwData, and upgrade2D does not read
     * them.
     */
    boolean checkPid = true;
    boolean withApplication = true;
    boolean withBoot = false;
    /**
     * Owner frame passed to every modal progress monitor.
     */
    Frame parent;

    /**
     * With modal set to true, setVisible blocks until doClose hides the dialog, so the returned
     * dialog already holds its final getReturnStatus value.
     */
    public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal) {
        JDialogUpgradeFirmware jd = new JDialogUpgradeFirmware(parent, modal);
        JUtil.locateOnScreenCenter(jd);
        jd.setVisible(true);
        System.gc();
        return jd;
    }

    /**
     * Order matters: initComponents creates cancelButton, which enableAction uses; the combo must
     * exist before initHID, whose callbacks edit it; and every component must exist before
     * getUpgradeFirmwarePanel lays them out.
     */
    public JDialogUpgradeFirmware(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        t = this;
        this.parent = parent;
        setTitle(LRes.getString("ACT_UPGRADE_FIRMWARE.LABEL"));
        initComponents();
        jfile = new JTextField();
        open = new javax.swing.JButton(LRes.getString("UPGRADE_LOAD_FIRMWARE_LABEL"));
        open.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openFirmwareFile();
                System.gc();
            }
        });

        // Clears the cached port list and rereads the connection parameters, so the combo shows
        // the ports available now.
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        jcbPort = new JComboBox(ports);
        jcbPort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                port = (String) jcbPort.getSelectedItem();
            }
        });
        // Starts with the combo's first entry; the listener above keeps port current after each
        // later selection.
        port = (String) jcbPort.getSelectedItem();
        jbupgrade = new JButton(LRes.getString("ACT_UPGRADE_FIRMWARE.LABEL"), JUtil.getIcon("run.gif"));
        // Stays disabled until a firmware file has loaded and at least one part can be sent.
        jbupgrade.setEnabled(false);
        jbupgrade.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The upgrade runs off the event thread so that the modal progress monitors can
                // show and update while data is sent.
                SwingWorker worker = new SwingWorker() {
                    public Object construct() {
                        enableAction(false);
                        String title = t.getTitle();
                        boolean ok = false;
                        try {
                            // HID device searching is paused for the whole transfer; the finally
                            // block turns it back on whatever the outcome.
                            usbHidTask.setSuspendFind(true);
                            // Linear firmware over the USB_HID entry uses upgradeLinearHID, linear
                            // firmware over a serial port uses upgradeLinear, and any other
                            // firmware uses upgrade2D.
                            if (fwData.linear) {
                                if (port.equals(USB_HID)) {
                                    ok = upgradeLinearHID();
                                } else {
                                    ok = upgradeLinear();
                                }
                            } else {
                                ok = upgrade2D();
                            }
                        } finally {
                            enableAction(true);
                            System.gc();
                            usbHidTask.setSuspendFind(false);
                        }

                        if (ok) {
                            // A HID upgrade of firmware flagged usb_kbd gets its own success text;
                            // every other success gets the generic one.
                            String text = LRes.getString(port.equals(USB_HID) && fwData.usb_kbd ? "UPGRADE_OK_FIRMWARE_HID_LABEL" : "UPGRADE_OK_FIRMWARE_LABEL");
                            JOptionPane.showMessageDialog(t, text, title, JOptionPane.INFORMATION_MESSAGE);
                            // Only a successful upgrade closes the dialog, with RET_OK. On failure
                            // the upgrade method has already shown the error and the dialog stays
                            // open for another try.
                            doClose(RET_OK);
                        }
                        return null;
                    }
                };
                worker.start();
            }
        });
        initHID();
        add(getUpgradeFirmwarePanel(), java.awt.BorderLayout.CENTER);
        pack();

    }

    /**
     * Enables or disables Cancel and Upgrade together, so neither can be pressed while a transfer
     * runs.
     */
    private void enableAction(boolean enable) {
        cancelButton.setEnabled(enable);
        jbupgrade.setEnabled(enable);
    }
    /**
     * Pseudo port name shown in the combo for a USB-HID device and compared with port to pick the
     * HID path.
     */
    String USB_HID = "USB-HID";
    String pidHID = null;

    /**
     * Registers callbacks with the shared HID task. hidFound selects the USB_HID entry, and that
     * selection fires the combo listener, which updates port. hidLose removes the entry. If the
     * task cannot be started, the exception is shown.
     */
    private void initHID() {
        try {
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                @Override
                public void hidFound(String pid) {
                    pidHID = pid;
                    // Removing the entry before adding it keeps a single USB_HID item when a
                    // device is reported more than once.
                    jcbPort.removeItem(USB_HID);
                    jcbPort.addItem(USB_HID);
                    jcbPort.setSelectedItem(USB_HID);
                }

                @Override
                public void hidLose() {
                    pidHID = null;
                    jcbPort.removeItem(USB_HID);
                }

            });
            usbHidTask.setSuspendFind(false);
        } catch (Exception t) {
            JException.showException(t);
        }
    }

    /**
     * Builds a JGoodies form with right-aligned labels, a 3dlu gap and a growing field column at
     * least 300px wide. The help row spans all three columns. Boot release and the three check
     * boxes are only laid out in developer mode. Outside developer mode the boxes are still
     * created but never shown, so their defaults stay in effect.
     */
    public JPanel getUpgradeFirmwarePanel() {
        boolean isDeveloper = ApplicationStatus.isDeveloper();
        FormLayout layout = new FormLayout(
                "right:pref, 3dlu, max(p;300px):grow",
                "top:pref");

        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        // jpHelpReset and jpHelp are alternatives; openFirmwareFile puts one of them into
        // jpHelpContainer depending on the loaded file.
        jpHelpReset = new JResetLabel();

        JLabel jHelp = new JLabel(LRes.getString("UPGRADE_FIRMWARE_HELP_LABEL"));
        jHelp.setHorizontalAlignment(SwingConstants.CENTER);

        jpHelp = new JPanel(new BorderLayout());
        jpHelp.add(jHelp, BorderLayout.CENTER);

        jpHelpContainer = new JPanel(new BorderLayout());
        jpHelpContainer.add(jpHelp, BorderLayout.CENTER);

        builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
        builder.nextRow();


        builder.append(open, jfile);
        builder.append(LRes.getString("DEVICE_NAME_LABEL") + ":", jldeviceName);
        builder.append(LRes.getString("SW_RELEASE_LABEL") + ":", jlsw_release);
        if (isDeveloper) {
            builder.append(LRes.getString("BOOT_RELEASE_LABEL") + ":", jlboot_release);
        }
        builder.append(LRes.getString("PID_LABEL"), jlpid);

        // The PID box starts selected to match checkPid = true, and only developer mode adds the
        // listener that can clear it.
        checkPidButton = new JCheckBox();
        checkPidButton.setSelected(true);
        applicationButton = new JCheckBox();
        applicationButton.setSelected(true);
        bootButton = new JCheckBox();
        if (isDeveloper) {
            checkPidButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    checkPid = ((JCheckBox) e.getSource()).isSelected();
                }
            });
            JPanel jpP = new JPanel();
            jpP.setLayout(new BoxLayout(jpP, BoxLayout.X_AXIS));
            jpP.add(checkPidButton);
            builder.append(LRes.getString("CHECK_PID") + ":", jpP);
            JPanel jpA = new JPanel();
            jpA.setLayout(new BoxLayout(jpA, BoxLayout.X_AXIS));
            jpA.add(applicationButton);
            builder.append(LRes.getString("UPGRADE_APPLICATION") + ":", jpA);
            JPanel jp = new JPanel();
            jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
            jp.add(bootButton);
            builder.append(LRes.getString("UPGRADE_BOOT") + ":", jp);
        }
        // Both part selectors stay disabled until a loaded file shows which parts it contains.
        applicationButton.setEnabled(false);
        bootButton.setEnabled(false);
        // Copies both boxes into withBoot and withApplication and enables Upgrade only when at
        // least one is selected; clearing both disables it. It also fires on the setSelected and
        // setEnabled calls in openFirmwareFile.
        ChangeListener changeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                withBoot = bootButton.isSelected();
                withApplication = applicationButton.isSelected();
                jbupgrade.setEnabled(withBoot || withApplication);
            }
        };
        applicationButton.addChangeListener(changeListener);
        bootButton.addChangeListener(changeListener);

        builder.append(LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPort);
        builder.append("", jbupgrade);


        return builder.getPanel();
    }

    /**
     * Closes the monitor before throwing, so the caller's catch can show the error without a
     * progress dialog still open.
     */
    private void stopUpgrade(String message) throws Exception {
        ProgressUtil.stopMonitor(monitor);
        throw new SmartException(message);
    }

    /**
     * The connection line string depends on the loaded firmware and the selected port.
     */
    private String getDefaultConnectionLine() {
        return fwData.getDefaultConnectionLine(port);
    }

    /**
     * Opens the connection, refuses a USB COM port and reads the PID, optionally matching it
     * against the file. It then puts the device into its menu, either by an automatic reset or by
     * waiting up to 50 seconds for a manual one. After starting the upgrade it converts the hex to
     * bytes, sends them with XModem-1K and logs the reply. Any exception is shown and gives false.
     * The finally block always stops the monitor and calls start2DAppl once Upgrade2D exists.
     */
    public boolean upgrade2D() {
        monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);

        String defConnectionLine = getDefaultConnectionLine();
        Connection connection = null;
        Upgrade2D u = null;
        try {

            connection = Connection.get(defConnectionLine);
            connection.suspendLog(true);
            u = new Upgrade2D(connection, monitor);
            // A USB COM port ends the upgrade with a message that names the selected port.
            boolean isUsb = u.isUsbCom();
            String pid;
            boolean menuFound;
            if (isUsb) {
                String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
                stopUpgrade(text);
            }
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
            pid = u.searchPid();
            if (pid == null) {
                ProgressUtil.stopMonitor(monitor);
                throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
            }
            // The PID is compared only when the firmware asks for it, and case is ignored, so
            // "ab12" matches "AB12".
            if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
                ProgressUtil.stopMonitor(monitor);
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
            }


            menuFound = false;
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
            // Tries an automatic reset first. If that does not reach the menu, the user is asked
            // to reset the device and resetDeviceManually is polled every 50 ms until it succeeds,
            // 50 seconds pass or the monitor is stopped.
            menuFound = u.resetDevice();
            if (!menuFound) {
                if (fwData.isMuseo) {
                    monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
                } else {
                    monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
                }
                // wait up to 50 seconds for the user to reset the device
                long timeS = System.currentTimeMillis();
                while ((System.currentTimeMillis() - timeS) < (50 * 1000) && !menuFound && !monitor.isStopped()) {
                    menuFound = u.resetDeviceManually();
                    Thread.sleep(50);

                }
            }
            // Covers a timeout and a user stop alike: no menu means the upgrade fails.
            if (!menuFound) {
                throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }

            u.startUpgrade();

            ProgressUtil.stopMonitor(monitor);
            monitor = ProgressUtil.createModalProgressMonitor(parent, 100, true, 0, false, false);

            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

            // convert the hex text into binary data
            fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
            byte[] dataToSend = new byte[fwData.hex.length() / 2];
            String b;
            for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
                b = fwData.hex.substring(ii, ii+2);
                dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
            }
            // Integer division counts whole 1024-byte blocks: 5000 bytes gives 4, and the monitor
            // below is sized 4 + 1 = 5.
            final double totBlocks = dataToSend.length / 1024;
            ProgressUtil.stopMonitor(monitor);
            monitor = ProgressUtil.createModalProgressMonitor(parent, (int) totBlocks + 1, false, 0, false, false);


            // The connection must be an HHRSerial; any other type throws here and is reported like
            // any other failure.
            HHRSerial serial2 = (HHRSerial) connection;
            serial2.getInputStream();
            serial2.getOutputStream();
            HHRXModem1K http1k = new HHRXModem1K(serial2.getInputStream(), serial2.getOutputStream());
            http1k.open();
            // The 1024-byte block size matches the unit used to compute totBlocks.
            http1k.setProperty("BLOCKSIZE", "1024");
            http1k.setMonitor(new ProgressMonitorInterface() {

                public void setCurrent(String status, int current) {
                    // Percentage of blocks sent: block 2 of 4 gives 50%.
                    int perc = (int) (current * 100.0 / totBlocks);
                    monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
                    log.debug(status + ": " + current);
                }

                public void setCurrent(String status) {
                    log.debug(status);
                }

                // Always returns false, so this monitor cannot interrupt the XModem transfer.
                public boolean isStopped() {
                    return false;
                }
            });
            http1k.getOutputStream().write(dataToSend);
            http1k.getOutputStream().flush();
            http1k.close();

            // Waits a second before reading the device's reply, which is only logged and does not
            // change the result.
            Thread.sleep(1000);

                byte[] rxBuff = connection.receive();
                String rxString = new String(rxBuff);
                log.debug("RX : " + rxString);


            return true;

        } catch (Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(t, x);
            return false;
        } finally {
            ProgressUtil.stopMonitor(monitor);
            if (u != null) {
                u.start2DAppl();
            }
        }
    }

    /**
     * Copies the check-box flags into fwData, then runs the phases with a fresh monitor each:
     * automatic reset, manual reset if no PID came back, join, block download, then end with an
     * optional wait. A stopped monitor in any phase returns false without a message, and
     * exceptions are shown and return false.
     */
    private boolean upgradeLinear() {
        fwData.sendApplication = withApplication;
        fwData.sendBoot = withBoot;
        fwData.checkPid = checkPid;
        UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);

        JmProgressMonitor monitor = null;
        try {

            monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);

            String pid = upgradeFirmware.resetDevice(monitor);

            ProgressUtil.stopMonitor(monitor);
            if (monitor.isStopped()) {
                return false;
            }
            // No PID from the automatic reset falls back to a manual reset under a stoppable
            // monitor.
            if (pid == null) {
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                pid = upgradeFirmware.resetDeviceManually(monitor);
                ProgressUtil.stopMonitor(monitor);
                if (monitor.isStopped()) {
                    return false;
                }
            }
            // A manual reset that also yields no PID ends the upgrade silently.
            if (pid == null) {
                return false;
            }
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            upgradeFirmware.joinDevice(monitor);
            ProgressUtil.stopMonitor(monitor);
            if (monitor.isStopped()) {
                return false;
            }

            int numBlock = upgradeFirmware.getNumBlock();
            // The download monitor is sized to the block count plus one.
            monitor = ProgressUtil.createModalProgressMonitor(parent, numBlock + 1, false, 0, false, false);

            upgradeFirmware.upgradeLinearDownload(monitor);
            // end() reports whether the device needs a wait; false means the upgrade is already
            // complete.
            boolean wait = upgradeFirmware.end();
            if (!wait) {
                return true;
            }
            ProgressUtil.stopMonitor(monitor);

            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            // The upgrade counts as successful only if this wait finishes without the monitor
            // being stopped.
            upgradeFirmware.waitEnd(monitor);
            if (!monitor.isStopped()) {
                return true;
            }
            return false;

        } catch (Exception x) {
            // For errors other than IOException, end() is called to take the device out of the
            // upgrade; failures there are only printed.
            if (upgradeFirmware != null && !(x instanceof IOException)) {
                try {
                    upgradeFirmware.end();
                    upgradeFirmware.end();
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
            JException.showException(t, x);
            ProgressUtil.stopMonitor(monitor);
            return false;
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
    }

    /**
     * Same sequence as upgradeLinear, but the device is already reached through usbHidTask, so it
     * starts at the join phase with no reset or PID step, and it uses the shared monitor field.
     */
    private boolean upgradeLinearHID() {
        fwData.sendApplication = withApplication;
        fwData.sendBoot = withBoot;
        fwData.checkPid = checkPid;
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);

        try {

            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            ufHid.joinDevice(monitor);
            ProgressUtil.stopMonitor(monitor);
            if (monitor.isStopped()) {
                return false;
            }

            int numBlock = ufHid.getNumBlock();
            monitor = ProgressUtil.createModalProgressMonitor(parent, numBlock + 1, false, 0, false, false);

            ufHid.upgradeLinearDownload(monitor);
            boolean wait = ufHid.end();
            if (!wait) {
                return true;
            }
            ProgressUtil.stopMonitor(monitor);

            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            ufHid.waitEnd(monitor);
            if (!monitor.isStopped()) {
                return true;
            }
            return false;

        } catch (Exception x) {
            if (ufHid != null && !(x instanceof IOException)) {
                try {
                    ufHid.end();
                    ufHid.end();
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
            JException.showException(t, x);
            ProgressUtil.stopMonitor(monitor);
            return false;
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
    }

    /**
     * Clears the shown details and disables Upgrade. It then asks for a .dfw file, starting in the
     * folder saved under "DFW". If the chooser returns no file, nothing more happens and the
     * labels stay empty. Otherwise the folder is saved for next time and the file is parsed in a
     * background worker.
     */
    private void openFirmwareFile() {
        try {

            jbupgrade.setEnabled(false);
            jldeviceName.setText("");
            jlsw_release.setText("");
            jlpid.setText("");

            String[] ext = {"dfw"};
            String lastFile = AppPreference.get().getProperty("DFW", null);
            fileDFW = JUtil.getFileOpen(ext, "firmware", lastFile);

            if (fileDFW != null) {
                AppPreference.get().setProperty("DFW", fileDFW.getParentFile().getAbsolutePath() + "/.");
                SwingWorker worker = new SwingWorker() {

                    public Object construct() {
                        jfile.setText(fileDFW.getName());
                        monitor = ProgressUtil.createModalProgressMonitor(parent);
                        monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));
                        // Before parsing, the boxes go back to application on and boot off.
                        bootButton.setSelected(false);
                        applicationButton.setSelected(true);
                        applicationButton.setEnabled(true);
                        try {
                            fwData = new FirmwareData(fileDFW);
                            log.debug("fwData: " + fwData);
                            System.gc();
                            jldeviceName.setText(fwData.deviceName);
                            jlsw_release.setText(fwData.release);
                            jlboot_release.setText(fwData.releaseBoot);
                            jlpid.setText(fwData.pid);

                            // For linear firmware the boot box is enabled only when boot blocks
                            // exist, and the application box only when application blocks exist.
                            // If there are application blocks, boot is deselected again. Example:
                            // 3 boot and 10 application blocks leave only application selected; 3
                            // boot and 0 application leave boot selected and withApplication
                            // false.
                            if (fwData.linear) {
                                if (fwData.getBootNumBlock() > 0) {
                                    bootButton.setEnabled(true);
                                    bootButton.setSelected(true);
                                } else {
                                    bootButton.setSelected(false);
                                    bootButton.setEnabled(false);
                                    withBoot = false;
                                }
                                if (fwData.getApplicationNumBlock() > 0) {
                                    applicationButton.setEnabled(true);
                                    bootButton.setSelected(false);
                                } else {
                                    applicationButton.setSelected(false);
                                    applicationButton.setEnabled(false);
                                    withApplication = false;
                                }
                                // Linear firmware can be sent if it has blocks of either kind;
                                // non-linear firmware is always enabled.
                                jbupgrade.setEnabled(fwData.getBootNumBlock() > 0 || fwData.getApplicationNumBlock() > 0);
                            } else {
                                jbupgrade.setEnabled(true);
                            }

                            String helptext = "";

                            jpHelpContainer.removeAll();

                             // A non-blank reset_label shows the reset help panel, otherwise the
                             // generic help; pack resizes the dialog for the new content.
                             if (StringUtils.isNotBlank(fwData.reset_label)) {
                                 jpHelpContainer.add(jpHelpReset, BorderLayout.CENTER);
                             } else {
                                 jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
                             }
                             pack();

                        } catch (Exception x) {
                            ProgressUtil.stopMonitor(monitor);
                            JException.showException(t, x);
                            return null;
                        } finally {
                            ProgressUtil.stopMonitor(monitor);
                        }
                        return null;
                    }
                };
                worker.start();

            }
        } catch (Exception x) {
            JException.showException(this, x);
        }
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Builds the right-aligned Cancel bar at the bottom and sends window closing through
     * closeDialog, so every way out ends in doClose.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel.setLayout(new java.awt.BorderLayout());

        getContentPane().add(jPanel, java.awt.BorderLayout.NORTH);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        doClose(RET_CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog

    /**
     * Records the status and hides the dialog. Unless the port is USB_HID, it asks
     * DeviceManagerList to close the serial connection; failures there, including having no
     * firmware loaded, are only logged. It then ends the HID task and disposes the dialog.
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
                log.debug("upgr. firmw: ", ex);
            }
        }
        try {
            // Ends the HID task and pauses its search; errors are only printed so that dispose
            // still runs.
            usbHidTask.end();
            usbHidTask.setSuspendFind(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
                } catch (UnsupportedLookAndFeelException ex) {
                    ex.printStackTrace();
                }
                ApplicationStatus.setIsDeveloper(true);
                JFileChooser fc = new JFileChooser();
                JFrame jf = new JFrame();
                jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                jf.setIconImage(JUtil.getImage(LRes.getString("ACT_UPGRADE_FIRMWARE.IMAGE")));
                JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, true);
                log.debug("END");
                System.exit(0);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel jPanel;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
    private int returnStatus = RET_CANCEL;
}
