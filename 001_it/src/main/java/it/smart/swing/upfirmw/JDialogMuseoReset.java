/*
 * Presents a dialog where the user picks a serial port, or a USB-HID entry that appears while a
 * HID device is detected, and then resets a device, reconnects to it at 115200 baud, asks for its
 * id and registers it as the selected device. The constructor fills the port combo, starts HID
 * discovery through initHID, and wires the Go button to a background worker. The worker suspends
 * discovery and runs resetHID or resetCom depending on the selected entry; both end in
 * startEditDevice. The fields port, monitor and usbHidTask are shared across these steps. doClose
 * hides the dialog, releases the default serial connection and the HID task, and disposes the
 * dialog.
 */
package it.smart.swing.upfirmw;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.upfirmware.linear.DeviceFrame;
import it.smart.hhr.upfirmware.linear.HostFrame;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.util.LRes;
import it.smart.util.SmartUtil;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class JDialogMuseoReset extends javax.swing.JDialog
{
  static Category log = Category.getInstance(JDialogMuseoReset.class.getName());
  
  /**
   * Return codes stored by doClose and read back through getReturnStatus.
   */
  public static final int RET_CANCEL = 0;
  public static final int RET_OK = 1;

  private JTextField jfile;
  private JComboBox jcbPort;
  private JButton jbGo;
  /**
   * Mirrors the combo selection. The worker and doClose compare it with USB_HID to choose the HID
   * or serial path.
   */
  private String port;
  /**
   * Replaced between phases: a stoppable monitor while waiting for the device, then a
   * non-stoppable one while reconnecting. Every path ends with stopMonitor on the current one.
   */
  private JmProgressMonitor monitor;
  UsbHidTask usbHidTask;
  /**
   * Self reference, so the anonymous worker can use the dialog as the owner of message boxes and
   * read its title.
   */
  JDialogMuseoReset t;
  Frame parent;
  
  /**
   * For a modal dialog, setVisible blocks until the dialog is hidden, so the returned dialog is
   * already closed.
   */
  public static JDialogMuseoReset openJDialogMuseoReset( Frame c, boolean modal)
  {

    JDialogMuseoReset jd = new JDialogMuseoReset( c, modal);
    JUtil.locateOnScreenCenter( jd);
    jd.setVisible( true);
    
    return jd;
  }
  
  
  /** Creates new form JDialog */
  public JDialogMuseoReset( Frame parent, boolean modal)
  {
    super( parent, modal);
    t =  this;
    this.parent = parent;
    setTitle( LRes.getString( "MUSEO_PROG_RESET.LABEL"));

    // Must run first: it creates cancelButton, which enableAction uses, and installs the
    // window-closing handler.
    initComponents();
  
    jfile = new JTextField();
    
    // Rereads the port list, so the combo shows the ports present at the moment the dialog opens.
    Vector ports = getPorts();
    
    jcbPort = new JComboBox<String>( ports);
    // Keeps port in step with the user's choice and with the selection changes made by the HID
    // callbacks.
    jcbPort.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent actionEvent )
      {
        port = ( String)jcbPort.getSelectedItem();
        
      }}
    );
    // Initial selection; if no port exists this is null and port.equals in the worker would
    // throw.
    port = ( String)jcbPort.getSelectedItem();
    
    jbGo = new JButton( LRes.getString( "ACT_CONNECT_DEVICE.LABEL"), JUtil.getIcon( "run.gif") );
    jbGo.addActionListener( new java.awt.event.ActionListener() 
      {
        public void actionPerformed( java.awt.event.ActionEvent evt) 
        {
          
          // The reset sleeps and loops for seconds, so it runs in a SwingWorker thread instead of
          // the event thread.
          SwingWorker worker = new SwingWorker()
            {
              @Override
              public Object construct() 
              {
                
                enableAction(false); 
                
                String title = t.getTitle();
                boolean ok = false;
                try 
                {
                  // Discovery stays suspended for the whole reset and is resumed in the finally
                  // block even when the reset throws.
                  usbHidTask.setSuspendFind(true);                  
                  if( port.equals( USB_HID))
                  {
                    ok = resetHID();
                  }
                  else
                  {
                    ok = resetCom();
                  }
                  
                  // A failed reset shows a message and closes the dialog. On success
                  // startEditDevice has already closed it.
                  if( !ok)
                  {
                    String text = LRes.getString("MUSEO_PROG_RESET_KO");
                    JOptionPane.showMessageDialog(t, text, title, JOptionPane.INFORMATION_MESSAGE);
                    doClose(RET_OK);
                  }
                }               
                finally 
                {
                  enableAction(true); 
                  usbHidTask.setSuspendFind(false);
                }
                return null;
              }    
            };
          worker.start();
        }
      } );    
    
    
    // Runs after jcbPort exists, because the discovery callbacks add and remove the USB-HID combo
    // entry.
    initHID();
	
    add( getResetPanel(), "Center");
    
    pack();
  }
  
  
  String USB_HID = "USB-HID";    
  /**
   * Product id reported by the last hidFound. It is set back to null by hidLose.
   */
  String pidHID = null;
  
  /**
   * Clears the cached serial port list, rereads it, and copies ConnectionLine.portNames into a new
   * Vector. Because each call returns a separate snapshot, resetHID can compare the lists taken
   * before and after a restart.
   */
  public Vector getPorts()
  {
    HHRSerialUtility.clearPortList();
    ConnectionLine.readParamList();
    Vector ports = new Vector();
    ports.addAll( Arrays.asList( ConnectionLine.portNames));
    
    return ports;
    
  }
  
  private void initHID()
  {
    try
    {
      usbHidTask = UsbHidTask.activeUsbHidTask( new UsbHidFindEvent()
      {
        public void hidFound( String pid)
        {
          // Removing before adding keeps a single USB-HID entry when the device is reported more
          // than once. Selecting it updates port through the combo listener.
          pidHID = pid;
          jcbPort.removeItem( USB_HID);
          jcbPort.addItem( USB_HID);
          jcbPort.setSelectedItem( USB_HID);
        }
        
        
        // Drops the HID entry. If it was selected, the combo moves to another item and port
        // follows.
        public void hidLose( )
        {
          pidHID = null;
          jcbPort.removeItem( USB_HID);
        }
        
      });
      
      usbHidTask.setSuspendFind( false);
    }
    catch(Exception t)
    {
      JException.showException( t);  
    }    
  }
  
  /**
   * Disables Cancel and Go while a reset runs, so a second worker cannot start and the dialog
   * cannot be closed midway.
   */
  private void enableAction( boolean enable)
  {
    cancelButton.setEnabled( enable);
    jbGo.setEnabled( enable);
  }
  
  public JPanel getResetPanel()
  {
    // Columns: a right-aligned label, a 3dlu gap and a growing field at least 300px wide. The two
    // help rows span all three columns; the port selector and the Go button are appended below
    // them.
    FormLayout layout = new FormLayout( "right:pref, 3dlu, max(p;300px):grow",
      "top:pref, top:pref");

    DefaultFormBuilder builder = JUtil.getFormBuilder( layout, false);
    builder.setDefaultDialogBorder();

    CellConstraints cc = new CellConstraints();
    
    JLabel jHelp = new JLabel( LRes.getString( "UPGRADE_FIRMWARE_HELP_LABEL"));
    jHelp.setHorizontalAlignment(SwingConstants.LEFT);
    JPanel jpHelp = new JPanel( new BorderLayout());
    jpHelp.add( jHelp, BorderLayout.CENTER);
    JPanel jpHelpContainer = new JPanel( new BorderLayout());
    jpHelpContainer.add( jpHelp, BorderLayout.CENTER);
    builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
    builder.nextRow();
    
    JLabel jHelpCom = new JLabel( LRes.getString( "UPGRADE_FIRMWARE_HELP_LABEL_COM"));
    jHelpCom.setHorizontalAlignment(SwingConstants.LEFT);
    JPanel jpHelpCom = new JPanel( new BorderLayout());
    jpHelpCom.add( jHelpCom, BorderLayout.CENTER);
    JPanel jpHelpContainerCom = new JPanel( new BorderLayout());
    jpHelpContainerCom.add( jpHelpCom, BorderLayout.CENTER);
    builder.add(jpHelpContainerCom, cc.xyw(1, 2, 3));
    builder.nextRow();

    builder.append( LRes.getString( "SELECT_CONNECTION_LABEL") +":", jcbPort);
    builder.append( "", jbGo);
    return builder.getPanel();	
  }
  
  
  private String getDefaultConnectionLine()
  {
    // Only used by doClose to look up the connection to release. The port is fixed to COM1
    // whatever port was chosen.
    return "RS232:COM1:9600:N:8:1";
  }
  
  /**
   * Opens the chosen port and switches its line to 115200. It sends ECHO_B every 52 ms or so until
   * a reply yields a PID, the user stops the monitor, or 50 seconds pass. It then sends
   * START_APP_B, waits 2.5 s and asks for the device id.
   */
  private boolean resetCom()
  {
    new UpgradeFirmwareLinear( port, null);
    DeviceId deviceId = null;
    monitor = null;
    try
    {
      String pid = null;
      monitor = ProgressUtil.createModalProgressMonitor( parent, true, false);
      monitor.setCurrent( LRes.getString( "UPGRADE_RESETDEVICE_MUSEO_LABEL"));
      
      // With port "COM3" this gives "RS232:COM3:9600:N:8:1". setSpeed derives the same line with
      // speed 115200, and that line is what the device is reached on after the reset.
      String defConnectionLine = "RS232:" + port + ":9600:N:8:1";
      Connection connection = Connection.get( defConnectionLine);
      String resetConnectionLine = ConnectionLine.setSpeed( defConnectionLine, "115200");
      connection.setConnectionLine( resetConnectionLine);
      
      HostFrame hf = new HostFrame( connection);      
      DeviceFrame df = new DeviceFrame( connection);      
     long timeS = System.currentTimeMillis();

      //cerco reset che risponde
      while( System.currentTimeMillis() - timeS < 50000 && pid == null && !monitor.isStopped())
      {
        log.debug( "send "+new String( HostFrame.ECHO_B));
        hf.send( HostFrame.ECHO_B);
        Thread.sleep( 2);

        byte[] reply = df.receive();
        if( reply.length > 0) 
        {
          byte[] pidB = DeviceFrame.getPID( reply);
          if( pidB != null)
          {
            pid = SmartUtil.bytesToHex( pidB);
          }
        }
        Thread.sleep( 50);
      }     

      if( pid != null)
      {
        ProgressUtil.stopMonitor( monitor);
        monitor = ProgressUtil.createModalProgressMonitor( parent, false, false);
        monitor.setCurrent( LRes.getString( "WAIT_STRING_LABEL"));
        
          byte[] startAppB = HostFrame.START_APP_B;
          log.debug( "send "+new String( HostFrame.START_APP_B));
          hf.send( HostFrame.START_APP_B);
          
          Thread.sleep( 2500);
        monitor.setCurrent( LRes.getString( "ACT_CONNECT_DEVICE.LABEL"));

        deviceId = startEditDevice( connection, resetConnectionLine);
        if( deviceId != null)
        {
          DeviceMuseo deviceMuseo = ( DeviceMuseo)deviceId.getDevice();
          // The 9600 line is stored on the device as its pre-service connection line.
          deviceMuseo.setPreServiceConnectionLine( defConnectionLine);
        }
      }
      else
      {        
        // No PID within 50 s, or the user stopped the wait. The finally block still closes the
        // monitor.
        return false;
      }      
    }
    catch(Exception x)
    {
      ProgressUtil.stopMonitor( monitor);
      JException.showException( t, x);  
      return false;
    }
    finally
    {
      ProgressUtil.stopMonitor( monitor);
    }
    
    // True only if the device answered the id request.
    return deviceId != null;
  }
  
  /**
   * Restarts the application through HID, then finds the device's new serial port by comparing
   * port lists. With startPorts [COM1, COM3] and endPorts after 6 s of [COM1, COM3, COM7], COM7 is
   * left and is opened as "RS232:COM7:115200:N:8:1".
   */
  private boolean resetHID()
  {
    Vector startPorts = getPorts();
    System.out.println( "startPorts: " + startPorts);
    DeviceId deviceId = null;
    UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid( null, usbHidTask);
    try
    {
      monitor = ProgressUtil.createModalProgressMonitor( parent, true, false);
      boolean ok = ufHid.startApp();
      // The HID restart did not succeed. The worker reports the failure.
      if( !ok)
      {
        return false;
      }
      
      ProgressUtil.stopMonitor( monitor);
      monitor = ProgressUtil.createModalProgressMonitor( parent, false, false);
      // Gives the restarted device time to enumerate its serial port before the list is read
      // again.
      Thread.sleep( 6000);
      monitor.setCurrent( LRes.getString( "ACT_CONNECT_DEVICE.LABEL"));
      
      // the port that appeared after the restart is the device's new serial port
      Vector endPorts = getPorts();
      endPorts.removeAll( startPorts);
      
      if( endPorts.size() > 0)
      {
        // If more than one port appeared, only the first one is tried.
        String newPort = ( String)endPorts.get( 0);
        String connectionLine = "RS232:" + newPort + ":115200:N:8:1";
        Connection connection = Connection.get( connectionLine);
        System.out.println( "startPorts: " + endPorts);
        
        deviceId = startEditDevice( connection, connectionLine);
        
        return deviceId != null;
      }
      else
      {
        monitor.stop();
        String text = LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL");
        JOptionPane.showMessageDialog(t, text, t.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        // No new port: the user has already been told here, so true is returned to stop the worker
        // from showing a second failure message.
        doClose(RET_OK);
      }
      return true;
    }
    catch (Exception x)
    {
      // For errors other than IOException, the HID upgrader is ended before the error is shown.
      if( ufHid != null && !(x instanceof IOException))
      {
        try
        {
          ufHid.end();
          ufHid.end();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      JException.showException(t, x);
      ProgressUtil.stopMonitor( monitor);
      
      return false;
    }
    finally
    {
      ProgressUtil.stopMonitor( monitor);      
    }    
  }  

  /**
   * Sends "$+$!" and treats any non-blank reply as the device id string. The id is registered and
   * selected, tagged with the given connection line, the dialog is closed and the main frame is
   * switched with setContent(2). A blank reply returns null and leaves the dialog open.
   */
  public DeviceId startEditDevice( Connection connection, String resetConnectionLine) throws Exception
  {
    String id = connection.sendReceive( "$+$!");
    if( StringUtils.isNotBlank( id))
    {
      System.out.println( "id: " + id);
      DeviceId deviceId = new DeviceId( id);
      deviceId.setConnectionLine( resetConnectionLine);
      WelcomeDeviceList.get().setDeviceId( deviceId);
      WelcomeDeviceList.get().setDeviceIdSelected( deviceId);
      doClose( RET_OK);
      JFrameMain.jf.setContent( 2);
      return deviceId;
    }
    else return null;
  }
    
  /**
   * RET_CANCEL unless doClose was called with RET_OK.
   */
  public int getReturnStatus() 
  {
    return returnStatus;
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    jPanel = new javax.swing.JPanel();
    jPanel1 = new javax.swing.JPanel();
    cancelButton = new javax.swing.JButton();

    // Closing the window goes through doClose, so the same cleanup runs as for Cancel.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        closeDialog(evt);
      }
    });

    jPanel.setLayout(new java.awt.BorderLayout());

    getContentPane().add(jPanel, java.awt.BorderLayout.NORTH);

    jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    jPanel1.add(cancelButton);

    getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

    pack();
  }

  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    doClose(RET_CANCEL);
  }

  /** Closes the dialog */
  private void closeDialog(java.awt.event.WindowEvent evt) {
    doClose(RET_CANCEL);
  }
  
  /**
   * Records the status and hides the dialog. Unless the HID entry was chosen, it closes the
   * connection registered for the default COM1 line. It then ends the HID task and suspends
   * discovery before disposing. Failures in either cleanup step are only logged or printed, so the
   * dialog is always disposed.
   */
  private void doClose(int retStatus) {
    returnStatus = retStatus;
    setVisible(false);
    if( !USB_HID.equals( port))
    {
      try
      {
        String defConnectionLine = getDefaultConnectionLine();
        Connection connection = Connection.get( defConnectionLine);
        DeviceManagerList.get().closeConnection( connection);
      }
      catch(Exception ex)
      {
        log.debug( "upgr. firmw: ", ex);  
      }
    }
    try
    {
      usbHidTask.end();
      usbHidTask.setSuspendFind( true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    dispose();
  }
  
  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    java.awt.EventQueue.invokeLater(new Runnable() {
      public void run() {
        try
        {
          UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        }
        catch( UnsupportedLookAndFeelException ex)
        {
          ex.printStackTrace();
        }

        ApplicationStatus.setIsDeveloper(true);

        JFileChooser fc = new JFileChooser();
        
        JFrame jf = new JFrame();
        jf.setDefaultCloseOperation( javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jf.setIconImage( JUtil.getImage( LRes.getString( "MUSEO_PROG_RESET.IMAGE")));
        JDialogMuseoReset d = openJDialogMuseoReset( jf, true);
        log.debug( "END");
        System.exit( 0);
      }
    });
  }
  
  private javax.swing.JButton cancelButton;
  private javax.swing.JPanel jPanel;
  private javax.swing.JPanel jPanel1;
  
  /**
   * Stays at cancel when the window is closed without a reset.
   */
  private int returnStatus = RET_CANCEL;
  
}
