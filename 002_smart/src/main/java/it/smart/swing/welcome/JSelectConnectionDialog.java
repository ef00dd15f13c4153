/*
 * Shows a dialog for choosing how to reach a device. It offers a port combo filled with "USB BULK"
 * (when USB is present), the serial port names and "*", plus four serial-parameter combos. Callers
 * preset a value with setConnectionLine, show the dialog, then read getReturnStatus and
 * getConnectionLine. The port combo's listener enables the serial combos only for a serial port,
 * and each serial combo's listener rebuilds the stored connection line. The port list is re-read
 * each time the combo's popup opens, and a filter set by onlyRS232 is reapplied on every refresh.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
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
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The unchecked suppression covers the raw List, Vector and JComboBox types used throughout the
 * class.
 */
@SuppressWarnings("unchecked")
public class JSelectConnectionDialog extends JDialog {
	/**
	 * These are the values getReturnStatus reports. RET_CANCEL is also the initial status, so
	 * closing the window without pressing OK reports cancel.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	private JComboBox jcbPort;
	/**
	 * This is set while the HP help layout is built and cleared by doClose.
	 */
	private boolean portScan = false;
	/**
	 * Once onlyRS232 sets this, every later port-list refresh filters the list down to COM ports
	 * again.
	 */
	private boolean rs232Only = false;

	/**
	 * Builds the dialog owned by the currently active window. A Frame owner is used when that
	 * window is a Frame; otherwise the window is cast to Dialog.
	 */
	public static JSelectConnectionDialog get(boolean modal) {
		JSelectConnectionDialog ret;
		Component parent = ActiveWindowTracker.findActiveWindow();
		if (parent instanceof Frame) {
			ret = new JSelectConnectionDialog((Frame)parent, modal);
		}
		else {
			ret = new JSelectConnectionDialog((Dialog)parent, modal);
		}
		return ret;
	}
	public JSelectConnectionDialog(Frame parent, boolean modal) {
		super(parent, modal);
		init();
	}
	public JSelectConnectionDialog(Dialog parent, boolean modal) {
		super(parent, modal);
		init();
	}
	private void init() {
		// initComponents must run first because it creates jPanel1, which buildSelectionDialog
		// fills. jcbPort must also exist before setConnectionLine selects "USB BULK" as the
		// default.
		initComponents();
		setTitle(" " + LRes.getString("SEARCH_DEVICE_DIALOG_LABEL")); //$NON-NLS-1$
		buildSelectionDialog();
		setConnectionLine("USB BULK");
		Dimension dim = getPreferredSize();
		// The compound assignment stretches the height by a tenth and truncates back to int, so
		// 300 becomes 330.
		dim.height *= 1.1;
		setPreferredSize(dim);
		pack();
	}
	
	public int getReturnStatus() {
		return returnStatus;
	}

	
	/**
	 * Holds the serial combos in the order baud rate, parity, data bits, stop bits. Both
	 * makeConnectionLine and setConnectionLine rely on this order to map positions in the
	 * colon-separated line.
	 */
	private final List rs232param = new ArrayList();
	private JButton cancelButton;
	private JPanel jPanel1;
	private JButton okButton;

	
	/**
	 * Derives connectionLine from the widgets. It is null with no selection and the literal "USB
	 * BULK" or "*" for those entries. Otherwise it is "RS232", the port and the four serial values
	 * joined with colons: "RS232:COM1:" followed by the baud, parity, data-bit and stop-bit texts.
	 */
	private void makeConnectionLine() {
		String port = (String)jcbPort.getSelectedItem();
		if (port == null) {
			connectionLine = null;
		}
		else if (port.equals("USB BULK")) { //$NON-NLS-1$
			connectionLine = "USB BULK"; //$NON-NLS-1$
		}
		else if (port.equals("*")) { //$NON-NLS-1$
			connectionLine = "*"; //$NON-NLS-1$
		}
		else {
			List listP = new ArrayList();
			listP.add("RS232"); //$NON-NLS-1$
			listP.add(jcbPort.getSelectedItem());
			Iterator it = rs232param.iterator();
			while (it.hasNext()) {
				JComboBox jcb = (JComboBox)it.next();
				String text = (String)jcb.getSelectedItem();
				listP.add(text);
			}
			connectionLine = StringUtils.join(listP.iterator(), ":"); //$NON-NLS-1$
		}
	}
	private String connectionLine;
	
