/*
 * Modal dialog shown for a DeviceId that has no configuration. It offers three ways out: pick a
 * similar model and release from the repository, load a configuration from an xml or zip file, or
 * download one from the update server. Choosing a release stores the matching DeviceId for
 * getDeviceIdSelcted, and OK then closes with RET_DEVICE_LIKE. A successful file or server load
 * closes with RET_NEW_CONFIG, while Cancel or the window's close box gives RET_CANCEL. Every exit
 * goes through doClose, which records the status later read by getReturnStatus and disposes the
 * dialog.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.updater.Updater;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.SmartException;
import it.smart.util.ZipUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class JDeviceConfigNotFoundDialog extends javax.swing.JDialog {

	/** A return status code - returned if Cancel button has been pressed */
	public static final int RET_CANCEL = 0;

	/** A return status code - returned if OK button has been pressed */
	public static final int RET_DEVICE_LIKE = 1;

	/** A return status code - returned if a new configuration has been loaded */
	public static final int RET_NEW_CONFIG = 2;

	/**
	 * The device whose configuration was not found; it appears in the message and is the target
	 * that file and server loads are checked against and created for.
	 */
	private DeviceId deviceId;

	private JComboBox jcSelectDevice = new JComboBox();

	private JComboBox jcSelectSwRelease = new JComboBox();

	/**
	 * Set only by the release combo's listener, so it stays null until a release is selected, and
	 * OK hands back whatever it last held.
	 */
	private DeviceId deviceIdSelcted = null;

	Frame parent;

	/**
	 * initComponents must run before makeSelectConfigPanel, because the latter places the
	 * OK/Cancel panel that initComponents creates. The form is one centered column between 50px
	 * margins, with rows for a spacer, the message, a spacer and the selection panel.
	 */
	public JDeviceConfigNotFoundDialog(DeviceId _deviceId, java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		this.parent = parent;
		deviceId = _deviceId;
		initComponents();
		setTitle(" " + ARes.getApplicationNameAndVersion());
		JLabel jlConfNotFound = new JLabel("<html><b>" + LRes.getString("CONFIG_DEVICE_NOT_FOUND_LABEL") + " "
				+ deviceId + "</b><br></br></html>");
		jlConfNotFound.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel jpSelection = makeSelectConfigPanel();
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("50px, c:p, 50px");
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		builder.appendRow("top:p");
		builder.add(new JLabel(" "), cc.xy(2, 1));
		builder.appendRow("top:p");
		builder.add(jlConfNotFound, cc.xy(2, 2));
		builder.appendRow("top:p");
		builder.add(new JLabel(" "), cc.xy(2, 3));
		builder.appendRow("top:p");
		builder.add(jpSelection, cc.xy(2, 4));
		getContentPane().add(builder.getPanel(), BorderLayout.CENTER);

		pack();
	}

	/**
	 * Builds the selection area as a single-column form: the two load buttons, a blank spacer, the
	 * model and release grid, then the OK/Cancel panel.
	 */
	private JPanel makeSelectConfigPanel() {
		final Map deviceRepMap = ConfigRepository.get().getRepository();
		JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LIKE_LABEL"));
		JLabel jlSelectSwRelease = new JLabel(LRes.getString("CHOOSE_DEVICE_RELEASE_LIKE_LABEL"));
		jcSelectDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// index 0 is the "choose one" placeholder
				if (jcSelectDevice.getSelectedIndex() == 0)
					return;
				String deviceName = (String) jcSelectDevice.getSelectedItem();
				List devices = (List) deviceRepMap.get(deviceName);
				List swReleases = new ArrayList();
				Iterator it = devices.iterator();
				while (it.hasNext()) {
					DeviceId repE = (DeviceId) it.next();
					swReleases.add(repE.getSwRelease());
				}
				// Sorting and then reversing lists releases highest first, so 1.0 and 2.1 become
				// 2.1 and 1.0, and the first one is preselected.
				java.util.Collections.sort(swReleases);
				java.util.Collections.reverse(swReleases);
				jcSelectSwRelease.setModel(new DefaultComboBoxModel(new Vector(
						swReleases)));
				jcSelectSwRelease.setSelectedIndex(0);
			}

		});
		jcSelectSwRelease.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Recomputes the selected DeviceId from the displayed model and release each time
				// the release combo fires.
				String deviceName = (String) jcSelectDevice.getSelectedItem();
				String swReleases = (String) jcSelectSwRelease
						.getSelectedItem();
				deviceIdSelcted = ConfigRepository.get()
						.getDeviceByNameAndSwRelease(deviceName, swReleases);
			}
		});

		// last choice for this device, stored as "model;swRelease"
		String XMLFOR_ = AppPreference.get().getProperty(
				"XMLFOR_" + deviceId.getName(), "");

		// Collects the model of every repository entry with duplicates dropped, so a model with
		// several releases appears once; the models are then sorted and the placeholder is put at
		// index 0.
		Vector devices = new Vector();
		List<DeviceId> dList = ConfigRepository.get().getRepositoryEntryList();
		for (DeviceId repE : dList) {
			if (!devices.contains(repE.getModel()))
				devices.add(repE.getModel());
		}
		java.util.Collections.sort(devices);
		devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
		jcSelectDevice.setModel(new DefaultComboBoxModel(devices));
		if (StringUtils.isNotBlank(XMLFOR_)) {
			// StringUtils.split drops empty tokens, so both "M1;2.0" and "M1;;2.0" give M1 and
			// 2.0. Any other count of parts leaves the placeholder that the new model starts on.
			String split[] = StringUtils.split(XMLFOR_, ";");
			if (split.length == 2) {
				// Selecting the stored model fires the device listener, which loads that model's
				// releases first. Only then can the stored release be selected, which in turn sets
				// the selected DeviceId.
				jcSelectDevice.setSelectedItem(split[0]);
				jcSelectSwRelease.setSelectedItem(split[1]);
			}
		} else
			jcSelectDevice.setSelectedIndex(0);
		JButton jbOpenByFile = new JButton(JUtil.getIcon("open.gif"));
		jbOpenByFile.setText(LRes.getString("LOAD_BY_FILE_LABEL"));
		jbOpenByFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String[] exts = new String[] { "xml", "zip" };
				final File file = JUtil.getFileOpen(exts, "xml, zip", null);
				// A null file means the chooser was dismissed, and nothing happens.
				if (file != null) {
					SwingWorker worker = new SwingWorker() {
						// Runs off the event thread behind a modal progress monitor. An xml file
						// is tested against deviceId directly, while a zip is unpacked and the xml
						// found in the unpacked location is tested instead. The repository is
						// created from the file, and the dialog closed, only after the test
						// returns without throwing.
						public Object construct() {
							JmProgressMonitor monitor = ProgressUtil
									.createModalProgressMonitor(
											parent,
											false, false);
							try {
								String ext = FileUtil.getExtension(file);
								if ("xml".equalsIgnoreCase(ext)) {
									ConfigurationRW.testFile(
											file.getAbsolutePath(), deviceId);

								} else if ("zip".equalsIgnoreCase(ext)) {
									String destinationname = ZipUtil
											.doUnzipFiles(file);
									String xml = ConfigRepository.get()
											.searchXML(
													new File(destinationname));

									ConfigurationRW.testFile(xml, deviceId);

								}
								ConfigRepository.get().createRepository(
										deviceId, file);
								doClose(RET_NEW_CONFIG);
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
			}
		});
		JButton jbOpenByIntenet = new JButton(JUtil.getIcon("load_by_internet.gif"));
		jbOpenByIntenet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				SwingWorker worker = new SwingWorker() {
					public Object construct() {
						JmProgressMonitor monitor = ProgressUtil
								.createModalProgressMonitor(
										parent,
										false, false);
						try {
							Updater u = new Updater();
							String dirConfig = ConfigRepository.get()
									.getDirNameFor(deviceId);
							// The server path is the repository directory for this device under
							// resource/ConfigRepository; for a directory D it is
							// resource/ConfigRepository/D.
							String dirToUpdate = "resource/ConfigRepository/"
									+ dirConfig;
							u.getServerFileList(dirToUpdate, "");
							u.testServerFileList();

							int n = u.fileToUpdate.size();
							// An empty update list is turned into an error naming the device,
							// which the catch below shows while the dialog stays open.
							if (n == 0) {
								Object[] arguments = new Object[] { deviceId
										.getName() };
								String text = MessageFormat.format(LRes
										.getString("HTTP_NOT_FOUND_CONFIGURATION"),
										arguments);
								throw new SmartException(text, 2);

							}
							// After the download the repository is reloaded and given this
							// device's info, and only then does the dialog close with
							// RET_NEW_CONFIG.
							u.downloadUpdates();
							ConfigRepository.get().reload();
							ConfigRepository.get().setDeviceIdInfo(deviceId);

							doClose(RET_NEW_CONFIG);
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
		});
		jbOpenByIntenet.setText(LRes.getString("LOAD_BY_FILE_INTERNET"));
		// Both buttons get a fixed 250px width and the file button's preferred height, so they
		// line up as equal blocks.
		jbOpenByFile.setPreferredSize(new Dimension(250, jbOpenByFile
				.getPreferredSize().height));
		jbOpenByIntenet.setPreferredSize(new Dimension(250, jbOpenByFile
				.getPreferredSize().height));

		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("l:p");
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);

		
		builder.append(jbOpenByFile);
		builder.append(jbOpenByIntenet);
		// Three columns with a 10px gap; append fills columns 1 and 3 and then wraps, so the
		// labels share one row and the combos sit beneath them.
		FormLayout layoutL = new FormLayout(
				"left:min(p;250px), 10px, left:min(p;250px)");
		DefaultFormBuilder builderL = JUtil.getFormBuilder(layoutL, false);

		builderL.append(jlSelectDevice);
		builderL.append(jlSelectSwRelease);
		builderL.append(jcSelectDevice);
		builderL.append(jcSelectSwRelease);

		builder.append(" ");
		builder.append(builderL.getPanel());
		builder.append(jPanel1);

		JPanel panel = builder.getPanel();

		return panel;
	}

	/** @return the return status of this dialog - one of RET_CANCEL, RET_DEVICE_LIKE or RET_NEW_CONFIG */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		okButton.setText("OK");
		// OK maps to RET_DEVICE_LIKE, while Cancel and the window's close box both map to
		// RET_CANCEL.
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		jPanel1.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		jPanel1.add(cancelButton);

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		pack();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		doClose(RET_DEVICE_LIKE);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	private void doClose(int retStatus) {
		// The status is set before hiding because hiding a modal dialog returns control to the
		// caller, which reads getReturnStatus right away.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;

	private javax.swing.JPanel jPanel1;

	private javax.swing.JButton okButton;

	/**
	 * Holds RET_CANCEL until doClose records another status.
	 */
	private int returnStatus = RET_CANCEL;

	public DeviceId getDeviceIdSelcted() {
		return deviceIdSelcted;
	}
}
