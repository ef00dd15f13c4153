/*
 * Swing Action whose label, tooltip, icon, accelerator and mnemonic are read from LRes under keys
 * made of the action key plus a suffix such as ".LABEL". Each instance registers with
 * AppPreference for language changes and then re-reads its text, so menus and buttons bound to it
 * update when the language changes. Subclasses put their setup in init and their behaviour in
 * actionPerformed. The static helpers build toolbar buttons that show only the icon and paint
 * their border only while hovered.
 */
package it.smart.swing.util;

import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public class LResAction extends AbstractAction {
	static final String LABEL = ".LABEL";

	static final String IMAGE = ".IMAGE";

	static final String BIG_IMAGE = ".BIG_IMAGE";

	static final String ACCELERATOR = ".ACCELERATOR";

	static final String MNEMONIC = ".MNEMONIC";

	private String key;

	private KeyStroke ks;

	/**
	 * super(_key) sets NAME to the key, and that non-null NAME lets langChanged replace it with
	 * the localized label. The icon is set only when the ".IMAGE" string has more than two
	 * non-blank characters. init() runs inside this constructor, before any subclass field
	 * initializers have run.
	 */
	public LResAction(String _key) {
		super(_key);
		key = _key;
		putValue(Action.ACTION_COMMAND_KEY, key);
		String image = LRes.getString(key + IMAGE);
		if (image != null && image.trim().length() > 2) {
			putValue(Action.SMALL_ICON, JUtil.getIcon(image));
		}

		AppPreference.get().addPropertyChangeListener(
				AppPreference.LANG_CHANGE, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						langChanged();
					}
				});
		langChanged();
		init();
	}

	public String getOriginalText() {
		String label = LRes.getString(key + LABEL);
		return label;
	}

	public KeyStroke getKeyStroke() {
		return ks;
	}

	/**
	 * Re-reads the localized strings. The mnemonic is the char value of the first character. An
	 * accelerator or mnemonic that is missing in the new language leaves the previous one in
	 * place. An accelerator string that KeyStroke cannot parse yields a null keystroke.
	 */
	public void langChanged() {
		String label = LRes.getString(key + LABEL);
		String accelerator = LRes.getString(key + ACCELERATOR);
		String mnemonic = LRes.getString(key + MNEMONIC);
		putValue(Action.SHORT_DESCRIPTION, label);
		putValue(Action.SHORT_DESCRIPTION, label);
		String name = (String)getValue(Action.NAME);
		if (name != null)
			putValue(Action.NAME, label);
		if (accelerator != null && accelerator.trim().length() > 0) {
			ks = KeyStroke.getKeyStroke(accelerator);
			putValue(Action.ACCELERATOR_KEY, ks);
		}
		if (mnemonic != null && mnemonic.trim().length() > 0) {
			int mn = mnemonic.charAt(0);
			putValue(Action.MNEMONIC_KEY, new Integer(mn));
		}
	}

	public void doClick(Component source) {
		// The event comes from the active window, and its command is the action key.
		actionPerformed(new ActionEvent(JUtil.getParent(), 0, key));
	}

	public String getKey() {
		return key;
	}

	public void init() {
	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Prefers the ".BIG_IMAGE" resource; otherwise it removes the extension and the character
	 * before it from ".IMAGE" and appends "_big." plus the extension. For example, with an
	 * extension of "gif", "save.gif" becomes "save_big.gif". Any exception, such as a button whose
	 * action is not an LResAction, is printed and ignored.
	 */
	public static void setBigImage(JButton button) {
		String image;
		try {
			LResAction action = (LResAction)button.getAction();
			image = LRes.getString(action.getKey() + BIG_IMAGE, null);
			if (image != null) {
				button.setIcon(JUtil.getIcon(image));
			} else {
				image = LRes.getString(action.getKey() + IMAGE);
				if (image != null && image.trim().length() > 2) {
					String ext = FileUtil.getExtension(image);
					image = image.substring(0, image.indexOf(ext) - 1);
					image += "_big." + ext;
					button.setIcon(JUtil.getIcon(image));
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public static JButton getJButtonToolBar(LResAction action) {
		final JButton jb = new JButton(action);
		jb.setContentAreaFilled(false);
		// The text is cleared here and again after every language change, because langChanged
		// resets NAME, which puts the label back on the button.
		jb.setText(null);
		AppPreference.get().addPropertyChangeListener(
				AppPreference.LANG_CHANGE, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						jb.setText(null);
					}
				});
		jb.setBorderPainted(false);
		jb.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		return jb;
	}

	public static JButton getJButtonToolBar(Icon icon) {
		JButton jb = new JButton();
		if (icon != null)
			jb.setIcon(icon);
		jb.setBorderPainted(false);
		jb.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		return jb;
	}

	public static JButton getJButtonToolBar(String image) {
		return getJButtonToolBar(JUtil.getIcon(image));
	}

	/**
	 * The tooltip is taken from the action's text before that text is removed; unlike the
	 * LResAction variant, no language listener clears the text again later.
	 */
	public static JButton getJButtonToolBar(Action action) {
		JButton jb = getJButtonToolBar();
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
		jb.setText(null);
		return jb;
	}

	public static JButton getJButtonToolBar() {
		return getJButtonToolBar((Icon)null);
	}

	/**
	 * Toggle counterpart of getJButtonToolBar(LResAction), with the same text clearing and hover
	 * border, but its content area stays filled.
	 */
	public static JToggleButton getJToggleButtonToolBar(LResAction action) {
		final JToggleButton jb = new JToggleButton(action);
		jb.setText(null);
		AppPreference.get().addPropertyChangeListener(
				AppPreference.LANG_CHANGE, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						jb.setText(null);
					}
				});
		jb.setBorderPainted(false);
		jb.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		return jb;
	}

}
