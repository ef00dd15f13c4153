package it.smart.swing;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Test helper: finds components, clicks and answers the program's dialogs. */
public class Gui {

	/**
	 * Filter for find; a null Match accepts every component of the type.
	 */
	public interface Match<T> {
		boolean is(T c);
	}

	/**
	 * Traps System.exit until System.setSecurityManager(null): the exit is refused and its status is
	 * kept in the returned array (-99 until then).
	 */
	public static int[] trapExit() {
		final int[] exit = { -99 };
		System.setSecurityManager(new SecurityManager() {
			// Every permission but exit is granted, so the program keeps running under this
			// manager.
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				exit[0] = status;
				// The exception stops System.exit, and the code that called exit sees it.
				throw new SecurityException("exit trapped by the test");
			}
		});
		return exit;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> type, Match<T> m) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (m == null || m.is((T) c))) {
				return (T) c;
			}
			if (c instanceof Container) {
				T t = find((Container) c, type, m);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(Container root, final String text) {
		return find(root, AbstractButton.class, new Match<AbstractButton>() {
			public boolean is(AbstractButton b) {
				// Only showing buttons, so a hidden button with the same text is skipped.
				return text.equals(b.getText()) && b.isShowing();
			}
		});
	}

	/**
	 * Polls every 100 ms; a null or false result keeps waiting, an exception from the condition
	 * ends the wait at once, and a time of zero or less fails without checking.
	 */
	public static void await(String what, long ms, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(cond.call())) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the action on the event thread without waiting (it may open a modal dialog). */
	public static void perform(final Action a) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(JFrameMain.jf, ActionEvent.ACTION_PERFORMED, "test"));
			}
		});
	}

	/**
	 * Queued without waiting, like perform, because the click may open a modal dialog.
	 */
	public static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Waits for a showing window of that type and returns it. */
	public static <T extends Window> T showing(final Class<T> type, long ms) throws Exception {
		// Carries the found window out of the condition.
		final Object[] w = new Object[1];
		await(type.getSimpleName(), ms, new Callable<Boolean>() {
			public Boolean call() {
				for (Window x : Window.getWindows()) {
					if (type.isInstance(x) && x.isShowing()) {
						w[0] = x;
						return true;
					}
				}
				return false;
			}
		});
		return type.cast(w[0]);
	}

	/** Waits for a showing dialog holding a button with that text and clicks it; returns the dialog. */
	public static Dialog pressInDialog(final String buttonText, long ms) throws Exception {
		final Dialog[] found = new Dialog[1];
		await("a dialog with " + buttonText, ms, new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && button(w, buttonText) != null) {
						found[0] = (Dialog) w;
						// The click is queued, so the dialog may still be showing when this
						// returns.
						click(button(w, buttonText));
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Waits for a file chooser and approves the file. */
	public static void chooseFile(final File file, long ms) throws Exception {
		await("a file chooser", ms, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Window w : Window.getWindows()) {
					final JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class, null) : null;
					if (fc != null) {
						// Waits for the approval on the event thread before the wait ends, so the
						// file is taken before the caller goes on.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								fc.setSelectedFile(file);
								fc.approveSelection();
							}
						});
						return true;
					}
				}
				return false;
			}
		});
	}
}
