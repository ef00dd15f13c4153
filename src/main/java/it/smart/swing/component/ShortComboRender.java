package it.smart.swing.component;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.apache.commons.lang.StringUtils;

/**
 * A list cell renderer that cuts texts longer than maxChars (the whole text goes in the tooltip).
 */
public class ShortComboRender extends DefaultListCellRenderer {

	private final int maxChars;

	public ShortComboRender(int maxChars) {
		this.maxChars = maxChars;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String text = value == null ? "" : value.toString();
		// abbreviate throws IllegalArgumentException for widths below 4, hence the Math.max. With
		// maxChars 10, "abcdefghijkl" shows as "abcdefg...".
		super.getListCellRendererComponent(list, StringUtils.abbreviate(text, Math.max(4, maxChars)), index,
				isSelected, cellHasFocus);
		// The tooltip always holds the full text, cut or not.
		setToolTipText(text);
		return this;
	}
}
