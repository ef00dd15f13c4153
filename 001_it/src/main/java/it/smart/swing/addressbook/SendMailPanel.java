/*
 * A Swing form for composing an e-mail. It has a button row showing the sender, plus recipient,
 * subject and message text fields. The sender name, sender address and SMTP value live only in
 * AppPreference under the sendMail.* keys, so setSendText and getSendInfos reread them on every
 * call instead of caching them. addTo merges a new address into the comma-separated recipients
 * field. getSendInfos bundles the current field texts with those preferences into a SendInfos.
 */
package it.smart.swing.addressbook;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import it.smart.swing.preferences.JPrefsPanel;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

public class SendMailPanel extends JPanel
{
	JTextField toEmails;
	JTextField subj;
	JTextField message;
	AppPreference pref = AppPreference.get();
	JLabel fromLabel;

	public SendMailPanel()
	{
		initComponents();
	}
	
	/**
	 * Builds "name <email>" from the sendMail.fromName and sendMail.fromEmail preferences; with
	 * neither set, the label shows " <>". It needs fromLabel to exist, so it may only run after
	 * initComponents has created it.
	 */
	public void setSendText()
	{
		String froms = pref.getProperty("sendMail.fromName", "") + " <" +
		pref.getProperty("sendMail.fromEmail", "") + ">";			
		fromLabel.setText(froms);
	}
	
	private void initComponents()
	{
		CellConstraints cc = new CellConstraints();		
		// Columns alternate gap and content: 2 and 6 hold labels, 4 and 8 are growing fields, so a
		// field placed with xywh(4, y, 5, 1) covers columns 4 to 8. Rows 2, 4, 6, 8 and 10 hold
		// content between line gaps, and nothing is placed in row 8.
		setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(50dlu;pref)"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec("max(50dlu;pref)"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,}, new RowSpec[] {
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.PREF_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.PREF_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,				
				FormFactory.PREF_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.PREF_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.PREF_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
			}));		
		
		JButton jbPreferences =JUtil.getJButtonToolBar(JUtil.getIcon(LRes.getString("ACT_PREFERENCE.IMAGE")));
		jbPreferences.setText(LRes.getString("AB_SENDER_LABEL") + ":");
		fromLabel = new JLabel();
		// Fills the label once at build time; the listener below rereads the preferences after the
		// preferences panel's setVisible call returns.
		setSendText();
		jbPreferences.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				JPrefsPanel prefPanel = JPrefsPanel.get();
				JUtil.locateOnScreenCenter(prefPanel);
				prefPanel.setVisible(true);
				setSendText();
			}
		});
		add(jbPreferences, cc.xy(2, 2, CellConstraints.RIGHT, CellConstraints.CENTER));
		add(fromLabel, cc.xy(4, 2));

		JLabel l_toEmails = new JLabel(LRes.getString("AB_TOEMAILS_LABEL") + ":");
		toEmails = new JTextField();
		add(l_toEmails, cc.xy(2, 4, CellConstraints.RIGHT, CellConstraints.CENTER));
		add(toEmails, cc.xywh(4, 4, 5, 1));

		JLabel l_subj = new JLabel(LRes.getString("AB_SUBJECT_LABEL") + ":");
		subj = new JTextField();
		add(l_subj, cc.xy(2, 6, CellConstraints.RIGHT, CellConstraints.CENTER));
		add(subj, cc.xywh(4, 6, 5, 1));
		
		JLabel l_message = new JLabel(LRes.getString("AB_MESSAGE_LABEL") + ":");
		message = new JTextField();
		add(l_message, cc.xy(2, 10, CellConstraints.RIGHT, CellConstraints.CENTER));
		add(message, cc.xywh(4, 10, 5, 1));

	}
	
	/**
	 * Splits the field on commas and keeps each nonblank piece, untrimmed, as a HashMap key so
	 * exact duplicates drop out. It adds email only if it is nonblank and not already a key, then
	 * rejoins with commas. Example: field "a,b,a" and email "c" give keys a, b and c; HashMap key
	 * order is not insertion order, so the rewritten field may list them in any order. Pieces that
	 * differ only by spaces, such as "a" and " a", count as different.
	 */
	public void addTo(String email)
	{
		String[] emails = toEmails.getText().split(",");
		HashMap<String, String> ex = new HashMap<String, String> ();
		for(String e : emails)
		{
			if(e.trim().length() > 0)
				ex.put(e, "1");
		}
		if(email != null && email.trim().length() > 0 && !ex.containsKey(email))
			ex.put(email, "1");
		
		toEmails.setText(StringUtils.join(ex.keySet().iterator(), ","));
	}
	
	/**
	 * Recipients, subject and message are taken from the fields as typed; sender name, sender
	 * address and SMTP value are read from preferences at call time, defaulting to empty strings.
	 */
	public SendInfos getSendInfos()
	{
		return new SendInfos(
				toEmails.getText(),
				pref.getProperty("sendMail.fromName", ""),
				pref.getProperty("sendMail.fromEmail", ""),
				subj.getText(),
				pref.getProperty("sendMail.smtp", ""), 
				message.getText());
	}
	
	public JTextField getTosField()
	{
		return toEmails;
	}
}
