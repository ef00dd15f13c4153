/*
 * Defines the device editor's Swing actions as static LResAction constants and builds the editor
 * toolbar that shows them. Each action works on whatever device manager DeviceManagerList
 * currently reports as selected. Long device or file work runs in a SwingWorker behind a modal
 * progress monitor, which is stopped before any result dialog appears. The static initializers
 * subscribe to DeviceManagerList property changes, so each selection or status change re-runs the
 * two refresh methods that enable or disable the actions. The static toggle button is shared
 * between the service-mode action, its listener and getDeviceToolBar.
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
import java.text.MessageFormat;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/** Action dell'editor e centralizzazione della gestione viste. 
 * */

public class JEditorDeviceAction {

	/**
	 * Service-mode toggle of the most recently built toolbar for a museo device; it stays null
	 * until getDeviceToolBar creates one, so every user checks it for null first.
	 */
	protected static JToggleButton jtButtonMuseoProg;
	
	/**
	 * Toggles a museo device between normal and service (config) mode; it does nothing unless the
	 * selected manager is a museo device.
	 */
	public static final LResAction MUSEO_PROG = new LResAction("MUSEO_PROG") {
		public void actionPerformed(ActionEvent e) {
			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			if (deviceManager != null && deviceManager.isMuseo()){
				DeviceMuseo dm = (DeviceMuseo)deviceManager.getDevice();
				try {
					// When leaving service mode and testInterfaceValues is true, exiting drops the
					// link, so the user must confirm first. If they agree, the device exits config
					// and goes offline, and they are offered a reconnect. If they decline, the
					// mode stays unchanged.
					if (dm.isServiceMode()){
						//show dialog for exit from config and reinit communication line
						if (dm.testInterfaceValues()){
							if (JDeviceCommon.connectLostQuestion()){
								dm.exitConfig();
								dm.setOffline();
								//propose user o connect to device
								if (JDeviceCommon.reconnectQuestion()){
									openConnection(e);
								}
							}
						} else {
							dm.exitConfig();
						}							
					} else  {
						dm.enterConfig();
					}
				} catch (Exception ex) {
					JException.showException(ex);
				} finally {
					// A toggle button flips its own state on click, so it is reset from the
					// manager's actual mode here; this keeps it correct even when the user
					// declined or an exception was shown.
					if (jtButtonMuseoProg!=null){
						jtButtonMuseoProg.setSelected(deviceManager.isServiceMode());
					}
				}
			}
		}
	};

