package it.smart.swing.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Enter that keeps the indentation of the line before.
 */
public class AutoIndentAction extends AbstractAction {

	public void actionPerformed(ActionEvent e) {
		JTextComponent area = (JTextComponent) e.getSource();
		int caret = area.getCaretPosition();
		Element root = area.getDocument().getDefaultRootElement();
		Element line = root.getElement(root.getElementIndex(caret));
		try {
			String text = area.getDocument().getText(line.getStartOffset(), caret - line.getStartOffset());
			int i = 0;
			while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
				i++;
			}
			area.replaceSelection("\n" + text.substring(0, i));
		} catch (BadLocationException x) {
			area.replaceSelection("\n");
		}
	}
}
