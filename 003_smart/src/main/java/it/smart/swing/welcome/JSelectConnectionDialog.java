/*
 * Shows a dialog for choosing a device connection: "USB BULK", "*", or a serial port with baud
 * rate, parity, data bits and stop bits. The choice is read and written as a connection line
 * string. setConnectionLine splits it into the combo boxes, and getConnectionLine joins the
 * current selections back together. When ARes.isHP() is true, a background thread polls the port
 * list about once a second and selects the first port that appears. doClose stops that thread,
 * waits up to 4 seconds for it to finish, and records RET_OK or RET_CANCEL for getReturnStatus.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.SmartRobot;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JUtil;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Questo dialog mostra la i parametri di connessione corrente e permette di
 * cambiarla, partendo dal tipo di connessione fino al dettaglio.
 */
public class JSelectConnectionDialog extends JDialog {

	/**
	 * Values stored in returnStatus by doClose.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	private JComboBox jcbPort;

	/**
	 * portScan keeps the polling loop running. portScanEnd becomes true only once that loop has
	 * exited, and doClose waits for it.
	 */
	private boolean portScan = false;
	private volatile boolean portScanEnd = true;
	/**
	 * Every port found by the polling thread is appended here.
	 */
	private List<String> newPorts = new ArrayList<String>();
	/**
	 * Set once the search timeout warning has been shown, so the warning appears only once.
	 */
	private boolean timeoutKeyboard = false;

	/**
	 * Rebuilt by makeConnectionLine from the combo selections each time getConnectionLine is
	 * called.
	 */
	private String connectionLine;

	/**
	 * Any active window that is not a Frame is cast to Dialog.
	 */
	public static JSelectConnectionDialog get(boolean modal) {
		Component parent = ActiveWindowTracker.findActiveWindow();
		if (parent instanceof Frame)
			return new JSelectConnectionDialog((Frame) parent, modal);
		else
			return new JSelectConnectionDialog((Dialog) parent, modal);
	}

  public JSelectConnectionDialog(Frame parent, boolean modal) {
		super(parent, modal);
		init();
	}

  public JSelectConnectionDialog(Dialog parent, boolean modal) {
		super(parent, modal);
		init();
	}