	static {
		// Keeps the toggle in step with service-mode changes made outside this action, for example
		// by the device or another view.
		DeviceManagerList.get().addPropertyChangeListener("DEVICE_MUSEO_SERVICE_MODE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
						if (jtButtonMuseoProg != null 
								&& deviceManager != null 
								&& deviceManager.isMuseo()){
							DeviceMuseo dm = (DeviceMuseo)deviceManager.getDevice();
							jtButtonMuseoProg.setSelected(dm.isServiceMode());
						}
					}
				});
	}

	/**
	 * With more than one open device manager, it compares two devices in a dialog. Otherwise it
	 * compares the selected device's configuration with one read from an xml or zip file.
	 */
	public static final LResAction COMPARE_CONF = new LResAction("COMPARE_CONF") {
		public void actionPerformed(ActionEvent e) {
			if (DeviceManagerList.get().getDeviceManagerList().size() > 1){ //compare between devices
				final JDialog jd = new JDialogDeviceCompare(JFrameMain.jf, true);
				JUtil.locateOnScreenCenter(jd);
				jd.setVisible(true);
			} else { //compare with a file conf
				// The LAST_OPEN_XML_CONF preference only sets the chooser's starting location;
				// this action never updates it.
				String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
				String[] exts = {"xml", "zip"};
				final File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
				if (file != null) {
					SwingWorker worker = new SwingWorker() {
						public Object construct() {
							JmProgressMonitor monitor = null;
							try {
								monitor = ProgressUtil.createModalProgressMonitor();
								DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
								Configuration conf1 = deviceManager.getConf();
								// The second configuration is built from the XML named by the
								// device id found in the chosen file, and ConfigurationRW then
								// loads its values, so both sides can be compared field by field.
								DeviceId deviceId = DeviceId.getDeviceIdByFile(file);
								Configuration conf2 = ConfigurationFactory.elabConfig(deviceId.getXml());
								new ConfigurationRW(conf2).load(conf2.getXml());
								JXMLCompare jd = new JXMLCompare(JFrameMain.jf, true, conf1, conf2);
								JUtil.locateOnScreenCenter(jd);
								// Stopping the monitor before the modal compare dialog opens keeps
								// the progress window from staying over it; the later calls in
								// catch and finally only stop it again.
								ProgressUtil.stopMonitor(monitor);
								jd.setVisible(true);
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
			}
		}
	};

	public static final LResAction ACT_2DTERMINAL = new LResAction("ACT_2DTERMINAL") {
		public void actionPerformed(ActionEvent e) {
			String title = LRes.getString("ACT_2DTERMINAL.LABEL");
			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			// The terminal view comes from JDialogTerminal2DUSB.get for the selected manager and
			// always opens at 800x600, centred.
			JDialogTerminal2DUSB view = JDialogTerminal2DUSB.get(deviceManager);
			view.setSize(800, 600);
			JUtil.locateOnScreenCenter(view);
			view.setVisible(true);
		}
	};

	public static final LResAction ACT_HELP_DEVICE = new LResAction("ACT_HELP_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			// Devices whose id has no help set get no help window; the action is also disabled for
			// them by refreshEnableDisableReadWriteAction.
			String help = deviceManager.getDeviceId().getHelp();
			if(help != null) {
				try {
					HelpSet hs = JUtil.getHelpSet(help);
					// The window title joins the localized help label and the device name, e.g.
					// label "Help" and name "X1" give "Help X1".
					hs.setTitle(LRes.getString("HELP_LABEL") + " " + deviceManager.getDeviceId().getName());
					HelpBroker hb = hs.createHelpBroker();
					new CSH.DisplayHelpFromSource(hb).actionPerformed(e);
				} catch (Exception x) {
					// Help failures are only printed to the console, and the user sees no dialog.
					x.printStackTrace();
				}
			}
		}
	};

	public static final LResAction ACT_CLOSE_EDITOR = new LResAction("ACT_CLOSE_EDITOR") {
		public void actionPerformed(ActionEvent e) {
			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			// Closing goes through DeviceManagerList.requestClose instead of disposing the editor
			// directly.
			DeviceManagerList.get().requestClose(deviceManager);
		}
	};
	
	/**
	 * Builds the barcode report off the event thread, then shows it in an 800x600 modal dialog
	 * once the monitor is stopped.
	 */
	public static final LResAction ACT_BARCODE = new LResAction("ACT_BARCODE") {
		public void actionPerformed(ActionEvent e) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
					String title = ARes.getApplicationName() + ": " + LRes.getString("ACT_BARCODE.LABEL");
					JDialog jdialog = JUtil.getJDialog(title, true);
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
					try {
						JBarcodeReport htmlView = JBarcodeReport.getJBarcodeReport(jdialog, deviceManager);
						jdialog.getContentPane().add(htmlView);
						jdialog.setSize(800, 600);
						JUtil.locateOnScreenCenter(jdialog);
						ProgressUtil.stopMonitor(monitor);
						jdialog.setVisible(true);
					} catch(Exception x) {
						ProgressUtil.stopMonitor(monitor);
						new JException(jdialog, x);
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
	 * Writes every parameter of the selected manager to the device in a worker thread.
	 */
	public static final LResAction ACT_SAVE_ALL_PARAMETER = new LResAction("ACT_SAVE_ALL_PARAMETER") {
		public void actionPerformed(ActionEvent e) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
					// If the connection settings were edited, writing them drops the current link,
					// so the user confirms first. Declining returns before any monitor is created.
					boolean connChange = deviceManager.isConnectionChange();
					if (connChange) {
						boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
						if (!isOkToWrite) {
							return null;
						}
					}
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
					monitor.setCurrent(LRes.getString("WRITING_ON_DEVICE_LABEL"));
					try {
						deviceManager.writeAllParam();
						if (connChange) {
							// After a write that changed the connection, the monitor is stopped so
							// the reconnect question is not hidden behind it.
							ProgressUtil.stopMonitor(monitor);
							//propose user o connect to device
							if (JDeviceCommon.reconnectQuestion()){
								openConnection(e);
							}
						}
					} catch(Exception x) {
						ProgressUtil.stopMonitor(monitor);
						// A SmartException is shown as is, and only type 0 also closes the
						// connection. Any other exception is replaced by the generic
						// device-communication error.
						if (x instanceof SmartException){
							SmartException xs = (SmartException)x;
							JException.showException(xs);
							if (xs.type == 0){
								closeConnection(e);
							}
						} else {
							JException.showException(new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION")));
						}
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
	 * Reads every parameter from the device; any failure shows the generic communication error and
	 * closes the connection.
	 */
	public static final LResAction ACT_READ_ALL_PARAMETER = new LResAction("ACT_READ_ALL_PARAMETER") {
		public void actionPerformed(ActionEvent e) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
					monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
					try {
						DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
						deviceManager.readAllParam();
					} catch(Exception x) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION")));
						closeConnection(e);
					} finally {
						ProgressUtil.stopMonitor(monitor);
					}
					return null;
				}
			};
			worker.start();
		}
	};

	public static final LResAction ACT_CONNECT_DEVICE = new LResAction("ACT_CONNECT_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			openConnection(e);
		}
	};

	public static final LResAction ACT_CONNECT_CLOSE_DEVICE = new LResAction("ACT_CONNECT_CLOSE_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			closeConnection(e);
		}
	};

	/**
	 * Saves the current configuration to a user-chosen xml or zip file. The chooser runs on the
	 * event thread before the worker starts, and its starting path is the manager's last xml/zip
	 * location.
	 */
	public static final LResAction ACT_SAVE_CONFIG_FILE = new LResAction("ACT_SAVE_CONFIG_FILE") {
		public void actionPerformed(ActionEvent e) {
			final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			final ConfigurationRW rw = new ConfigurationRW(deviceManager);
			// The online flag tells ConfigurationRW whether the manager is currently connected.
			rw.setOnline(!deviceManager.isOffline());
			String[] exts = {"xml", "zip"};
			final File f = JUtil.getFileSave(exts, LRes.getString("ALADDIN_CONFIGURATION"), deviceManager.getXmlRW());
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
					monitor.setCurrent(LRes.getString("SAVING_CONFIGURATION_LABEL"));
					try { 
						// A cancelled chooser leaves f null, so the worker only opens and closes
						// the monitor. Extensions other than xml and zip save nothing.
						if(f != null) {
							String ext = FileUtil.getExtension(f);
							if("xml".equalsIgnoreCase(ext)) {
								rw.saveAllActual(f.getAbsolutePath());
								deviceManager.setXmlRW(f.getAbsolutePath());
							} else if("zip".equalsIgnoreCase(ext)) {
								// For an existing zip, the archive is extracted and the
								// configuration xml is found in the extracted folder and
								// overwritten with the current values. That folder is then
								// compressed back into the same zip path.
								if(f.exists()) {
									String destinationname = ZipUtil.doUnzipFiles(f);
									String xml = ConfigRepository.get().searchXML(new File(destinationname));
									rw.saveAllActual(xml);
									Compresora compresora = new Compresora();
									compresora.comprimirZIP(f.getAbsolutePath(), destinationname, true, true);
								} else {
									// For a new zip, a temp xml named after the device xml gets
									// the prefix "config_" when missing: "dev.xml" becomes
									// "config_dev.xml", while "config_dev.xml" stays unchanged.
									// That single file is then zipped.
									String xml = deviceManager.getXml();
									String xmlS = new File(xml).getName();
									if(!xmlS.startsWith("config_")) {
										xmlS = "config_" + xmlS;
									}
									File xmlTemp = FileUtil.createTempFile(xmlS);
									rw.saveAllActual(xmlTemp.getAbsolutePath());
									Compresora compresora = new Compresora();
									compresora.comprimirZIP(f.getAbsolutePath(), xmlTemp.getAbsolutePath(), false, true);
								}
								// The zip path, not the extracted xml, is remembered, so later
								// save and load choosers start at the archive.
								deviceManager.setXmlRW(f.getAbsolutePath());
							}
							// Only while the manager is offline is writeAllParam also called after
							// the file is written.
							if (deviceManager.isOffline()){
								deviceManager.writeAllParam();
							}
						}
					} catch(Exception x) {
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
	 * Loads a configuration from an xml file directly, or from the xml found inside an extracted
	 * zip. The chosen path is then remembered as the manager's xml location.
	 */
	public static final LResAction ACT_LOAD_CONFIG_FILE = new LResAction("ACT_LOAD_CONFIG_FILE") {
		public void actionPerformed(ActionEvent e) {
			final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			final ConfigurationRW rw = new ConfigurationRW(deviceManager);
			String[] exts = {"xml", "zip"};
			final File f = JUtil.getFileOpen(exts, "Aladdin xml/zip configuration", deviceManager.getXmlRW());
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
					monitor.setCurrent(LRes.getString("LOADING_CONFIGURATION_LABEL"));
					try {
						if(f != null) {
							String ext = FileUtil.getExtension(f);
							if("xml".equalsIgnoreCase(ext)) {
								rw.load(f.getAbsolutePath());
								deviceManager.setXmlRW(f.getAbsolutePath());
							} else if("zip".equalsIgnoreCase(ext)) {
								String destinationname = ZipUtil.doUnzipFiles(f);
								String xml = ConfigRepository.get().searchXML(new File(destinationname));
								// A zip without a recognizable configuration xml fails with a
								// message that has the archive's file name filled into the
								// CONFIGURATION_FILE_NOT_FOUND text.
								if(xml == null) {
									Object[] arguments = {f.getName()};
									String text = MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
									throw new SmartException(text);
								}
								boolean load = rw.load(xml);
								// A false result from load is reported as a SmartException of type
								// 2 with the XML_LOAD_NOVALUE message.
								if (load == false){
									throw new SmartException(LRes.getString("XML_LOAD_NOVALUE")
											, 2);
								}
								f.getAbsolutePath();
								deviceManager.setXmlRW(f.getAbsolutePath());
							}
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
	 * Sends the current configuration by e-mail to the recipients picked in the address-book
	 * panel. The panel is shown on the event thread before the worker starts.
	 */
	public static final LResAction ACT_EMAIL_CONFIG_FILE = new LResAction("ACT_EMAIL_CONFIG_FILE") {
		public void actionPerformed(ActionEvent e) {
			final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			final ConfigurationRW rw = new ConfigurationRW(deviceManager);
			rw.setOnline(!deviceManager.isOffline());
			JAddressSendmailPanel abook = JAddressSendmailPanel.get();
			JUtil.locateOnScreenCenter(abook);
			abook.setVisible(true);
			final SendInfos sendInfo = abook.getSelectedSendInfos();
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component)e.getSource());
					monitor.setCurrent(LRes.getString("EMAIL_CONFIGURATION_LABEL"));
					try {
						// No selection in the address book means nothing is sent. The success
						// message appears only after sendEmail returns, with the monitor already
						// stopped.
						if(sendInfo != null) {
							rw.sendEmail(sendInfo);
							ProgressUtil.stopMonitor(monitor);
							JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("EMAIL_SEND_OK"), 
									ARes.getApplicationNameAndVersion(), JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (Exception x) {
						ProgressUtil.stopMonitor(monitor);
						// Send failures are wrapped in a SmartException that carries only the
						// localized message of the cause.
						JException.showException(new SmartException(x.getLocalizedMessage()));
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
	 * Builds the text report on the event thread, without a worker or progress monitor, and shows
	 * it in an 800x600 modal dialog.
	 */
	public static final LResAction ACT_VIEW_REPORT = new LResAction("ACT_VIEW_REPORT") {
		public void actionPerformed(ActionEvent e) {
			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			String title = ARes.getApplicationName() + ": " + LRes.getString("ACT_VIEW_REPORT.LABEL");
			JDialog jdialog = JUtil.getJDialog(title, true);
			try {
				JTextReportConfig htmlView = new JTextReportConfig(deviceManager);
				jdialog.getContentPane().add(htmlView);
				jdialog.setSize(800, 600);
				JUtil.locateOnScreenCenter(jdialog);
				jdialog.setVisible(true);
			} catch(Exception x) {
				new JException(jdialog, x);
				JException.showException(x);
			}
		}
	};

	public static final LResAction ACT_VIEW_IMAGE = new LResAction("ACT_VIEW_IMAGE") {
		public void actionPerformed(ActionEvent e) {
			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
			try {
				boolean usbcom = deviceManager.getDevice().getConnection().isUSBCOM();
				  boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();
				// USB-COM connections on non-mpx devices use the USB-COM image panel, and every
				// other case uses the generic image panel. Both get the same sizing and centring
				// and the start, show and stop sequence.
				if (usbcom && !mpx){
				  JViewImageUSBCOMPanel imageView = JViewImageUSBCOMPanel.get(deviceManager);
				  imageView.setSize(800, 600);
				  JUtil.locateOnScreenCenter(imageView);
				  // start is called before the view is shown, and stop runs once setVisible
				  // returns.
				  imageView.start();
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
				System.err.println("exit imageViewer");
			} catch(Exception ex) {
				JException.showException(ex);
			}
		}
	};

	static {
		// This block follows every action field, and static initializers run in source order, so
		// all actions exist before a listener can call a refresh method. A selection change
		// refreshes both groups, and a status change refreshes only the connection-dependent
		// group.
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
		DeviceManagerList.get().addPropertyChangeListener("DEVICE_STATUS_CHANGED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				refreshEnableDisableStatusAction();
			}
		});
	}

	/**
	 * Enables the actions that only need a selected device, plus those that also depend on the
	 * device's capabilities. ACT_VIEW_IMAGE, ACT_2DTERMINAL and MUSEO_PROG are set here and again
	 * by refreshEnableDisableStatusAction.
	 */
	static void refreshEnableDisableReadWriteAction() {
		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
		boolean abil = deviceManager != null;
		ACT_CLOSE_EDITOR.setEnabled(abil);
		ACT_READ_ALL_PARAMETER.setEnabled(abil);
		ACT_SAVE_CONFIG_FILE.setEnabled(abil);
		ACT_LOAD_CONFIG_FILE.setEnabled(abil);
		ACT_EMAIL_CONFIG_FILE.setEnabled(abil);
		ACT_VIEW_REPORT.setEnabled(abil);
		COMPARE_CONF.setEnabled(abil);
		ACT_BARCODE.setEnabled(abil);
		// The short-circuiting && keeps deviceManager from being dereferenced when nothing is
		// selected.
		ACT_HELP_DEVICE.setEnabled(abil && deviceManager.getDeviceId().getHelp() != null);
		ACT_VIEW_IMAGE.setEnabled(abil && deviceManager.viewImage2D() && !deviceManager.isMuseo());
		ACT_2DTERMINAL.setEnabled(abil && deviceManager.terminal2D());
		MUSEO_PROG.setEnabled(abil && deviceManager.getDeviceId().isMuseo());
	}

	/**
	 * Sets the connect-state actions from the selected manager, e.g. offline gives connect on,
	 * disconnect and save-all off, and online gives the opposite. With no selection, all three
	 * stay false.
	 */
	static void refreshEnableDisableStatusAction() {
		boolean enabledOpen = false;
		boolean enabledClose = false;
		boolean abilAndOnLine = false;
		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
		if(deviceManager != null) {
			boolean offline = deviceManager.isOffline();
			if(!offline) {
				// While online, the device's connection line is stored in the application
				// preferences as the last used one.
				AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, deviceManager.getDeviceId().getConnectionLine());
			}
			boolean abil = deviceManager != null;
			enabledOpen = offline || !abil;
			enabledClose = !offline && abil;
			abilAndOnLine = !offline && abil;
		}
		ACT_CONNECT_DEVICE.setEnabled(enabledOpen);
		ACT_CONNECT_CLOSE_DEVICE.setEnabled(enabledClose);
		// enabledClose is false whenever deviceManager is null, so the && stops before
		// deviceManager is dereferenced.
		ACT_VIEW_IMAGE.setEnabled(enabledClose && deviceManager.viewImage2D() && !deviceManager.isMuseo());
		ACT_2DTERMINAL.setEnabled(enabledClose && deviceManager.terminal2D());
		
		ACT_SAVE_ALL_PARAMETER.setEnabled(abilAndOnLine);
		// MUSEO_PROG is enabled by connection state alone here, so after a status change it
		// follows online or offline and not the museo check in
		// refreshEnableDisableReadWriteAction.
		if (deviceManager !=null)
			MUSEO_PROG.setEnabled(!deviceManager.isOffline());
	}
	
	/**
	 * Puts the selected manager offline; an already offline manager is left untouched, so repeated
	 * calls have no effect.
	 */
	static void closeConnection(ActionEvent e) {
		final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
		if(!deviceManager.isOffline()) {
			deviceManager.setOffline();
		}
	}

	/**
	 * When the selected manager is offline, connecting is delegated to JDeviceCommon.connectAction
	 * with the original event.
	 */
	static void openConnection(ActionEvent e) {
		final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
		if(deviceManager.isOffline()) {
			JDeviceCommon.connectAction(e);
		} else if(deviceManager.isOffline()) {
			deviceManager.open();
			refreshEnableDisableStatusAction();
		}
	}
	
	/**
	 * Builds the editor toolbar in this order: write and read parameters, then connect and
	 * disconnect. Next come the image viewer and 2D terminal for non-linear non-museo devices, or
	 * the service-mode toggle for museo devices. After that come the file, report, compare and
	 * e-mail actions, and finally help. Three-space labels act as group separators.
	 */
	public static JToolBar getDeviceToolBar(final DeviceManager deviceManager) {
		JToolBar jToolBar = new JToolBar();
		String sep = "   ";
		jToolBar.add(new JLabel(sep));
		// scrittura parametri
		jToolBar.add(LResAction.getJButtonToolBar(ACT_SAVE_ALL_PARAMETER));
		//lettura parametri
		jToolBar.add(LResAction.getJButtonToolBar(ACT_READ_ALL_PARAMETER));
		//connetti
		jToolBar.add(LResAction.getJButtonToolBar(ACT_CONNECT_DEVICE));
		//disconnetti
		jToolBar.add(LResAction.getJButtonToolBar(ACT_CONNECT_CLOSE_DEVICE));
		//visualizza 2d/8d
		if (!deviceManager.getDeviceId().isLinear() && ! deviceManager.isMuseo()){
			jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_IMAGE));
			jToolBar.add(LResAction.getJButtonToolBar(ACT_2DTERMINAL));
		}
		if (deviceManager.isMuseo()){
			// Building a museo toolbar replaces the shared toggle, so later sync calls reach only
			// this newest button. It starts selected when the manager is in service mode.
			jtButtonMuseoProg = LResAction.getJToggleButtonToolBar(MUSEO_PROG);
			jToolBar.add(jtButtonMuseoProg);
			jtButtonMuseoProg.setSelected(deviceManager.isServiceMode());
		}
		jToolBar.add(new JLabel(sep));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_LOAD_CONFIG_FILE));
		//salvataggio
		jToolBar.add(LResAction.getJButtonToolBar(ACT_SAVE_CONFIG_FILE));
		//barcode
		jToolBar.add(LResAction.getJButtonToolBar(ACT_BARCODE));
		//report
		jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_REPORT));
		jToolBar.add(LResAction.getJButtonToolBar(COMPARE_CONF));
		//email
		jToolBar.add(LResAction.getJButtonToolBar(ACT_EMAIL_CONFIG_FILE));
		jToolBar.add(new JLabel(sep));
		//help
		jToolBar.add(LResAction.getJButtonToolBar(ACT_HELP_DEVICE));
		
		return jToolBar;
	}

}
