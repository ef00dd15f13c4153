/*
 * Lets the user probe connection lines for attached devices and pick one of the devices found for
 * configuration. The search buttons run startSearch on a worker thread. The first two buttons
 * normally probe every known line: one stops at the first port that answers and the other goes on
 * through all ports. The third button probes one line chosen in a dialog. Devices that are found
 * go through addDevice into the device list and the tested-connection log. The selection, a
 * double-click or Enter then feeds the configure action, which passes the device to
 * WelcomeDeviceList, switches the frame content to 2 and clears both lists.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif_lite.component.Factory;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.ShortComboRender;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

public class JAutodetection extends JWelcomeAbstract {

    /**
     * Holds DeviceId objects, which the renderer set in the constructor draws.
     */
    private DefaultListModel jListDeviceModel                   = new DefaultListModel();
    private JList jListDevice                                   = new JList(jListDeviceModel);
    /**
     * Log of probed lines: "* line" while a line is being probed, then one ">> line" entry for
     * each device found on it.
     */
    private DefaultListModel jListConnectionTestedModel         = new DefaultListModel();
    private JList jListConnection                               = new JList(jListConnectionTestedModel);
    /**
     * Mirrors the devices added to jListDeviceModel; the finally block of startSearch reads its
     * size to decide whether to warn that nothing was found.
     */
    private List<DeviceId> deviceIdFoundList                    = new ArrayList<DeviceId>();
    /**
     * Set by the search buttons before each run: false stops the run after the first port that
     * returns devices, and true keeps probing the remaining ports.
     */
    private boolean searchAll                                   = false;
    /**
     * One-shot line for the next search: startSearch probes only this line when it is set and then
     * resets it to null, so the run after that probes all lines again.
     */
    private String connectionLineSingol                         = null;
    /**
     * Last choice from the connection dialog, kept to pre-fill the dialog the next time it opens;
     * null when "*" was chosen.
     */
    private String connectionLineSingolSelected                 = null;
    private volatile boolean onConfigure                        = false;
    
    public final LResAction ACT_CONFIGURE_DEVICE_AUTODETECTION    = new LResAction("ACT_CONFIGURE_DEVICE") {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing happens until a device is selected. The onConfigure flag stops a second
            // click from starting another worker while one is still running. The flag is checked
            // and set on the calling thread, and it is reset in finally so an error during
            // configuration does not block later clicks. The flag is volatile, as the worker resets it.
            if (deviceId == null) {
                return;
            }
            if (onConfigure) {
                return;
            }
            onConfigure = true;
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    try {
                        if (deviceId != null) {
                            WelcomeDeviceList.get().setDeviceId(deviceId);
                            // Content is switched on the worker thread, while the lists are
                            // cleared afterwards on the event thread, where Swing models are meant
                            // to be changed.
                            jf.setContent(2);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    clearList();
                                }
                            });
                        }
                    } finally {
                        onConfigure = false;
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    public final LResAction ACT_CONFIGURE_DEVICE_DX_AUTODETECTION = new LResAction("ACT_CONFIGURE_DEVICE_DX") {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // The right-hand variant has the same behaviour, including the onConfigure guard.
            ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(e);
        }
    };
    
    public JAutodetection(JFrameMain frame) {
        jf = frame;
        initComponents();
        JPanel p = getMainPanel(true, LRes.getString("ACT_AUTODETECTION.LABEL"));
        add(p);
        jListDeviceActions();
        jListDevice.setCellRenderer(new ShortComboRender(28));
        // Pre-fills the list with the device already selected elsewhere and with its siblings;
        // addDevice drops any sibling that is offline, and an offline selected device skips the
        // whole block.
        DeviceId selectedDevice = WelcomeDeviceList.get().getDeviceIdSelected();
        if (selectedDevice != null && !selectedDevice.isOffline()) {
            addDevice(selectedDevice);
            for (Iterator iterator = selectedDevice.getDeviceIdSiblings().iterator(); iterator.hasNext();) {
                DeviceId device = (DeviceId)iterator.next();
                addDevice(device);
            }
        }
    }
    
    private void addDevices(List devices) {
        for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
            DeviceId device = (DeviceId)iterator.next();
            addDevice(device);
        }
    }
    
    /**
     * Ignores null or offline devices. Each accepted device is passed to setDeviceId, so after a
     * batch the last device added is the one most recently set. Its line is logged with a ">> "
     * prefix, and both lists scroll to their new last row.
     */
    private void addDevice(DeviceId device) {
        if (device == null || device.isOffline()) {
            return;
        }
        setDeviceId(device);
        deviceIdFoundList.add(device);
        jListDeviceModel.addElement(device);
        jListDevice.ensureIndexIsVisible(jListDeviceModel.getSize() - 1);
        jListConnectionTestedModel.addElement(">> " + device.getConnectionLine());
        jListConnection.ensureIndexIsVisible(jListConnectionTestedModel.getSize() - 1);
    }
    
    /**
     * Resets the current device to null and empties both list models and the found list, keeping
     * the three in step; callers run it on the event thread.
     */
    private void clearList() {
        setDeviceId(null);
        jListDeviceModel.clear();
        jListConnectionTestedModel.clear();
        deviceIdFoundList.clear();
    }
    
    @Override
    protected JButton getJButtonConfigure() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_AUTODETECTION);
    }
    
    @Override
    protected JButton getJButtonConfigureDX() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_DX_AUTODETECTION);
    }
    
    private void jListDeviceActions() {
        jListDevice.addListSelectionListener(new ListSelectionListener() {

            // Skips intermediate events while a mouse selection is still changing, so deviceId is
            // updated only once the selection settles; with nothing selected getSelectedValue
            // gives null.
            public void valueChanged(ListSelectionEvent e) {
                boolean adjust = e.getValueIsAdjusting();
                if (adjust) {
                    return;
                } else {
                    deviceId = (DeviceId)jListDevice.getSelectedValue();
                    setDeviceId(deviceId);
                }
            }
        });
        jListDevice.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // Acts only when exactly one device is selected; a double-click selects it and
                // runs the configure action with a null event, which that action never reads.
                Object[] deviceIds = jListDevice.getSelectedValues();
                if (deviceIds.length != 1) {
                    return;
                }
                if (mouseEvent.getClickCount() == 2) {
                    mouseEvent.consume();
                    setDeviceId((DeviceId)deviceIds[0]);
                    ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
                }
            }
        });
        jListDevice.addKeyListener(new KeyAdapter() {
            
            @Override
            public void keyReleased(KeyEvent keyEvent) {
                // Same rule as the double-click: Enter with exactly one selected device starts
                // configuration.
                Object[] deviceIds = jListDevice.getSelectedValues();
                if (deviceIds.length != 1) {
                    return;
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                    keyEvent.consume();
                    setDeviceId((DeviceId)deviceIds[0]);
                    ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
                }
            }
        });
    }
    
    /**
     * Runs the probe on a worker thread. The list is emptied first, so a run replaces the previous
     * results instead of adding to them. The lists change on the event thread, and the worker waits
     * for each change.
     */
    private void startSearch() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                JmProgressMonitor monitor = null;
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            clearList();
                        }
                    });
                    // The monitor's stop flag is polled only after each probe, so a cancel takes
                    // effect once the current line has been searched.
                    monitor = ProgressUtil.createModalProgressMonitor(jf, true, false);
                    // The numbering counts only lines that are actually probed. Example: lines A
                    // and B on COM1 and C on COM2, search all: A answers, so B is skipped and C is
                    // shown as "2: C".
                    int i = 1;
                    List comUsed = new ArrayList();
                    List lines = null;
                    if (connectionLineSingol == null) {
                        lines = ConnectionLine.getConnectionLines();
                    } else {
                        lines = new ArrayList();
                        lines.add(connectionLineSingol);
                    }
                    // Cleared here, before probing starts, so a single-line request applies to
                    // this run only.
                    connectionLineSingol = null;
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            jListConnectionTestedModel.clear();
                        }
                    });
                    boolean stop = false;
                    for (Iterator iterator = lines.iterator(); iterator.hasNext() && !stop;) {
                        String connectionLine = (String)iterator.next();
                        String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
                        // only one device search per port
                        if (comUsed.contains(com)) {
                            continue;
                        }
                        monitor.setCurrent(i++ + ": " + connectionLine);
                        // The "* " entry marks the line under test. It is removed if the line
                        // returns devices, leaving only their ">> " entries, and it stays in the
                        // log if the line returned none.
                        final String line = "* " + connectionLine;
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                jListConnectionTestedModel.addElement(line);
                                jListConnection.ensureIndexIsVisible(jListConnectionTestedModel.getSize() - 1);
                            }
                        });
                        // A blocking probe that runs on the worker thread, away from the event
                        // thread, so the window keeps repainting while a line is searched.
                        final List listDeviceId = Connection.searchDevice(connectionLine);
                        if (listDeviceId.size() > 0) {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    jListConnectionTestedModel.removeElement(line);
                                    addDevices(listDeviceId);
                                }
                            });
                            // The port is marked only after a hit, so a port whose first line
                            // found nothing can still be tried with its other lines.
                            comUsed.add(com);
                            if (!searchAll) {
                                stop = true;
                            }
                        }
                        if (monitor.isStopped()) {
                            stop = true;
                        }
                    }
                } catch (Exception x) {
                    // Any failure, including an interrupted invokeAndWait, ends the run; the
                    // finally block still stops the monitor and warns when no device has been
                    // added.
                    x.printStackTrace();
                    return null;
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    if (deviceIdFoundList.size() == 0) {
                        JOptionPane.showMessageDialog(jf, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"),
                                                      jf.getTitle(), JOptionPane.WARNING_MESSAGE);
                    }
                }
                return null;
            }
        };
        worker.start();
    }
    
    @Override
    protected JPanel getActionPanel() {
        // Columns: a 90px indent, the device list, a 1px gap, the search buttons, a 20px gap and
        // the connection log; only the even columns get components.
        FormLayout layout = new FormLayout("90px, 220px, 1px, 200px, 20px, 200px", "top:p");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        CellConstraints cc = new CellConstraints();
        builder.add(getJPanelDeviceFoundList(), cc.xy(2, 1));
        builder.add(getSearchPanel(), cc.xy(4, 1));
        builder.add(getJPanelConnectionList(), cc.xy(6, 1));
        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
    }
    
    private JComponent getSearchPanel() {
        FormLayout layout = new FormLayout("left:200px");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        JButton jb = getJButtonH(new LResAction("ACT_SEARCH_FIRST") {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both search buttons clear HHRSerial's port list before searching; the
                // connection-dialog path does not.
                searchAll = false;
                HHRSerial.clearPortList();
                startSearch();
            }
        });
        builder.append(jb);
        
        jb = getJButtonH(new LResAction("ACT_SEARCH_ALL") {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                searchAll = true;
                HHRSerial.clearPortList();
                startSearch();
            }
        });
        builder.append(jb);
        
        JButton jbSearchConnection = getJButtonH(new LResAction("ACT_SEARCH_CONNECTION") {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JSelectConnectionDialog cd = new JSelectConnectionDialog(jf, true);
                cd.setConnectionLine(connectionLineSingolSelected);
                JUtil.locateOnScreenCenter(cd);
                cd.setVisible(true);
                // The choice is stored whatever the dialog returns, so after a cancel a later
                // First or All search still probes only the chosen line.
                connectionLineSingolSelected = cd.getConnectionLine();
                // "*" means no specific connection line
                if (connectionLineSingolSelected.equals("*")) {
                    connectionLineSingolSelected = null;
                }
                connectionLineSingol = connectionLineSingolSelected;
                if (cd.getReturnStatus() == 1) {
                    startSearch();
                }
            }
        });
        setLF(jbSearchConnection);
        builder.append(jbSearchConnection);
        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
    }
    
    private JPanel getJPanelDeviceFoundList() {
        JPanel jp = new JPanel(new BorderLayout());
        setLF(jp);
        setLF(jListDevice);
        JLabel jl = new JLabel(LRes.getString("DEVICES_FOUND_LABEL"));
        setLF(jl);
        jl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JScrollPane sp = Factory.createStrippedScrollPane(jListDevice);
        setLF(sp);
        setLF(sp.getViewport());
        setLF((JComponent)jListDevice.getCellRenderer());
        jp.add(jl, BorderLayout.NORTH);
        jp.add(sp, BorderLayout.CENTER);
        return jp;
    }
    
    private JPanel getJPanelConnectionList() {
        JPanel jp = new JPanel(new BorderLayout());
        setLF(jp);
        setLF(jListConnection);
        JLabel jl = new JLabel(LRes.getString("CONNECTION_TESTED_LABEL"));
        setLF(jl);
        jl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JScrollPane sp = Factory.createStrippedScrollPane(jListConnection);
        setLF(sp);
        setLF(sp.getViewport());
        setLF((JComponent)jListDevice.getCellRenderer());
        jp.add(jl, BorderLayout.NORTH);
        jp.add(sp, BorderLayout.CENTER);
        return jp;
    }
    
    private void initComponents() {
    }
    
    // extends the list selection while dragging the mouse
    class dragSelectionListener extends MouseInputAdapter {
        
        /**
         * Point of the last press, kept until release; drags never update it, so every drag range
         * is anchored at the pressed row.
         */
        Point lastPoint = null;
        
        @Override
        public void mousePressed(MouseEvent e) {
            lastPoint = e.getPoint();
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
            lastPoint = null;
        }
        
        @Override
        public void mouseMoved(MouseEvent e) {
            // Hovering selects the single row under the pointer; locationToIndex gives -1 for an
            // empty list, and then nothing is selected.
            JList list = (JList)e.getSource();
            int row = list.locationToIndex(e.getPoint());
            if (row != -1) {
                list.setSelectionInterval(row, row);
            }
        }
        
        @Override
        public void mouseDragged(MouseEvent e) {
            JList list = (JList)e.getSource();
            // Drags are ignored when no press was recorded, when another listener consumed the
            // event, for buttons other than the left one, or with Shift held.
            if (lastPoint == null || e.isConsumed() || !SwingUtilities.isLeftMouseButton(e) || e.isShiftDown()) {
                return;
            }
            int row = list.locationToIndex(e.getPoint());
            if (row != -1) {
                int leadIndex = list.locationToIndex(lastPoint);
                if (row != leadIndex) {
                    Rectangle cellBounds = list.getCellBounds(row, row);
                    if (cellBounds != null) {
                        list.scrollRectToVisible(cellBounds);
                        int anchorIndex = leadIndex;
                        // Without Ctrl, the selection becomes the range from the pressed row to
                        // the current one: pressing row 2 and dragging to row 5 selects rows 2 to
                        // 5. With Ctrl, that range is added if the pressed row was selected and
                        // removed otherwise.
                        if (e.isControlDown()) {
                            if (list.isSelectedIndex(anchorIndex)) {
                                list.removeSelectionInterval(anchorIndex, leadIndex);
                                list.addSelectionInterval(anchorIndex, row);
                            } else {
                                list.addSelectionInterval(anchorIndex, leadIndex);
                                list.removeSelectionInterval(anchorIndex, row);
                            }
                        } else {
                            list.setSelectionInterval(leadIndex, row);
                        }
                    }
                }
            }
        }
    }
}
