/*
 * Reads and shows device images in a modal dialog by driving the connection directly, with a
 * welcome tab, one tab per image and a bottom row holding a command field and five buttons. On the
 * first activation of the dialog, and from the read button, it requests an image with $?#F0; the
 * four preset buttons request images with their own commands. Each request runs getViewImage on a
 * worker thread: getImage sends the command and collects bytes until the line stays quiet, then
 * the bytes become a timestamped ImageVisualizerPane tab, with the pane capped at ten tabs. The
 * text field and start/stop use the connection directly on the calling thread.
 */
package it.smart.swing.component;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.component.closetab.CloseableTabbedPane;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.imagevisualizer.ImageVisualizerPane;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.log4j.Category;

/**
 * 
 * read image by USBCOM connection
 * 
 */
public class JViewImageUSBCOMPanel extends JDialog {
	static Category log = Category
			.getInstance(JViewImageUSBCOMPanel.class.getName());
	private CloseableTabbedPane jTP;
	private JTextField jTextFieldSend;
	private Connection connection;
	DeviceManager deviceManager;
	Window parent;
	/**
	 * Set by each getViewImage call and read by that call's progress adapter.
	 */
	JmProgressMonitor monitor = null;
	/**
	 * Holds the one-shot activation listener so it can remove itself.
	 */
	WindowListener listener = null;

