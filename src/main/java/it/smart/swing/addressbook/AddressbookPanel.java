/*
 * Shows the address book as a single-selection list with a name and email form below it. Every
 * toolbar action command goes through doAction, which edits the list model and writes the whole
 * list back to the file after each save or delete. The file is read once, in the constructor, and
 * a read error disables all later writes, so a partly read book never replaces the file. The form
 * is read-only except between a new or edit action and a successful save.
 */
package it.smart.swing.addressbook;

import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The address book: a list of addresses with the AddressToolbar actions (select, new, edit, save,
 * delete). The addresses are kept in a file in the user's folder.
 */
public class AddressbookPanel extends JPanel {

	/** The address book file: one "name TAB email" line per address. */
	static File dbFile = new File(System.getProperty("user.home"), ".hhr-addressbook.txt");

	private final DefaultListModel model = new DefaultListModel();
	private final JList list = new JList(model);
	private final JTextField name = new JTextField(20);
	private final JTextField email = new JTextField(20);
	private final SendMailPanel sendMailPanel;
	/** The address being edited, null for a new one. */
	private Address editing;
	/** True when the address book file could not be read; it is then not written over. */
	private boolean loadFailed;

	public AddressbookPanel() {
		this(null);
	}

	/** With a SendMailPanel, SELECT_ADDRESS adds the selected address to its recipients. */
	public AddressbookPanel(SendMailPanel sendMailPanel) {
		super(new BorderLayout(4, 4));
		this.sendMailPanel = sendMailPanel;
		load();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		AddressToolbar toolbar = new AddressToolbar(sendMailPanel != null);
		toolbar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAction(e.getActionCommand());
			}
		});
		add(toolbar, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel form = new JPanel(new GridLayout(2, 2, 4, 2));
		form.add(new JLabel(LRes.getString("AB_NAME_LABEL")));
		form.add(name);
		form.add(new JLabel(LRes.getString("AB_EMAIL_LABEL")));
		form.add(email);
		add(form, BorderLayout.SOUTH);
		setFormEnabled(false);
	}

	void doAction(String command) {
		if ("SELECT_ADDRESS".equals(command)) {
			// Without a SendMailPanel the select action does nothing.
			if (getSelectedAddress() != null && sendMailPanel != null) {
				sendMailPanel.addTo(getSelectedAddress().getEmail());
			}
		} else if ("NEW_ADDRESS".equals(command)) {
			editing = null;
			list.clearSelection();
			name.setText("");
			email.setText("");
			setFormEnabled(true);
		} else if ("EDIT_ADDRESS".equals(command)) {
			editing = getSelectedAddress();
			if (editing != null) {
				name.setText(editing.getName());
				email.setText(editing.getEmail());
				setFormEnabled(true);
			}
		} else if ("SAVE_ADDRESS".equals(command)) {
			// An empty email cancels the save silently: the form stays editable and editing is
			// kept.
			if (email.getText().trim().length() == 0) {
				return;
			}
			Address a = new Address(name.getText().trim(), email.getText().trim());
			// indexOf compares with equals, which Address does not override, so only the very
			// object being edited is replaced. If that entry was deleted in the meantime, the new
			// one is appended instead.
			int index = editing == null ? -1 : model.indexOf(editing);
			if (index >= 0) {
				model.set(index, a);
			} else {
				model.addElement(a);
			}
			list.setSelectedValue(a, true);
			editing = null;
			setFormEnabled(false);
			// Every save rewrites the whole file from the model.
			save();
		} else if ("DELETE_ADDRESS".equals(command)) {
			int index = list.getSelectedIndex();
			if (index >= 0) {
				model.remove(index);
				save();
			}
		}
	}

	private void setFormEnabled(boolean enabled) {
		name.setEditable(enabled);
		email.setEditable(enabled);
	}

	public void addListMouseListener(MouseListener l) {
		list.addMouseListener(l);
	}

	public Address getSelectedAddress() {
		return (Address) list.getSelectedValue();
	}

	/** Writes the address book to its file. */
	public void closeDb() {
		save();
	}

	private void load() {
		// No file yet means an empty book; the first save creates the file.
		if (!dbFile.isFile()) {
			return;
		}
		try {
			// Lines without exactly one tab are skipped. The -1 limit keeps an empty trailing
			// field, so a line saved with an empty name reloads with an empty name.
			for (String line : FileUtil.readFully(dbFile).split("\n")) {
				String[] f = line.split("\t", -1);
				if (f.length == 2) {
					model.addElement(new Address(f[0], f[1]));
				}
			}
		} catch (IOException e) {
			// Blocks every later save, so the unreadable file is left as it is.
			loadFailed = true;
			e.printStackTrace();
		}
	}

	private void save() {
		if (loadFailed) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.size(); i++) {
			Address a = (Address) model.get(i);
			// One name TAB email line per entry, the format that load reads back.
			sb.append(a.getName()).append('\t').append(a.getEmail()).append('\n');
		}
		try {
			FileUtil.writeEntireFile(dbFile, sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
