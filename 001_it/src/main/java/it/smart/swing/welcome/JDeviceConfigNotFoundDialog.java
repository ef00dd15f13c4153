/*
 * Shows a dialog when no configuration exists for a device, offering three ways forward. The user
 * can pick a similar device model and software release from the configuration repository, load a
 * configuration from an xml or zip file, or download one from the update server. The constructor
 * must run initComponents before makeSelectConfigPanel, because the latter appends the OK/Cancel
 * panel that initComponents creates. Every exit goes through doClose, which stores a status the
 * caller reads with getReturnStatus; after OK the caller also reads getDeviceIdSelcted. Both load
 * paths run in a SwingWorker behind a modal progress monitor and close with RET_NEW_CONFIG only on
 * success.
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

import org.apache.commons.lang.StringUtils;

public class JDeviceConfigNotFoundDialog extends JDialog {

	/**
	 * Statuses stored by doClose; RET_CANCEL is also the initial value of returnStatus, so a
	 * dialog ended any other way than OK or a successful load reports cancel.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_DEVICE_LIKE = 1;
	public static final int RET_NEW_CONFIG = 2;

	private DeviceId deviceId;
	private javax.swing.JComboBox jcSelectDevice = new JComboBox();
	private javax.swing.JComboBox jcSelectSwRelease = new JComboBox();
	/**
	 * Set only by the release combo's listener; it stays null until a release is selected.
	 */
	private DeviceId deviceIdSelcted = null;
	Frame parent;

	/** Creates new dialog */
	public JDeviceConfigNotFoundDialog(DeviceId _deviceId, java.awt.Frame _parent, boolean modal) {
		super(_parent, modal);
		parent = _parent;
		deviceId = _deviceId;
		// Must come first: makeSelectConfigPanel appends jPanel1, which would still be null
		// otherwise.
		initComponents();
		this.setTitle(ARes.getApplicationNameAndVersion());
		JLabel jlConfNotFound = new JLabel("<html>" + "<b>" + LRes.getString("CONFIG_DEVICE_NOT_FOUND_LABEL") + " " + deviceId + "</b>" + "<br></br>" + "</html>");
		jlConfNotFound.setHorizontalAlignment(JLabel.CENTER);
		JPanel jpSelection = this.makeSelectConfigPanel();
		CellConstraints cc = new CellConstraints();
		// Column 2 is a centered preferred-width column holding every row, with 50px margins on
		// each side.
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
		this.getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
		pack();
	}

	private JPanel makeSelectConfigPanel() {

		// Used by the device combo listener to map a model name to its list of DeviceId entries,
		// one per software release.
		final Map deviceRepMap = ConfigRepository.get().getRepository();

		JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LIKE_LABEL"));
		JLabel jlSelectSwRelease = new JLabel(LRes.getString("CHOOSE_DEVICE_RELEASE_LIKE_LABEL"));

		jcSelectDevice.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
				// Index 0 is the "choose one" placeholder added below, which has no entry in the
				// repository map.
				if (jcSelectDevice.getSelectedIndex() == 0) {
					return;
				}
				String deviceName = (String) jcSelectDevice.getSelectedItem();
				List devices = (List) deviceRepMap.get(deviceName);
				List swReleases = new ArrayList();
				Iterator it = devices.iterator();
				while (it.hasNext()) {
					DeviceId repE = (DeviceId) it.next();
					swReleases.add(repE.getSwRelease());
				}
				// Sorted then reversed, so releases are in descending string order and index 0,
				// selected next, is the highest. For example "1.2", "1.10", "2.0" become "2.0",
				// "1.2", "1.10".
				Collections.sort(swReleases);
				Collections.reverse(swReleases);
				jcSelectSwRelease.setModel(new DefaultComboBoxModel(new Vector(swReleases)));
				jcSelectSwRelease.setSelectedIndex(0);
			}
		});

		jcSelectSwRelease.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
				// Maps the chosen model and release back to a repository DeviceId, which the
				// caller gets after OK.
				String deviceName = (String) jcSelectDevice.getSelectedItem();
				String swReleases = (String) jcSelectSwRelease.getSelectedItem();
				deviceIdSelcted = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swReleases);
			}
		});

		// Preference keyed by "XMLFOR_" plus the device name, expected as "model;release", used to
		// preselect that pair; empty when absent.
		String XMLFOR_ = (AppPreference.get().getProperty("XMLFOR_" + deviceId.getName(), ""));
		Vector devices = new Vector();

		List dList = ConfigRepository.get().getRepositoryEntryList();
		for (Iterator iter = dList.iterator(); iter.hasNext();) {
			DeviceId repE = (DeviceId) iter.next();
			// Java's ^ binds tighter than &&, so this skips entries whose linear flag differs from
			// the missing device's, unless the entry is a museo one, which is kept either way.
			if (repE.isLinear() ^ deviceId.isLinear() && !(repE.isMuseo())) {
				continue;
			}
			// Vector.contains uses equals, so each model name is listed once even when the
			// repository holds several releases for it.
			if (devices.contains(repE.getModel())) {
				continue;
			}
			devices.add(repE.getModel());
		}

		Collections.sort(devices);
		// Inserted after sorting so the placeholder stays at index 0, the index the device
		// listener ignores.
		devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
		jcSelectDevice.setModel(new DefaultComboBoxModel(devices));

		if (StringUtils.isNotBlank(XMLFOR_)) {
			String[] split = StringUtils.split(XMLFOR_, ";");
			// StringUtils.split drops empty tokens, so a value like "model;" yields one part and
			// no preselection is made.
			if (split.length == 2) {
				// Selecting the model fires its listener, which refills the release combo before
				// the stored release is looked up in it. A release not in the list leaves the
				// selection unchanged.
				jcSelectDevice.setSelectedItem(split[0]);
				jcSelectSwRelease.setSelectedItem(split[1]);
			}
		} else {
			jcSelectDevice.setSelectedIndex(0);
		}

		JButton jbOpenByFile = new JButton(JUtil.getIcon("open.gif"));
		jbOpenByFile.setText(LRes.getString("LOAD_BY_FILE_LABEL"));
		jbOpenByFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				String[] exts = { "xml", "zip" };
				final java.io.File file = JUtil.getFileOpen(exts, "xml, zip", null);
				// A null result from the file chooser skips loading entirely.
				if (file != null) {
					SwingWorker worker = new SwingWorker() {
						public Object construct() {
							JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
							try {
								// The extension check is case-insensitive; a file with any other
								// extension skips validation and goes straight to
								// createRepository.
								String ext = FileUtil.getExtension(file);
								if ("xml".equalsIgnoreCase(ext)) {
									it.smart.hhr.configuration.ConfigurationRW.testFile(file.getAbsolutePath(), deviceId);
								} else if ("zip".equalsIgnoreCase(ext)) {
									// A zip is unpacked first and the xml found in the unpacked
									// location is what gets tested, while createRepository still
									// receives the original file.
									String destinationname = ZipUtil.doUnzipFiles(file);
									String xml = ConfigRepository.get().searchXML(new File(destinationname));
									it.smart.hhr.configuration.ConfigurationRW.testFile(xml, deviceId);
								}
								// Reached only if testFile did not throw; any exception shows an
								// error and leaves the dialog open for another attempt.
								ConfigRepository.get().createRepository(deviceId, file);
								doClose(RET_NEW_CONFIG);
							} catch (Exception x) {
								ProgressUtil.stopMonitor(monitor);
								JException.showException(x);
							} finally {
								ProgressUtil.stopMonitor(monitor);
							}
							return null;
						} // construct
					};
					worker.start();
				}
			}

		});

		JButton jbOpenByIntenet = new JButton(JUtil.getIcon("load_by_internet.gif"));
		jbOpenByIntenet.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				SwingWorker worker = new SwingWorker() {
					public Object construct() {
						JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
						try {
							Updater updater = new Updater();
							String dirConfig = ConfigRepository.get().getDirNameFor(deviceId);
							// Compongo il dir di cui fare l'update
							String dirToUpdate = "resource/ConfigRepository" + "/" + dirConfig;
							updater.getServerFileList(dirToUpdate, "");
							updater.testServerFileList();
							// No files to update means the server has nothing for this device.
							// This is raised as a SmartException with the device name formatted
							// into the message, which the catch block shows.
							int updateCount = updater.fileToUpdate.size();
							if (updateCount == 0) {
								Object[] arguments = new Object[] { deviceId.getName() };
								String text = MessageFormat.format(LRes.getString("HTTP_NOT_FOUND_CONFIGURATION"), arguments);
								throw new SmartException(text, 2);
							} else {
								updater.downloadUpdates();
							}
							// Reloaded after the download so the new files are in the repository
							// before this device's info is set from them.
							ConfigRepository.get().reload();
							ConfigRepository.get().setDeviceIdInfo(deviceId);
							doClose(RET_NEW_CONFIG);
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
		});
		jbOpenByIntenet.setText(LRes.getString("LOAD_BY_FILE_INTERNET"));

		// Both buttons take a fixed 250px width and the file button's height, so they line up in
		// the single-column form.
		jbOpenByFile.setPreferredSize(new Dimension(250, jbOpenByFile.getPreferredSize().height));
		jbOpenByIntenet.setPreferredSize(new Dimension(250, jbOpenByFile.getPreferredSize().height));

		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("l:p");
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		builder.append(jbOpenByFile);
		builder.append(jbOpenByIntenet);

		// Two columns of at most 250px each, 10px apart. append fills row by row, so the two
		// labels form the first row above their combos.
		FormLayout layoutL = new FormLayout("left:min(p;250px), 10px, left:min(p;250px)");
		DefaultFormBuilder builderL = JUtil.getFormBuilder(layoutL, false);
		builderL.append(jlSelectDevice);
		builderL.append(jlSelectSwRelease);
		builderL.append(jcSelectDevice);
		builderL.append(jcSelectSwRelease);

		// A blank spacer row separates the buttons from the selection grid, and the OK/Cancel
		// panel from initComponents ends the form.
		builder.append(" ");
		builder.append(builderL.getPanel());
		builder.append(jPanel1);
		JPanel panel = builder.getPanel();
		return panel;
	}

	/**
	 * Read after the modal dialog returns; it is RET_CANCEL unless OK or a load path closed it.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	private void initComponents()// GEN-BEGIN:initComponents
	{
		jPanel1 = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		okButton.setText("OK");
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
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});
		pack();
	} // GEN-END:initComponents

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_okButtonActionPerformed
	{
		// OK reports RET_DEVICE_LIKE even when no release was chosen; getDeviceIdSelcted then
		// returns null.
		doClose(RET_DEVICE_LIKE);
	}

	// GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_cancelButtonActionPerformed
	{
		doClose(RET_CANCEL);
	}

	// GEN-LAST:event_cancelButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt)// GEN-FIRST:event_closeDialog
	{
		// Closing the window counts as cancel.
		doClose(RET_CANCEL);
	}

	// GEN-LAST:event_closeDialog

	private void doClose(int retStatus) {
		// Stored before dispose so getReturnStatus gives the right value once the dialog is gone.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JButton okButton;
	private int returnStatus = RET_CANCEL;

	public it.smart.hhr.device.DeviceId getDeviceIdSelcted() {
		return deviceIdSelcted;
	}

}
