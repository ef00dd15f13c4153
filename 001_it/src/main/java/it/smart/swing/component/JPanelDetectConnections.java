/*
 * A diagnostic panel that lists the connections the machine offers. Pressing start appends a USB
 * bulk entry when HHRUsb reports one, then one line per enumerated port of type 1, with its owner
 * when owned. Clear empties the text area. The listing runs in a SwingWorker, so the button
 * handler returns at once.
 */
package it.smart.swing.component;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.swing.util.JException;
import it.smart.swing.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JPanelDetectConnections extends JPanel
{

	public JPanelDetectConnections()
	{
		// Must come first: it creates the buttons, text area and scroll pane used below and sets
		// the BorderLayout needed for the CENTER add.
		initComponents();

		// build main panel and set main panel into main content panel
		FormLayout layout = new FormLayout("right:pref, 3dlu, 250px:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		builder.setRowGroupingEnabled(true);
		CellConstraints cc = new CellConstraints();		
		builder.append(jButtonStart);
		builder.appendRow(new RowSpec("120dlu"));
		// The scroll pane goes at the builder's cursor after the start button and spans two rows,
		// the button's row and the 120dlu row just appended. nextRow(2) therefore moves past both
		// before the clear button is added.
		builder.add(jScrollPane1, cc.xywh(builder.getColumn(), builder.getRow(), 1, 2, "fill, fill"));
		builder.nextRow(2);
		
		builder.append(jButtonClear);
		
		add(builder.getPanel(), BorderLayout.CENTER);
	}
	public void open()
	{
		
	}
	public void close()
	{
		
	}
	private void initComponents()
	{
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();
		jButtonStart = new JButton();
		jButtonClear = new JButton();
		
		jTextArea1.setColumns(20);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);
		jButtonStart.setText("start Detection Connections");
		jButtonStart.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jButtonStartActionPerformed(evt);
			}
		});
		jButtonClear.setText("clear text");
		jButtonClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jButtonClearActionPerformed(evt);
			}
		});
		setLayout(new BorderLayout());		
	}

	private void jButtonClearActionPerformed(ActionEvent evt)
	{
		jTextArea1.setText("");
	}
	
	/**
	 * Each press appends to the existing text; earlier results stay until clear is pressed.
	 */
	private void jButtonStartActionPerformed(ActionEvent evt)
	{
		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				// The USB check sits outside the try, so an exception from it is not shown through
				// JException.
				if(HHRUsb.USBExist())
					jTextArea1.append("USB BULK:DLBulkUsb\n");
				
				try
				{
					// serial line
					Enumeration portEnum = HHRSerialUtility.enumerateComPorts();
					while (portEnum.hasMoreElements())
					{
						CommPortIdentifier portId = (CommPortIdentifier) portEnum.nextElement();
						// Only ports whose type equals 1 are listed. Each gets its own line, with
						// " owned by " and the owner's name when the port is currently owned.
						if (portId.getPortType() == 1)
						{
							if(!portId.isCurrentlyOwned())
							{
								jTextArea1.append(portId.getName());
							}
							else
							{
								jTextArea1.append(portId.getName() + " owned by " + portId.getCurrentOwner());
							}
							jTextArea1.append("\n");
						}	
					}
				}
				catch(Exception x)
				{
					JException.showException(x);
				}
				return null;
			}
		};
		
		worker.start();
		
		
	}
	
	private JButton jButtonClear;
	private JButton jButtonStart;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;
}