	/**
	 * The order matters: initComponents creates jPanel1 and jTextField1, which
	 * buildSelectionDialog uses. The title must be set before buildSelectionDialog, because its
	 * separator text is read from getTitle(). jcbPort must exist before setConnectionLine.
	 */
	private void init() {

		initComponents();

		// Paired with endServiceModeWork(null) in doClose, which runs only on cancel.
		SmartRobot.get().enterServiceModeWork(null);

		setTitle(" " + LRes.getString("SEARCH_DEVICE_DIALOG_LABEL"));

		buildSelectionDialog();

		setConnectionLine("USB BULK");

		Dimension dim = getPreferredSize();
		// The compound assignment truncates back to int, so a height of 300 becomes 330 and 301
		// becomes 331.
		dim.height *= 1.1;
		setPreferredSize(dim);

		pack();

	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Holds the baud, parity, data bits and stop bits combos, in that order. That order must match
	 * the connection line fields after the port, from index 2 on.
	 */
	private final List rs232param = new ArrayList();
	private JButton cancelButton;
	private JPanel jPanel1;
	private JTextField jTextField1;
	private JButton okButton;

	private void makeConnectionLine() {

		// With an empty port list nothing is selected, and there is no connection line.
		String port = (String) jcbPort.getSelectedItem();

		if (port == null)
			connectionLine = null;
		else if (port.equals("USB BULK"))
			connectionLine = "USB BULK";
		else if (port.equals("*"))
			connectionLine = "*";
		else {
			// For example, port COM3 gives "RS232:COM3:<baud>:<parity>:<data bits>:<stop bits>".
			List parts = new ArrayList();
			parts.add("RS232");
			parts.add(jcbPort.getSelectedItem());
			Iterator it = rs232param.iterator();
			while (it.hasNext()) {
				JComboBox jcb = (JComboBox) it.next();
				String text = (String) jcb.getSelectedItem();
				parts.add(text);
			}
			connectionLine = StringUtils.join(parts.iterator(), ":");
		}
	}

	public void setConnectionLine(String connectionLine) {

		// A missing line falls back to USB.
		if (connectionLine == null)
			connectionLine = "USB BULK";

		connectionLine = connectionLine.trim();

		// "*" is matched before splitting, so it never reaches splitConnectionLine.
		if (connectionLine.equals("*")) {
			jcbPort.setSelectedItem("*");
			return;
		}
		String param[] = ConnectionLine.splitConnectionLine(connectionLine);

		if (param[0].equals("USB BULK")) {
			jcbPort.setSelectedItem("USB BULK");
		} else if (param[0].equals("OFFLINE")) {
			// offline: nessuna porta da selezionare
		} else {
			// param[1] is the port, and params 2 through 5 go to the serial combos in rs232param
			// order. A value that is not in a non-editable combo leaves that combo's selection
			// unchanged.
			jcbPort.setSelectedItem(param[1]);
			int index = 2;
			Iterator it = rs232param.iterator();
			while (it.hasNext()) {
				JComboBox jcb = (JComboBox) it.next();
				jcb.setSelectedItem(param[index]);
				index++;
			}
		}
	}

	/**
	 * Keeps only the serial ports ("COMn", or "/dev/..." off Windows), so USB BULK and "*"
	 * disappear, and enables the serial parameter combos.
	 */
	public void onlyRS232() {

		Vector ports = new Vector();
		int c = jcbPort.getItemCount();
		for (int i = 0; i < c; i++) {
			String port = (String) jcbPort.getItemAt(i);
			if (port.startsWith("COM") || port.startsWith("/dev/")) {
				ports.add(port);
			}
		}
		jcbPort.setModel(new DefaultComboBoxModel(ports));

		Iterator it = rs232param.iterator();
		while (it.hasNext()) {
			JComboBox elem = (JComboBox) it.next();
			elem.setEnabled(true);
		}
	}

	/**
	 * Rebuilds the list from scratch on each call. "USB BULK" comes first, but only when
	 * HHRUsb.USBExist() is true. The serial port names follow, and the list always ends with "*".
	 */
	protected Vector getPorts() {

		HHRSerial.clearPortList();
		ConnectionLine.readParamList();

		Vector ports = new Vector();
		if (HHRUsb.USBExist()) {
			ports.add("USB BULK");
		}

		ports.addAll(Arrays.asList(ConnectionLine.portNames));

		ports.add("*");

		return ports;

	}

	/**
	 * A new DefaultComboBoxModel selects its first item. Reselecting the old item keeps it when it
	 * still exists, and otherwise the first item stays selected.
	 */
	private void setPortsList() {
		Object sel = jcbPort.getSelectedItem();
		jcbPort.setModel(new DefaultComboBoxModel(getPorts()));
		jcbPort.setSelectedItem(sel);
	}

	private void buildSelectionDialog() {

		// Four columns: a right-aligned label, a 10px gap, a left-aligned field at least 250px
		// wide, and a 20px margin.
		FormLayout layout = new FormLayout("r:p, 10px, l:max(p;250px), 20px");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.appendSeparator(getTitle() + ":");

		Vector ports = getPorts();
		jcbPort = new JComboBox(ports);
		jcbPort.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			}

			public void popupMenuCanceled(PopupMenuEvent e) {

			}
		});

		builder
				.append(
						LRes.getString("SELECT_CONNECTION_LABEL") + ":",
						jcbPort);
		// Selecting "USB BULK" or "*" disables the serial parameter combos, and any other port
		// enables them. This listener does not rebuild connectionLine, which getConnectionLine
		// does anyway.
		jcbPort.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {

				String port = (String) jcbPort.getSelectedItem();

				boolean noRS232 = port.equals("USB BULK")
						|| port.equals("*");

				Iterator it = rs232param.iterator();
				while (it.hasNext()) {
					JComboBox elem = (JComboBox) it.next();
					elem.setEnabled(!noRS232);
				}

			}
		});

		JComboBox jcbbaudRate = new JComboBox(ConnectionLine.baudRate);
		builder.append(LRes.getString("CONNECTION__BAUDRATE_LABEL") + ":",
				jcbbaudRate);
		rs232param.add(jcbbaudRate);

		JComboBox jcbparity = new JComboBox(ConnectionLine.parity);
		builder.append(LRes.getString("CONNECTION_PARITY_LABEL")
				+ ":", jcbparity);
		rs232param.add(jcbparity);

		JComboBox jcbdataBit = new JComboBox(ConnectionLine.dataBit);
		builder.append(
				LRes.getString("CONNECTION_DATABITS_LABEL") + ":", jcbdataBit);
		rs232param.add(jcbdataBit);

		JComboBox jcbstopBit = new JComboBox(ConnectionLine.stopBit);
		builder.append(
				LRes.getString("CONNECTION_STOPBITS_LABEL") + ":", jcbstopBit);
		rs232param.add(jcbstopBit);

		// A change to any serial parameter rebuilds connectionLine immediately.
		Iterator it = rs232param.iterator();
		while (it.hasNext()) {
			JComboBox elem = (JComboBox) it.next();
			elem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {
					makeConnectionLine();
				}

			});

		}

		if (ARes.isHP()) {
			portScan = true;
			// Cleared here, before the thread starts, so a doClose that runs before the thread
			// begins still waits for it.
			portScanEnd = false;
			String imageUrl = JUtil.getImageURL("../ServiceMode.png")
					.toExternalForm();
			String helptext = LRes.getString("CONNECTION_USB_KBD_RESET_HELP");
			// The help text's "${0}" placeholder is replaced with the image URL.
			helptext = StringUtils.replace(helptext, "${0}", imageUrl);
			JLabel jlHelptext = new JLabel(helptext);
			jPanel1.add(jlHelptext, BorderLayout.NORTH);

			// cerca nuove porte finche' non ne compare una o il dialog viene chiuso
			Thread portTask = new Thread() {

				@Override
				public void run() {

					int count = 0;

					portScanEnd = false;

					// Baseline for detecting new ports. Each detected port is added to it.
					Vector startPorts = getPorts();

					final long startTime = System.currentTimeMillis();
					final long timeoutV = ARes.getInt(
							"searchConnectionTimeout", 90000);
					final long timeoutKeyboardV = ARes.getInt(
							"searchConnectionKeyboardTimeout", 90000);

					System.out.println("startPorts: " + startPorts);
					while (portScan) {

						try {
							Vector endPorts = getPorts();
							System.out.println("endPorts: " + endPorts);
							long time = System.currentTimeMillis();
							// New ports are detected by a growing list size. removeAll leaves only
							// the additions, and the first one is taken. For example, [USB BULK,
							// COM1, *] becoming [USB BULK, COM1, COM4, *] selects COM4 and ends
							// the loop.
							if (endPorts.size() > startPorts.size()) {
								endPorts.removeAll(startPorts);

								String newPort = (String) endPorts.get(0);
								startPorts.add(newPort);
								newPorts.add(newPort);

								setPortsList();

								jcbPort.setSelectedItem(newPort);

								portScan = false;

							} else if (!timeoutKeyboard) {

								// After searchConnectionTimeout ms without a new port (default
								// 90000), a warning is shown once. The loop pauses until the
								// message is dismissed.
								if (time - startTime > timeoutV) {
									timeoutKeyboard = true;

									JOptionPane.showMessageDialog(
											JSelectConnectionDialog.this,
											LRes.getString("CONNECTION_DIALOG_TIMEOUT"),
											getTitle(),
											JOptionPane.WARNING_MESSAGE);
								}
							}

							count++;

							// Runs on passes 3, 6, 9 and so on, roughly every three seconds, but
							// only while still within searchConnectionKeyboardTimeout.
							if (count % 3 == 0 && time - startTime < timeoutKeyboardV) {
								SmartRobot.get().enterServiceModeWork(
										jTextField1);
							}
							// An interrupt is swallowed, and the loop continues as long as
							// portScan stays true.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}

					// Tells doClose that the polling has stopped.
					portScanEnd = true;
				}
			};
			portTask.start();
		}

		jPanel1.add(builder.getPanel(), BorderLayout.CENTER);

	}

	private void initComponents() {
		okButton = new JButton();
		cancelButton = new JButton();
		jPanel1 = new JPanel();
		jTextField1 = new JTextField();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jPanel1.setLayout(new BorderLayout());

		jTextField1.setText("jTextField1");

		// The bottom row holds jTextField1 (preferred width 0), then OK and Cancel at a shared
		// width. jPanel1 fills the space above it.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.LEADING).add(
						layout.createSequentialGroup().addContainerGap().add(
								jTextField1,
								GroupLayout.PREFERRED_SIZE,
								0,
								GroupLayout.PREFERRED_SIZE).addPreferredGap(
								LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE).add(
								okButton,
								GroupLayout.PREFERRED_SIZE,
								67,
								GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED).add(
										cancelButton).addContainerGap()).add(
						layout.createSequentialGroup().add(23, 23, 23).add(
								jPanel1, GroupLayout.DEFAULT_SIZE, 234,
								Short.MAX_VALUE).add(24, 24, 24)));
		layout.linkSize(new Component[] { cancelButton, okButton },
				GroupLayout.HORIZONTAL);
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.LEADING).add(
						GroupLayout.TRAILING,
						layout.createSequentialGroup().addContainerGap().add(
								jPanel1, GroupLayout.DEFAULT_SIZE, 304,
								Short.MAX_VALUE).addPreferredGap(
								LayoutStyle.RELATED).add(
								layout.createParallelGroup(
										GroupLayout.BASELINE).add(cancelButton)
										.add(okButton).add(
												jTextField1,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addContainerGap()));
		pack();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		doClose(RET_OK);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	private void closeDialog(WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	/**
	 * Only a cancel calls endServiceModeWork. Without a polling thread, portScanEnd is already
	 * true and the wait ends at once. Otherwise portScanEnd is checked every 50 ms, and the method
	 * gives up after 4000 ms.
	 */
	private void doClose(int retStatus) {

		if (retStatus == RET_CANCEL)
			SmartRobot.get().endServiceModeWork(null);

		System.out.println("portScan = false");
		portScan = false;

		final long timeout = 4000;

		final long time = System.currentTimeMillis();
		while (true) {
			if (portScanEnd) {
				System.out.println("portScanEnd finito giusto!");
				break;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			if (System.currentTimeMillis() - time > timeout) {
				System.out.println("portScanEnd timeout");
				break;
			}
		}

		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * Defaults to cancel, so reading the status before any close reports RET_CANCEL.
	 */
	private int returnStatus = RET_CANCEL;

	public String getConnectionLine() {
		// Rebuilt on every read, so a port chosen without touching the serial combos is still
		// included.
		makeConnectionLine();
		return connectionLine;
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) throws Exception {
		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JSelectConnectionDialog cd = new JSelectConnectionDialog(
						new JFrame(), true);
				cd.setConnectionLine("*");
				// The dialog is modal, so this call blocks until the dialog closes. The line
				// printed next is the final selection.
				cd.setVisible(true);
				System.out.println(cd.getConnectionLine());
				System.exit(0);
			}
		});
	}

	/**
	 * Always false.
	 */
	public boolean isOpenForce() {
		return false;
	}

}
