/*
 * Modal dialog that combines an address book list with an email form, letting the user pick
 * recipients and confirm the sender and SMTP settings. Double-clicking an address appends its
 * email to the form's recipients. The send button validates the form and, on success, keeps it as
 * the selected result, saves the sender fields to application preferences and closes. Callers open
 * it with setVisible(true), which blocks because the dialog is modal, then read
 * getSelectedSendInfos: a non-null value means the user confirmed valid settings.
 */
package it.smart.swing.addressbook;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.looks.Options;

import it.smart.swing.preferences.JPrefsPanel;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class JAddressSendmailPanel extends JDialog implements MouseListener {
    private AddressbookPanel addressBookPane;
    private SendMailPanel  sendmailPane;
    /**
     * Set only when the send button passes all checks and reset to null after a failed check, so a
     * non-null value after the dialog closes means the user confirmed.
     */
    private SendInfos selectedSendInfos;

    /**
     * Uses whichever window is active as the modal owner, choosing the Frame or Dialog constructor
     * by its runtime type.
     */
    public static JAddressSendmailPanel get() {
        Window window = ActiveWindowTracker.findActiveWindow();
        if (window instanceof Frame)
            return new JAddressSendmailPanel((Frame)window);
        return new JAddressSendmailPanel((Dialog)window);
    }

    public JAddressSendmailPanel(Dialog parent) {
        super(parent, true);

        configureUI();
        initComponents();
    }
    
    public JAddressSendmailPanel(Frame parent) {
    	super(parent, true);
    	
    	configureUI();
        initComponents();
    }    	     

    /**
     * Unlike JAddressDialog, this installs no look and feel; it only sets font and icon defaults
     * before the components are built.
     */
    private void configureUI() {
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
        Options.setDefaultIconSize(new Dimension(18, 18));
    }

    private void initComponents() {
        setTitle(" " + LRes.getString("EMAIL_CONFIGURATION_LABEL"));

        sendmailPane = new SendMailPanel();
        TitledBorder title2 = BorderFactory.createTitledBorder("Email");
        sendmailPane.setBorder(title2);

        addressBookPane = new AddressbookPanel(sendmailPane);
        addWindowListener(new WindowCloser());
        TitledBorder title = BorderFactory.createTitledBorder(LRes.getString("AB_TITLE"));
        addressBookPane.setBorder(title);

        // The dialog itself listens for clicks on the address list; see mouseClicked.
        addressBookPane.addListMouseListener(this);

        JButton sendMail = new JButton(LRes.getString("AB_SEND_BUTTON"));
        sendMail.setIcon(JUtil.getIcon(LRes.getString("ACT_EMAIL_CONFIG_FILE.IMAGE")));
        sendMail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Checks run in order: recipients, then sender email, then SMTP host, and the
                // first one that fails shows its warning. Because of trim, a sender or host made
                // only of spaces counts as empty.
                selectedSendInfos = getSendInfos();
                if (selectedSendInfos.getHashTos().size() == 0) {
                    JOptionPane.showMessageDialog(
                                JUtil.getParent(), 
                                LRes.getString("AB_WARN_NOTO"), 
                                "Warning",
                                JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else if (selectedSendInfos.getFromEmail().trim().length() == 0) {
                    JOptionPane.showMessageDialog(
                                JUtil.getParent(), 
                                LRes.getString("AB_WARN_NOFROM"), 
                                "Warning",
                                JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else if (selectedSendInfos.getSmtp().trim().length() == 0) {
                    JOptionPane.showMessageDialog(
                                JUtil.getParent(), 
                                LRes.getString("AB_WARN_NOSMTP"), 
                                "Warning",
                                JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else {
                	// Only the sender name, sender email and SMTP host are remembered in
                	// preferences; recipients are not.
                	AppPreference pref = AppPreference.get();
                    pref.setProperty("sendMail.fromName", selectedSendInfos.getFromName());
                    pref.setProperty("sendMail.fromEmail", selectedSendInfos.getFromEmail());
                    pref.setProperty("sendMail.smtp", selectedSendInfos.getSmtp());
                    dispose();
                }
            }
        });
        add(addressBookPane, BorderLayout.NORTH);
        add(sendmailPane, BorderLayout.CENTER);
        JButton jbPreferences = new JButton(JUtil.getIcon(LRes.getString(
                "ACT_PREFERENCE.IMAGE")));
        jbPreferences.setText(LRes.getString("ACT_PREFERENCE.LABEL"));
        jbPreferences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                JPrefsPanel prefPanel = JPrefsPanel.get();
		        JUtil.locateOnScreenCenter(prefPanel);
	            prefPanel.setVisible(true);
	            // This runs after setVisible(true) on the preferences panel returns.
	            sendmailPane.setSendText();
            }
        });        
        // The buttons sit right-aligned in the south, with preferences first and send last.
        add(ButtonBarFactory.buildRightAlignedBar(jbPreferences, sendMail), BorderLayout.SOUTH);
        pack();
    }

    class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            addressBookPane.closeDb();
        }
    }

    /**
     * Reads the form's current contents whether valid or not, unlike getSelectedSendInfos, which
     * holds only the last confirmed result.
     */
    public SendInfos getSendInfos() {
        return sendmailPane.getSendInfos();
    }

    public SendInfos getSelectedSendInfos() {
        return selectedSendInfos;
    }

    public Address getSelectedAddress() {
        return addressBookPane.getSelectedAddress();
    }

    public void mouseClicked(MouseEvent me) {
        // Only a double click acts: it takes the currently selected address and adds its email to
        // the recipients, and the event is consumed so it is not handled further.
        if (me.getClickCount() == 2) {
            me.consume();
            Address address = addressBookPane.getSelectedAddress();
            sendmailPane.addTo(address.getEmail());
        }
    }

    public void mousePressed(MouseEvent mouseEvent) {
    }

    public void mouseReleased(MouseEvent mouseEvent) {
    }

    public void mouseEntered(MouseEvent mouseEvent) {
    }

    public void mouseExited(MouseEvent mouseEvent) {
    }

    public static void main(String args[]) {
        // Standalone launcher in which the hidden frame serves only as the owner and is never
        // shown.
        JFrame x = new JFrame();
        x.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JAddressSendmailPanel app = new JAddressSendmailPanel(x);
        app.setVisible(true);
    }	
}