	/**
	 * Creates a new dialog owned by the currently active window.
	 */
	public static JViewImageUSBCOMPanel get(DeviceManager _deviceManager)
			throws Exception {
		// Any active window that is not a Frame is cast to Dialog, so the active window is
		// expected to be one of the two.
		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame) {
			return new JViewImageUSBCOMPanel((Frame) window, _deviceManager);
		} else {
			return new JViewImageUSBCOMPanel((Dialog) window, _deviceManager);
		}
	}

	protected JViewImageUSBCOMPanel(Frame parent, DeviceManager _deviceManager)
			throws Exception {
		super(parent, true);
		this.parent = parent;
		init(_deviceManager);
	}

	protected JViewImageUSBCOMPanel(Dialog parent, DeviceManager _deviceManager)
			throws Exception {
		super(parent, true);
		this.parent = parent;
		init(_deviceManager);
	}

	private void init(DeviceManager _deviceManager) throws Exception {
		this.deviceManager = _deviceManager;
		connection = deviceManager.getDevice().getConnection();
		initComponents();
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(1, 1));

		this.jTP = new CloseableTabbedPane();
		JPanel jpWelcome = new JPanel(new BorderLayout());
		String title;
		// Only the welcome text and title depend on the connection type; the reading path below is
		// the same either way.
		if (connection.isUSBCOM()) {
			title = LRes.getString("IMAGEVISUALIZER_TITLE_USB_COM");
		} else {
			title = LRes.getString("IMAGEVISUALIZER_TITLE");

		}
		JLabel jlWelcome = new JLabel(title);
		jlWelcome.setHorizontalAlignment(JLabel.CENTER);
		jpWelcome.add(jlWelcome, BorderLayout.CENTER);
		jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")),
				jpWelcome);
		add(this.jTP, BorderLayout.CENTER);
		add(getTerminalPane(), BorderLayout.SOUTH);
		setTitle(" " + title);
		// read a first image once, when the dialog is first activated
		listener = new WindowAdapter() {
			public void windowActivated(WindowEvent w) {
				// Removed before the read starts, so later activations do not trigger another
				// read.
				removeWindowListener(listener);
				getViewImageWorker("$?#F0");
			}
		};
		addWindowListener(listener);
	}

	/**
	 * 
	 * read data from USB-COM until no more bytes arrive
	 * 
	 */
	public byte[] getImage(final String cmd, ProgressMonitorInterface monitor)
			throws Exception {
		// The caller's monitor is replaced by SafeMonitor's wrapper before any progress call.
		monitor = SafeMonitor.getSafeMonitor(monitor);
		// Only $?#F0 is preceded by two empty sendReceive exchanges; preset commands are sent
		// straight away.
		if (cmd.equals("$?#F0")) {
			connection.sendReceive("");
			connection.sendReceive("");
		}
		connection.send(cmd);
		// Fixed buffer of 2,048,000 bytes; a reply longer than that makes System.arraycopy throw
		// IndexOutOfBoundsException, which ends the read with an exception.
		byte[] frameRx = new byte[2048 * 1000];
		int i = 0;
		int len = 0;
		int retry = 0;
		while (true) {
			byte[] b = connection.receiveFast();
			if (b.length > 0) {
				retry = 0;
				// Progress reports the byte count before this chunk is added, e.g. 0 for the first
				// chunk.
				monitor.setCurrent("tx", len);
				System.arraycopy(b, 0, frameRx, len, b.length);
				len += b.length;
			}
			log.debug("read byte " + b.length + ", try " + retry);

			if (b.length == 0) {
				// Post-increment compares the old value: empty reads 1 to 21 each sleep 50 ms and
				// the 22nd consecutive empty read breaks, so about 1.05 s of silence ends the
				// image; any data resets the count to 0.
				if (retry++ > 20) {
					log.debug("end read image for retry " + retry);
					break;
				}
				Thread.sleep(50);
			}
		}
		// Trims the buffer to the bytes actually received; with no data at all the result is an
		// empty array.
		byte[] image = new byte[len];
		System.arraycopy(frameRx, 0, image, 0, len);
		System.out.println("image read: " + image.length);
		return image;
	}

	/**
	 * Keeps getImage's polling and sleeps off the event thread.
	 */
	private void getViewImageWorker(final String cmd) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				getViewImage(cmd);
				return null;
			}
		};
		worker.start();
	}

	private void getViewImage(String cmd) {
		try {
			monitor = ProgressUtil.createModalProgressMonitor(parent);
			monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));

			log.debug("start read image");
			byte[] rxByte = getImage(cmd, new ProgressMonitorInterface() {
				// The "tx" status from getImage is ignored; only the count is shown, labelled as
				// bytes, and isStopped always returns false.
				public void setCurrent(String status, int current) {
					monitor.setCurrent(LRes
							.getString("READING_FROM_DEVICE_LABEL")
							+ " ("
							+ current + " bytes)");
				}

				public void setCurrent(String status) {
				}
				
				public boolean isStopped() {
					return false;
				}
			});
			monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
			log.debug("rendering image of " + rxByte.length);
			ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
			int numTab = jTP.getTabCount();
			// At ten tabs the oldest image at index 1 is removed before adding, so the welcome tab
			// at 0 stays and the count stays at ten.
			if (numTab >= 10) {
				jTP.removeTabAt(1);
			}
			jTP.addTab(
					new SimpleDateFormat("HH:mm:ss").format(new Date()) + "."
							+ iview.getFormat(), iview);
			jTP.setSelectedIndex(jTP.getTabCount() - 1);
		} catch (Exception ex) {
			// On failure the exception is shown and no tab is added; finally still stops the
			// monitor.
			JException.showException(ex);
			return;
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
	}

	private JPanel getTerminalPane() {

		JPanel terminalPane = new JPanel();

		CellConstraints cc = new CellConstraints();
		// Eleven columns: the stretching text field at 1, gap columns at the even positions, and
		// five buttons at 3, 5, 7, 9 and 11.
		ColumnSpec[] columnSpec = {
				new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1.0),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(40dlu;pref)"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(40dlu;pref)"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(40dlu;pref)"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(40dlu;pref)"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(40dlu;pref)") };

		terminalPane.setLayout(new FormLayout(columnSpec,
				new RowSpec[] { FormFactory.PREF_ROWSPEC }));
		this.jTextFieldSend = new JTextField();
		this.jTextFieldSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String text = jTextFieldSend.getText();
				if (text == null || text.length() == 0) {
					text = "\r";
				}
				sendCommand(text);
			}
		});
		terminalPane.add(this.jTextFieldSend, cc.xy(1, 1));

		int x = 1;
		Icon icon = JUtil.getIcon(LRes.getString("ACT_READ_IMAGE.IMAGE"));
		JButton readI = new JButton(LRes.getString("ACT_READ_IMAGE.LABEL"),
				icon);
		readI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Same command as the automatic first read, so it also gets the two empty
				// sendReceive exchanges first.
				getViewImageWorker("$?#F0");
			}
		});
		x += 2;
		terminalPane.add(readI, cc.xy(x, 1));

		JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"));
		p1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Each preset reads a full image with its own command and opens a new tab for it.
				getViewImageWorker("$?GI0");
			}
		});
		x += 2;
		terminalPane.add(p1, cc.xy(x, 1));
		JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"));
		p2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getViewImageWorker("$?GI1");
			}
		});
		x += 2;
		terminalPane.add(p2, cc.xy(x, 1));
		JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"));
		p3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getViewImageWorker("$?GI2");
			}
		});
		x += 2;
		terminalPane.add(p3, cc.xy(x, 1));
		JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"));
		p4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getViewImageWorker("$?GI3");
			}
		});
		x += 2;
		terminalPane.add(p4, cc.xy(x, 1));
		return terminalPane;

	}

	/**
	 * Sends without reading a reply, on the caller's thread (the event thread for the text field);
	 * failures are only printed.
	 */
	private void sendCommand(final String command) {
		try {
			connection.send(command);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * start suspends the connection's logging and stop resumes it; neither reads an image.
	 */
	public void start() {
		connection.suspendLog(true);
	}

	public void stop() {
		connection.suspendLog(false);
	}

	private JToolBar jToolBar1;

	private void initComponents()

	{
		jToolBar1 = new JToolBar();
		setLayout(new BorderLayout());
		add(jToolBar1, java.awt.BorderLayout.NORTH);
	}

}
