/*
 * Modal dialog that edits a PrefsBean through JGoodies bindings: text and password fields are
 * bound to the bean's properties through a BeanAdapter, and OK calls save on the bean.
 * Constructors that take a parent install the Plastic 3D look and feel and then build the content.
 * initComponents stacks an email section, a proxy section titled Updater and a button row in a
 * GridBagLayout, adding each section only when its ARes flag is true. The no-argument constructor
 * does none of this and leaves an empty dialog. get() picks the constructor that matches the
 * currently active window.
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
import it.smart.util.ARes;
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

public class JPrefsPanel extends JDialog
{
  /**
   * Bean holding the edited preference values; initComponents creates a new one for each dialog.
   */
  private PrefsBean pb;
  /**
   * Adapter that exposes pb's properties as value models; each field is bound through the property
   * name returned by pb.getBeanName.
   */
  private BeanAdapter ba;
  
  public JPrefsPanel()
  {
  }

  public JPrefsPanel(Dialog parent)
  {
    super(parent,true);
    configureUI();
    initComponents();
  }

  public JPrefsPanel(Frame parent)
  {
    super(parent,true);
    configureUI();
    initComponents();
  }

  public static JPrefsPanel get()
  {
  	// Anything that is not a Frame, including a null result, goes to the Dialog constructor.
  	Window w = ActiveWindowTracker.findActiveWindow();
  	if (w instanceof Frame)
  		return new JPrefsPanel((Frame)w);
  	else
  		return new JPrefsPanel((Dialog)w);
  }

  private void configureUI()
  {
    // These settings are global to UIManager and Options, so they affect every component created
    // afterwards, not only this dialog; they run before initComponents so its widgets get the new
    // look and feel.
    UIManager.put( "Application.useSystemFontSettings", Boolean.TRUE );
    Options.setDefaultIconSize( new Dimension( 18, 18 ));
    try {                   
      // If the look and feel cannot be installed, the error is printed and the dialog keeps the
      // current one.
      UIManager.setLookAndFeel(new Plastic3DLookAndFeel());    
      }catch (Exception e){e.printStackTrace();}
    }

  private void initComponents()
  {
  	// Each flag decides whether its section is added; with both false, the dialog shows only the
  	// buttons.
  	boolean configUpdater = ARes.getBoolean("configUpdater");
  	boolean addressBook = ARes.getBoolean("addressBook");
    pb = new PrefsBean();
    ba = new BeanAdapter(pb);
		
    setTitle(" "+LRes.getString("PREFS_EDITOR_LABEL"));
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    // Fixed row indices keep the order email, updater, buttons even when a section is skipped,
    // because an empty GridBag row takes no height.
    c.gridy = 0;
    if (addressBook)
    	add(getSendMailPanel(),c);
    c.gridy = 1;
    if (configUpdater)
    	add(getUpdaterPanel(),c);
    c.gridy = 2;
    add(getButtonPanel(),c);
		// pack sizes the dialog to the preferred sizes of whichever sections were added.
		pack();    
  }
  
  
  private JPanel getSendMailPanel()
  {
      JPanel sendMail = new JPanel();
      CellConstraints cc = new CellConstraints();
      TitledBorder title1 = BorderFactory.createTitledBorder("Email");
			sendMail.setBorder(title1);
      // Five columns: a gap, a label column at least 50 dialog units wide, a gap, a 150-unit field
      // column that takes any extra width, and a gap. Rows alternate line gaps with
      // preferred-height rows, so the fields sit in rows 2, 4, 6, 8 and 10.
      sendMail.setLayout(new FormLayout(new ColumnSpec[] {
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        new ColumnSpec("max(50dlu;pref)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(150), 1),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC
      },	new RowSpec[] {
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
        FormFactory.LINE_GAP_ROWSPEC
              }));

    JTextField sendMail_FromName = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("sendMail.fromName"))) ;
    // Each label goes in column 2, right-aligned and vertically centred beside its field in column
    // 4.
    sendMail.add(new JLabel(LRes.getString("AB_FROMNAME_LABEL")+":"),cc.xy(2,2,CellConstraints.RIGHT,CellConstraints.CENTER));
    sendMail.add(sendMail_FromName,cc.xy(4,2));

    JTextField sendMail_FromEmail = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("sendMail.fromEmail"))) ;
    sendMail.add(new JLabel(LRes.getString("AB_FROMEMAIL_LABEL")+":"),cc.xy(2,4,CellConstraints.RIGHT,CellConstraints.CENTER));
    sendMail.add(sendMail_FromEmail,cc.xy(4,4));

    JTextField sendMail_smtp = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("sendMail.smtp"))) ;
    sendMail.add(new JLabel(LRes.getString("AB_SMTP_LABEL")+":"),cc.xy(2,6,CellConstraints.RIGHT,CellConstraints.CENTER));
    sendMail.add(sendMail_smtp,cc.xy(4,6));

    JTextField sendMail_username = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("sendMail.username"))) ;
    sendMail.add(new JLabel(LRes.getString("AB_USERNAME_LABEL")+":"),cc.xy(2,8,CellConstraints.RIGHT,CellConstraints.CENTER));
    sendMail.add(sendMail_username,cc.xy(4,8));

    // A password field masks the typed characters but is bound to its property the same way as the
    // text fields.
    JTextField sendMail_password = BasicComponentFactory.createPasswordField( ba.getValueModel(pb.getBeanName("sendMail.password"))) ;
    sendMail.add(new JLabel(LRes.getString("AB_PASSWORD_LABEL")+":"),cc.xy(2,10,CellConstraints.RIGHT,CellConstraints.CENTER));
    sendMail.add(sendMail_password,cc.xy(4,10));
    return sendMail;
  }
  
  private JPanel getUpdaterPanel()
  {
      JPanel updater = new JPanel();
      CellConstraints cc = new CellConstraints();
      TitledBorder title1 = BorderFactory.createTitledBorder("Updater");
			updater.setBorder(title1);
      // Same column layout as the email section, with four field rows at 2, 4, 6 and 8.
      updater.setLayout(new FormLayout(new ColumnSpec[] {
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        new ColumnSpec("max(50dlu;pref)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(150), 1),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC
      },	new RowSpec[] {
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

    JTextField http_proxyHost = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("http_proxyHost"))) ;
    updater.add(new JLabel(LRes.getString("UPD_PROXYHOST")+":"),cc.xy(2,2,CellConstraints.RIGHT,CellConstraints.CENTER));
    updater.add(http_proxyHost,cc.xy(4,2));

    // The port is edited as text and bound to its bean property like the other fields.
    JTextField http_proxyPort = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("http_proxyPort"))) ;
    updater.add(new JLabel(LRes.getString("UPD_PROXYPORT")+":"),cc.xy(2,4,CellConstraints.RIGHT,CellConstraints.CENTER));
    updater.add(http_proxyPort,cc.xy(4,4));

    JTextField http_proxyUser = BasicComponentFactory.createTextField( ba.getValueModel(pb.getBeanName("http_proxyUser"))) ;
    updater.add(new JLabel(LRes.getString("UPD_PROXYUSER")+":"),cc.xy(2,6,CellConstraints.RIGHT,CellConstraints.CENTER));
    updater.add(http_proxyUser,cc.xy(4,6));

    JTextField http_proxyPass = BasicComponentFactory.createPasswordField( ba.getValueModel(pb.getBeanName("http_proxyPass"))) ;
    updater.add(new JLabel(LRes.getString("UPD_PROXYPASS")+":"),cc.xy(2,8,CellConstraints.RIGHT,CellConstraints.CENTER));
    updater.add(http_proxyPass,cc.xy(4,8));
    return updater;
  }
  
  
  private JPanel getButtonPanel()
  {
    JPanel buttons = new JPanel();
    CellConstraints cc = new CellConstraints();
    // A flexible 100-dialog-unit column on the left pushes the OK and Cancel buttons, in columns 2
    // and 4, to the right edge.
    buttons.setLayout(new FormLayout(new ColumnSpec[] {
        new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
        new ColumnSpec("max(50dlu;pref)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
        new ColumnSpec("max(50dlu;pref)"),
        FormFactory.LABEL_COMPONENT_GAP_COLSPEC
      },	new RowSpec[] {
        FormFactory.LINE_GAP_ROWSPEC,
        FormFactory.PREF_ROWSPEC,
        FormFactory.LINE_GAP_ROWSPEC
      }));
      

    JButton ok = new JButton(LRes.getString("OK_LABEL"));
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        // OK persists the bound values through pb.save before disposing of the dialog.
        pb.save();
        dispose();
      }
    });
    buttons.add(ok,cc.xy(2,2));

    JButton ko = new JButton(LRes.getString("CANCEL_LABEL"));
    ko.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        // Cancel closes without calling save, so edits stay only in this dialog's bean, which is
        // discarded with the dialog.
        setVisible(false);
        dispose();
      }
    });
    buttons.add(ko,cc.xy(4,2));
    return buttons;
  }
 
  // main for testing
  public static void main(String[] args)
  {
    JFrame x = new JFrame();
    x.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JPrefsPanel app = new JPrefsPanel(x);
    // The dialog is modal, so setVisible blocks until it closes, and only then does System.exit
    // end the test run.
    app.setVisible(true);
    System.exit(0);
  }

}
