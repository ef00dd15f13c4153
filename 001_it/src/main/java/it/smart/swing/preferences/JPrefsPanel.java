/*
 * Shows a modal preferences dialog whose text fields are bound through a JGoodies BeanAdapter to a
 * PrefsBean loaded from the application preferences. Construction installs the Plastic 3D look and
 * feel first. It then stacks an email section, a proxy section and an OK/Cancel row in a
 * GridBagLayout. Each field finds its bean property by passing a preference key through
 * getBeanName. OK writes the bean back with PrefsBean.save and closes the dialog; Cancel closes it
 * without saving, so edits live only in that dialog's bean.
 */
package it.smart.swing.preferences;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.swing.util.ActiveWindowTracker;
import it.smart.util.LRes;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class JPrefsPanel extends JDialog {

	/**
	 * pb holds the edited values and ba exposes its properties as value models for the fields, so
	 * both are set in initComponents before any panel builder runs.
	 */
	private PrefsBean pb;
	private BeanAdapter ba;

	/**
	 * Builds no UI and leaves pb and ba null; only the constructors that take a parent call
	 * configureUI and initComponents.
	 */
	public JPrefsPanel() {}

	public JPrefsPanel(Dialog parent) {
		// The true argument makes the dialog modal, so setVisible(true) blocks the caller until
		// the dialog is disposed.
		super(parent,true);
		// configureUI runs before initComponents so that the components are created under the new
		// look and feel.
		configureUI();
		initComponents();
	}

	public JPrefsPanel(Frame parent) {
		super(parent,true);
		configureUI();
		initComponents();
	}

	/**
	 * Uses the window reported by ActiveWindowTracker as the owner: a Frame goes to the Frame
	 * constructor, and anything else is cast to Dialog.
	 */
	public static JPrefsPanel get(){
		Window x = ActiveWindowTracker.findActiveWindow();
		if (x instanceof Frame) {
			return new JPrefsPanel((Frame) x);

		} else {
			return new JPrefsPanel((Dialog) x);
		}
	}

	/**
	 * Changes global UIManager settings, so they affect every component created afterwards in the
	 * application and are applied again for each new dialog.
	 */
	private void configureUI(){
		// Use system font for all widgets
		UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
		// Set icon size to 18x18
		Options.setDefaultIconSize(new Dimension(18, 18));

		// Install the JGoodies Plastic 3D look&feel
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

		} catch (Exception e) {
			// A failure only prints the stack trace; the dialog is still built under whatever look
			// and feel is already installed.
			e.printStackTrace();
		}
	}

	/** Initializes the dialog's components. */
	private void initComponents() {
		// A fresh bean per dialog, so each opening starts from the values AppPreference currently
		// holds.
		pb = new PrefsBean();
		ba = new BeanAdapter(pb);
		setTitle(LRes.getString("PREFS_EDITOR_LABEL"));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// One constraints object is reused for all three rows; GridBagLayout copies it on add, so
		// changing gridy afterwards does not move the panels already added.
		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridy = 0;
		add(getSendMailPanel(),c);

		c.gridy = 1;
		add(getUpdaterPanel(),c);
		
		c.gridy = 2;
		add(getButtonPanel(),c);

		// Sizes the dialog to the panels' preferred sizes, which include the 150dlu field columns.
		pack();
	}

	/**
	 * Builds the Email section: five label/field pairs bound to the sendMail properties.
	 */
	private JPanel getSendMailPanel(){
		JPanel sendMail = new JPanel();
		CellConstraints cc = new CellConstraints();
		TitledBorder title1 = BorderFactory.createTitledBorder("Email");
		sendMail.setBorder(title1);
		// Columns are a gap, a label column at least 50dlu wide, a gap, a field column that starts
		// at 150dlu and takes all extra width, and a gap. Rows alternate line gaps with
		// preferred-height rows, so content sits at rows 2, 4, 6, 8 and 10.
		sendMail.setLayout(new FormLayout(
				new ColumnSpec[] {
					// columns
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec("max(50dlu;pref)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(150), 1),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC
				},
				new RowSpec[] {
					// rows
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

		// getBeanName turns the key sendMail.fromName into sendMail_fromName, which BeanAdapter
		// matches to getSendMail_fromName and setSendMail_fromName on pb.
		JTextField sendMail_FromName = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.SENDMAIL_FROMNAME_PROPERTY)));
		// Labels go in column 2, right-aligned so they sit flush against the fields in column 4.
		sendMail.add(new JLabel(LRes.getString("AB_FROMNAME_LABEL")+":"), 
				cc.xy(2, 2,CellConstraints.RIGHT,CellConstraints.CENTER));
		sendMail.add(sendMail_FromName,cc.xy(4, 2));

		JTextField sendMail_FromEmail = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.SENDMAIL_FROMEMAIL_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_FROMEMAIL_LABEL")+":"), 
				cc.xy(2, 4,CellConstraints.RIGHT,CellConstraints.CENTER));
		sendMail.add(sendMail_FromEmail,cc.xy(4, 4));

		JTextField sendMail_smtp = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.SENDMAIL_SMTP_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_SMTP_LABEL")+":"), 
				cc.xy(2, 6,CellConstraints.RIGHT,CellConstraints.CENTER));
		sendMail.add(sendMail_smtp,cc.xy(4, 6));
		
		JTextField sendMail_username = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.SENDMAIL_USERNAME_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_USERNAME_LABEL")+":"), 
				cc.xy(2, 8,CellConstraints.RIGHT,CellConstraints.CENTER));
		sendMail.add(sendMail_username,cc.xy(4, 8));
		
		// A password field masks the typed text, but the value is still bound as a plain String
		// property.
		JTextField sendMail_password= BasicComponentFactory.createPasswordField(
				ba.getValueModel(pb.getBeanName(PrefsBean.SENDMAIL_PASSWORD_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_PASSWORD_LABEL")+":"), 
				cc.xy(2, 10,CellConstraints.RIGHT,CellConstraints.CENTER));
		sendMail.add(sendMail_password,cc.xy(4, 10));
		
		return sendMail;
	}
	
	/**
	 * Uses the same grid as the Email section, with four content rows (2, 4, 6, 8) for the HTTP
	 * proxy settings.
	 */
	private JPanel getUpdaterPanel(){
		JPanel updater = new JPanel();
		CellConstraints cc = new CellConstraints();
		TitledBorder title1 = BorderFactory.createTitledBorder("Updater");
		updater.setBorder(title1);
		updater.setLayout(new FormLayout(
				new ColumnSpec[] {
					// columns
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec("max(50dlu;pref)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(150), 1),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC
				},
				new RowSpec[] {
					// rows
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.PREF_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.PREF_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.PREF_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.PREF_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC
				}));

		// The http_ keys contain no dots, so getBeanName returns them unchanged; for example,
		// http_proxyHost maps to getHttp_proxyHost.
		JTextField http_proxyHost = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.HTTP_PROXYHOST_PROPERTY)));
		updater.add(new JLabel(LRes.getString("UPD_PROXYHOST")+":"), 
				cc.xy(2, 2,CellConstraints.RIGHT,CellConstraints.CENTER));
		updater.add(http_proxyHost,cc.xy(4, 2));

		// The port is bound as a String property, so any text typed is stored exactly as entered.
		JTextField http_proxyPort = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.HTTP_PROXYPORT_PROPERTY)));
		updater.add(new JLabel(LRes.getString("UPD_PROXYPORT")+":"), 
				cc.xy(2, 4,CellConstraints.RIGHT,CellConstraints.CENTER));
		updater.add(http_proxyPort,cc.xy(4, 4));

		JTextField http_proxyUser = BasicComponentFactory.createTextField(
				ba.getValueModel(pb.getBeanName(PrefsBean.HTTP_PROXYUSER_PROPERTY)));
		updater.add(new JLabel(LRes.getString("UPD_PROXYUSER")+":"), 
				cc.xy(2, 6,CellConstraints.RIGHT,CellConstraints.CENTER));
		updater.add(http_proxyUser,cc.xy(4, 6));
		
		JTextField http_proxyPass= BasicComponentFactory.createPasswordField(
				ba.getValueModel(pb.getBeanName(PrefsBean.HTTP_PROXYPASS_PROPERTY)));
		updater.add(new JLabel(LRes.getString("UPD_PROXYPASS")+":"), 
				cc.xy(2, 8,CellConstraints.RIGHT,CellConstraints.CENTER));
		updater.add(http_proxyPass,cc.xy(4, 8));
		
		return updater;

	} 
	
	/**
	 * The first column fills 100dlu and takes all extra width, which pushes OK (column 2) and
	 * Cancel (column 4) to the right edge.
	 */
	private JPanel getButtonPanel(){
		JPanel buttons = new JPanel();
		CellConstraints cc = new CellConstraints();
		buttons.setLayout(new FormLayout(
				new ColumnSpec[] {
					// columns
					new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
					new ColumnSpec("max(50dlu;pref)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec("max(50dlu;pref)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				},
				new RowSpec[] {
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.PREF_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
				}));
		
		JButton ok = new JButton(LRes.getString("OK_LABEL"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Writes every bean property back to AppPreference before the dialog is released.
				pb.save();
				dispose();
			}
		});
		buttons.add(ok, cc.xy(2, 2));
		JButton ko = new JButton(LRes.getString("CANCEL_LABEL"));
		ko.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Nothing is saved here: the edits stay in this dialog's bean, which is discarded
				// along with the dialog.
				setVisible(false);
				dispose();	
			}
		});
		buttons.add(ko, cc.xy(4, 2));
		return buttons;
	} 
	
	
	/**
	 * Manual launcher that opens the dialog on an invisible frame. Because the dialog is modal,
	 * setVisible returns only after OK or Cancel disposes it, and System.exit then ends the
	 * program.
	 */
	public static void main(String[] args) {
		JFrame x = new JFrame();
		x.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPrefsPanel app = new JPrefsPanel(x);
		app.setVisible(true);
		System.exit(0);
	}

}
