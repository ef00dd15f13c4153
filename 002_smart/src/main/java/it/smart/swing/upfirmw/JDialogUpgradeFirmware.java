/*
 * A Swing dialog that loads a .dfw firmware file, shows its device name, releases and PID, and
 * writes it to a reader over RS232, RS232 with manual reset, USB-HID, or a USB-COM port that is
 * first switched into HID mode. Loading a file fills fwData and calls updateJbUpgrade, which
 * enables only the transfer buttons that fit the file and the chosen port. Each transfer button
 * starts a SwingWorker that may first wait for the background UsbHidTask to report a HID PID into
 * pidHID. It then calls startUpgrade, which suspends HID polling and dispatches to upgrade2D,
 * upgradeLinear or upgradeLinearHID. The monitor field is shared and replaced from phase to phase,
 * so each phase stops the old monitor before it creates a new one.
 */
package it.smart.swing.upfirmw;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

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
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class JDialogUpgradeFirmware extends javax.swing.JDialog {

	static Category log = Category.getInstance(JDialogUpgradeFirmware.class.getName());

	/**
	 * Values returned by getReturnStatus; doClose receives RET_OK only from startUpgrade after a
	 * successful upgrade, and every other close path passes RET_CANCEL.
	 */
	public final static int RET_CANCEL = 0;
	public final static int RET_OK = 1;

	/**
	 * Last chosen firmware file, kept so startUpgrade can rebuild fwData from it after a failed
	 * attempt.
	 */
	private File fileDFW;

	private JTextField jfile;

	private JButton open;

	private JButton jbRs232;
	private JButton jbUSBCom;
	private JButton jbNoRs232;
	private JButton jbUsb;
	private JComboBox jcbPortRs232;
	/**
	 * Placeholder entry shown first in the port combo; selecting it sets portRs232 to null.
	 */
	private String noPort;

	private JLabel jldeviceName = new JLabel("-");

	private JLabel jlsw_release = new JLabel("-");
	private JLabel jlboot_release = new JLabel("-");
	private JLabel jlpid = new JLabel("-");

	/**
	 * Parsed firmware, null until a file loads; updateJbUpgrade keeps every transfer button
	 * disabled while it is null, since the upgrade paths dereference it.
	 */
	private FirmwareData fwData;

	/**
	 * Selected serial port name, or null for none; waitUsb also overwrites it with a newly
	 * appeared port.
	 */
	private String portRs232;

	/**
	 * Progress monitor shared by the workers and upgrade methods; each phase replaces it with a
	 * monitor sized for that phase.
	 */
	private JmProgressMonitor monitor;

	/**
	 * Background task whose callbacks set pidHID; it is suspended while an upgrade runs and ended
	 * in doClose.
	 */
	UsbHidTask usbHidTask;
	/**
	 * Reference to this dialog, used as the parent of error and result messages raised inside
	 * anonymous classes.
	 */
	JDialogUpgradeFirmware jDialogUpgradeFirmware;
	JCheckBox skipAutoDetectCB;
	JCheckBox bootButton;
	JCheckBox applicationButton;
	JCheckBox checkPidButton;

	/**
	 * checkPid follows its checkbox (developer mode only); withApplication and withBoot follow
	 * their checkboxes through a change listener. The linear upgrade paths copy all three into
	 * fwData.
	 */
	boolean checkPid = true;
	boolean skipAutoDetect = false;
	boolean withApplication = true;
	boolean withBoot = false;

	Frame parent;
	/**
	 * Set when waitUsb takes the keyboard-reset path; upgradeLinearHID then sends the command
	 * sequence that switches the device back to keyboard mode.
	 */
	boolean startUsbKbd = false;

	/**
	 * When modal is true, setVisible blocks until the dialog closes, so the returned dialog's
	 * getReturnStatus is already final.
	 */
	public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal) {
		JDialogUpgradeFirmware jd = new JDialogUpgradeFirmware(parent, modal);
		JUtil.locateOnScreenCenter(jd);
		jd.setVisible(true);
		System.gc();
		return jd;
	}

	/** Creates new form JDialogUpgradeFirmware */
	public JDialogUpgradeFirmware(Frame parent, boolean modal) {
		super(parent, modal);
		jDialogUpgradeFirmware = this;
		this.parent = parent;
		this.setTitle(" " + LRes.getString("ACT_UPGRADE_FIRMWARE.LABEL"));
		// jfile and open are created before getUpgradeFirmwarePanel runs because the builder
		// appends them in its second row.
		initComponents();
		jfile = new JTextField();
		open = new JButton(LRes.getString("UPGRADE_LOAD_FIRMWARE_LABEL"));
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openFirmwareFile();
				System.gc();
			}
		});
		// Starts HID detection before the panel is built, so a device already plugged in can be
		// reported while the user picks a file.
		initHID();
		add(getUpgradeFirmwarePanel(), BorderLayout.CENTER);
		pack();
	}

	private void enableAction(boolean enable) {
		cancelButton.setEnabled(enable);
	}

	String USB_HID = "USB-HID";
	/**
	 * Volatile because HID task callbacks write it while worker threads poll it; null means no HID
	 * device is currently attached.
	 */
	volatile String pidHID = null;
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel;
	private javax.swing.JPanel jPanel1;


	/**
	 * Registers callbacks that set or clear pidHID, then resumes the task's search. A failure is
	 * shown to the user and the constructor goes on.
	 */
	private void initHID() {
		try {
			usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
				@Override
				public void hidFound(String pid) {
					log.debug("hidFound: " + pid);
					JDialogUpgradeFirmware.this.pidHID = pid;
				}

				@Override
				public void hidLose() {
					log.debug("hidLose");
					JDialogUpgradeFirmware.this.pidHID = null;
				}
			});
			usbHidTask.setSuspendFind(false);
		} catch (Exception t) {
			JException.showException(t);
		}
	}

	/**
	 * Builds a three-column form: labels on the right, a 3dlu gap, and a growing value column at
	 * least 300px wide. Row one is the help container spanning all columns; openFirmwareFile swaps
	 * its content later. The boot release row and the three checkbox rows appear only in developer
	 * mode. The checkboxes are still created in every mode, because the change listener and
	 * openFirmwareFile read them.
	 */
	public JPanel getUpgradeFirmwarePanel() {
		boolean isDeveloper = ApplicationStatus.isDeveloper();
		FormLayout layout = new FormLayout("right:pref, 3dlu, max(p;300px):grow", "top:pref");
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		jpHelpReset = new JResetLabel();
		jpHelpContainer = new JPanel(new BorderLayout());
		JLabel jHelp = new JLabel("");
		jHelp.setHorizontalAlignment(JLabel.CENTER);
		jpHelp = new JPanel(new BorderLayout());
		jpHelp.add(jHelp, BorderLayout.CENTER);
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
		checkPidButton = new JCheckBox();
		checkPidButton.setSelected(true);

		applicationButton = new JCheckBox();
		applicationButton.setSelected(true);
		bootButton = new JCheckBox();
		if (isDeveloper) {

			checkPidButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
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
		// Both stay disabled until a file is loaded; openFirmwareFile enables them according to
		// the file's block counts.
		applicationButton.setEnabled(false);
		bootButton.setEnabled(false);
		// Also fires on programmatic setSelected calls in openFirmwareFile, which keeps withBoot
		// and withApplication in step with the boxes before the buttons are re-evaluated.
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				withBoot = bootButton.isSelected();
				withApplication = applicationButton.isSelected();
				updateJbUpgrade();
			}
		};
		bootButton.addChangeListener(changeListener);
		applicationButton.addChangeListener(changeListener);
		// Clears the cached port list and re-reads the connection parameters, so the combo shows
		// the placeholder followed by the current ConnectionLine.portNames.
		HHRSerial.clearPortList();
		ConnectionLine.readParamList();
		Vector ports = new Vector();
		noPort = LRes.getString("ACT_SELECT_CONNECTION.LABEL");
		ports.add(noPort);
		ports.addAll(Arrays.asList(ConnectionLine.portNames));
		jcbPortRs232 = new JComboBox(ports);
		jcbPortRs232.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				String sel = (String) jcbPortRs232.getSelectedItem();
				if (sel.equals(noPort)) {
					portRs232 = null;
				} else {
					portRs232 = sel;
				}
				updateJbUpgrade();
			}
		});
		builder.append(LRes.getString("RS232") + " " + LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPortRs232);
		jbUsb = createJB(LRes.getString("FIRMWARE_USB"));
		jbUsb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				waitUsb();

			}
		});
		jbRs232 = createJB(LRes.getString("FIRMWARE_RS232"));
		jbRs232.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				starRs232();

			}
		});
		jbNoRs232 = createJB(LRes.getString("FIRMWARE_NORS232"));
		jbNoRs232.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				starNoRs232();
			}
		});
		jbUSBCom = createJB(LRes.getString("FIRMWARE_USBCOM"));
		jbUSBCom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				starUSBCom();

			}
		});
		builder.append("", jbUsb);
		// The two plain RS232 buttons are added only in developer mode or when ARes.isHP() is
		// false; the USB and USB-COM buttons are always added.
		if (ApplicationStatus.isDeveloper() || !ARes.isHP()) {
			builder.append("", jbRs232);
			builder.append("", jbNoRs232);
		}

		builder.append("", jbUSBCom);
		return builder.getPanel();
	}

	/**
	 * Shows a prompt to reset the device by hand, then runs the serial path without an automatic
	 * reset. For linear firmware this reaches resetDevice(monitorL, true, false).
	 */
	private void starNoRs232() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
				monitor.setCurrent(LRes.getString("FIRMWARE_NORS232_HELP"));
				try {
					startUpgrade(false, false);
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(jDialogUpgradeFirmware, x);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Opens portRs232 at 115200 baud, 8N1; for example "COM3" gives "RS232:COM3:115200:N:8:1". It
	 * sends the command that moves the device into USB-HID mode (the command differs when
	 * fwData.isMuseo), then polls pidHID every 500 ms until it is set or the user stops the
	 * monitor, and finally runs the HID upgrade.
	 */
	private void starUSBCom() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
				try {
					monitor.setCurrent(LRes.getString("FIRMWARE_USBCOM_WAIT_HID"), 0);
					String connectionLine = "RS232:" + portRs232 + ":115200:N:8:1";
					Connection connection = Connection.get(connectionLine);
					System.out.println("connecction USB-COM: " + connection.isUSBCOM());
					String command = "";
					if (fwData.isMuseo) {
						command = "$S,i";
					} else {
						command = "$?#G1";
					}
					System.out.println("reset device to USB-HID: " + command);
					connection.sendReceive(command);
					while (pidHID == null) {
						if (monitor.isStopped()) {
							return null;
						}
						Thread.sleep(500);
					}
					if (pidHID != null) {
						startUpgrade(true, true);
					}
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(jDialogUpgradeFirmware, x);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Serial upgrade with an automatic reset; startUpgrade(false, true) reaches
	 * upgradeLinear(true) or upgrade2D.
	 */
	private void starRs232() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
				try {
					startUpgrade(false, true);
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(jDialogUpgradeFirmware, x);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Chooses a prompt by firmware type. A non-blank reset_label shows the interactive help. Museo
	 * firmware on HP watches for a new serial port. Anything else shows the standard help. The
	 * worker then polls pidHID every 500 ms and starts the HID upgrade once a device appears.
	 */
	private void waitUsb() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
				try {
					if (StringUtils.isNotBlank(fwData.reset_label)) {
						monitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP2"));
					} else if (fwData.isMuseo && ARes.isHP()) {
						startUsbKbd = true;
						// Snapshot of the serial ports before the user acts. Each poll removes it
						// from the current list, so start [COM1] and end [COM1, COM5] leave COM5,
						// which becomes portRs232.
						Vector startPorts = JDialogMuseoReset.getPorts();
						System.out.println("startPorts: " + startPorts);
						String imageUrl = JUtil.getImageURL("../toUsbComLabel.gif").toExternalForm();
						String helptext = LRes.getString("FIRMWARE_USB_KBD_RESET_HELP");
						// The help text carries a ${0} placeholder that is replaced with the URL
						// of the image that illustrates the reset.
						helptext = StringUtils.replace(helptext, "${0}", imageUrl);
						monitor.setCurrent(helptext);
						// a newly appeared serial port is taken as the device's USB-COM port
						while (pidHID == null) {
							if (monitor.isStopped()) {
								return null;
							}
							Vector endPorts = JDialogMuseoReset.getPorts();
							System.out.println("endPorts: " + endPorts);
							endPorts.removeAll(startPorts);
							if (endPorts.size() > 0) {
								portRs232 = (String) endPorts.get(0);
								// Hands over to starUSBCom, which runs in its own worker with its
								// own monitor, and ends this worker.
								starUSBCom();
								return null;
							}
							Thread.sleep(500);
						}

					} else {
						monitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP"));
					}
					while (pidHID == null) {
						if (monitor.isStopped()) {
							return null;
						}
						Thread.sleep(500);
					}
					startUpgrade(true, true);
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(jDialogUpgradeFirmware, x);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Disables Cancel and suspends HID searching for the whole transfer; the finally block
	 * restores both even when an exception is thrown. The dialog title is read before the transfer
	 * so the result message has it. Linear firmware goes to the HID or serial routine according to
	 * usb. Any other firmware goes to upgrade2D, which ignores both flags.
	 */
	private void startUpgrade(boolean usb, boolean withReset) throws Exception {
		enableAction(false);
		String title = jDialogUpgradeFirmware.getTitle();
		boolean ok = false;
		try {
			usbHidTask.setSuspendFind(true);
			if (fwData.linear) {
				if (usb) {
					ok = upgradeLinearHID();
				} else {
					ok = upgradeLinear(withReset);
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
			// The HID-specific success text is used only for non-Museo firmware sent over USB
			// whose file sets usb_kbd.
			String text = LRes.getString((!fwData.isMuseo && usb && fwData.usb_kbd) ? "UPGRADE_OK_FIRMWARE_HID_LABEL"
					: "UPGRADE_OK_FIRMWARE_LABEL");
			JOptionPane.showMessageDialog(jDialogUpgradeFirmware, text, title, JOptionPane.INFORMATION_MESSAGE);
			doClose(RET_OK);
		} else {
			// reload the firmware file
			try {
				// Re-reading the file also discards fields changed during the attempt, such as the
				// hex string upgrade2D rewrites and the send flags set by the linear paths.
				fwData = new FirmwareData(fileDFW);
			} catch (Exception x) {
				x.printStackTrace();
			}

		}
	}

	/**
	 * Every transfer button starts disabled; only updateJbUpgrade enables them.
	 */
	private JButton createJB(String text) {
		JButton jb = new JButton();
		jb.setIcon(JUtil.getIcon("run.gif"));
		jb.setText(text);
		jb.setHorizontalAlignment(JLabel.LEFT);
		jb.setEnabled(false);
		return jb;
	}

	/**
	 * Always throws after stopping the current monitor, so callers can use it to abort the upgrade
	 * with a message.
	 */
	private void stopUpgrade(String message) throws Exception {
		ProgressUtil.stopMonitor(monitor);
		throw new SmartException(message);
	}

	/**
	 * Builds the connection line from the firmware data for the selected port, which may be null.
	 */
	private String getDefaultConnectionLine() {
		return fwData.getDefaultConnectionLine(portRs232);
	}

	/**
	 * Opens the default connection, refuses USB-COM, reads the PID and checks it against
	 * fwData.pid when fwData.checkPid is set. It then brings the device to its upgrade menu,
	 * automatically or by asking for a manual reset, converts the hex text to bytes and sends them
	 * with XModem-1K. It returns true on success; any exception is shown and false returned. The
	 * finally block calls start2DAppl whenever the Upgrade2D object was created.
	 */
	public boolean upgrade2D() {
		log.debug("start upgrade2D: " + fwData);
		ProgressUtil.stopMonitor(monitor);
		monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
		String defConnectionLine = getDefaultConnectionLine();
		Connection connection = null;
		Upgrade2D u = null;

		try {

			connection = Connection.get(defConnectionLine);

			connection.suspendLog(true);
			// the upgrade is refused on a USB-COM connection
			u = new Upgrade2D(connection, monitor);
			boolean isUsb = u.isUsbCom();
			if (isUsb) {
				String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), portRs232);
				stopUpgrade(text);
			}
			monitor.setCurrent(LRes.getString(("UPGRADE_FIRMWARE_READ_PID_LABEL")));
			String pid = u.searchPid();
			// A device that returns no PID aborts the upgrade before any reset is tried.
			if (pid == null) {
				ProgressUtil.stopMonitor(monitor);
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}
			if (fwData.checkPid) {
				if (!pid.equalsIgnoreCase(fwData.pid)) {
					ProgressUtil.stopMonitor(monitor);
					stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL")
							+ " " + pid);
				}
			}
			boolean menuFound = false;
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
			menuFound = u.resetDevice();

			if (!menuFound) {
				if (fwData.isMuseo) {
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
				} else {
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				}
				long timeS = System.currentTimeMillis();
				// Retries the manual-reset check every 50 ms for up to 50000 ms, or until the menu
				// is found or the user stops the monitor.
				while ((System.currentTimeMillis() - timeS) < 50000 && !menuFound && !monitor.isStopped()) {
					menuFound = u.resetDeviceManually();
					Thread.sleep(50);
				}

			}

			if (!menuFound) {

				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
			u.startUpgrade();
			ProgressUtil.stopMonitor(monitor);
			monitor = ProgressUtil.createModalProgressMonitor(parent, 100, true, 0, false, false);
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			// Drops every non-hex character, then turns each pair into one byte, so "0A 1F"
			// becomes {0x0A, 0x1F}. With an odd count the last digit is ignored, since the array
			// holds length/2 entries and the loop needs two characters.
			fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
			byte[] dataToSend = new byte[fwData.hex.length() / 2];
			for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
				String b = fwData.hex.substring(ii, ii + 2);
				dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
			}

			// Integer division runs before the conversion to double, so 2500 bytes give 2 blocks,
			// not 2.44. The monitor then gets 3 steps.
			final double totBlocks = dataToSend.length / 1024;
			ProgressUtil.stopMonitor(monitor);
			monitor = ProgressUtil.createModalProgressMonitor(parent, (int) totBlocks + 1, false, 0, false, false);
			HHRSerial serial = (HHRSerial) connection;
			serial.getInputStream();
			serial.getOutputStream();
			HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());

			xm1k.open();
			xm1k.setProperty("BLOCKSIZE", "1024");
			// Reports XModem progress as a percentage of totBlocks. isStopped always returns
			// false, so this transfer cannot be cancelled from the monitor.
			xm1k.setMonitor(new ProgressMonitorInterface() {

				public void setCurrent(String status, int current) {
					int perc = (int) ((double) current * (double) 100 / totBlocks);
					monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
					log.debug(status + ": " + current);
				}

				public void setCurrent(String status) {
					log.debug(status);

				}

				public boolean isStopped() {
					return false;
				}

			});
			xm1k.getOutputStream().write(dataToSend);
			xm1k.getOutputStream().flush();
			xm1k.close();
			// Gives the device one second to answer; the reply is only logged and does not affect
			// the result.
			Thread.sleep(1000);
			byte[] rxBuff = connection.receive();
			String rxString = new String(rxBuff);
			log.debug("RX : " + rxString);
			return true;

		} catch (Exception x) {
			ProgressUtil.stopMonitor(monitor);
			JException.showException(jDialogUpgradeFirmware, x);
		} finally {
			ProgressUtil.stopMonitor(monitor);
			if (u != null) {
				u.start2DAppl();
			}
		}
		return false;
	}

	/**
	 * Copies the checkbox choices into fwData, then resets the device. The reset is automatic when
	 * withReset is true; otherwise the user is prompted. If no PID comes back, a manual-reset
	 * prompt follows. The method then joins the device and downloads the blocks on a monitor of
	 * numBlock + 1 steps. When end() asks for it, it waits for the flash write. Stopping any
	 * monitor returns false.
	 */
	private boolean upgradeLinear(boolean withReset) {
		fwData.sendApplication = withApplication;
		fwData.sendBoot = withBoot;
		fwData.checkPid = checkPid;
		log.debug("start upgradeLinear: " + fwData);

		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(portRs232, fwData);
		JmProgressMonitor monitorL = null;
		try {
			monitorL = ProgressUtil.createModalProgressMonitor(parent, false, false);
			String pid = null;
			pid = upgradeFirmware.resetDevice(monitorL, !withReset, withReset);

			ProgressUtil.stopMonitor(monitorL);
			if (monitorL.isStopped()) {
				return false;
			}
			if (pid == null) {
				monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
				pid = upgradeFirmware.resetDeviceManually(monitorL);
				ProgressUtil.stopMonitor(monitorL);
				if (monitorL.isStopped()) {
					return false;
				}
			}

			if (pid == null) {
				return false;
			}
			monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);

			upgradeFirmware.joinDevice(monitorL);
			ProgressUtil.stopMonitor(monitorL);
			if (monitorL.isStopped()) {
				return false;
			}
			int numBlock = upgradeFirmware.getNumBlock();

			monitorL = ProgressUtil.createModalProgressMonitor(parent, numBlock + 1, false, 0, false, false);

			upgradeFirmware.upgradeLinearDownload(monitorL);
			boolean wait = upgradeFirmware.end();
			if (!wait) {
				return true;
			}
			ProgressUtil.stopMonitor(monitorL);
			monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
			int result = upgradeFirmware.waitEnd(monitorL);
			// waitEnd codes: 0 is success, 1 is failure, 2 is a flash-write timeout raised as an
			// error; any other value returns false.
			switch (result) {
			case 0:
				return true;
			case 1:
				return false;
			case 2:
				throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
			default:
				if (result == 0) {
					return true;
				}
				return false;
			}
		} catch (Exception x) {
			// For exceptions other than IOException, end() is also called before the error is
			// shown; a failure inside that call is only printed.
			if (upgradeFirmware != null && !(x instanceof IOException)) {
				try {
					upgradeFirmware.end();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			JException.showException(jDialogUpgradeFirmware, x);
		} finally {
			ProgressUtil.stopMonitor(monitorL);
		}
		return false;
	}

	/**
	 * Same sequence as the serial linear path, but the device is reached through usbHidTask and no
	 * reset step is needed. The result of waitEnd is not read; only a stopped monitor turns the
	 * outcome into false.
	 */
	private boolean upgradeLinearHID() {
		fwData.sendApplication = withApplication;
		fwData.sendBoot = withBoot;
		fwData.checkPid = checkPid;
		log.debug("start upgradeLinearHID: " + fwData);
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
		try {
			ProgressUtil.stopMonitor(monitor);
			monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);

			ufHid.joinDevice(monitor);
			if (monitor.isStopped()) {
				return false;
			}
			int numBlock = ufHid.getNumBlock();
			ProgressUtil.stopMonitor(monitor);
			monitor = ProgressUtil.createModalProgressMonitor(parent, numBlock + 1, false, 0, false, false);
			ufHid.upgradeLinearDownload(monitor);
			boolean wait = ufHid.end();
			if (wait) {
				ProgressUtil.stopMonitor(monitor);

				monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
				ufHid.waitEnd(monitor);
				if (monitor.isStopped()) {
					return false;
				}
			}
			// switch the device back from USB-HID to USB-KBD
			if (ARes.isHP() && startUsbKbd) {
				try {
					Thread.sleep(5000);
					String defConnectionLine = getDefaultConnectionLine();
					Connection connection = Connection.get(defConnectionLine);
					System.out.println("enter service mode");
					String respone = connection.sendReceive("$S");
					System.out.println("set USB-KBD");
					respone = connection.sendReceive("$HA35");
					System.out.println("exit service mode");
					respone = connection.sendReceive("$R");
					connection.close();

				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			return true;
		} catch (Exception x) {
			JException.showException(jDialogUpgradeFirmware, x);
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
		return false;
	}

	/**
	 * A transfer is possible when a file is loaded, at least one part is chosen, and, for linear
	 * firmware, the file has boot or application blocks. With a port selected the serial buttons
	 * qualify; without one, only USB does. A file with a model allows only USB when it is USB-OEM
	 * (the port combo is then disabled) and otherwise only jbRs232. Example: a file without a
	 * model and COM3 selected enables jbRs232, jbNoRs232 and jbUSBCom, and disables jbUsb.
	 */
	private void updateJbUpgrade() {
		boolean enable = false;
		boolean enableUsb = false;
		boolean enableRs232 = false;
		jcbPortRs232.setEnabled(true);
		if (fwData != null) {
			if (withBoot || withApplication) {
				if (fwData.linear) {
					enable = fwData.getBootNumBlock() > 0 || fwData.getApplicationNumBlock() > 0;
				} else {
					enable = true;
				}
			}
		}
		if (enable) {
			enableRs232 = portRs232 != null;
			if (!enableRs232) {
				enableUsb = true;
			}

		}
		if (fwData != null && fwData.getModel() != null) {
			jbNoRs232.setEnabled(false);
			jbUSBCom.setEnabled(false);

			if (fwData.isUSBOEM()) {
				jcbPortRs232.setEnabled(false);
				jbRs232.setEnabled(false);
				jbUsb.setEnabled(true);
			} else {
				jbRs232.setEnabled(enableRs232);
				jbUsb.setEnabled(false);
			}
		} else {
			jbUSBCom.setEnabled(enableRs232);
			jbNoRs232.setEnabled(enableRs232);
			jbRs232.setEnabled(enableRs232);
			jbUsb.setEnabled(enableUsb);
		}

	}

	/**
	 * Clears the labels, asks for a .dfw file starting from the last folder, and stores that
	 * folder under the DFW preference. The file is then parsed in a worker behind a progress
	 * monitor. A cancelled chooser returns null and leaves everything as it is.
	 */
	private void openFirmwareFile() {
		try {

			jldeviceName.setText("");
			jlsw_release.setText("");
			jlpid.setText("");
			String[] ext = new String[] { "dfw" };
			String lastFile = AppPreference.get().getProperty("DFW", null);
			fileDFW = JUtil.getFileOpen(ext, "firmware", lastFile);
			if (fileDFW != null) {
				AppPreference.get().setProperty("DFW", fileDFW.getParentFile().getAbsolutePath() + "/.");
				SwingWorker worker = new SwingWorker() {
					public Object construct() {
						jfile.setText(fileDFW.getName());
						monitor = ProgressUtil.createModalProgressMonitor(parent);
						monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));
						// Defaults before parsing: application selected, boot not selected. For
						// linear firmware that has both boot and application blocks, boot is
						// selected and then deselected again, so only the application ends up
						// chosen.
						bootButton.setSelected(false);
						applicationButton.setSelected(true);
						applicationButton.setEnabled(true);
						try {
							fwData = new FirmwareData(fileDFW);
							System.gc();
							jldeviceName.setText(fwData.deviceName);
							jlsw_release.setText(fwData.release);
							jlboot_release.setText(fwData.releaseBoot);

							jlpid.setText(fwData.pid);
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

							}
							updateJbUpgrade();
							String helptext = "";
							// Shows the reset help panel when the file has a non-blank reset_label
							// and the plain help panel otherwise; pack then resizes the dialog to
							// the new content.
							jpHelpContainer.removeAll();
							if (StringUtils.isNotBlank(fwData.reset_label)) {
								// interactive firmware update
								jpHelpContainer.add(jpHelpReset, BorderLayout.CENTER);
							} else {
								// standard firmware update
								jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
							}
							pack();
						} catch (Exception x) {
							ProgressUtil.stopMonitor(monitor);
							JException.showException(jDialogUpgradeFirmware, x);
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

	/** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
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
		cancelButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		cancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jPanel1.add(cancelButton);

		getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

		pack();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	/**
	 * Records the status and hides the dialog. When no HID device is attached it asks
	 * DeviceManagerList to close the serial connection. Any error there is ignored, including the
	 * NullPointerException raised when no file was loaded. It then ends the HID task and disposes
	 * the dialog.
	 */
	private void doClose(int retStatus) {
		System.out.println("close JDialogUpgradeFirmware. pidHID = " + pidHID);
		returnStatus = retStatus;
		setVisible(false);
		if (pidHID == null) {
			try {
				String defConnectionLine = getDefaultConnectionLine();
				Connection connection = Connection.get(defConnectionLine);
				DeviceManagerList.get().closeConnection(connection);

			} catch (Exception x) {
			}
		}
		try {
			usbHidTask.end();
			usbHidTask.setSuspendFind(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		dispose();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());
				} catch (UnsupportedLookAndFeelException ex) {
					ex.printStackTrace();
				}

				ApplicationStatus.setIsDeveloper(true);
				JFrame jf = new JFrame();
				jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				jf.setIconImage(JUtil.getImage(LRes.getString("ACT_UPGRADE_FIRMWARE.IMAGE")));
				JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, true);
				log.debug("END");
				System.exit(0);
			}

		});
	}

	/**
	 * Holds either jpHelp or jpHelpReset; openFirmwareFile swaps the content after each load.
	 */
	JPanel jpHelpContainer;

	JPanel jpHelp;

	JPanel jpHelpReset;

	/**
	 * Starts at 0, equal to RET_CANCEL, so a dialog closed without an upgrade reports cancel.
	 */
	private int returnStatus = 0;

}
