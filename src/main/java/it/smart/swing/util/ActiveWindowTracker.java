package it.smart.swing.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import it.smart.swing.component.monitor.JmProgressMonitor;

/**
 * Finds the window dialogs are to be owned by: the focused window, else the main frame.
 */
public class ActiveWindowTracker {

	/** The main frame (set by JMain). */
	public static Window activeWindow;

	/** A progress window that is being closed, or one no longer showing, hands on to its owner. */
	public static Window findActiveWindow() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		while (w != null && (!w.isShowing() || JmProgressMonitor.isClosing(w))) {
			w = w.getOwner();
		}
		return w != null ? w : activeWindow;
	}
}
