/*
 * Shows the address book panel in a modal dialog over the given frame, first switching the whole
 * application's Swing look and feel to Plastic3D, and closes the panel's database when the user
 * closes the window.
 */
package it.smart.swing.addressbook;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.UIManager;

public class JAddressDialog extends JDialog {
    private AddressbookPanel addressBookPane;

    public JAddressDialog(Frame parent) {
        super(parent, true);

        // Runs before initComponents so that the panel's components are created under the newly
        // installed look and feel.
        configureUI();
        initComponents();
    }

    private void configureUI() {
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
        Options.setDefaultIconSize(new Dimension(18, 18));
        try {
            // If the look and feel cannot be installed, the error is only printed and the dialog
            // still opens with the previous one.
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents() {
        setTitle(" " + LRes.getString("ACT_ADDRESSBOOK.LABEL"));

        addressBookPane = new AddressbookPanel();
        addWindowListener(new WindowCloser());
        getContentPane().add(addressBookPane, BorderLayout.CENTER);
        pack();
    }

    /**
     * Closes the address book database on window close.
     */
    class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            addressBookPane.closeDb();
        }
    }
}
