/*
 * Builds the internal frame that edits one device. A left tab pane switches between an optional
 * basic page tree and an expert page tree. Each JPageSelection supplies its own editor tabs, which
 * are shown on the right above a lower tab pane holding help, a serial terminal and two parameter
 * tables. The frame listens to the device manager's status-change property to refresh its title,
 * icon and terminal tab, and to page-manager events to move the help viewer to the selected page.
 * Switching the left tab swaps the editor, stores the choice as the expert-mode preference and
 * re-syncs the help.
 */
package it.smart.swing.editdevice;

import com.jgoodies.uif_lite.component.Factory;
import com.jgoodies.uif_lite.panel.SimpleInternalFrame;

import it.smart.hhr.configuration.Page;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.PageManager;
import it.smart.swing.component.JPanelParameterNotDefault;
import it.smart.swing.component.JPanelParameterToWrite;
import it.smart.swing.component.closetab.CloseableTabbedPane;
import it.smart.swing.component.terminal.JPanelTerminalDevice;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JUtil;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.PrintUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class JEditorDevice extends SimpleInternalFrame {

    /**
     * The manager every panel in this frame reads from and writes through, and the source of the
     * status-change events the frame listens to.
     */
    private DeviceManager deviceManager;

    /**
     * Left-hand tabs. Several methods cast the selected component to JPageSelection, so only
     * JPageSelection tabs may be added here.
     */
    private JTabbedPane jTabbedPanelSelectionPage;
    /**
     * Expert tree over the configuration's root page; it is always created.
     */
    private PageManager pageManager;
    private JPageSelection jPageSelection;

    /**
     * Basic tree, created only when the configuration defines rootBasicPage and null otherwise, so
     * every use must check it.
     */
    private PageManager basePageManager;
    private JPageSelection jBasePageSelection;

    /**
     * Help viewer. It stays null if loading the help set fails before it is assigned, and
     * viewPageHelp relies on that to skip navigation.
     */
    private JHelpContentViewer viewer1 = null;

    /**
     * Fields are filled in an order later steps depend on: both page managers and the left tab
     * selection must exist before makeTabWindow, because initHelp reads them.
     */
    public JEditorDevice(DeviceManager _deviceManager) {
        super("");

        this.deviceManager = _deviceManager;

        setTitleAndIcon();
        // Keeps the title and icon in step with the device's connection status.
        this.deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                setTitleAndIcon();
            }
        });

        final JPanel panelEditor = new JPanel(new BorderLayout());

        jTabbedPanelSelectionPage = new CloseableTabbedPane();

        pageManager = deviceManager.getPageManager(deviceManager.getConf().rootPage);
        jPageSelection = new JPageSelection(pageManager);

        if (deviceManager.getConf().rootBasicPage != null) {
            basePageManager = deviceManager.getPageManager(deviceManager.getConf().rootBasicPage);
            jBasePageSelection = new JPageSelection(basePageManager);
            // The basic tab is added before the expert tab, so when a basic tree exists it is the
            // first tab.
            jTabbedPanelSelectionPage.addTab(LRes.getString("BASIC_SELECTION_LABEL"), JUtil.getIcon(""), jBasePageSelection);
        }
        jTabbedPanelSelectionPage.addTab(LRes.getString("EXPERT_SELECTION_LABEL"), JUtil.getIcon(""), jPageSelection);

        // A preference of "0" means basic mode; any other value opens the expert tree. Without a
        // basic tree the expert tab is the only tab, and JTabbedPane selects it on its own.
        if (deviceManager.getConf().rootBasicPage != null) {
            String expert = AppPreference.get().getProperty(AppPreference.EXPERT_MODE, "0");
            if (expert.equals("0")) {
                panelEditor.add(jBasePageSelection.getJTabbedPaneEditor(), BorderLayout.CENTER);
                jTabbedPanelSelectionPage.setSelectedComponent(jBasePageSelection);
            } else {
                panelEditor.add(jPageSelection.getJTabbedPaneEditor(), BorderLayout.CENTER);
                jTabbedPanelSelectionPage.setSelectedComponent(jPageSelection);
            }
        } else {
            panelEditor.add(jPageSelection.getJTabbedPaneEditor(), BorderLayout.CENTER);
        }

        // Only one tree's editor tabs are shown at a time. Switching left tabs replaces the centre
        // content and stores the mode, so picking the expert tab writes "1" and the next frame
        // opens in expert mode.
        jTabbedPanelSelectionPage.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                JPageSelection selection = (JPageSelection) jTabbedPanelSelectionPage.getSelectedComponent();
                panelEditor.removeAll();
                panelEditor.add(selection.getJTabbedPaneEditor(), BorderLayout.CENTER);
                panelEditor.updateUI();
                panelEditor.repaint();

                String expert = (selection == jPageSelection) ? "1" : "0";
                AppPreference.get().setProperty(AppPreference.EXPERT_MODE, expert);
            }
        });

        // The left tabs scroll on their own. The right side is a vertical split with the editor
        // above and the tool tab window below.
        Component jLeftScrollPane = Factory.createStrippedScrollPane(jTabbedPanelSelectionPage);
        JComponent tabbedWindow = makeTabWindow();
        JSplitPane spEditorTabWindow = Factory.createStrippedSplitPane(JSplitPane.VERTICAL_SPLIT, panelEditor, tabbedWindow, .90);
        JSplitPane spTreeSelection = Factory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, jLeftScrollPane, spEditorTabWindow, .50);

        spEditorTabWindow.setOneTouchExpandable(false);
        spEditorTabWindow.setDividerSize(2);
        spTreeSelection.setOneTouchExpandable(false);
        spTreeSelection.setDividerSize(2);
        // Puts the divider at 35% of the split's preferred width; for example, a preferred width
        // of 1000 pixels gives 350.
        setDividerLocation(spTreeSelection, .35);

        setContent(spTreeSelection);

        // The toolbar's actions come from JEditorDeviceAction and are bound to this device
        // manager.
        setToolBar(JEditorDeviceAction.getDeviceToolBar(deviceManager));

        spEditorTabWindow.resetToPreferredSizes();
    }

    private void setDividerLocationH(JSplitPane jSplitPane, double val) {
        Window window = ActiveWindowTracker.findActiveWindow();
        int dividerLocation = (int) (window.getHeight() * val);
        jSplitPane.setDividerLocation(dividerLocation);
    }

    private void setDividerLocation(JSplitPane jSplitPane, double val) {
        // Uses the preferred size rather than the current size, because the split has not been
        // laid out yet when the constructor calls this.
        int dividerLocation = (int) (jSplitPane.getPreferredSize().width * val);
        jSplitPane.setDividerLocation(dividerLocation);
    }

    /**
     * The title is the device's name and connection, plus the bare file name of its read/write XML
     * when one is set. For example, a path ending in cfg/dev.xml gives " Name - dev.xml".
     */
    private void setTitleAndIcon() {
        String title = deviceManager.getDevice().getNameAndConn();
        String fileRW = deviceManager.getDeviceId().getXmlRW();
        if (fileRW != null) {
            String file = new File(deviceManager.getDeviceId().getXmlRW()).getName();
            setTitle(" " + title + " - " + file);
        } else {
            setTitle(" " + title);
        }
        setFrameIcon(getDeviceIcon());
    }

    /**
     * Both helpers cast the selected left tab, so they assume it is a JPageSelection.
     */
    private CloseableTabbedPane getJTabbedPaneEditor() {
        JPageSelection jps = (JPageSelection) jTabbedPanelSelectionPage.getSelectedComponent();
        return jps.getJTabbedPaneEditor();
    }

    private JPageSelection getJPageSelection() {
        JPageSelection jps = (JPageSelection) jTabbedPanelSelectionPage.getSelectedComponent();
        return jps;
    }

    /**
     * Chooses the frame icon from the device manager's offline flag.
     */
    private Icon getDeviceIcon() {
        Icon icon = null;
        if (deviceManager.isOffline()) {
            icon = JUtil.getIcon("device.gif");
        } else {
            if (deviceManager.isOffline()) {
                icon = JUtil.getIcon("device_connected_close.gif");
            } else {
                icon = JUtil.getIcon("device_connected.gif");
            }
        }
        return icon;
    }

    /**
     * Lower tabs are added in this order: help, then the terminal when online, then the
     * write-pending and non-default parameter tables. A terminal re-created later goes to the end.
     */
    private JComponent makeTabWindow() {
        final JTabbedPane jTabbedPaneWindow = new CloseableTabbedPane();

        initHelp(jTabbedPaneWindow);

        addTerminal(jTabbedPaneWindow);
        // A second status listener rebuilds the terminal tab, so connecting adds it and going
        // offline removes it.
        deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                addTerminal(jTabbedPaneWindow);
            }
        });

        JPanelParameterToWrite jpWrite = new JPanelParameterToWrite(deviceManager);
        jTabbedPaneWindow.addTab(LRes.getString("PARAM_TO_WRITE_PANEL_LABEL"), JUtil.getIcon("tabel.gif"), jpWrite);

        JPanelParameterNotDefault jpND = new JPanelParameterNotDefault(deviceManager);
        jTabbedPaneWindow.addTab(LRes.getString("PARAM_NOT_DEFAULT_PANEL_LABEL"), JUtil.getIcon("tabel.gif"), jpND);


        JPanel jp = new JPanel(new BorderLayout());
        jp.add(jTabbedPaneWindow, BorderLayout.CENTER);

        return jp;
    }

    /**
     * On any exception the help tab shows a "not found" label instead. Listeners registered before
     * the failure stay in place.
     */
    private void initHelp(final JTabbedPane jTabbedPaneWindow) {
        try {
            String help = deviceManager.getDeviceId().getHelp();
            HelpSet hs = JUtil.getHelpSet(help);
            viewer1 = new JHelpContentViewer(hs);

            JPanel helpPanel = new JPanel(new BorderLayout());

            JToolBar jToolBarHelp = new JToolBar();
            jToolBarHelp.setFloatable(false);
            JButton printButton = JUtil.getJButton(JUtil.getIcon("print.gif"));
            printButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    System.out.println("urL: " + viewer1.getCurrentURL());

                    // The viewer's editor pane sits three container levels down. The loop walks
                    // children, grandchildren and great-grandchildren, casting each level to
                    // JComponent, and prints every JEditorPane it finds.
                    for (Component c : viewer1.getComponents()) {
                        for (Component c1 : ((JComponent) c).getComponents()) {
                            for (Component c2 : ((JComponent) c1).getComponents()) {
                                if (c2 instanceof JEditorPane) {
                                    PrintUtilities.printComponent(c2);
                                }
                            }
                        }
                    }
                }
            });
            jToolBarHelp.add(printButton);

            helpPanel.add(viewer1, BorderLayout.CENTER);
            helpPanel.add(jToolBarHelp, BorderLayout.NORTH);

            PropertyChangeListener pageListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // The event's new value is taken as the newly selected Page; null values are
                    // ignored.
                    Page page = (Page) evt.getNewValue();
                    if (page != null) {
                        viewPageHelp(page);
                    }
                }
            };

            // Both trees share one listener, so selecting a page in either tree moves the help.
            pageManager.addPropertyChangeListener(pageListener);
            if (basePageManager != null) {
                basePageManager.addPropertyChangeListener(pageListener);
            }

            JPageSelection selection = (JPageSelection) jTabbedPanelSelectionPage.getSelectedComponent();
            // Shows help for the page already selected at startup, before any selection event
            // arrives.
            viewPageHelp(selection.getPageManager().getPageSelected());

            jTabbedPaneWindow.addTab(LRes.getString("DEVICE_HELP_LABEL"), JUtil.getIcon("help.gif"), helpPanel);

            // Re-syncs the help with the selected page of the tree just switched to.
            jTabbedPanelSelectionPage.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    JPageSelection selection = (JPageSelection) jTabbedPanelSelectionPage.getSelectedComponent();
                    viewPageHelp(selection.getPageManager().getPageSelected());
                }
            });

        } catch (Exception ex) {

            ex.printStackTrace();
            JPanel jp = new JPanel();
            JLabel jl = new JLabel(LRes.getString("DEVICE_HELP_NOT_FOUND_LABEL"));
            jp.add(jl);
            jl.setBackground(Color.white);
            jp.setBackground(Color.white);
            jTabbedPaneWindow.addTab(LRes.getString("DEVICE_HELP_LABEL"), JUtil.getIcon("help.gif"), jp);
        }
    }

    private void viewPageHelp(Page page) {

        if (page != null) {
            System.out.println("page: " + page.getName() + ", " + page.getHelpId());
        }

        // Navigates only when a page exists, the viewer loaded and the page has a non-blank help
        // ID. An ID the viewer rejects is swallowed, so the current help stays on screen.
        if (page != null && viewer1 != null) {
            String helpId = page.getHelpId();
            if (StringUtils.isNotBlank(helpId)) {
                try {
                    viewer1.setCurrentID(helpId);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The current terminal tab, kept so the next status change can remove it before adding a fresh
     * one.
     */
    private JPanelTerminalDevice jSerialTerminal = null;

    private void addTerminal(JTabbedPane jTabbedPaneWindow) {
        // When terminal2D is true, no terminal tab is ever added here.
        if (deviceManager.terminal2D()) return;

        // Removing the old tab first keeps at most one terminal tab across repeated status events.
        if (jSerialTerminal != null) {
            jTabbedPaneWindow.remove(jSerialTerminal);
        }
        // Offline devices end up with no terminal. If creating the terminal throws IOException, no
        // tab is added and the old one is already gone.
        if (!deviceManager.getDevice().isOffline()) {
            try {
                jSerialTerminal = new JPanelTerminalDevice(deviceManager);
                jTabbedPaneWindow.addTab(LRes.getString("TERMINAL_PANEL_LABEL"), JUtil.getIcon("terminal.gif"), jSerialTerminal);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * Closes at once when the device manager allows it; otherwise it asks the user. Only OK
     * permits closing, because OK_OPTION and YES_OPTION share the value 0. Cancel or dismissing
     * the dialog returns false.
     */
    public boolean okToClose() {
        boolean okToClose = deviceManager.isOkToClose();
        if (okToClose) return true;
        Object[] arguments = {deviceManager.getDevice().getNameAndConn()};
        String text = MessageFormat.format(LRes.getString("CLOSE_CONFIGURE_DEVICE_LABEL"), arguments);
        int option = JOptionPane.showConfirmDialog(JUtil.getParent(), text, ARes.getApplicationName(), JOptionPane.OK_CANCEL_OPTION);
        boolean ret = (option == JOptionPane.YES_OPTION);
        return ret;
    }


}
