/*
 * Builds the internal frame for editing one device. A left tab pane offers an expert page tree
 * and, when the configuration defines a basic root page, a basic tree. The editor area on the
 * right always shows the tabbed page editor of the active tree. Below it sits a tabbed window with
 * help, an optional terminal, and two parameter panels. Device status-change events retitle the
 * frame and rebuild the terminal tab. Page selections in either tree move the help viewer to that
 * page's help ID. Switching trees stores the choice as expert mode in the application preferences.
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.help.JHelpNavigator;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

public class JEditorDevice extends SimpleInternalFrame {
	private DeviceManager deviceManager;

	private JTabbedPane jTabbedPanelSelectionPage;
	private PageManager pageManager;
	private JPageSelection jPageSelection;
	private PageManager basePageManager;
	private JPageSelection jBasePageSelection;
	private Color color = ARes.getColor("UIColor_Tree.background");
	private JHelpContentViewer viewer1 = null;

	public JEditorDevice(DeviceManager _deviceManager) {
		super("");
		deviceManager = _deviceManager;
		setTitleAndIcon();
		// Keeps the title and icon in step with the connection status; the listener stays
		// registered for the frame's lifetime.
		deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
				new PropertyChangeListener() {
					public void propertyChange(
							PropertyChangeEvent propertyChangeEvent) {
						setTitleAndIcon();
					}
				});
		final JPanel panelEditor = new JPanel(new BorderLayout());
		jTabbedPanelSelectionPage = new CloseableTabbedPane();
		// The expert tree, rooted at the configuration's root page, is always present.
		pageManager = deviceManager.getPageManager(deviceManager.getConf().rootPage);
		jPageSelection = new JPageSelection(pageManager);
		// The basic tab is added before the expert tab, so it comes first whenever it exists.
		if (deviceManager.getConf().rootBasicPage != null) {
			basePageManager = deviceManager.getPageManager(deviceManager.getConf().rootBasicPage);
			jBasePageSelection = new JPageSelection(basePageManager);
			jTabbedPanelSelectionPage.addTab(LRes.getString("BASIC_SELECTION_LABEL"), JUtil.getIcon(""), jBasePageSelection);
		}
		jTabbedPanelSelectionPage.addTab(LRes.getString("EXPERT_SELECTION_LABEL"), JUtil.getIcon(""), jPageSelection);
		if (deviceManager.getConf().rootBasicPage != null) {
			// A preference of "0", which is also the default when none is stored, opens on the
			// basic tree; any other value opens on expert.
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
		// This listener is registered after the initial selection, so the startup choice does not
		// rewrite the preference.
		jTabbedPanelSelectionPage.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent evt) {
				// The cast holds because every tab in this pane is a JPageSelection.
				JPageSelection selection = (JPageSelection) jTabbedPanelSelectionPage
						.getSelectedComponent();
				panelEditor.removeAll();
				panelEditor.add(selection.getJTabbedPaneEditor(), BorderLayout.CENTER);
				panelEditor.updateUI();
				panelEditor.repaint();
				// Expert stores "1" and basic stores "0", matching the check made in the
				// constructor.
				String expert = (selection == jPageSelection) ? "1" : "0";
				AppPreference.get().setProperty(AppPreference.EXPERT_MODE, expert);
			}
		});
		Component jLeftScrollPane = Factory.createStrippedScrollPane(jTabbedPanelSelectionPage);
		// This must run after the selection tabs exist and one is selected, because initHelp reads
		// the selected JPageSelection.
		JComponent tabbedWindow = makeTabWindow();
		final JSplitPane spEditorTabWindow = Factory.createStrippedSplitPane(JSplitPane.VERTICAL_SPLIT,
				panelEditor, tabbedWindow, 0.9);
		final JSplitPane spTreeSelection = Factory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				jLeftScrollPane, spEditorTabWindow, 0.5);
		spEditorTabWindow.setOneTouchExpandable(false);
		spEditorTabWindow.setDividerSize(2);
		spTreeSelection.setOneTouchExpandable(false);
		spTreeSelection.setDividerSize(2);
		// Places the horizontal divider at 35% of the split pane's preferred width, not its
		// current width.
		setDividerLocation(spTreeSelection, 0.35);
		setContent(spTreeSelection);
		setToolBar(JEditorDeviceAction.getDeviceToolBar(deviceManager));
		spEditorTabWindow.resetToPreferredSizes();
	}

	private void setDividerLocationH(JSplitPane jSplitPane, double val) {
		Window window = ActiveWindowTracker.findActiveWindow();
		int dividerLocation = (int) (window.getHeight() * val);
		jSplitPane.setDividerLocation(dividerLocation);
	}

	private void setDividerLocation(JSplitPane jSplitPane, double val) {
		// Example: a preferred width of 1000 with val 0.35 gives a divider at 350 pixels; the cast
		// truncates fractions.
		int dividerLocation = (int) (jSplitPane.getPreferredSize().width * val);
		jSplitPane.setDividerLocation(dividerLocation);
	}

	/**
	 * The title is the device name and connection. When a read/write XML is set, " - " and its
	 * base file name are appended, so "/conf/dev.xml" yields "Name - dev.xml".
	 */
	private void setTitleAndIcon() {
		String title = deviceManager.getDevice().getNameAndConn();
		String fileRW = deviceManager.getDeviceId().getXmlRW();
		if (fileRW != null) {
			String file = (new File(deviceManager.getDeviceId().getXmlRW()))
					.getName();
			setTitle(title + " - " + file);
		} else {
			setTitle(title);
		}
		setFrameIcon(getDeviceIcon());
	}


	/**
	 * Assumes a tab is selected; with none selected, getSelectedComponent returns null and the
	 * next call throws.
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
	 * An offline device gets the plain device icon; otherwise the connected icon is used.
	 */
	private Icon getDeviceIcon() {
		Icon icon = null;
		if (deviceManager.isOffline()) {
			icon = JUtil.getIcon("device.gif");
		} else if (deviceManager.isOffline()) {
			icon = JUtil.getIcon("device_connected_close.gif");
		} else {
			icon = JUtil.getIcon("device_connected.gif");
		}
		return icon;
	}

	/**
	 * Tabs are added in order: help, terminal if applicable, parameters to write, then parameters
	 * not at default. Every status change re-runs addTerminal, which removes the terminal tab and
	 * appends a new one. After a reconnect the terminal therefore moves to the last position.
	 */
	private JComponent makeTabWindow() {
		final JTabbedPane jTabbedPaneWindow = new CloseableTabbedPane();
		initHelp(jTabbedPaneWindow);
		addTerminal(jTabbedPaneWindow);
		deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
				new PropertyChangeListener() {
					public void propertyChange(
							PropertyChangeEvent propertyChangeEvent) {
						addTerminal(jTabbedPaneWindow);
					}
				});
		JPanelParameterToWrite jpWrite = new JPanelParameterToWrite(deviceManager);
		jTabbedPaneWindow.addTab(LRes.getString("PARAM_TO_WRITE_PANEL_LABEL"), JUtil.getIcon("tabel.gif"), jpWrite);
		JPanelParameterNotDefault jpND =new JPanelParameterNotDefault(deviceManager);
		jTabbedPaneWindow.addTab(LRes.getString("PARAM_NOT_DEFAULT_PANEL_LABEL"), JUtil.getIcon("tabel.gif"), jpND);		
		JPanel jp = new JPanel(new BorderLayout());
		jp.add(jTabbedPaneWindow, BorderLayout.CENTER);
		return jp;
	}

	/**
	 * Loads the help set named by the device id. If any step throws, a white placeholder tab with
	 * a not-found label is added instead of the viewer. viewer1 can still be set if the exception
	 * comes after its creation.
	 */
	private void initHelp(final JTabbedPane jTabbedPaneWindow) {
		try {
			String help = deviceManager.getDeviceId().getHelp();
			HelpSet hs = JUtil.getHelpSet(help);
			viewer1 = new JHelpContentViewer(hs);

			JHelpNavigator xnav = (JHelpNavigator) hs.getNavigatorView("TOC")
					.createNavigator(viewer1.getModel());
			// Shared by both page managers; shows help for the newly selected page and ignores
			// null new values.
			PropertyChangeListener pageListener = 	new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					Page page = (Page) evt.getNewValue();
					if (page != null)
						viewPageHelp(page);
				}
			};
			pageManager.addPropertyChangeListener(pageListener);
			if (basePageManager != null)
				basePageManager.addPropertyChangeListener(pageListener);
			JPageSelection selection = (JPageSelection) jTabbedPanelSelectionPage
					.getSelectedComponent();
			// The initial help page follows the page already selected in whichever tree is active.
			viewPageHelp(selection.getPageManager().getPageSelected());
			jTabbedPaneWindow.addTab(LRes.getString("DEVICE_HELP_LABEL"), JUtil.getIcon("help.gif"), viewer1);
			// Switching trees shows help for the page selected in the newly chosen tree.
			jTabbedPanelSelectionPage.addChangeListener(new ChangeListener() {public void stateChanged(ChangeEvent evt) {
					JPageSelection selection = (JPageSelection) jTabbedPanelSelectionPage
							.getSelectedComponent();
					viewPageHelp(selection.getPageManager().getPageSelected());
				}
			});
			viewer1.setPreferredSize(new Dimension(200, 20));
		} catch (Exception ex) {
			JPanel jp = new JPanel();
			JLabel jl = new JLabel(LRes.getString("DEVICE_HELP_NOT_FOUND_LABEL"));
			jp.add(jl);
			jl.setBackground(Color.white);
			jp.setBackground(Color.white);
			jTabbedPaneWindow.addTab(LRes.getString("DEVICE_HELP_LABEL"), JUtil.getIcon("help.gif"), jp);
		}
	}

	private void viewPageHelp(Page page) {
		// Does nothing until the viewer exists. Blank help IDs are skipped, and IDs unknown to the
		// help set are swallowed, so the previous help page stays visible.
		if (page != null && viewer1 != null) {
			System.out.println("page: " + page.getName() + ", " + page.getHelpId());
			String helpId = page.getHelpId();
			if (StringUtils.isNotBlank(helpId)) {
				try {
					viewer1.setCurrentID(helpId);
				} catch (BadIDException ex) {
				}
			}
		}
	}

	private JPanelTerminalDevice jSerialTerminal = null;

	/**
	 * Devices with a 2D terminal get no terminal tab here. Otherwise any earlier terminal tab is
	 * removed first, so repeated calls leave at most one. A new tab is added only while the device
	 * is online. If construction fails with an IOException, the trace is printed and no tab is
	 * added.
	 */
	private void addTerminal(JTabbedPane jTabbedPaneWindow) {
		if (deviceManager.terminal2D()) {
			return;
		}
		if (jSerialTerminal != null)
			jTabbedPaneWindow.remove(jSerialTerminal);
		if (deviceManager.getDevice().isOffline()) {
			return;
		}
		try {
			jSerialTerminal = new JPanelTerminalDevice(deviceManager);
			jTabbedPaneWindow.addTab(LRes.getString("TERMINAL_PANEL_LABEL"), JUtil.getIcon("terminal.gif"), jSerialTerminal);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	/**
	 * Closes without asking when the manager reports it is ok. Otherwise it asks for confirmation,
	 * naming the device, and returns true only for OK; Cancel or dismissing the dialog keeps the
	 * frame open.
	 */
	public boolean okToClose() {
		boolean okToClose = deviceManager.isOkToClose();
		if (okToClose)
			return true;
		Object[] arguments = { deviceManager.getDevice().getNameAndConn() };
		String text = MessageFormat.format(LRes.getString("CLOSE_CONFIGURE_DEVICE_LABEL"), arguments);
		int option = JOptionPane.showConfirmDialog(JUtil.getParent(), text, ARes.getApplicationName(),
				JOptionPane.OK_CANCEL_OPTION);
		boolean ret = (option == JOptionPane.OK_OPTION);
		return ret;
	}

}