	/**
	 * Preselects widgets from a line. null falls back to "USB BULK" and surrounding spaces are
	 * trimmed. "*" is matched before splitting; otherwise the first field of
	 * ConnectionLine.splitConnectionLine picks the case.
	 */
	public void setConnectionLine(String connectionLine) {
		if (connectionLine == null) connectionLine = "USB BULK"; //$NON-NLS-1$
		connectionLine = connectionLine.trim();
		if (connectionLine.equals("*")) { //$NON-NLS-1$
			jcbPort.setSelectedItem("*"); //$NON-NLS-1$
			return;
		}
		String[] param = ConnectionLine.splitConnectionLine(connectionLine);
		if (param[0].equals("USB BULK")) { //$NON-NLS-1$
			jcbPort.setSelectedItem("USB BULK"); //$NON-NLS-1$
		}
		else if (param[0].equals("OFFLINE")) { //$NON-NLS-1$
			// offline: keep the current selection
		}
		else {
			// For a serial line, field 1 is the port and fields 2 to 5 go to the serial combos in
			// rs232param order, so the split array needs at least six entries. On a non-editable
			// combo, a value that is not in its list leaves the selection unchanged.
			jcbPort.setSelectedItem(param[1]);
			int p = 2;
			Iterator it = rs232param.iterator();
			while (it.hasNext()) {
				JComboBox jcb = (JComboBox)it.next();
				jcb.setSelectedItem(param[p]);
				p++;
			}
		}
	}	

	
	/**
	 * Keeps only entries starting with "COM", which drops "USB BULK" and "*". It then enables the
	 * serial combos, since only serial ports remain selectable.
	 */
	public void onlyRS232() {
		rs232Only = true;
		Vector ports = new Vector();
		for(int i = 0, c = jcbPort.getItemCount(); i < c; i++) {
			String p = (String)jcbPort.getItemAt(i);
			if (p.startsWith("COM")) ports.add(p); //$NON-NLS-1$
		}
		jcbPort.setModel(new DefaultComboBoxModel(ports));
		Iterator it = rs232param.iterator();
		while (it.hasNext()) {
			JComboBox elem = (JComboBox)it.next();
			elem.setEnabled(true);
		}
	}
	
	/**
	 * Rescans on every call after clearing the serial port cache and rereading the parameter list.
	 * The result is "USB BULK" first when USB exists, then ConnectionLine.portNames, then "*"
	 * last.
	 */
	protected Vector getPorts() {
		HHRSerialUtility.clearPortList();
		ConnectionLine.readParamList();
		Vector ports = new Vector();
		if (HHRUsb.USBExist()) {
			ports.add("USB BULK"); //$NON-NLS-1$
		}
		ports.addAll(Arrays.asList(ConnectionLine.portNames));
		ports.add("*"); //$NON-NLS-1$
		return ports;
	}
	
