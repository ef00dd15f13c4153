/*
 * Shows device images in a modal dialog: a tabbed pane with a fixed welcome tab plus one tab per
 * received image, and a bottom row with a free-text command field and four preset command buttons.
 * init picks a ReadImageTask for the device's connection and gives it imageReadyAction as its
 * callback. Commands, start and stop reach that task on worker threads, each behind its own modal
 * progress monitor. When the task reports an image, imageReadyAction fetches the bytes, renders
 * them in an ImageVisualizerPane and appends a timestamped tab, keeping the pane at no more than
 * ten tabs.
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
import it.smart.hhr.readimage2D.ImageReadyAction;
import it.smart.hhr.readimage2D.ReadImageTask;
import it.smart.hhr.readimage2D.ReadImageTaskMPX;
import it.smart.hhr.readimage2D.ReadImageTaskXModem1k;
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

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.log4j.Category;

public class JViewImagePanel extends JDialog {
	static Category log = Category.getInstance(JViewImagePanel.class.getName());
	private CloseableTabbedPane jTP;
	private JTextField jTextFieldSend;
	private Connection connection;
	/**
	 * Chosen once in init; every command, start, stop and image fetch goes through this one task.
	 */
	ReadImageTask readImageTask;
	DeviceManager deviceManager;
	Window parent;
	/**
	 * Written only by imageReadyAction; the worker methods below keep local monitors that shadow
	 * this field.
	 */
	JmProgressMonitor monitor = null;
	WindowListener listener = null;

	/**
	 * Creates a new dialog owned by the currently active window.
	 */
	public static JViewImagePanel get(DeviceManager _deviceManager)
			throws Exception {
		// Any active window that is not a Frame is cast to Dialog, so the active window is
		// expected to be one of the two.
		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame) {
			return new JViewImagePanel((Frame) window, _deviceManager);
		} else {
			return new JViewImagePanel((Dialog) window, _deviceManager);
		}
	}

	protected JViewImagePanel(Frame parent, DeviceManager _deviceManager)
			throws Exception {
		super(parent, true);
		// Kept as the owner of every progress monitor this dialog opens.
		this.parent = parent;
		init(_deviceManager);
	}

	protected JViewImagePanel(Dialog parent, DeviceManager _deviceManager)
			throws Exception {
		super(parent, true);
		this.parent = parent;
		init(_deviceManager);
	}

	/**
	 * Instance field initializers run before this constructor body continues, so imageReadyAction
	 * already exists when it is passed to the read task below.
	 */
	private void init(DeviceManager _deviceManager) throws Exception {
		this.deviceManager = _deviceManager;
		connection = deviceManager.getDevice().getConnection();
		initComponents();
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(1, 1));

		// Tab 0 is the welcome panel; image tabs follow it, and the ten-tab cap in
		// imageReadyAction never removes index 0.
		this.jTP = new CloseableTabbedPane();
		JPanel jpWelcome = new JPanel(new BorderLayout());
		String title = LRes.getString("IMAGEVISUALIZER_TITLE");
		JLabel jlWelcome = new JLabel(title);
		jlWelcome.setHorizontalAlignment(JLabel.CENTER);
		jpWelcome.add(jlWelcome, BorderLayout.CENTER);
		jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")),
				jpWelcome);
		add(this.jTP, BorderLayout.CENTER);
		add(getTerminalPane(), BorderLayout.SOUTH);
		setTitle(" " + title);
		boolean usbcom = deviceManager.getDevice().getConnection()
				.isUSBCOM();
		boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();
		// MPX is used only when the connection is USB-COM and the device id is MPX; the other
		// three combinations use XModem1k, e.g. usbcom=false with mpx=true still gets XModem1k.
		if (!usbcom) {
			this.readImageTask = new ReadImageTaskXModem1k(connection,
					imageReadyAction);
		} else {
			if (mpx) {
				this.readImageTask = new ReadImageTaskMPX(connection,
						imageReadyAction);
			} else {
				this.readImageTask = new ReadImageTaskXModem1k(connection,
						imageReadyAction);
			}
		}
	}

	private JPanel getTerminalPane() {
		JPanel terminalPane = new JPanel();

		CellConstraints cc = new CellConstraints();
		// Nine columns: the text field at column 1 stretches (grow weight 1.0, at least 100 dlu),
		// gap columns sit at 2, 4, 6 and 8, and the four buttons take 3, 5, 7 and 9.
		ColumnSpec[] columnSpec = {
				new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1.0),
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
				// Enter on an empty field sends a lone carriage return instead of nothing.
				if (text == null || text.length() == 0) {
					text = "\r";
				}
				sendCommand(text);
			}
		});
		terminalPane.add(this.jTextFieldSend, cc.xy(1, 1));

		// x steps by 2 before each add so buttons skip the gap columns: 1 becomes 3, 5, 7, then 9.
		int x = 1;
		JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"),
				JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
		p1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Each preset sends its own fixed command string through the same sendCommand path
				// as the text field.
				sendCommand("$?#A0");
			}
		});
		x += 2;
		terminalPane.add(p1, cc.xy(x, 1));
		JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"),
				JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
		p2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sendCommand("$?#A1");
			}
		});
		x += 2;
		terminalPane.add(p2, cc.xy(x, 1));
		JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"),
				JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
		p3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sendCommand("$?#A2");
			}
		});
		x += 2;
		terminalPane.add(p3, cc.xy(x, 1));
		JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"),
				JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
		p4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sendCommand("$?#A3");
			}
		});
		x += 2;
		terminalPane.add(p4, cc.xy(x, 1));
		return terminalPane;
	}

	private void sendCommand(final String command) {

		// The device I/O runs on the worker thread, keeping it off the event thread. Each call
		// keeps its own monitor, so overlapping commands stop only the monitor they created.
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = null;
				try {
					monitor = ProgressUtil
							.createModalProgressMonitor(parent);
					readImageTask.sendCommand(command);
				} catch (Exception ex) {
					JException.showException(ex);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}
	
	/**
	 * Only asks the task to begin reading; images arrive later through imageReadyAction, not
	 * through this worker, which always returns null.
	 */
	public void start() {

		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = null;
				try {
					monitor = ProgressUtil
							.createModalProgressMonitor(parent);
					readImageTask.startRead();
				} catch (Exception ex) {
					JException.showException(ex);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}
	
	/**
	 * Counterpart of start with the same worker, monitor and error handling, calling stopRead
	 * instead.
	 */
	public void stop() {

		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = null;
				try {
					monitor = ProgressUtil
							.createModalProgressMonitor(parent);
					readImageTask.stopRead();
				} catch (Exception ex) {
					JException.showException(ex);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}
	
	/**
	 * Callback the read task invokes when an image is available; it opens the shared monitor,
	 * pulls the bytes with getImage, then builds and shows the tab.
	 */
	private ImageReadyAction imageReadyAction = new ImageReadyAction() {
		public void imageReady() {
			try {
				monitor = ProgressUtil
						.createModalProgressMonitor(parent);
				monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
				log.debug("start read image");
				byte[] rxByte = JViewImagePanel.this.readImageTask
						.getImage(new ProgressMonitorInterface() {
							public void setCurrent(String status, int current) {
								monitor.setCurrent(LRes
										.getString("READING_FROM_DEVICE_LABEL")
										+ " (" + current + ")");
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
				// At ten tabs (welcome plus nine images) the oldest image at index 1 is dropped
				// before adding, e.g. 10 becomes 9 then 10 again, so the count stays at ten.
				if (numTab >= 10) {
					jTP.removeTabAt(1);
				}
				// Tab title is local time plus the format the pane reports, as HH:mm:ss.<format>;
				// the new tab is then selected.
				jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date())
						+ "." + iview.getFormat(), iview);
				jTP.setSelectedIndex(jTP.getTabCount() - 1);
				iview.setFit();
			} catch (Exception ex) {
				JException.showException(ex);
				return;
			} finally {
				ProgressUtil.stopMonitor(monitor);
			}
		}
	};

	private JToolBar jToolBar1;

	/**
	 * Adds an empty toolbar at the north edge of the content pane.
	 */
	private void initComponents()

	{
		jToolBar1 = new JToolBar();
		setLayout(new BorderLayout());
		add(jToolBar1, java.awt.BorderLayout.NORTH);
	}

}
