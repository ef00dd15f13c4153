package it.smart.swing;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.swing.addressbook.Address;
import it.smart.swing.addressbook.AddressbookPanel;
import it.smart.swing.addressbook.JAddressDialog;
import it.smart.swing.addressbook.JAddressSendmailPanel;
import it.smart.swing.editdevice.JEditorDeviceAction;
import it.smart.swing.preferences.JPrefsPanel;
import it.smart.swing.util.AppPreference;
import it.smart.util.LRes;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Mail, address book, preferences, help and languages, from the program's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailHelpLanguageTest {

	/**
	 * Single server for the whole class, started in start and stopped in stop.
	 */
	static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// English is set before JMain.main, so the tooltips and button texts the tests match
		// ("New", "Save", "OK", "Yes") are the English ones.
		AppPreference.get().setLang("en");
		JMain.main(new String[] { "-nologconsol" });
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
		// t5 leaves the language preference at "it", so it is reset here for later runs.
		AppPreference.get().setLang("en");
	}

	/**
	 * Depth-first search for the first button with exactly this tooltip; unlike Gui.button it does
	 * not require the button to be showing, and it gives null when none matches.
	 */
	static AbstractButton tooltip(java.awt.Container root, final String tip) {
		return Gui.find(root, AbstractButton.class, new Gui.Match<AbstractButton>() {
			public boolean is(AbstractButton b) {
				return tip.equals(b.getToolTipText());
			}
		});
	}

	/**
	 * Blocks until the runnable has finished on the event thread; an exception thrown inside it
	 * reaches the caller wrapped in an InvocationTargetException.
	 */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * A fresh AddressbookPanel reloads the stored addresses; the elements of its first JList are
	 * joined by their toString, each followed by ';', so two entries give "A;B;".
	 */
	static String addressBookText() {
		AddressbookPanel panel = new AddressbookPanel();
		JList list = Gui.find(panel, JList.class, null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			sb.append(list.getModel().getElementAt(i)).append(';');
		}
		return sb.toString();
	}

	@Test
	public void t1_addEditSaveAndDeleteAddresses() throws Exception {
		Gui.perform(JFrameMain.jf.ACT_ADDRESSBOOK);
		final JAddressDialog dialog = Gui.showing(JAddressDialog.class, 20000);
		// The array lets the event-thread runnable hand back the two fields: the first JTextField
		// found depth-first, then the first one that is a different object.
		final JTextField[] fields = new JTextField[2];
		final JList list = Gui.find(dialog, JList.class, null);
		onEdt(new Runnable() {
			public void run() {
				fields[0] = Gui.find(dialog, JTextField.class, null);
				fields[1] = Gui.find(dialog, JTextField.class, new Gui.Match<JTextField>() {
					public boolean is(JTextField f) {
						return f != fields[0];
					}
				});
				// Every click and text change runs inside one event-thread task, so each step
				// finishes before the next one starts.
				tooltip(dialog, "New").doClick();
				fields[0].setText("Test Person");
				fields[1].setText("test@example.org");
				tooltip(dialog, "Save").doClick();
				tooltip(dialog, "New").doClick();
				fields[0].setText("Other Person");
				fields[1].setText("other@example.org");
				tooltip(dialog, "Save").doClick();
				// edit the first one
				list.setSelectedIndex(list.getModel().getSize() - 2);
				tooltip(dialog, "Edit").doClick();
				fields[1].setText("person@example.org");
				tooltip(dialog, "Save").doClick();
				// delete the other
				list.setSelectedIndex(list.getModel().getSize() - 1);
				tooltip(dialog, "Delete").doClick();
				dialog.dispose();
			}
		});
		// a new address book (as after a restart) reads them back
		String text = addressBookText();
		assertTrue(text, text.contains("Test Person <person@example.org>"));
		// The deleted address must not appear in the reloaded list.
		assertFalse(text, text.contains("other@example.org"));
	}

	@Test
	public void t2_mailAndProxyPreferencesAreKept() throws Exception {
		Gui.perform(JFrameMain.jf.ACT_PREFERENCE);
		final JPrefsPanel prefs = Gui.showing(JPrefsPanel.class, 20000);
		// Values are assigned by position to the text fields found depth-first. Index 1 is the
		// sender address, index 2 the SMTP host and index 6 the proxy port, as the assertions
		// below check. A tenth field would make values[i++] throw.
		String[] values = { "Config Sender", "sender@example.org", "localhost", "", "", "proxy.invalid", "3128", "", "" };
		int i = 0;
		for (final JTextField f : fieldsOf(prefs)) {
			final String value = values[i++];
			// typed in and left: the bound fields commit when they lose the focus
			onEdt(new Runnable() {
				public void run() {
					f.requestFocusInWindow();
					f.setText(value);
				}
			});
			// The 200 ms pauses let focus events run, so each field commits on losing focus before
			// the next one takes it.
			Thread.sleep(200);
			onEdt(new Runnable() {
				public void run() {
					f.transferFocus();
				}
			});
			Thread.sleep(200);
		}
		Gui.pressInDialog("OK", 5000);
		// Gives the OK handler time to store the preferences before they are read back.
		Thread.sleep(500);
		assertEquals("localhost", AppPreference.get().getProperty("sendMail.smtp", null));
		assertEquals("sender@example.org", AppPreference.get().getProperty("sendMail.fromEmail", null));
		assertEquals("3128", AppPreference.get().getProperty("http_proxyPort", null));
		// a new preferences window shows them again
		JPrefsPanel again = new JPrefsPanel(JFrameMain.jf);
		assertEquals("localhost", fieldsOf(again).get(2).getText());
		again.dispose();
	}

	static java.util.List<JTextField> fieldsOf(java.awt.Container c) {
		java.util.List<JTextField> list = new java.util.ArrayList<JTextField>();
		collect(c, list);
		return list;
	}

	/**
	 * A JTextField is added but not searched inside, and other containers are walked depth-first
	 * in component order.
	 */
	static void collect(java.awt.Container c, java.util.List<JTextField> list) {
		for (java.awt.Component x : c.getComponents()) {
			if (x instanceof JTextField) {
				list.add((JTextField) x);
			} else if (x instanceof java.awt.Container) {
				collect((java.awt.Container) x, list);
			}
		}
	}

	@Test
	public void t3_mailAConfigurationChosenFromTheAddressBook() throws Exception {
		// An offline HR100 STD 1.0.0 device manager is added, so the email action has a
		// configuration to send.
		DeviceManager dm = ConfigurationEditorFixture.offline("HR100 STD", "1.0.0");
		DeviceManagerList.get().addDeviceManager(dm);
		Gui.perform(JEditorDeviceAction.ACT_EMAIL_CONFIG_FILE);
		final JAddressSendmailPanel send = Gui.showing(JAddressSendmailPanel.class, 20000);
		onEdt(new Runnable() {
			public void run() {
				JList list = Gui.find(send, JList.class, null);
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (((Address) list.getModel().getElementAt(i)).getEmail().equals("person@example.org")) {
						list.setSelectedIndex(i);
					}
				}
				tooltip(send, "Select").doClick();
			}
		});
		Gui.click(Gui.button(send, "Send"));
		// Waits up to 20 s for exactly one message to reach the GreenMail server.
		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("person@example.org", m.getAllRecipients()[0].toString());
		Multipart mp = (Multipart) m.getContent();
		// Part 1 must be a .zip attachment whose first entry name starts with "config_".
		Part attachment = mp.getBodyPart(1);
		assertTrue(attachment.getFileName(), attachment.getFileName().endsWith(".zip"));
		ZipInputStream zip = new ZipInputStream(attachment.getInputStream());
		assertTrue(zip.getNextEntry().getName().startsWith("config_"));
		// The program's own confirmation dialog is closed last.
		Gui.pressInDialog("OK", 10000);
	}

	@Test
	public void t4_helpDeviceHelpAndItsPrint() throws Exception {
		Gui.perform(JFrameMain.jf.ACT_HELP);
		// The help frame is recognised by a title containing "help" and is disposed as soon as it
		// is seen.
		Gui.await("the help window", 20000, new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().contains("help")) {
						w.dispose();
						return true;
					}
				}
				return false;
			}
		});
		// the device help of an editor: its help set has the model's page ids
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease("HR100 STD", "1.0.0");
		// The device's help set must map the page ids "general" and "symbologies".
		javax.help.HelpSet hs = it.smart.swing.util.JUtil.getHelpSet(id.getHelp());
		assertTrue(hs.getCombinedMap().isValidID("general", hs));
		assertTrue(hs.getCombinedMap().isValidID("symbologies", hs));
		// the device help tab of an editor follows the pages and prints its page
		final it.smart.swing.editdevice.JEditorDevice[] editor = new it.smart.swing.editdevice.JEditorDevice[1];
		onEdt(new Runnable() {
			public void run() {
				// The editor is built on the event thread for the currently selected device
				// manager.
				editor[0] = new it.smart.swing.editdevice.JEditorDevice(DeviceManagerList.get().getDeviceManagerSelected());
			}
		});
		javax.help.JHelpContentViewer viewer = Gui.find(editor[0], javax.help.JHelpContentViewer.class, null);
		assertNotNull(viewer);
		viewer.setCurrentID("general");
		assertTrue(viewer.getCurrentURL().toString().endsWith("general.html"));
		// The print button is the first component of the first JToolBar beside the viewer, taken
		// only if that component is a button.
		AbstractButton print = Gui.find((java.awt.Container) viewer.getParent(), javax.swing.JToolBar.class, null)
				.getComponent(0) instanceof AbstractButton ? (AbstractButton) Gui.find((java.awt.Container) viewer.getParent(), javax.swing.JToolBar.class, null).getComponent(0) : null;
		Gui.click(print);
		// the platform's print dialog (when this machine has a print service) is cancelled
		Thread.sleep(2000);
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof java.awt.Dialog && Gui.button(w, "Cancel") != null) {
				Gui.click(Gui.button(w, "Cancel"));
			}
		}
		Gui.perform(JEditorDeviceAction.ACT_HELP_DEVICE);
		Gui.await("the device help window", 20000, new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().contains("HR100 STD")) {
						w.dispose();
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void t5_switchingTheLanguageRestartsInIt() throws Exception {
		// exit[0] stays -99 until the program calls System.exit. The finally block removes the
		// security manager, so the trap cannot outlive this test.
		final int[] exit = Gui.trapExit();
		try {
			// The Italian item is searched for only when the menu bar holds any JMenuItem at all.
			final JMenuItem italian = Gui.find(JFrameMain.jf.getJMenuBar(), JMenuItem.class, null) == null ? null : findItalian();
			assertNotNull("the language menu", italian);
			Gui.click(italian);
			Gui.pressInDialog("Yes", 10000);
			// The trapped exit with status 0 is recorded but refused, so the JVM keeps running for
			// the checks below.
			Gui.await("the restart", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return exit[0] == 0;
				}
			});
			assertEquals("it", AppPreference.get().getProperty("LANG", null));
			// The exit action's label now comes from the Italian resources.
			assertEquals("Esci", LRes.getString("ACT_FILE_EXIT.LABEL"));
			// The restarted program is the child process whose command-line arguments include
			// it.smart.swing.JMainSplasher; a process without known arguments does not match. It
			// is destroyed so it does not keep running.
			Optional<ProcessHandle> child = ProcessHandle.current().children()
					.filter(p -> p.info().arguments().map(a -> java.util.Arrays.asList(a).contains("it.smart.swing.JMainSplasher")).orElse(false))
					.findFirst();
			assertTrue("the program was started again", child.isPresent());
			child.get().destroy();
		} finally {
			System.setSecurityManager(null);
		}
	}

	/**
	 * Menus are searched in menu bar order, and the first item whose text contains "Italian" is
	 * returned.
	 */
	static JMenuItem findItalian() {
		for (int i = 0; i < JFrameMain.jf.getJMenuBar().getMenuCount(); i++) {
			javax.swing.JMenu m = JFrameMain.jf.getJMenuBar().getMenu(i);
			JMenuItem found = find(m);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Submenus are searched recursively; JMenu.getItem gives null for components that are not menu
	 * items, such as separators, hence the null check.
	 */
	static JMenuItem find(javax.swing.JMenu m) {
		for (int i = 0; i < m.getItemCount(); i++) {
			JMenuItem item = m.getItem(i);
			if (item instanceof javax.swing.JMenu) {
				JMenuItem f = find((javax.swing.JMenu) item);
				if (f != null) {
					return f;
				}
			} else if (item != null && item.getText().contains("Italian")) {
				return item;
			}
		}
		return null;
	}
}
