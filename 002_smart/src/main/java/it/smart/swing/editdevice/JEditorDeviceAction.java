/*
 * Holds the device editor's toolbar actions as static LResAction instances and keeps their enabled
 * state in step with the selected device. Each action looks up the selected manager from
 * DeviceManagerList when it fires, so the same instances serve whichever editor is active. Long
 * operations run inside a SwingWorker's construct with a progress monitor that is stopped before
 * any dialog opens and again in catch and finally. Static initializers register DeviceManagerList
 * listeners that call the two refresh methods, and getDeviceToolBar assembles the buttons, storing
 * the MUSEO toggle in a static field that MUSEO_PROG and a listener keep selected correctly.
 */
package it.smart.swing.editdevice;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.ConfigurationFactory;
import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.JFrameMain;
import it.smart.swing.addressbook.JAddressSendmailPanel;
import it.smart.swing.addressbook.SendInfos;
import it.smart.swing.component.JDeviceCommon;
import it.smart.swing.component.JViewImageMuseoPanel;
import it.smart.swing.component.JViewImagePanel;
import it.smart.swing.component.JViewImageUSBCOMPanel;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.component.terminal.JDialogTerminal2DUSB;
import it.smart.swing.report.JBarcodeReport;
import it.smart.swing.report.JTextReportConfig;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.swing.xmlcompare.JDialogDeviceCompare;
import it.smart.swing.xmlcompare.JXMLCompare;
import it.smart.util.ARes;
import it.smart.util.Compresora;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.SmartException;
import it.smart.util.ZipUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: keep action used during a JEditorDevices for ClassName</p>
 */
 public class JEditorDeviceAction {
    /**
     * Toggle button created by getDeviceToolBar for MUSEO managers. It stays null until such a
     * toolbar is built, so every writer checks it for null first, and each new MUSEO toolbar
     * replaces the previous reference.
     */
    protected static JToggleButton jtButtonMuseoProg;


    static {

        // Listener e aggiornamento dei bottoni comuni per lettura/scrittura
        DeviceManagerList.get().addPropertyChangeListener("DEVICE_MUSEO_SERVICE_MODE", new PropertyChangeListener() {
            // The event's own values are not read: the state is taken from the currently selected
            // manager. So a service-mode change on any device sets the toggle to the selected
            // device's mode.
            public void propertyChange(PropertyChangeEvent evt) {
                DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

                // si aggiorna il pulsante del dispositivo MUSEO
                if (jtButtonMuseoProg!=null && deviceManager!=null)
                    if (deviceManager.isMuseo()) {
                        // The cast is valid only because isMuseo() was checked just above for this
                        // manager.
                        DeviceMuseo dm = (DeviceMuseo)deviceManager.getDevice();
                        jtButtonMuseoProg.setSelected(dm.isServiceMode());
                    }

            }
        });
    }

    /**
     * Toggles configuration mode on the selected MUSEO device. Outside service mode it calls
     * enterConfig. Inside it, when testInterfaceValues is true, it asks connectLostQuestion first;
     * on yes it exits config, sets the device offline and offers a reconnect through
     * openConnection. When testInterfaceValues is false it just calls exitConfig.
     */
    public static final LResAction MUSEO_PROG = new LResAction("MUSEO_PROG") {

        @Override
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            // attivazione del modo service
            if (deviceManager!=null)
                if (deviceManager.isMuseo()) {
                    DeviceMuseo dm = (DeviceMuseo)deviceManager.getDevice();
                    try {
                        if (dm.isServiceMode()) {
                            if (dm.testInterfaceValues()) {
                                boolean x = JDeviceCommon.connectLostQuestion();
                                // Declining leaves the device in service mode untouched; the
                                // finally block then puts the toggle back to selected.
                                if (x) {
                                    dm.exitConfig();
                                    dm.setOffline();
                                    if (JDeviceCommon.reconnectQuestion()) openConnection(e);
                                }
                            } else dm.exitConfig();
                        } else { // quello corrente prima di attivare il service
                            dm.enterConfig();
                        }
                    } catch (Exception ex) {
                        JException.showException(ex);
                    } finally {
                        // Runs after success, refusal or failure. A toggle button flips itself on
                        // click, so this resyncs it with isServiceMode() instead of leaving the
                        // clicked state.
                        if (jtButtonMuseoProg!=null) jtButtonMuseoProg.setSelected(deviceManager.isServiceMode());
                    }
                }
        }
    };

    /**
     * With more than one open device, the user picks what to compare in JDialogDeviceCompare. With
     * one or none, the selected configuration is compared against an xml or zip chosen from disk,
     * with the LAST_OPEN_XML_CONF preference as the starting path.
     */
    public static final LResAction COMPARE_CONF_WITH = new LResAction("COMPARE_CONF_WITH") {
        public void actionPerformed(ActionEvent e) {
            if (DeviceManagerList.get().getDeviceManagerList().size()>1) {
                 JDialog jd = new JDialogDeviceCompare(JFrameMain.jf, true);
                 JUtil.locateOnScreenCenter(jd);
                 jd.setVisible(true);
            } else {
                String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
                String exts[] = new String[]{"xml", "zip", };
                // A null result skips the comparison and no worker is started.
                final File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
                if (file!=null) {
                   SwingWorker worker = new SwingWorker() {
                    @Override
					public Object construct() {
                        JmProgressMonitor monitor = null;
                        try {
                            monitor = ProgressUtil.createModalProgressMonitor();
                            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                            Configuration conf1 = deviceManager.getConf();
                            // si genera la configurazione leggendo l'id dispositivo associato al xml
                            DeviceId deviceId = DeviceId.getDeviceIdByFile(file);
                            // conf2 is built in two steps: first created from the xml of the
                            // DeviceId derived from the chosen file, then filled by
                            // ConfigurationRW loading conf2.getXml(). Both steps must happen
                            // before JXMLCompare receives it.
                            Configuration conf2 = ConfigurationFactory.elabConfig(deviceId.getXml());
                            // si carica l'xml nella configurazione
                            new ConfigurationRW(conf2).load(conf2.getXml());
                            // si lancia il JXMLCompare
                            JXMLCompare jd = new JXMLCompare(JFrameMain.jf, true, conf1, conf2);

                            JUtil.locateOnScreenCenter(jd);
                            // The monitor is closed before the compare dialog is shown.
                            // stopMonitor is also called in catch and finally, so it must tolerate
                            // repeated calls on the same monitor.
                            ProgressUtil.stopMonitor(monitor);
                            jd.setVisible(true);
                        } catch (Exception e) {
                            ProgressUtil.stopMonitor(monitor);
                            JException.showException(e);
                            return null;
                        } finally {
                            ProgressUtil.stopMonitor(monitor);
                        }
                        return null;
                    }
                 };
                  worker.start();
                }
            }
        }
    };


    /**
     * Opens the 2D terminal for the selected manager at 800 by 600, centred. It relies on the
     * refresh methods enabling it only when a manager is selected and terminal2D() is true.
     */
    public static final LResAction ACT_2DTERMINAL = new LResAction("ACT_2DTERMINAL") {
        public void actionPerformed(ActionEvent e) {
             String msg = LRes.getString("ACT_2DTERMINAL.LABEL");

             DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

             JDialogTerminal2DUSB view = JDialogTerminal2DUSB.get(deviceManager);
             view.setSize(800, 600);
             JUtil.locateOnScreenCenter(view);
             view.setVisible(true);
        }
    };




    /**
     * Shows the device help, preferring a localized copy. The path segment resource/helpDevice/ is
     * replaced with resource/helpDevice_ plus the default locale's language and a slash. The
     * localized path is used only if the context class loader finds it. Example:
     * resource/helpDevice/m.hs with an Italian default locale becomes resource/helpDevice_it/m.hs.
     */
    public static final LResAction ACT_HELP_DEVICE = new LResAction("ACT_HELP_DEVICE") {
        public void actionPerformed(ActionEvent e) {

            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            String help = deviceManager.getDeviceId().getHelp();
            Locale localeDef = Locale.getDefault();

            String helpLang = StringUtils.replace(help, "resource/helpDevice/", "resource/helpDevice_"+localeDef.getLanguage()+"/");

            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL hekpLangUrl = loader.getResource(helpLang);

            // When the localized resource is absent, the original help path is kept.
            if (hekpLangUrl!=null) help = helpLang;

            if (help != null) {
                try {
                    HelpSet hs = JUtil.getHelpSet(help);
                    hs.setTitle(" "+ LRes.getString("DEVICE_HELP_LABEL")+ " " + deviceManager.getDeviceId().getName());
                    HelpBroker hb = hs.createHelpBroker();
                    JUtil.viewHelp(hb);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    };

    /**
     * Requests the closing for the current editor.
     * Action that is linked to the bottoms.
     */
    public static final LResAction ACT_CLOSE_EDITOR = new LResAction("ACT_CLOSE_EDITOR") {
        // Closing is delegated to DeviceManagerList.requestClose for the selected manager.
        public void actionPerformed(ActionEvent e) {

            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            DeviceManagerList.get().requestClose(deviceManager);
        }
    };

    /**
     * Builds the barcode report for the selected manager in an 800 by 600 dialog. It passes false
     * as the last argument of getJBarcodeReport; ACT_BARCODE2D passes true and otherwise repeats
     * these steps.
     */
    public static final LResAction ACT_BARCODE = new LResAction("ACT_BARCODE") {
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {

                    // ricavo la configurazione insieme ai dati in essa contenuti
                    DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

                    String title = ARes.getApplicationName() + ": "
                            + LRes.getString("ACT_BARCODE.LABEL");

                    JDialog jdialog = JUtil.getJDialog(title, true);

                    // The monitor is parented on the event source, so the action expects
                    // e.getSource() to be a Component such as a toolbar button; any other source
                    // fails the cast.
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());

                    try {
                        JBarcodeReport htmlView = JBarcodeReport.getJBarcodeReport(jdialog, deviceManager, false);
                        jdialog.getContentPane().add(htmlView);
                        jdialog.setSize(800, 600);
                        JUtil.locateOnScreenCenter(jdialog);
                        // Closed before the report dialog opens so the monitor does not remain
                        // over it.
                        ProgressUtil.stopMonitor(monitor);
                        jdialog.setVisible(true);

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

    /**
     * Same flow and title key as ACT_BARCODE, but it passes true to getJBarcodeReport. The toolbar
     * adds it, and the refresh enables it, only for isMuseo2D managers.
     */
    public static final LResAction ACT_BARCODE2D = new LResAction("ACT_BARCODE2D") {
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {

                    // ricavo la configurazione insieme ai dati in essa contenuti
                    DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

                    String title = ARes.getApplicationName() + ": "
                            + LRes.getString("ACT_BARCODE.LABEL");

                    JDialog jdialog = JUtil.getJDialog(title, true);

                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());

                    try {
                        JBarcodeReport htmlView = JBarcodeReport.getJBarcodeReport(jdialog, deviceManager, true);
                        jdialog.getContentPane().add(htmlView);
                        jdialog.setSize(800, 600);
                        JUtil.locateOnScreenCenter(jdialog);
                        ProgressUtil.stopMonitor(monitor);
                        jdialog.setVisible(true);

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




    /**
     * Requests writing all parameters to the device.
     * Action linked to the bottoms.
     */
    public static final LResAction ACT_SAVE_ALL_PARAMETER = new LResAction("ACT_SAVE_ALL_PARAMETER") {
        // Writes every parameter to the selected device. When isConnectionChange() is true, the
        // user must accept losing the connection before anything is written. After a successful
        // write, the monitor is closed and a reconnect is offered.
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {

                    DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

                    // Read once before the write and reused afterwards, so the reconnect offer
                    // follows the state seen before writing.
                    boolean connChange = deviceManager.isConnectionChange();

                    if (connChange) { // la connessione deve variare
                        // prima di iniziare a scrivere si chiede se va bene perdere la connessione
                        boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                        // This return comes before the monitor exists, so there is nothing to
                        // stop.
                        if (!isOkToWrite) return null;
                    }

                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
                    monitor.setCurrent(LRes.getString("WRITING_ON_DEVICE_LABEL"));
                    try {
                        deviceManager.writeAllParam();
                        if (connChange) {
                            ProgressUtil.stopMonitor(monitor);
                            if (JDeviceCommon.reconnectQuestion()) openConnection(e);
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        // A SmartException is shown as it is, and type 0 also takes the device
                        // offline via closeConnection. Any other exception is wrapped in the
                        // communication-error text plus its localized message, and the connection
                        // is left as it is.
                        if (x instanceof SmartException) {
                            SmartException xs = (SmartException)x;
                            JException.showException(xs);
                            if (xs.type == 0) closeConnection(e);
                        } else JException.showException(new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION")+": "+x.getLocalizedMessage()));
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

    /**
     * Requests reading all parameters from the device.
     * Action linked to the bottoms.
     */
    public static final LResAction ACT_READ_ALL_PARAMETER = new LResAction("ACT_READ_ALL_PARAMETER") {
        // Reads all parameters from the selected device. Any failure shows only the generic
        // communication error, without the exception's text, and then takes the device offline
        // through closeConnection.
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {

                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
                    monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                    try {
                        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                        deviceManager.readAllParam();
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION")));
                        closeConnection(e);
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

    /**
     * Requests the device connection opening.
     * Action linked to the bottoms.
     */
    public static final LResAction ACT_CONNECT_DEVICE = new LResAction("ACT_CONNECT_DEVICE") {
        // Forwards the event so connectAction receives the original source.
        public void actionPerformed(ActionEvent e) {
            openConnection(e);
        }
    };

    /**
     * Only takes the selected device offline; see closeConnection.
     */
    public static final LResAction ACT_CONNECT_CLOSE_DEVICE = new LResAction("ACT_CONNECT_CLOSE_DEVICE") {
        public void actionPerformed(ActionEvent e) {
            closeConnection(e);
        }
    };

    /**
     * Saves the current configuration as xml or zip. The dialog starts from the manager's xmlRW
     * path and is answered before the worker starts. The writer's online flag is the inverse of
     * the manager's offline flag at click time. A null file means only the monitor opens and
     * closes.
     */
    public static final LResAction ACT_SAVE_CONFIG_FILE = new LResAction("ACT_SAVE_CONFIG_FILE") {
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            final ConfigurationRW rw = new ConfigurationRW(deviceManager);
            rw.setOnline(!deviceManager.isOffline());
            String exts[] = new String[]{"xml", "zip", };
            final File f = JUtil.getFileSave(exts, LRes.getString("ALADDIN_CONFIGURATION"), deviceManager.getXmlRW());
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
                    monitor.setCurrent(LRes.getString("SAVING_CONFIGURATION_LABEL"));
                    try {
                        if (f != null) {
                            String ext = FileUtil.getExtension(f);
                            // Plain xml is written straight to the chosen path, and that path
                            // becomes xmlRW so later dialogs start from it.
                            if ("xml".equalsIgnoreCase(ext)) {
                                rw.saveAllActual(f.getAbsolutePath());
                                // l'xml di configurationRW adesso dovrà puntare a quello appena salvato
                                deviceManager.setXmlRW(f.getAbsolutePath());
                            } else if ("zip".equalsIgnoreCase(ext)) {
                                // An existing zip is unpacked, the configuration xml inside is
                                // found with searchXML and overwritten, and the unpacked folder is
                                // compressed back into the same archive path.
                                if (f.exists()) { // lo user vuole aggiungere l'xml all'archivio esistente
                                    // si scompatta lo zip per trovare il xml
                                    String destinationname = ZipUtil.doUnzipFiles(f);

                                    String xml = ConfigRepository.get().searchXML(new File(destinationname));

                                        // sulla destinationname si scrive quello aggiornato e si ricomprime
                                        rw.saveAllActual(xml);

                                        Compresora compresora = new Compresora();
                                        compresora.comprimirZIP(f.getAbsolutePath(), destinationname, true, true);
                                } else { // creo l'archivio!!!
                                    // A new zip gets a temp xml named after the manager's base xml
                                    // file and written with current values. That single file is
                                    // then compressed into the archive.
                                    String xml = deviceManager.getXml();

                                    String xmlS = new File(xml).getName();


                                    // The prefix is added only once: conf.xml becomes
                                    // config_conf.xml, while config_conf.xml stays unchanged.
                                    if (!xmlS.startsWith("config_")) xmlS = "config_" + xmlS;
                                    File xmlTemp = FileUtil.createTempFile(xmlS);
                                    rw.saveAllActual(xmlTemp.getAbsolutePath());

                                    // si comprime il xml temporaneo nell'archivio
                                    Compresora compresora = new Compresora();
                                    compresora.comprimirZIP(f.getAbsolutePath(), xmlTemp.getAbsolutePath(), false, true);
                                }
                                // adesso deviceManager xml deve puntare a quello appena salvato
                                deviceManager.setXmlRW(f.getAbsolutePath());

                            }
                            // An offline manager also calls writeAllParam after every save that
                            // completes, whatever the chosen extension.
                            if (deviceManager.isOffline()) {
                                deviceManager.writeAllParam();
                            }
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
                        return null;
                    }  finally {
                        ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    /**
     * Loads an xml or zip into the selected device's configuration and records the chosen file as
     * xmlRW. Files with another extension are ignored without a message.
     */
    public static final LResAction ACT_LOAD_CONFIG_FILE = new LResAction("ACT_LOAD_CONFIG_FILE") {
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            final ConfigurationRW rw = new ConfigurationRW(deviceManager);
            String exts[] = new String[]{"xml", "zip", };
            final File f = JUtil.getFileOpen(exts, "Aladdin xml/zip configuration", deviceManager.getXmlRW());
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
                    monitor.setCurrent(LRes.getString("LOADING_CONFIGURATION_LABEL"));
                    try {
                        if (f != null) {
                            String ext = FileUtil.getExtension(f);
                            if ("xml".equalsIgnoreCase(ext)) {
                                rw.load(f.getAbsolutePath());
                                deviceManager.setXmlRW(f.getAbsolutePath());
                            } else if ("zip".equalsIgnoreCase(ext)) {
                                // si scompatta il file zip
                                String destinationname = ZipUtil.doUnzipFiles(f);

                                // resituisce il file xml o serial_number.zip presenti in destinationname
                                String xml = ConfigRepository.get().searchXML(new File(destinationname));

                                // A zip with no configuration inside raises
                                // CONFIGURATION_FILE_NOT_FOUND with {0} filled by the archive
                                // name, for example conf.zip. The catch below displays it.
                                if (xml == null) {
                                    Object[] arguments = {f.getName()};
                                    String text = MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
                                    throw new SmartException(text);
                                } else {
                                    // si carica il xml sulla configurazione
                                    boolean load = rw.load(xml);
                                    // A false result from load is reported with XML_LOAD_NOVALUE
                                    // as a SmartException of type 2, and xmlRW is left unchanged.
                                    if (!load) throw new SmartException(LRes.getString("XML_LOAD_NOVALUE"), 2);
                                    else {
                                        f.getAbsolutePath();
                                        // The archive path, not the extracted xml, becomes xmlRW,
                                        // so the next dialog opens at the zip.
                                        deviceManager.setXmlRW(f.getAbsolutePath());
                                    }
                                }
                            }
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

    /**
     * E-mails the configuration. The address-book panel is shown first, and the send infos
     * selected once setVisible returns drive the worker. A null selection sends nothing.
     */
    public static final LResAction ACT_EMAIL_CONFIG_FILE = new LResAction("ACT_EMAIL_CONFIG_FILE") {
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            final ConfigurationRW rw = new ConfigurationRW(deviceManager);
            rw.setOnline(!deviceManager.isOffline());
            JAddressSendmailPanel abook = JAddressSendmailPanel.get();
            JUtil.locateOnScreenCenter(abook);
            abook.setVisible(true);
            final SendInfos sendInfo = abook.getSelectedSendInfos();
            SwingWorker worker = new SwingWorker() {
                @Override
				public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
                    monitor.setCurrent(LRes.getString("EMAIL_CONFIGURATION_LABEL"));
                    try {
                        if (sendInfo != null) {
                            rw.sendEmail(sendInfo);
                            // Closed before the confirmation message so the monitor is gone when
                            // the message appears.
                            ProgressUtil.stopMonitor(monitor);
                            JOptionPane.showMessageDialog(
                                JUtil.getParent(),
                                LRes.getString("EMAIL_SEND_OK"),
                                ARes.getApplicationNameAndVersion(), JOptionPane.INFORMATION_MESSAGE);

                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        // Any failure is rewrapped as a SmartException carrying only the localized
                        // message.
                        JException.showException(new SmartException(x.getLocalizedMessage()));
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

    /**
     * Shows a text report of the selected configuration in an 800 by 600 dialog. It is built
     * directly in actionPerformed, with no worker or progress monitor.
     */
    public static final LResAction ACT_VIEW_REPORT = new LResAction("ACT_VIEW_REPORT") {
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

                String title = ARes.getApplicationName() + ": "
                        + LRes.getString("ACT_VIEW_REPORT.LABEL");

                JDialog jdialog = JUtil.getJDialog(title, true);
                try {
                    JTextReportConfig htmlView = new JTextReportConfig(deviceManager);
                    jdialog.getContentPane().add(htmlView);
                    jdialog.setSize(800, 600);
                    JUtil.locateOnScreenCenter(jdialog);
                    jdialog.setVisible(true);

                } catch (Exception x) {
                    new JException(jdialog, x);
                    JException.showException(x);
                }
        }
    };

    /**
     * Chooses one of three image viewers. The MUSEO panel is used for isMuseo2D managers. The
     * USB-COM panel is used for USB-COM connections of non-Mpx devices. The general panel covers
     * the rest. isMuseo2D is tested first, so it takes priority even over a USB-COM connection.
     */
    public static final LResAction ACT_VIEW_IMAGE = new LResAction("ACT_VIEW_IMAGE") {
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            try {
                boolean usbcom = deviceManager.getDevice().getConnection().isUSBCOM();
                boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();
                boolean museo2D = deviceManager.isMuseo2D();

                if (museo2D) {
                    JViewImageMuseoPanel imageView = JViewImageMuseoPanel.get(deviceManager);
                    imageView.setSize(800, 600);
                    JUtil.locateOnScreenCenter(imageView);

                    // Each viewer follows the same order: start, show, then stop once setVisible
                    // returns.
                    imageView.start();
                    imageView.setVisible(true);
                    imageView.stop();
                }
                else if (usbcom && !mpx) {
                    JViewImageUSBCOMPanel imageView = JViewImageUSBCOMPanel.get(deviceManager);
                    imageView.setSize(800, 600);
                    JUtil.locateOnScreenCenter(imageView);
    
                    imageView.start(); //avviare necessariamente prima di settare visible(true)
                    imageView.setVisible(true);
                    imageView.stop();
                } else {
                    JViewImagePanel imageView = JViewImagePanel.get(deviceManager);
                    imageView.setSize(800, 600);
                    JUtil.locateOnScreenCenter(imageView);
    
                    imageView.start();
                    imageView.setVisible(true);
                    imageView.stop();
                }
                // Printed to stderr after whichever viewer returns.
                System.err.println("exit imageViewer");
            } catch (Exception ex) {
                JException.showException(ex);
            }
        }
    };

// metodi finalizzati a settare lo stato dei bottoni
    static {
        // On selection change, both refresh methods run, one from each listener, so
        // device-dependent and connection-dependent actions are updated together.
        DeviceManagerList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnableDisableReadWriteAction();
            }
        });

        DeviceManagerList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnableDisableStatusAction();
            }
        });
        // Runs on status changes of any device, since the event source is not checked; the refresh
        // always reads the current selection.
        DeviceManagerList.get().addPropertyChangeListener("DEVICE_STATUS_CHANGED", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // sarebbe bene controllare se il device che ha mandato il messaggio è il selezionato ma vabbè....
                refreshEnableDisableStatusAction();
            }
        });
    }

     /**
      * Enables the editor actions when a manager is selected and disables them all when none is.
      * Feature actions need more: barcode 2D needs isMuseo2D, help needs a non-null help path,
      * terminal needs terminal2D, and MUSEO_PROG needs a MUSEO device id. Short-circuit && means
      * deviceManager is never dereferenced when it is null.
      */
     public static void refreshEnableDisableReadWriteAction() {
         DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

         // tutti i pulsanti che devono essere attivi/disattivi in presenza di un device in editing
         boolean abil = (deviceManager != null);

         ACT_CLOSE_EDITOR.setEnabled(abil);
         ACT_READ_ALL_PARAMETER.setEnabled(abil);
         ACT_SAVE_CONFIG_FILE.setEnabled(abil);
         ACT_LOAD_CONFIG_FILE.setEnabled(abil);
         ACT_EMAIL_CONFIG_FILE.setEnabled(abil);
         ACT_VIEW_REPORT.setEnabled(abil);
         COMPARE_CONF_WITH.setEnabled(abil);
         ACT_BARCODE.setEnabled(abil);

         ACT_BARCODE2D.setEnabled(abil && deviceManager.isMuseo2D());
         ACT_HELP_DEVICE.setEnabled(abil && deviceManager.getDeviceId().getHelp() != null);
         // && binds tighter than ||, so this reads abil && ((viewImage2D && !isMuseo) ||
         // isMuseo2D). Example: a MUSEO 2D manager whose viewImage2D is false is still enabled.
         ACT_VIEW_IMAGE.setEnabled(abil && (deviceManager.viewImage2D() && !deviceManager.isMuseo() || deviceManager.isMuseo2D()));
         ACT_2DTERMINAL.setEnabled(abil && deviceManager.terminal2D());

         MUSEO_PROG.setEnabled(abil && deviceManager.getDeviceId().isMuseo());
     }

    /**
     * Sets connection-dependent actions. Connect is enabled while the selected device is offline;
     * disconnect, save-all, image view and terminal are enabled while it is online.
     * ACT_VIEW_IMAGE, ACT_2DTERMINAL and MUSEO_PROG are also set by
     * refreshEnableDisableReadWriteAction, so whichever of the two runs later decides their final
     * state.
     */
    static void refreshEnableDisableStatusAction() {
        boolean abil = false;
        boolean enabledOpen = false;
        boolean enabledClose = false;
        boolean abilAndOnLine = false;

        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

        if (deviceManager != null) {
            boolean offline = deviceManager.isOffline();
            // Each refresh of an online device stores its connection line in the CONNECTION_LINE
            // preference.
            if (!offline) AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, deviceManager.getDeviceId().getConnectionLine());
            // Inside this block abil is always true, so enabledOpen reduces to offline, and
            // enabledClose and abilAndOnLine reduce to !offline.
            abil = (deviceManager != null);
            enabledOpen = (offline || !abil);
            enabledClose = (!offline && abil);
            abilAndOnLine = (!offline && abil);
        }

        ACT_CONNECT_DEVICE.setEnabled(enabledOpen);
        ACT_CONNECT_CLOSE_DEVICE.setEnabled(enabledClose);
        ACT_VIEW_IMAGE.setEnabled(enabledClose && (deviceManager.viewImage2D() && !deviceManager.isMuseo() || deviceManager.isMuseo2D()));
        ACT_2DTERMINAL.setEnabled(enabledClose && deviceManager.terminal2D());

        ACT_SAVE_ALL_PARAMETER.setEnabled(abilAndOnLine);
        // Here MUSEO_PROG follows only the online flag; the MUSEO check lives in the read/write
        // refresh.
        if (deviceManager!=null) MUSEO_PROG.setEnabled(!deviceManager.isOffline());
    }

    /**
     * Takes the selected device offline only when it is currently online.
     */
    static void closeConnection(ActionEvent e) {

        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        if (!deviceManager.isOffline()) {
            deviceManager.setOffline();
        }
    }

    /**
     * For an offline selected device, connecting is handed to JDeviceCommon.connectAction with the
     * same event; an online device is left as it is.
     */
    static void openConnection(ActionEvent e) {

        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();

        if (deviceManager.isOffline()) {
            JDeviceCommon.connectAction(e);
        } else if (deviceManager.isOffline()) {
            deviceManager.open();
            refreshEnableDisableStatusAction();
        }
    }

    /**
     *
     * @return JToolBar
     */
    public static JToolBar getDeviceToolBar(DeviceManager deviceManager) {
        // Builds the toolbar for the given manager in a fixed order. First come write, read,
        // connect and disconnect. Then the optional image, terminal and MUSEO buttons. Then load,
        // save, barcode, report and compare, followed by optional email and finally help.
        // Three-space labels separate the groups.
        JToolBar jToolBar = new JToolBar();
        String sep = "   ";

        jToolBar.add( new JLabel(sep) );
        jToolBar.add(LResAction.getJButtonToolBar(ACT_SAVE_ALL_PARAMETER));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_READ_ALL_PARAMETER));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_CONNECT_DEVICE));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_CONNECT_CLOSE_DEVICE));
        // Non-linear, non-MUSEO devices get both image view and terminal. A MUSEO 2D device gets
        // image view only below, and only while its configuration leaves disableImageCapture
        // false.
        if (!deviceManager.getDeviceId().isLinear() && !deviceManager.isMuseo()) {
            jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_IMAGE));

            jToolBar.add(LResAction.getJButtonToolBar(ACT_2DTERMINAL));
        }

        if (deviceManager.isMuseo2D() && !deviceManager.getConf().disableImageCapture) {
            jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_IMAGE));
        }

        if (deviceManager.isMuseo()) {
            // Replaces the static toggle so the listener and MUSEO_PROG update this toolbar's
            // button. Its initial selection mirrors the manager's service mode.
            jtButtonMuseoProg = LResAction.getJToggleButtonToolBar(MUSEO_PROG);
            jToolBar.add(jtButtonMuseoProg);
            jtButtonMuseoProg.setSelected(deviceManager.isServiceMode());
        }

        jToolBar.add(new JLabel(sep));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_LOAD_CONFIG_FILE));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_SAVE_CONFIG_FILE));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_BARCODE));
        if (deviceManager.isMuseo2D()) jToolBar.add(LResAction.getJButtonToolBar(ACT_BARCODE2D));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_REPORT));
        jToolBar.add(LResAction.getJButtonToolBar(COMPARE_CONF_WITH));
        // The email button is added only when the addressBook resource flag is true.
        boolean addressBook = ARes.getBoolean("addressBook");
        if (addressBook) {
            jToolBar.add(LResAction.getJButtonToolBar(ACT_EMAIL_CONFIG_FILE));
        }
        jToolBar.add(new JLabel(sep));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_HELP_DEVICE));
        return jToolBar;
    }

}
