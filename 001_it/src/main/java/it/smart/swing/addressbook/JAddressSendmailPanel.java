/*
 * A modal dialog that pairs the address book (north) with a send-mail form (centre), with
 * Preferences and Send buttons below. Double-clicking an address adds its email to the recipients.
 * Send checks for recipients, a sender address and an SMTP host, in that order. On success it
 * saves the sender and SMTP values to AppPreference and disposes the dialog. On any failure it
 * shows a warning and resets selectedSendInfos to null. A caller that gets a non-null
 * getSelectedSendInfos after the dialog closes therefore holds values that passed every check.
 */
package it.smart.swing.addressbook;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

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
    private SendMailPanel sendmailPane;

    /**
     * Set only by the Send button. It is non-null after closing only when validation succeeded.
     */
    private SendInfos selectedSendInfos;

    /**
     * Creates the dialog with the currently active window as parent.
     */
    public static JAddressSendmailPanel get() {
		// A Frame becomes the owner through the Frame constructor. Any other window is cast to
		// Dialog.
		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame) {
			return new JAddressSendmailPanel((Frame) window);
		} else {
			return new JAddressSendmailPanel((Dialog) window);
		}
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
        setTitle(LRes.getString("EMAIL_CONFIGURATION_LABEL"));

        // Created before the address book panel, which is given this form so the two panels are
        // linked.
        sendmailPane = new SendMailPanel();
        
        TitledBorder emailTitle = BorderFactory.createTitledBorder("Email");
        sendmailPane.setBorder(emailTitle);
        
        addressBookPane = new AddressbookPanel(sendmailPane);
        addWindowListener(new WindowCloser());
        
        TitledBorder abTitle = BorderFactory.createTitledBorder(LRes.getString("AB_TITLE"));
        addressBookPane.setBorder(abTitle);
        // Registers this dialog for mouse events from the address list, which mouseClicked
        // handles.
        addressBookPane.addListMouseListener(this);

        JButton sendMail = new JButton(LRes.getString("AB_SEND_BUTTON"));
        sendMail.setIcon(JUtil.getIcon(LRes.getString("ACT_EMAIL_CONFIG_FILE.IMAGE")));
        sendMail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectedSendInfos = getSendInfos();
                // Recipients are counted after splitting on commas and dropping blank entries, so
                // a to-field of " , " counts as empty.
                if (selectedSendInfos.getHashTos().size() == 0) {
                    JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("AB_WARN_NOTO"), "Warning", JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else if (selectedSendInfos.getFromEmail().trim().length() == 0) {
                    JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("AB_WARN_NOFROM"), "Warning", JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else if (selectedSendInfos.getSmtp().trim().length() == 0) {
                    JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("AB_WARN_NOSMTP"), "Warning", JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else {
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

        JButton jbPreferences = new JButton(JUtil.getIcon(LRes.getString("ACT_PREFERENCE.IMAGE")));
        jbPreferences.setText(LRes.getString("ACT_PREFERENCE.LABEL"));
        jbPreferences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                JPrefsPanel prefPanel = JPrefsPanel.get();
                JUtil.locateOnScreenCenter(prefPanel);
                prefPanel.setVisible(true);
                // Runs after the preferences panel's setVisible call returns, refreshing the form
                // from the preferences.
                sendmailPane.setSendText();
            }
        });
        add(ButtonBarFactory.buildRightAlignedBar(jbPreferences, sendMail), BorderLayout.SOUTH);
        
        pack();
    }

    class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            addressBookPane.closeDb();
        }
    }

    public SendInfos getSendInfos() {
        return sendmailPane.getSendInfos();
    }

	public SendInfos getSelectedSendInfos() {
		return selectedSendInfos;
	}

    public Address getSelectedAddress() {
        return addressBookPane.getSelectedAddress();
    }

	/**
	 * On double click on table add to send mail
     * 
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent me) {
	    // Only a double click adds a recipient, and the event is consumed so no other handler acts
	    // on it.
	    if(me.getClickCount() == 2) {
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
	
    /**
     * Standalone launcher that opens the dialog over an empty frame, which exits the JVM when
     * closed.
     */
    public static void main(String args[]) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JAddressSendmailPanel app = new JAddressSendmailPanel(frame);
        app.setVisible(true);
    }

}
