/*
 * Panel for one configuration page of a device. If the page names a custom panel, that class is
 * loaded reflectively from the specialpanel package and handed this JPage. Otherwise a default
 * layout is built: message buttons across the top and a form of labelled parameter editors with
 * read and write buttons. Read, write and message actions run on SwingWorker threads behind a
 * modal progress monitor, and errors are shown through JException. When a write or message would
 * change the connection, the user confirms first and is then offered a reconnect.
 */
package it.smart.swing.editdevice;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif_lite.component.Factory;

import it.smart.hhr.configuration.Message;
import it.smart.hhr.configuration.Page;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.component.JDeviceCommon;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.specialpanel.JCustomPanelInterface;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class JPage extends JPanel {
	private DeviceManager deviceManager;
	private Page vspage;
	private List actionList = new ArrayList();
	public final AbstractAction ACT_SAVE_PAGE = new LResAction("ACT_SAVE_PAGE") {
		// When the writeSinglePage resource is false this delegates to the global save-all action;
		// only when it is true is this page alone written.
		public void actionPerformed(final ActionEvent e) {
			boolean writeSinglePage = ARes.getBoolean("writeSinglePage");
			if (!writeSinglePage) {
				JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER.actionPerformed(e);
				return;
			}
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					final JmProgressMonitor monitor;
                    // The connection check and question come before the monitor is created, so
                    // declining returns with no monitor to stop.
                    boolean connChange = getDeviceManager().isConnectionChange(vspage);
                    if (connChange) {
                        boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                        if (!isOkToWrite)
                            return null;                    	
                    }
					monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
					monitor.setCurrent(LRes.getString("WRITING_ON_DEVICE_LABEL"));
					try {
						getDeviceManager().writePage(vspage);
                        // The monitor is stopped before the reconnect question so the dialog
                        // appears without the progress monitor; finally stops it again.
                        if (connChange){
                            ProgressUtil.stopMonitor(monitor);
                            if (JDeviceCommon.reconnectQuestion())                           
                                JDeviceCommon.connectAction(e);
                        }                       
					} catch (Exception x) {
						
						ProgressUtil.stopMonitor(monitor);
						JException.showException(x);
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

	public final AbstractAction ACT_READ_PAGE = new LResAction("ACT_READ_PAGE") {
		// Reads this page's values from the device. Unlike saving, it asks no connection question.
		public void actionPerformed(final ActionEvent e) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					final JmProgressMonitor monitor;
					monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
					monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
					try {
						getDeviceManager().readPage(vspage);
					} catch (Exception x) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(x);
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

	public JPage(Page _vspage, DeviceManager _deviceManager) {
		vspage = _vspage;
		deviceManager = _deviceManager;
		// initComponents installs the BorderLayout that the NORTH and CENTER additions below
		// depend on.
		initComponents();
		setBorder(BorderFactory.createEmptyBorder());
		boolean custom = false;
		String customPanel = _vspage.getPanel();
		if (StringUtils.isNotBlank(customPanel)) {
			try {
				// Example: a panel value of "Foo" loads it.smart.swing.specialpanel.Foo. The class
				// needs a no-argument constructor and must be both a JCustomPanelInterface and a
				// JComponent. Any failure prints a trace and falls back to the default layout.
				String className = "it.smart.swing.specialpanel." + customPanel;
				Class jCustomPanelClass = Class.forName(className);
				JCustomPanelInterface jcp = (JCustomPanelInterface) jCustomPanelClass
						.newInstance();
				jcp.setJPage(this);
				add((JComponent) jcp, BorderLayout.CENTER);
				custom = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Custom panels get no read/save actions in actionList and no status listener.
		if (!custom) {
			// The message bar appears only for pages with messages and the edit form only for edit
			// pages, so a page may show either, both or neither.
			if (vspage.pageMessages.size() > 0) {
				Component messagePanel = buildMessagePanel();
				add(messagePanel, BorderLayout.NORTH);
			}
			if (vspage.isEditPage()) {
				Component editPanel = buildEditPanel();
				add(editPanel, BorderLayout.CENTER);
			}
			actionList.add(ACT_READ_PAGE);
			actionList.add(ACT_SAVE_PAGE);

			// Save is allowed only while online; the listener re-evaluates this on every device
			// status change.
			ACT_SAVE_PAGE.setEnabled(!deviceManager.isOffline());
			deviceManager.addPropertyChangeListener(
					"PROPERTY_DEVICE_STATUS_CHANGE",
					new PropertyChangeListener() {
						public void propertyChange(
								PropertyChangeEvent propertyChangeEvent) {
							ACT_SAVE_PAGE.setEnabled(!deviceManager
									.isOffline());
						}
					});
		}
	}

	public Page getPage() {
		return vspage;
	}

	/**
	 * Lays out one run button per page message in a two-column form; each button runs its message
	 * on the device.
	 */
	public Component buildMessagePanel() {
		FormLayout layout = new FormLayout("left:p, left:p");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		if (vspage.pageMessages.size() > 0) {
			// This empty label fills the first cell, so buttons start in the second column and
			// continue into new rows.
			builder.append("");
			for (Iterator iterator = vspage.pageMessages.iterator(); iterator
					.hasNext();) {
				final Message message = (Message) iterator.next();
				if (message == null)
					continue;
				// Each message gets its own action, titled by the message context and capturing
				// that message for the worker.
				AbstractAction messageA = new AbstractAction(message
						.getContext(), JUtil.getIcon("run.gif")) {
					public void actionPerformed(final ActionEvent e) {
						SwingWorker worker = new SwingWorker() {
							public Object construct() {
								final JmProgressMonitor monitor;
	                            // Uses the same confirm-then-offer-reconnect flow as the page
	                            // save, but the connection check is made for this message.
	                            boolean connChange = getDeviceManager().isConnectionChangeOnMessage(message);
	                            if (connChange) {
	                                boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
	                                if (!isOkToWrite)
	                                    return null;                    	
	                            }
								// The monitor is parented to this page rather than to the event
								// source.
								monitor = ProgressUtil.createModalProgressMonitor(JPage.this);
								monitor.setCurrent(LRes.getString("EXECUTING_LABEL")
										+ " " + message.getContext());
								try {
									getDeviceManager().execMessage(message);
		                            if (connChange){
		                                ProgressUtil.stopMonitor(monitor);
		                                if (JDeviceCommon.reconnectQuestion())                           
		                                    JDeviceCommon.connectAction(e);
		                            }                       
								} catch (Exception x) {
									ProgressUtil.stopMonitor(monitor);
									JException.showException(x);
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
				JButton jbMessage = LResAction.getJButtonToolBar(messageA);
				jbMessage.setText(message.getContext());
				actionList.add(messageA);
				builder.append(jbMessage);

			}
		}
		JPanel jp = builder.getPanel();
		return jp;
	}

	/**
	 * Page contents mix Strings, which become section separators (blank ones add nothing), and
	 * SimpleParameters; other kinds are skipped. Each parameter gets a label and a
	 * ParamEditorFactory editor, both wired to one shared tip label. The tip sits above a
	 * scrolling form, with centered Write and Read buttons below it.
	 */
	public Component buildEditPanel() {
		JLabel labelTip = getLabelTip();

		FormLayout layout = new FormLayout("right:pref, 3dlu,  left:p");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		for (Iterator iterator = vspage.getContents().iterator(); iterator
				.hasNext();) {
			Object elem = iterator.next();
			if (elem instanceof String) {
				String label = (String) elem;
				if (label.trim().length() > 0)
					builder.appendSeparator(label);
			} else if (elem instanceof SimpleParameter) {
				SimpleParameter param = (SimpleParameter) elem;
				String textLang = param.getNameLangEditor();
				JLabel label = new JLabel(textLang);
				JComponent editor = ParamEditorFactory.getEditor(param);
				builder.append(label);
				builder.append(editor);
				bindingLabelTip(labelTip, label, param);
				bindingLabelTip(labelTip, editor, param);
			}
		}
		JButton jbRead = JUtil.getJButton(ACT_READ_PAGE);
		JButton jbWrite = JUtil.getJButton(ACT_SAVE_PAGE);
		JButton[] jbs = { jbWrite, jbRead };
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(jbs);
		// The empty border leaves 20 pixels above and below the button bar and 1 at the sides.
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 1, 20, 1));
		JPanel editPanel = new JPanel(new BorderLayout());
		editPanel.add(getPanelLabelTip(labelTip), BorderLayout.NORTH);
		editPanel.add(Factory.createStrippedScrollPane(builder.getPanel()), BorderLayout.CENTER);
		editPanel.add(buttonPanel, BorderLayout.SOUTH);
		return editPanel;
	}

	/**
	 * Only the tip label is placed, in the first of the seven declared columns.
	 */
	public JPanel getPanelLabelTip(JLabel labelTip) {
		FormLayout layout = new FormLayout(
				"right:pref, 3dlu, p:grow, 1dlu, p, 1dlu, p");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		builder.append(labelTip);
		return builder.getPanel();
	}

	private static Font fontTip = new Font("MS Sans Serif", Font.BOLD, 12);
	private static Color colorTip = new Color(8, 84, 152);

	/**
	 * Each call builds a new label in the shared tip font and colour, with an info icon and a
	 * single space as its initial text.
	 */
	public static JLabel getLabelTip() {
		JLabel jLabel1;
		jLabel1 = new JLabel();
		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setFont(fontTip);
		jLabel1.setForeground(colorTip);
		jLabel1.setIcon(JUtil.getIcon("info.gif"));
		jLabel1.setText(" ");
		return jLabel1;
	}

	/**
	 * Focus or mouse entry on the component shows the parameter's context in the tip label.
	 * Nothing clears it on exit, so the last shown text remains.
	 */
	public static void bindingLabelTip(final JLabel labelTip,
			JComponent component, final SimpleParameter param) {
		component.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				labelTip.setText(param.getContext());
			}
		});
		component.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				labelTip.setText(param.getContext());
			}
		});
	}

	private javax.swing.JPanel jPanel1;

	private void initComponents() // GEN-BEGIN:initComponents
	{
		jPanel1 = new javax.swing.JPanel();
		setLayout(new java.awt.BorderLayout());
	} // GEN-END:initComponents

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

}
