package it.smart.swing.component.closetab;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Keeps the components of a CloseableTabbedPane by key.
 */
public class CloseableTabbedPaneManager {

	private final CloseableTabbedPane pane = new CloseableTabbedPane();
	private final Map<String, JComponent> components = new LinkedHashMap<String, JComponent>();

	public CloseableTabbedPaneManager() {
		pane.addCloseableTabbedPaneListener(new CloseableTabbedPaneListener() {
			public boolean closeTab(int index) {
				// Every close is allowed. The map entry stays until isPresent or getComponents
				// finds the component gone from the pane.
				return true;
			}
		});
	}

	public CloseableTabbedPane getCloseableTabbedPane() {
		return pane;
	}

	public void addCloseableComponent(String key, String title, Icon icon, JComponent component) {
		pane.addTab(title, icon, component);
		// Put only after the tab exists; isPresent relies on this order.
		components.put(key, component);
	}

	public void addNonCloseableComponent(String key, String title, Icon icon, JComponent component) {
		pane.addTabNonClosable(title, icon, component);
		components.put(key, component);
	}

	/**
	 * The component kept under key, or null. The add methods put a component under its key only
	 * once it is in the pane, so a call from another thread meanwhile does not drop it.
	 */
	public JComponent isPresent(String key) {
		JComponent c = components.get(key);
		// A component closed by its tab mark is still in the map; it is dropped here on lookup.
		if (c != null && pane.indexOfComponent(c) < 0) {
			components.remove(key);
			return null;
		}
		return c;
	}

	public void selectComponentByKey(String key) {
		JComponent c = isPresent(key);
		if (c != null) {
			pane.setSelectedComponent(c);
		}
	}

	public void removeByComponent(JComponent component) {
		// Every key mapped to this component is dropped, not only the first.
		for (Iterator<JComponent> it = components.values().iterator(); it.hasNext();) {
			if (it.next() == component) {
				it.remove();
			}
		}
		int index = pane.indexOfComponent(component);
		if (index >= 0) {
			pane.removeTabAt(index);
		}
	}

	/** The components by key (tabs closed by their button are left out). */
	public Map<String, JComponent> getComponents() {
		for (Iterator<JComponent> it = components.values().iterator(); it.hasNext();) {
			if (pane.indexOfComponent(it.next()) < 0) {
				it.remove();
			}
		}
		return components;
	}

	public int getTabbedPaneIndex(String key) {
		JComponent c = components.get(key);
		// Gives -1 for an unknown key or a component no longer in the pane. Unlike isPresent,
		// stale entries are kept.
		return c == null ? -1 : pane.indexOfComponent(c);
	}
}
