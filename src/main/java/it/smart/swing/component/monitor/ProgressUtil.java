package it.smart.swing.component.monitor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * Creates and closes the progress windows of long operations.
 */
public class ProgressUtil {

	private static final List<JmProgressMonitor> open = new ArrayList<JmProgressMonitor>();

	public static JmProgressMonitor createModalProgressMonitor() {
		return createModalProgressMonitor(null);
	}

	public static JmProgressMonitor createModalProgressMonitor(Component parent) {
		return createModalProgressMonitor(parent, false, false);
	}

	public static JmProgressMonitor createModalProgressMonitor(Component parent, boolean canStop, boolean unused) {
		// No total, indeterminate, and shown at once.
		return createModalProgressMonitor(parent, 0, true, 0, canStop, unused);
	}

	/** A monitor of total steps, shown after delayMs. */
	public static JmProgressMonitor createModalProgressMonitor(Component parent, int total, boolean indeterminate,
			int delayMs, boolean canStop, boolean unused) {
		final JmProgressMonitor monitor = new JmProgressMonitor(parent, total, indeterminate, canStop);
		synchronized (open) {
			// Registered before showing, so getLastMonitor and stop see it even during its delay.
			open.add(monitor);
		}
		if (delayMs <= 0) {
			monitor.show();
		} else {
			Timer timer = new Timer(delayMs, new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					monitor.show();
				}
			});
			timer.setRepeats(false);
			// One-shot Swing timer: show runs on the event thread after delayMs. If the monitor
			// was closed first, show does nothing.
			timer.start();
		}
		return monitor;
	}

	/** Closes the monitor; null and repeated calls are allowed. */
	public static void stopMonitor(JmProgressMonitor monitor) {
		if (monitor == null) {
			return;
		}
		synchronized (open) {
			// Removing a monitor already gone does nothing, so a repeated call only closes it
			// again.
			open.remove(monitor);
		}
		monitor.close();
	}

	/** Closes every open monitor. */
	public static void stop() {
		List<JmProgressMonitor> all;
		synchronized (open) {
			// A copy is taken under the lock because stopMonitor removes entries from the list
			// during the loop.
			all = new ArrayList<JmProgressMonitor>(open);
		}
		for (JmProgressMonitor m : all) {
			stopMonitor(m);
		}
	}

	/** The monitor opened last and still open, or null. */
	public static JmProgressMonitor getLastMonitor() {
		synchronized (open) {
			return open.isEmpty() ? null : open.get(open.size() - 1);
		}
	}
}
