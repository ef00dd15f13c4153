/*
 * Renders one configuration page as a panel. The panel is either a custom class named by the page
 * and loaded by reflection, or a standard layout with message buttons on top and a form of
 * parameter editors with Read and Write buttons. Message buttons and the save action run device
 * work on a SwingWorker behind a modal progress monitor. They ask the user first when the
 * operation changes the connection and offer to reconnect afterwards; the read action runs the
 * same way but with no such question. A shared tip label above the form shows the context text of
 * the parameter last focused or hovered.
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

@SuppressWarnings("serial")
public class JPage extends JPanel {

    private DeviceManager deviceManager;

    private Page vspage;

    /**
     * Collects the message actions and, for standard pages, the read and save actions.
     */
    private List actionList = new ArrayList();

    public JPage(final Page _vspage, final DeviceManager _deviceManager) {
        this.vspage = _vspage;
        this.deviceManager = _deviceManager;

        // Sets BorderLayout, which the NORTH and CENTER additions below depend on.
        initComponents();
        this.setBorder(BorderFactory.createEmptyBorder());

        boolean custom = false;

        // The page's panel value is a simple class name inside it.smart.swing.specialpanel. The
        // class needs a no-argument constructor and must implement JCustomPanelInterface and be a
        // JComponent. Any failure prints the trace and falls back to the standard layout.
        String customPanel = _vspage.getPanel();
        if (StringUtils.isNotBlank(customPanel)) {
            try {
                String className = "it.smart.swing.specialpanel." + customPanel;
                Class jCustomPanelClass = Class.forName(className);
                JCustomPanelInterface jcp = (JCustomPanelInterface) jCustomPanelClass.newInstance();
                // The custom panel receives this page before it is added, so it can reach the page
                // and the device manager.
                jcp.setJPage(this);
                this.add((JComponent) jcp, BorderLayout.CENTER);
                custom = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!custom) {
            if (vspage.pageMessages.size() > 0) {
                Component messagePanel = buildMessagePanel();
                this.add(messagePanel, BorderLayout.NORTH);
            }

            if (vspage.isEditPage()) {
                Component editPanel = buildEditPanel();
                this.add(editPanel, BorderLayout.CENTER);
            }

            // ACT_READ_PAGE and ACT_SAVE_PAGE are field initializers, so they already exist when
            // the constructor body runs.
            actionList.add(ACT_READ_PAGE);
            actionList.add(ACT_SAVE_PAGE);
            // Save stays disabled while offline; the listener re-checks this on every status
            // change.
            ACT_SAVE_PAGE.setEnabled(!_deviceManager.isOffline());
            _deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    ACT_SAVE_PAGE.setEnabled(!_deviceManager.isOffline());
                }
            });
        }

    }

    public Page getPage() {
        return vspage;
    }


    public Component buildMessagePanel() {
        // Uses two columns; an empty label takes the first cell before the message buttons are
        // appended.
        FormLayout layout = new FormLayout("left:p, left:p");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        if (vspage.pageMessages.size() > 0) {
            builder.append("");
            for (Iterator it = vspage.pageMessages.iterator(); it.hasNext(); ) {
                final Message message = (Message) it.next();
                // Null entries in the message list are skipped rather than given a button.
                if (message == null) continue;
                AbstractAction messageA = new AbstractAction(message.getContext(), JUtil.getIcon("run.gif")) {
                    public void actionPerformed(final ActionEvent e) {

                        // Runs the message on a worker thread so the progress monitor can show
                        // meanwhile.
                        SwingWorker worker = new SwingWorker() {
                            public Object construct() {

                                // When executing the message changes the connection, the user must
                                // confirm first; refusing returns without executing.
                                boolean connChange = getDeviceManager().isConnectionChangeOnMessage(message);
                                if (connChange) {
                                    boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                                    if (!isOkToWrite) return null;
                                }

                                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(JPage.this);
                                monitor.setCurrent(LRes.getString("EXECUTING_LABEL") + " " + message.getContext());

                                try {
                                    getDeviceManager().execMessage(message);
                                    if (connChange) {
                                        // The monitor is stopped before the reconnect question so
                                        // the modal progress window is gone. The finally call also
                                        // stops it on every path, including after an exception.
                                        ProgressUtil.stopMonitor(monitor);
                                        if (JDeviceCommon.reconnectQuestion())
                                            JDeviceCommon.connectAction(e);
                                    }
                                } catch (Exception x) {
                                    ProgressUtil.stopMonitor(monitor);
                                    JException.showException(x);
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
                // Sets the text explicitly so the toolbar-style button shows the message context
                // beside its icon.
                jbMessage.setText(message.getContext());
                actionList.add(messageA);
                builder.append(jbMessage);
            }
        }

        JPanel jp = builder.getPanel();
        return jp;
    }

    public Component buildEditPanel() {
        JLabel labelTip = getLabelTip();

        // Labels are right-aligned, then a 3dlu gap, then editors at least 600 pixels wide, or
        // their preferred width if larger.
        FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;600px)");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();

        // Add separators and parameter editors
        List list = vspage.getContents();
        // Contents mix String entries, which become section separators unless blank, and
        // SimpleParameter entries, which become a label and an editor; any other type is skipped.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Object elem = it.next();
            if (elem instanceof String) {
                String label = (String) elem;
                if (label.trim().length() > 0)
                    builder.appendSeparator(label);
            } else if (elem instanceof SimpleParameter) {
                SimpleParameter param = (SimpleParameter) elem;
                String textLang = param.getNameLangEditor();
                JLabel label = new JLabel(textLang);
                JComponent editor = ParamEditorFactory.getEditor(param);
                // Editors carrying the "ADV" client property span all three columns without their
                // label. The label is still bound to the tip below but never shown.
                if (editor.getClientProperty("ADV") == null) {
                    builder.append(label);
                    builder.append(editor);
                } else {
                    builder.append(editor, 3);
                }
                bindingLabelTip(labelTip, label, param);
                bindingLabelTip(labelTip, editor, param);
            }
        }

        JButton jbRead = JUtil.getJButton(ACT_READ_PAGE);

        JButton jbWrite = JUtil.getJButton(ACT_SAVE_PAGE);
        // Write comes before Read in the centered bar. The 20-pixel top and bottom padding
        // separates the bar from the form.
        JButton[] jbs = {jbWrite, jbRead};
        JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(jbs);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 1, 20, 1));

        JPanel editPanel = new JPanel(new BorderLayout());
        editPanel.add(getPanelLabelTip(labelTip), BorderLayout.NORTH);
        // Only the form scrolls; the tip label and the buttons stay fixed.
        editPanel.add(Factory.createStrippedScrollPane(builder.getPanel()), BorderLayout.CENTER);
        editPanel.add(buttonPanel, BorderLayout.SOUTH);

        return editPanel;

    }


    public JPanel getPanelLabelTip(JLabel labelTip) {
        FormLayout layout = new FormLayout("right:pref, 3dlu, p:grow, 1dlu, p, 1dlu, p");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        // Only the first column is filled; the remaining columns stay empty.
        builder.append(labelTip);
        return builder.getPanel();
    }

    private static Font fontTip = new Font("MS Sans Serif", Font.BOLD, 12);
    private static Color colorTip = new Color(8, 84, 152);

    public static JLabel getLabelTip() {
        JLabel jLabel1 = new JLabel();
        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel1.setFont(fontTip);
        jLabel1.setForeground(colorTip);
        jLabel1.setIcon(JUtil.getIcon("info.gif"));
        // Starts with a single space so the label keeps a text line's height before any tip
        // arrives.
        jLabel1.setText(" ");

        return jLabel1;
    }

    /**
     * Both focus and mouse entry show the parameter's context. Nothing clears it, so the last tip
     * stays until another bound component replaces it.
     */
    public static void bindingLabelTip(final JLabel labelTip, JComponent component, final SimpleParameter param) {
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

    private JPanel jPanel1;

    private void initComponents() {
        jPanel1 = new JPanel();
        setLayout(new BorderLayout());

    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * When the writeSinglePage setting is false, Save delegates to the device-wide save-all action
     * and writes nothing itself. Otherwise it writes only this page, with the same confirm,
     * monitor and reconnect steps as the message buttons, using isConnectionChange for this page.
     */
    public final AbstractAction ACT_SAVE_PAGE = new LResAction("ACT_SAVE_PAGE") {
        public void actionPerformed(final ActionEvent e) {
            boolean writeSinglePage = ARes.getBoolean("writeSinglePage");
            if (!writeSinglePage) {
                JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER.actionPerformed(e);
                return;
            }

            SwingWorker worker = new SwingWorker() {
                public Object construct() {

                    boolean connChange = getDeviceManager().isConnectionChange(vspage);
                    if (connChange) {
                        boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                        if (!isOkToWrite) return null;
                    }

                    // The event source must be a Component, as the form button is, because it
                    // parents the modal monitor.
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("WRITING_ON_DEVICE_LABEL"));

                    try {
                        getDeviceManager().writePage(vspage);
                        if (connChange) {
                            ProgressUtil.stopMonitor(monitor);
                            if (JDeviceCommon.reconnectQuestion())
                                JDeviceCommon.connectAction(e);
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
                    } finally {
                        ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    /**
     * Reads this page's values from the device behind a modal monitor. There is no connection
     * question and no reconnect step.
     */
    public final AbstractAction ACT_READ_PAGE = new LResAction("ACT_READ_PAGE") {
        public void actionPerformed(final ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                    try {
                        getDeviceManager().readPage(vspage);
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
                    } finally {
                        // Stops the monitor on every path, including after the error dialog.
                        ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };
}
