package it.smart.swing.component.closetab;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tabs have a close button; a tab closes only when every listener agrees.
 */
public class CloseableTabbedPane extends JTabbedPane {

	private final List<CloseableTabbedPaneListener> listeners = new ArrayList<CloseableTabbedPaneListener>();
	private final List<Component> nonClosable = new ArrayList<Component>();

	public void addCloseableTabbedPaneListener(CloseableTabbedPaneListener l) {
		listeners.add(l);
	}

	public void addTabNonClosable(String title, Icon icon, Component component) {
		nonClosable.add(component);
		super.addTab(title, icon, component);
	}

	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		super.insertTab(title, icon, component, tip, index);
		if (!nonClosable.contains(component)) {
			setTabComponentAt(indexOfComponent(component), new TabTitle(component));
		}
	}

	public void setTitleAt(int index, String title) {
		super.setTitleAt(index, title);
		Component c = getTabComponentAt(index);
		if (c instanceof TabTitle) {
			((TabTitle) c).label.setText(title);
		}
	}

	/** Asks the listeners, then removes the tab when they all agree. */
	public boolean closeTab(int index) {
		for (CloseableTabbedPaneListener l : new ArrayList<CloseableTabbedPaneListener>(listeners)) {
			if (!l.closeTab(index)) {
				return false;
			}
		}
		if (index < getTabCount()) {
			removeTabAt(index);
		}
		return true;
	}

	public void removeTabAt(int index) {
		nonClosable.remove(getComponentAt(index));
		super.removeTabAt(index);
	}

	private class TabTitle extends JPanel {
		final JLabel label;

		TabTitle(final Component component) {
			super(new FlowLayout(FlowLayout.LEFT, 3, 0));
			setOpaque(false);
			int i = indexOfComponent(component);
			label = new JLabel(getTitleAt(i), getIconAt(i), JLabel.LEFT);
			add(label);
			JButton close = new JButton("x");
			close.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
			close.setContentAreaFilled(false);
			close.setFocusable(false);
			close.setToolTipText("Close");
			close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int index = indexOfComponent(component);
					if (index >= 0) {
						closeTab(index);
					}
				}
			});
			add(close);
		}
	}
}
