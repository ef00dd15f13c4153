/*
 * A modal dialog that shows the address book panel, titled from the localized resources. Building
 * it first sets global UIManager options and installs the Plastic3D look and feel for the whole
 * process. Closing the window through the window manager tells the panel to close its database.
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
        // configureUI runs before initComponents, so the components are created under the look and
        // feel it installs.
        super(parent, true);
        configureUI();
        initComponents();
    }

    /**
     * Configure the user interface.
     */
    private void configureUI() {
            UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
            Options.setDefaultIconSize(new Dimension(18, 18));

            try {
                UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void initComponents() {
        setTitle(LRes.getString("ACT_ADDRESSBOOK.LABEL"));
        addressBookPane = new AddressbookPanel();
        addWindowListener(new WindowCloser());
        getContentPane().add(addressBookPane, BorderLayout.CENTER);
        pack();
    }

    class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            addressBookPane.closeDb();
        }
    }
}
