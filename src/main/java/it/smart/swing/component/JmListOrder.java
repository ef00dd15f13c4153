/*
 * Keeps a user-ordered list of entries in a JList model. The up and down buttons shift the
 * selected entries one place. The add methods insert entries subject to the max and unique
 * settings, and getOrdered reads back the current order. Callers reach the selection through
 * getJList and addListSelectionListener.
 */
package it.smart.swing.component;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * An ordered list of chosen entries, with buttons that move the selected entries up and down.
 */
public class JmListOrder extends JPanel {

	private final DefaultListModel model = new DefaultListModel();
	private final JList jList = new JList(model);
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	private boolean unique = false;

	public JmListOrder(List selected) {
		super(new BorderLayout(2, 2));
		for (Iterator it = selected.iterator(); it.hasNext();) {
			model.addElement(it.next());
		}
		add(new JScrollPane(jList), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new GridLayout(2, 1, 2, 2));
		JButton up = new JButton("\u2191");
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(-1);
			}
		});
		JButton down = new JButton("\u2193");
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(1);
			}
		});
		buttons.add(up);
		buttons.add(down);
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		add(east, BorderLayout.EAST);
	}

	private void move(int delta) {
		int[] sel = jList.getSelectedIndices();
		// The move is refused when it would push the first selected entry above the top or the
		// last selected entry past the end.
		if (sel.length == 0 || sel[0] + delta < 0 || sel[sel.length - 1] + delta >= model.size()) {
			return;
		}
		List moved = new ArrayList();
		// Removing from the highest index keeps lower indices valid, and adding at 0 restores the
		// original order. Selected entries land together: with 5 entries and rows 1 and 3
		// selected, moving up gives e1, e3, e0, e2, e4 with rows 0 and 1 selected.
		for (int i = sel.length - 1; i >= 0; i--) {
			moved.add(0, model.remove(sel[i]));
		}
		int at = sel[0] + delta;
		for (int i = 0; i < moved.size(); i++) {
			model.add(at + i, moved.get(i));
		}
		jList.setSelectionInterval(at, at + moved.size() - 1);
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public JList getJList() {
		return jList;
	}

	/** Appends the entries, up to the maximum (and once each when unique). */
	public void addList(List list) {
		insert(model.size(), list);
	}

	/** Inserts the entries before the selected entry (at the end when none is selected). */
	public void addListOnSelected(List list) {
		int index = jList.getSelectedIndex();
		insert(index < 0 ? model.size() : index, list);
	}

	private void insert(int index, List list) {
		// Adding stops once the model holds max entries. With unique set, entries already present
		// (by equals) are skipped and do not count.
		for (Iterator it = list.iterator(); it.hasNext() && model.size() < max;) {
			Object o = it.next();
			if (unique && model.contains(o)) {
				continue;
			}
			// index++ keeps the given entries in their list order.
			model.add(index++, o);
		}
	}

	public void removeSelected() {
		int[] sel = jList.getSelectedIndices();
		// Removes from the highest index so the lower indices still point at their entries.
		for (int i = sel.length - 1; i >= 0; i--) {
			model.remove(sel[i]);
		}
	}

	/**
	 * Counts every entry in the list, not just the selected ones.
	 */
	public int getSelectedNum() {
		return model.size();
	}

	public List getOrdered() {
		List list = new ArrayList();
		for (int i = 0; i < model.size(); i++) {
			list.add(model.get(i));
		}
		return list;
	}

	public void addListSelectionListener(ListSelectionListener l) {
		jList.addListSelectionListener(l);
	}
}