	/**
	 * Replaces the model with a fresh scan while keeping the user's choice. The COM filter is
	 * reapplied first when rs232Only is set, and the previous selection is restored if it is still
	 * listed.
	 */
	private void setPortsList() {
		Object sel = jcbPort.getSelectedItem();
		jcbPort.setModel(new DefaultComboBoxModel(getPorts()));
		if (rs232Only) onlyRS232();
		jcbPort.setSelectedItem(sel);
	}

	
	private void buildSelectionDialog() {
        // The columns are: labels right-aligned, a 10px gap, fields at least 250px wide, and a
        // 20px margin. Rows start empty, and the builder appends one row per labelled field.
        FormLayout layout = new FormLayout(
                "r:p, 10px, l:max(p;250px), 20px", 
                ""); 
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.appendSeparator(getTitle() + ":");

		Vector ports = getPorts();
		jcbPort = new JComboBox(ports);
		// Refreshing just before the popup opens lets newly attached devices appear without
		// reopening the dialog.
		jcbPort.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				setPortsList();
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		builder.append(LRes.getString("SELECT_CONNECTION_LABEL") 
				+ ":", jcbPort);
		// Disables the serial combos for "USB BULK" and "*", which carry no serial parameters.
		jcbPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				String port = (String)jcbPort.getSelectedItem();
				boolean noRS232 = (port.equals("USB BULK") || port.equals("*")); //$NON-NLS-1$
				Iterator it = rs232param.iterator();
				while (it.hasNext()) {
					JComboBox elem = (JComboBox)it.next();
					elem.setEnabled(!noRS232);
				}
			}
		});

		JComboBox jcbbaudRate = new JComboBox(ConnectionLine.baudRate);
		builder.append(LRes.getString("CONNECTION__BAUDRATE_LABEL") 
				+ ":", jcbbaudRate);
		rs232param.add(jcbbaudRate);
		JComboBox jcbparity = new JComboBox(ConnectionLine.parity);
		builder.append(LRes.getString("CONNECTION_PARITY_LABEL") 
				+ ":", jcbparity);
		rs232param.add(jcbparity);
		JComboBox jcbdataBit = new JComboBox(ConnectionLine.dataBit);
		builder.append(LRes.getString("CONNECTION_DATABITS_LABEL") 
				+ ":", jcbdataBit);
		rs232param.add(jcbdataBit);
		JComboBox jcbstopBit = new JComboBox(ConnectionLine.stopBit);
		builder.append(LRes.getString("CONNECTION_STOPBITS_LABEL") 
				+ ":", jcbstopBit);
		rs232param.add(jcbstopBit);
		// Any change to a serial parameter rebuilds connectionLine immediately.
		Iterator it = rs232param.iterator();
		while (it.hasNext()) {
			JComboBox elem = (JComboBox)it.next();
			elem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					makeConnectionLine();
				}
			});
		}
		
		// On HP builds a help label is placed above the form. The ServiceMode image URL replaces
		// the "${0}" placeholder in the localized text.
		if (ARes.isHP()) {
			String imageUrl = JUtil.getImageURL("../ServiceMode.png").toExternalForm();
			String helptext = LRes.getString("CONNECTION_USB_KBD_RESET_HELP");
			helptext = StringUtils.replace(helptext, "${0}", imageUrl);
			
			JLabel jlHelptext = new JLabel(helptext);
			jPanel1.add(jlHelptext, BorderLayout.NORTH);
			
			portScan = true;
			new Thread() {
				public void run() {
					Vector startPorts = getPorts();
					System.out.println("startPorts: " + startPorts);
					while (portScan) {
						try {
							Vector endPorts = getPorts();
							System.out.println("endPorts: " + endPorts);
							if (endPorts.size() > startPorts.size()) {
								endPorts.removeAll(startPorts);
								String newPort = (String) endPorts.get(0);
								setPortsList();
								jcbPort.setSelectedItem(newPort);
								portScan = false;
								Thread.sleep(500);
							}
						} catch (InterruptedException ex) {
						}
					}
				}
			};
		}
		
		jPanel1.add(builder.getPanel(), BorderLayout.CENTER);
	}

	
	private void initComponents() {
        okButton = new JButton();
        cancelButton = new JButton();
        jPanel1 = new JPanel();

        // Closing through the window frame goes through doClose just like Cancel, so the status
        // stays RET_CANCEL.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        okButton.setText("OK"); //$NON-NLS-1$
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel"); //$NON-NLS-1$
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.setLayout(new BorderLayout());

        // The buttons sit right-aligned under jPanel1, which holds the form and grows with the
        // dialog. linkSize gives OK and Cancel the same width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap(120, Short.MAX_VALUE)
                .add(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(cancelButton)
                .addContainerGap())
            .add(layout.createSequentialGroup()
                .add(23, 23, 23)
                .add(jPanel1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                .add(24, 24, 24))
        );
        layout.linkSize(new Component[] {cancelButton, okButton}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(okButton))
                .addContainerGap())
        );
        pack();
    }

	private void okButtonActionPerformed(ActionEvent evt) {
		doClose(RET_OK);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}
	
	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {
		doClose(RET_CANCEL);
	}
	
	/**
	 * This is the shared exit path for OK, Cancel and window closing. It clears the port-scan
	 * flag, records the status, then hides and releases the dialog.
	 */
	private void doClose(int retStatus) {
		System.out.println("portScan = false");
		portScan = false;
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	
	private int returnStatus = RET_CANCEL;

	
	/**
	 * Recomputes from the current widget state, so the result is still available after the dialog
	 * has been disposed. It returns null when no port is selected.
	 */
	public String getConnectionLine() {
		makeConnectionLine();
		return connectionLine;
	}

	/**
	 * Manual run. Because the dialog is modal, setVisible blocks until it closes, so the printed
	 * line is the final choice before the JVM exits.
	 */
	public static void main(String args[]) throws Exception {
		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JSelectConnectionDialog cd = new JSelectConnectionDialog(new JFrame(), true);
				cd.setConnectionLine("*");
				cd.setVisible(true);
				System.out.println(cd.getConnectionLine());
				System.exit(0);
			}
		});
	}

}
