/*
 * Shared Swing helpers for the application's windows: cached loading of icons and images from the
 * class path, dialog creation and placement, thumbnails, buttons, number fields, file choosers,
 * form builders and help sets. Image lookups go through getImageURL, which uses the class loader
 * held in cl, and the results are cached in the two static maps, so repeated requests for the same
 * name return the same object. Dialogs and file choosers take their owner from ActiveWindowTracker
 * when no parent is passed. The chooser helpers may read and write the "LASTDIR" preference, and
 * they return null whenever the user cancels or declines.
 */
package it.smart.swing.util;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.util.FileUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.WindowPresentation;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JUtil {

	/**
	 * Caches ImageIcons by the exact name passed to getIcon; the map is unsynchronized and entries
	 * are never removed.
	 */
	static public Map iconMap = new HashMap();

	/**
	 * Caches Images by name for getImage; a failed read stores null, so the next call for that
	 * name tries the read again.
	 */
	static public Map imageMap = new HashMap();

	/**
	 * Must be created before cl, because the static initializer of cl reads it; swapping these two
	 * fields would throw a NullPointerException during class initialization.
	 */
	static public JUtil instance = new JUtil();

	static public ClassLoader cl = instance.getClass().getClassLoader();

	/**
	 * Returns the cached icon if present, otherwise resolves the name through getImageURL, so a
	 * missing image becomes the blank fallback icon and that fallback is cached under the
	 * requested name.
	 */
	static public ImageIcon getIcon(String image) {
		ImageIcon icon = (ImageIcon)iconMap.get(image);
		if (icon != null)
			return icon;
		URL url = getImageURL(image);
		icon = new ImageIcon(url);
		iconMap.put(image, icon);
		return icon;
	}

	static public Image getImage(String name) {
		Image image = (Image)imageMap.get(name);
		if (image != null)
			return image;
		URL url = getImageURL(name);
		// An IOException is only printed, leaving image null; that null is still put in the map
		// and returned.
		try {
			image = javax.imageio.ImageIO.read(url);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		imageMap.put(name, image);
		return image;
	}

	static public ImageIcon getLogo16Icon() {
		return getIcon("logo/logo32.png");
	}

	static public Image getLogo16() {
		return getImage("logo/logo32.png");
	}

	static public Image getSplashImage() {
		return getImage("logo/splash.gif");
	}

	static public ImageIcon getLogoBig() {
		return getIcon("logo/logobig.gif");
	}

	/**
	 * Tries "resource/images/" + name, then the name as given, then the blank image, so "a.gif" is
	 * first looked up as "resource/images/a.gif". The result can still be null if the blank image
	 * is also absent.
	 */
	static public URL getImageURL(final String name) {
		String nameR = "resource/images/" + name;
		URL url = cl.getResource(nameR);
		if (url == null) {
			nameR = name;
			url = cl.getResource(nameR);
		}
		if (url == null) {
			System.out.println("image not found: " + nameR);
			url = cl.getResource("resource/images/blank1.gif");
		}
		return url;
	}

	static public Component getParent() {
		return ActiveWindowTracker.findActiveWindow();
	}

	/**
	 * Resolves a window for owner: the owner itself if it is a Window, else its window ancestor,
	 * and falls back to the currently focused window when owner is null or has no ancestor.
	 */
	public static Window getWindow(Component owner) {
		if (owner == null) {
			return KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getFocusedWindow();
		}
		Window window = owner instanceof Window ? (Window) owner
				: SwingUtilities.getWindowAncestor(owner);
		if (window == null) {
			window = KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getFocusedWindow();
		}
		return window;
	}

	/**
	 * Uses the Frame constructor when the active window is a Frame and the Dialog constructor
	 * otherwise; the title is prefixed with a space, as in showDialog.
	 */
	static public JDialog getJDialog(String title, boolean modal) {
		Window parent = ActiveWindowTracker.findActiveWindow();
		if (parent instanceof Frame)
			return new JDialog((Frame)parent, " " + title, modal);
		else
			return new JDialog((Dialog)parent, " " + title, modal);
	}

	/**
	 * Blocks until the modal dialog closes, then maps the pane's value to an int. Closing without
	 * pressing a button leaves a non-Integer value, so CANCEL_OPTION is returned.
	 */
	static public int showDialog(Component parent, JOptionPane jOptionPane,
			String title) {
		JDialog dialog = jOptionPane.createDialog(parent, " " + title);
		dialog.setModal(true);
		dialog.setResizable(true);
		dialog.pack();
		locateOnScreenCenter(dialog);
		dialog.setVisible(true);
		int result = JOptionPane.CANCEL_OPTION;
		Object selectedValue = jOptionPane.getValue();
		if (selectedValue instanceof Integer)
			result = ((Integer)selectedValue).intValue();
		return result;
	}

	/**
	 * First shrinks the component so it leaves 150 pixels of screen height and 50 of width, then
	 * centers it. With a 1024x768 screen and a 600x700 dialog, the height becomes 618 and the
	 * location becomes (212, 75).
	 */
	static public void locateOnScreenCenter(Component component) {
		Dimension scrnSize = component.getToolkit().getScreenSize();
		if (component.getSize().height + 150 > scrnSize.height) {
			component.setSize(component.getSize().width, scrnSize.height - 150);
		}
		if (component.getSize().width + 50 > scrnSize.width) {
			component.setSize(scrnSize.width - 50, component.getSize().height);
		}
		Dimension paneSize = component.getSize();
		component.setLocation((scrnSize.width - paneSize.width) / 2,
				(scrnSize.height - paneSize.height) / 2);
	}

	// Centers the component over the focused window, kept inside the screen
	public static void center(Component component) {
		// Only the focused window is used as the reference; with no focused window this falls back
		// to centering on the screen.
		Component parent = JUtil.getWindow(null);
		if (parent == null) {
			JUtil.locateOnScreenCenter(component);
			return;
		}
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle bounds = new Rectangle(parent.getLocationOnScreen(), parent
				.getSize());
		int w = component.getWidth();
		int h = component.getHeight();
		int x = (int)bounds.getCenterX() - w / 2;
		int y = (int)bounds.getCenterY() - h / 2;
		// Clamps each axis so the component stays on screen: a left or top edge below 0 is moved
		// to 0, and an overflowing far edge is pulled back to the screen size minus the component
		// size.
		if (x < 0)
			x = 0;
		else if (x + w > screenSize.getWidth())
			x = (int)screenSize.getWidth() - w;
		if (y < 0)
			y = 0;
		else if (y + h > screenSize.getHeight())
			y = (int)screenSize.getHeight() - h;
		component.setBounds(x, y, w, h);
	}

	public static ImageIcon getThumbnail(byte[] content) {
		return getThumbnail(content, 65);
	}

	/**
	 * An empty or null array produces the icon for the literal name "???" through the usual
	 * getIcon lookup, not a thumbnail.
	 */
	public static ImageIcon getThumbnail(byte[] content, int maxDim) {
		if (content != null && content.length != 0) {
			ImageIcon tmpIcon = new ImageIcon(content);
			return thumbnail(tmpIcon, maxDim);
		}
		return getIcon("???");
	}

	/**
	 * Scales by width first and then by height, passing -1 for the other side so getScaledInstance
	 * keeps the aspect ratio. With max 65, a 100x200 image becomes 65x130 and then about 32x65.
	 * Images within bounds are returned unchanged, and a null icon returns null.
	 */
	public static ImageIcon thumbnail(ImageIcon tmpIcon, int max) {
		ImageIcon thumbnail = tmpIcon;
		if (tmpIcon != null) {
			int maxW = max;
			int maxE = max;
			if (tmpIcon.getIconWidth() > maxW) {
				thumbnail = new ImageIcon(tmpIcon.getImage()
						.getScaledInstance(maxW, -1, Image.SCALE_DEFAULT));
			} else {
				thumbnail = tmpIcon;
			}
			tmpIcon = thumbnail;
			if (tmpIcon.getIconHeight() > maxE) {
				thumbnail = new ImageIcon(tmpIcon.getImage()
						.getScaledInstance(-1, maxE, Image.SCALE_DEFAULT));
			} else {
				thumbnail = tmpIcon;
			}
		}
		return thumbnail;
	}

	public static JButton getJButton() {
		return getJButton((Icon)null);
	}

	public static JButton getJButton(String image) {
		return getJButton(JUtil.getIcon(image));
	}

	public static JButton getJButton(Icon icon) {
		JButton jb = new JButton();
		if (icon != null)
			jb.setIcon(icon);
		return jb;
	}

	/**
	 * The tooltip copies the text that the action has just given the button, which is normally its
	 * NAME value.
	 */
	public static JButton getJButton(Action action) {
		JButton jb = getJButton();
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
		return jb;
	}

	public static void setJButtonAction(JButton jb, Action action) {
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
	}


	/**
	 * The border is painted only while the mouse is over the button, through the enter and exit
	 * handlers.
	 */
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

	/**
	 * Assumes the broker is a DefaultHelpBroker whose help window is a JFrame; any other type
	 * throws a ClassCastException. The frame gets the logo image before it is shown.
	 */
	public static void viewHelp(HelpBroker hb) {
		WindowPresentation wp =((DefaultHelpBroker)hb).getWindowPresentation();
		wp.getLocation();
		JFrame jfrmHelp = (JFrame)wp.getHelpWindow();
		jfrmHelp.setIconImage(getLogo16());
		jfrmHelp.setVisible(true);
	}

	/**
	 * Null becomes 0 so that getValue() is non-null when its class is read. The formatter then
	 * keeps committed values as BigInteger. The pattern "#" shows integer digits with no grouping,
	 * and the same formatter serves as default, display and edit formatter.
	 */
	public static JFormattedTextField getJFormattedTextFieldBigInteger(
			java.math.BigInteger bigInteger) {
		if (bigInteger == null)
			bigInteger = new java.math.BigInteger("0");
		JFormattedTextField tft3 = new JFormattedTextFieldNull(bigInteger);
		javax.swing.text.DefaultFormatter fmt = new javax.swing.text.NumberFormatter(
				new java.text.DecimalFormat("#"));
		fmt.setValueClass(tft3.getValue().getClass());
		javax.swing.text.DefaultFormatterFactory fmtFactory = new javax.swing.text.DefaultFormatterFactory(
				fmt, fmt, fmt);
		tft3.setFormatterFactory(fmtFactory);
		return tft3;
	}

	/**
	 * Same construction as the BigInteger field, but with the pattern "#.00", so values display
	 * with exactly two decimals, for example 3.5 as 3.50.
	 */
	public static JFormattedTextField getJFormattedTextFieldBigDecimal(
			java.math.BigDecimal bigDecimal) {
		if (bigDecimal == null)
			bigDecimal = new java.math.BigDecimal("0");
		JFormattedTextField tft3 = new JFormattedTextFieldNull(bigDecimal);
		javax.swing.text.DefaultFormatter fmt = new javax.swing.text.NumberFormatter(
				new java.text.DecimalFormat("#.00"));
		fmt.setValueClass(tft3.getValue().getClass());
		javax.swing.text.DefaultFormatterFactory fmtFactory = new javax.swing.text.DefaultFormatterFactory(
				fmt, fmt, fmt);
		tft3.setFormatterFactory(fmtFactory);
		return tft3;
	}

	/**
	 * Text field that turns blank input into a null value instead of reverting to the last valid
	 * value.
	 */
	public static class JFormattedTextFieldNull extends JFormattedTextField {
		public JFormattedTextFieldNull(Object o) {
			super(o);
		}

		protected void processFocusEvent(FocusEvent e) {
			// The value is set to null before the superclass handles focus loss, so the superclass
			// commit then has nothing to reject when the text is empty or only whitespace.
			if (e.getID() == FocusEvent.FOCUS_LOST) {
				if (getText() == null || getText().length() == 0
						|| getText().trim().length() == 0)
					setValue(null);
			}
			super.processFocusEvent(e);
		}
	}

	/**
	 * Starts at the last approved path stored under "LASTDIR" and records a new path only when the
	 * user approves a selection, not when the dialog is cancelled.
	 */
	public static JFileChooser getJFileChooser() {
		final JFileChooser fc = new JFileChooser();
		HomeAccessory homeA = new HomeAccessory(fc);
		fc.setAccessory(homeA);
		String lastDir = AppPreference.get().getProperty("LASTDIR", null);
		if (lastDir != null)
			fc.setSelectedFile(new File(lastDir));
		fc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
					File f = fc.getSelectedFile();
					if (f != null)
						AppPreference.get().setProperty("LASTDIR",
								f.getAbsolutePath());
				}
			}
		});
		return fc;
	}

	public static File getFileOpen(String[] exts, String descr,
			String fileSelected) {
		return getFileOpen(exts, descr, null, fileSelected);
	}

	/**
	 * Only the given extensions can be chosen, because the accept-all filter is turned off.
	 */
	public static File getFileOpen(String[] exts, String descr,
			Component parent, String fileSelected) {
		JFileChooser fc = new JFileChooser();
		HomeAccessory homeA = new HomeAccessory(fc);
		fc.setAccessory(homeA);
		ExampleFileFilter filter = new ExampleFileFilter(exts, descr);
		fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
		fc.addChoosableFileFilter(filter);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);
		if (fileSelected != null) {
			File fs = new File(fileSelected);
			// A path that does not exist is selected as path + "/." instead.
			if (!fs.exists())
				fs = new File(fileSelected + "/.");
			fc.setSelectedFile(fs);
		}
		if (parent == null)
			parent = ActiveWindowTracker.findActiveWindow();
		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String extF = FileUtil.getExtension(file);
			// A name without an extension gets exts[0] appended, so exts must contain at least one
			// element. A file that still does not exist shows an error and returns null.
			if (extF == null) {
				file = new File(file.getAbsolutePath() + "." + exts[0]);
			}
			if (!file.exists()) {
				JOptionPane.showMessageDialog(parent, "File " + file
						+ " doesn't exists.", "Open",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return file;
		} else
			return null;
	}

	public static File getFileSave(String ext, String fileSelected) {
		return getFileSave(ext, null, fileSelected);
	}

	public static File getFileSave(String ext, Component parent,
			String fileSelected) {
		// Wraps the single extension in an array and passes an empty description.
		String[] exts = { ext };
		return getFileSave(exts, "", parent, fileSelected);
	}

	public static File getFileSave(String[] exts, String descr,
			String fileSelected) {
		return getFileSave(exts, descr, null, fileSelected);
	}

	public static File getFileSave(String[] exts, String descr,
			Component parent, String fileSelected) {
		JFileChooser fc = new JFileChooser();
		HomeAccessory homeA = new HomeAccessory(fc);
		fc.setAccessory(homeA);
		// The extension filter is added only when exts is non-empty; with no filter and accept-all
		// off, nothing restricts the shown files.
		if (exts != null && exts.length > 0) {
			ExampleFileFilter filter = new ExampleFileFilter(exts, descr);
			fc.addChoosableFileFilter(filter);
		}
		fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);
		if (fileSelected != null)
			fc.setSelectedFile(new File(fileSelected));
		if (parent == null)
			parent = ActiveWindowTracker.findActiveWindow();
		int returnVal = fc.showSaveDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String extF = FileUtil.getExtension(file);
			// The first extension is appended only when the chosen name has none and extensions
			// were given. Overwriting an existing file needs an explicit Yes, and any other answer
			// returns null.
			if (extF == null && exts != null && exts.length > 0) {
				file = new File(file.getAbsolutePath() + "." + exts[0]);
			}
			if (file.exists()) {
				int n = JOptionPane.showConfirmDialog(parent, "File " + file
						+ " exist. Overwrite?", "Save",
						JOptionPane.YES_NO_OPTION);
				if (n != JOptionPane.YES_OPTION)
					return null;
			}
			return file;
		} else
			return null;
	}

	/**
	 * Builds a 16x16 white, borderless icon button whose tooltip is a fixed prefix followed by
	 * text; getButtonSingolNew differs only in its icon and prefix.
	 */
	public static JButton getButtonSingolEdit(String text) {
		JButton jb = new JButton(JUtil.getIcon("text_edit.gif"));
		jb.setPreferredSize(new Dimension(16, 16));
		jb.setBackground(Color.WHITE);
		jb.setBorderPainted(false);
		jb.setToolTipText("modifica " + text);
		return jb;
	}

	public static JButton getButtonSingolNew(String text) {
		JButton jb = new JButton(JUtil.getIcon("text_new.gif"));
		jb.setPreferredSize(new Dimension(16, 16));
		jb.setBackground(Color.WHITE);
		jb.setBorderPainted(false);
		jb.setToolTipText("crea " + text);
		return jb;
	}

	/**
	 * When debugForm is true, the builder draws into a FormDebugPanel, which paints the layout
	 * grid.
	 */
	public static DefaultFormBuilder getFormBuilder(FormLayout layout,
			boolean debugForm) {
		DefaultFormBuilder builder;
		if (debugForm) {
			builder = new DefaultFormBuilder(layout, new FormDebugPanel());
		} else {
			builder = new DefaultFormBuilder(layout);
		}
		return builder;
	}

	/**
	 * Resolves the help set through the class loader cl. Any failure, including a name that cannot
	 * be found, is printed to stderr and returns null.
	 */
	public static HelpSet getHelpSet(String helpsetfile) {
		HelpSet hs = null;
		try {
			URL hsURL = HelpSet.findHelpSet(cl, helpsetfile);
			hs = new HelpSet(null, hsURL);
		} catch (Exception ee) {
			// Say what the exception really is
			System.err.println("HelpSet: " + ee.getMessage());
			System.err.println("HelpSet: " + helpsetfile + " not found");
		}
		return hs;
	}

}
