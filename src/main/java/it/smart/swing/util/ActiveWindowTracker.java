package it.smart.swing.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Finds the window dialogs are to be owned by: the focused window, else the main frame.
 */
public class ActiveWindowTracker {

	/** The main frame (set by JMain). */
	public static Window activeWindow;

	public static Window findActiveWindow() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (w != null && w.isShowing()) {
			return w;
		}
		return activeWindow;
	}
}
