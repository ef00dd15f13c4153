package it.smart.swing.editdevice.editorvs;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * A styled document that refuses text past a maximum number of characters.
 */
public class LimitedStyledDocument extends DefaultStyledDocument {

	private final int maxCharacters;

	public LimitedStyledDocument(int maxCharacters) {
		this.maxCharacters = maxCharacters;
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str != null && getLength() + str.length() <= maxCharacters) {
			super.insertString(offs, str, a);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
