/*
 * Window that monitors serial port availability. A background worker wakes every two seconds,
 * tries to open and close each serial port, and appends to a text area whether the port is free or
 * who owns it. The worker loops until interrupted. The frame only builds the scrolling text area
 * and exits the application on close.
 */
package it.smart.run;

import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.swing.util.SwingWorker;

import java.awt.Container;
import java.awt.EventQueue;
import java.util.Enumeration;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;

public class ViewsSerialStatus extends JFrame {
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public ViewsSerialStatus() {

		initComponents();
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				try {
					// Ends only when the sleep is interrupted; the exception leaves the loop and
					// construct returns null.
					while (true) {
						Thread.sleep(2000);
						// enumerate all ports and report whether each serial one is free
						Enumeration portEnum = HHRSerialUtility.enumerateComPorts();
						CommPortIdentifier portId;

						while (portEnum.hasMoreElements()) {
							portId = (CommPortIdentifier) portEnum.nextElement();
							// Ports of any type other than serial are skipped.
							if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL)
								continue;
							jTextArea1.append("\nserial " + portId.getName() + ": ");
							boolean free = true;
							try {
								// Opening with a 20 ms timeout and closing at once probes the port
								// without keeping it; a failure to open means another owner holds
								// it.
								CommPort port = portId.open("PortListOpen", 20);
								port.close();
								jTextArea1.append("free\n");
							} catch (Exception pe) {
								String owner_name = portId.getCurrentOwner();
								// A null owner name is reported as an unidentified application.
								if (owner_name == null) {
									jTextArea1.append("Port Owned by unidentified app");
								} else {
									jTextArea1.append(owner_name);
								}
								free = false;
							}
							//put the current position all the way down
							jTextArea1.setCaretPosition(jTextArea1.getText().length());
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				return null;
			}
		};
		worker.start();  //required to make the thread do its thing
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		Container contentPane = getContentPane();

		//======== jScrollPane1 ========
		{

			//---- jTextArea1 ----
			jTextArea1.setColumns(20);
			jTextArea1.setRows(5);
			jScrollPane1.setViewportView(jTextArea1);
		}

		GroupLayout contentPaneLayout = new GroupLayout(contentPane);
		contentPane.setLayout(contentPaneLayout);
		// The text area fills the window, 400 by 300 by default, and grows with it in both
		// directions.
		contentPaneLayout.setHorizontalGroup(contentPaneLayout
				.createParallelGroup(GroupLayout.LEADING)
				.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
		contentPaneLayout.setVerticalGroup(contentPaneLayout
				.createParallelGroup(GroupLayout.LEADING)
				.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
		pack();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// The frame is created and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ViewsSerialStatus().setVisible(true);
			}
		});
	}
}
