package it.smart.swing.component.closetab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tabs have a close mark beside their icon; a tab closes only when every listener
 * agrees.
 */
public class CloseableTabbedPane extends JTabbedPane {

	private final List<CloseableTabbedPaneListener> listeners = new ArrayList<CloseableTabbedPaneListener>();

	public CloseableTabbedPane() {
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = indexAtLocation(e.getX(), e.getY());
				// Only tabs whose icon is a CloseIcon have a close mark. The click is tested
				// against the area where the mark was last painted.
				if (index >= 0 && getIconAt(index) instanceof CloseIcon
						&& ((CloseIcon) getIconAt(index)).closeBounds.contains(e.getPoint())) {
					closeTab(index);
				}
			}
		});
	}

	public void addCloseableTabbedPaneListener(CloseableTabbedPaneListener l) {
		listeners.add(l);
	}

	public void addTabNonClosable(String title, Icon icon, Component component) {
		// Calls super.insertTab directly, so the icon is not wrapped in a CloseIcon and the tab
		// has no close mark.
		super.insertTab(title, icon, component, null, getTabCount());
	}

	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		// addTab and every other JTabbedPane add path end here, so those tabs get a close mark.
		super.insertTab(title, new CloseIcon(icon), component, tip, index);
	}

	/** Asks the listeners, then removes the tab when they all agree. */
	public boolean closeTab(int index) {
		// The copy lets a listener change the listener list while being asked. The first refusal
		// stops asking the rest.
		for (CloseableTabbedPaneListener l : new ArrayList<CloseableTabbedPaneListener>(listeners)) {
			if (!l.closeTab(index)) {
				return false;
			}
		}
		// A listener may itself have removed tabs, so the index is checked again.
		if (index < getTabCount()) {
			removeTabAt(index);
		}
		return true;
	}

	/** The tab's own icon followed by a small close mark. */
	private static class CloseIcon implements Icon {
		private static final int SIZE = 9;
		private final Icon icon;
		final Rectangle closeBounds = new Rectangle();

		CloseIcon(Icon icon) {
			this.icon = icon;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = 0;
			if (icon != null) {
				icon.paintIcon(c, g, x, y);
				// The gap is 3 pixels between the icon and the mark; getIconWidth uses the same
				// gap so the tab is sized to fit.
				w = icon.getIconWidth() + 3;
			}
			int cy = y + (getIconHeight() - SIZE) / 2;
			// Recorded on each paint so the mouse handler tests clicks against where the mark
			// actually is.
			closeBounds.setBounds(x + w, cy, SIZE, SIZE);
			g.setColor(Color.GRAY);
			g.drawRect(x + w, cy, SIZE - 1, SIZE - 1);
			// Two diagonals inset by 2 pixels form the X.
			g.drawLine(x + w + 2, cy + 2, x + w + SIZE - 3, cy + SIZE - 3);
			g.drawLine(x + w + SIZE - 3, cy + 2, x + w + 2, cy + SIZE - 3);
		}

		public int getIconWidth() {
			return (icon == null ? 0 : icon.getIconWidth() + 3) + SIZE;
		}

		public int getIconHeight() {
			return Math.max(SIZE, icon == null ? 0 : icon.getIconHeight());
		}
	}
}
