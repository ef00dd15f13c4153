package it.smart.swing.component.monitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;

/**
 * A progress window: a text, a bar and, when it may be stopped, a stop button. Keys typed while it is
 * shown are kept in hiddenUserInput.
 */
public class JmProgressMonitor implements ProgressMonitorInterface {

	/** The windows of monitors that are closed and not yet disposed. */
	private static final Set<Window> closing = Collections.synchronizedSet(new HashSet<Window>());

	/** Keys typed while the monitor is shown. */
	public String hiddenUserInput = "";

	private final JDialog dialog;
	private final JLabel label = new JLabel(" ");
	private final JProgressBar bar;
	private volatile boolean stopped = false;
	private volatile boolean closed = false;

	JmProgressMonitor(Component parent, int total, boolean indeterminate, boolean canStop) {
		// The dialog is owned by the parent's window; with no parent or no window ancestor it has
		// no owner.
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		if (owner instanceof Frame) {
			dialog = new JDialog((Frame) owner);
		} else if (owner instanceof Dialog) {
			dialog = new JDialog((Dialog) owner);
		} else {
			dialog = new JDialog((Frame) null);
		}
		// The maximum is at least 1, and a total of 0 or less makes the bar indeterminate.
		bar = new JProgressBar(0, Math.max(total, 1));
		bar.setIndeterminate(indeterminate || total <= 0);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(label, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		if (canStop) {
			JButton stop = new JButton(LRes.getString("STOP"));
			stop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stop();
				}
			});
			panel.add(stop, BorderLayout.EAST);
		}
		dialog.setContentPane(panel);
		// No title bar, so the window goes away only through close().
		dialog.setUndecorated(true);
		// Focusable so it receives the key events that fill hiddenUserInput.
		dialog.setFocusableWindowState(true);
		dialog.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				hiddenUserInput += e.getKeyChar();
			}
		});
		dialog.setSize(380, 70);
		dialog.setLocationRelativeTo(owner);
	}

	void show() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// close may run before a delayed show; the closed flag keeps the dialog from
				// appearing afterwards.
				if (!closed) {
					dialog.setVisible(true);
				}
			}
		});
	}

	void close() {
		closed = true;
		// Added before dispose is queued, so isClosing is true from close until the dispose has
		// run on the event thread.
		closing.add(dialog);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
				closing.remove(dialog);
			}
		});
	}

	/** Whether the window is a monitor's that is closed and not yet disposed. */
	public static boolean isClosing(Window window) {
		return closing.contains(window);
	}

	public void setCurrent(final String text) {
		// Updates are posted to the event thread, so any thread may call this.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(text);
			}
		});
	}

	public void setCurrent(final String text, final int num) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A null text keeps the current label and only moves the bar.
				if (text != null) {
					label.setText(text);
				}
				bar.setValue(num);
			}
		});
	}

	public boolean isStopped() {
		return stopped;
	}

	public void stop() {
		// Only sets the flag: the running task must poll isStopped, and the window stays open.
		stopped = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
