/*
 * Shows a dialog that restarts a Museo device from boot mode and connects to it, over a serial
 * port or over USB-HID. The constructor asks SmartRobot for boot mode and fills the port combo
 * from ConnectionLine.portNames. It also starts a UsbHidTask whose find and lose events add or
 * remove the "USB-HID" entry, and a thread that repeats the boot-mode request every 3 seconds
 * until taskRobot is cleared. The Go button runs resetHID or resetCom on a SwingWorker; each sends
 * a start-application command, waits a configurable time, then calls startEditDevice. That method
 * reads the identification, registers the DeviceId with WelcomeDeviceList and closes the dialog.
 * doClose stops the robot loop, closes the serial connection, ends the HID task and disposes the
 * dialog.
 */
package it.smart.swing.upfirmw;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.SmartRobot;
import it.smart.hhr.connection.serial.HHRSerial;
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
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class JDialogMuseoReset extends javax.swing.JDialog {
  static Category log = Category.getInstance(JDialogMuseoReset.class.getName());

  /** A return status code - returned if Cancel button has been pressed */
  public static final int RET_CANCEL = 0;
  /** A return status code - returned when the dialog closes after a reset attempt */
  public static final int RET_OK = 1;
  
  /**
   * Passed to SmartRobot.enterBootModeWork by the robot thread and by resetCom; it is not placed
   * in any panel.
   */
  private javax.swing.JTextField jfile;
  private JComboBox jcbPort;
  private javax.swing.JButton jbGo;
  /**
   * Current combo selection, kept in step by the combo's action listener. It is null when no port
   * is listed, and equal to USB_HID when the HID path must be used.
   */
  private String port;
  /**
   * The progress monitor now on screen; resetCom and resetHID replace it between the wait phase
   * and the connect phase, and stop it in their finally blocks.
   */
  private JmProgressMonitor monitor;
  /**
   * Set by initHID; find events are suspended during a reset and the task is ended in doClose.
   */
  UsbHidTask usbHidTask;
  
  /**
   * This dialog, kept for use as the parent of message boxes inside the anonymous listeners and
   * workers.
   */
  JDialogMuseoReset t;
  Frame parent;

  /**
   * Set only by the developer checkbox; when true the start command also deletes the configuration
   * (START_APP_AND_DELETE_B or startAppAndDelete).
   */
  boolean deleteConf= false;
  
  /**
   * When modal is true, setVisible blocks until the dialog is closed, so the returned dialog's
   * getReturnStatus already holds the final status.
   */
  public static JDialogMuseoReset openJDialogMuseoReset(Frame parent, boolean modal)
  {
    JDialogMuseoReset jd = new JDialogMuseoReset(parent, modal);
    JUtil.locateOnScreenCenter(jd);
    jd.setVisible(true);
    return jd;
  }  
  /** Creates new dialog JDialogMuseoReset */
  public JDialogMuseoReset(java.awt.Frame parent, boolean modal)
  {
    super(parent, modal);
    t= this;
    // First boot-mode request, made before any component exists, hence the null; later requests
    // pass jfile.
    SmartRobot.get().enterBootModeWork(null);
    this.parent= parent;
    setTitle(" "+LRes.getString("MUSEO_PROG_RESET.LABEL"));
    
    // Must run before enableAction can be used, because cancelButton is created here.
    initComponents();
    
    jfile= new JTextField();

    Vector ports= getPorts();
    jcbPort= new JComboBox(ports);
    jcbPort.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        port= (String)jcbPort.getSelectedItem();
      }
    });
    // A combo built from a non-empty Vector selects its first item, so port starts as the first
    // port; with an empty list it stays null.
    port= (String)jcbPort.getSelectedItem();
    
    jbGo= new JButton(LRes.getString("ACT_CONNECT_DEVICE.LABEL"), JUtil.getIcon("run.gif"));
    jbGo.addActionListener(new ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        SwingWorker worker = new SwingWorker()
        {
          public Object construct()
          {
            // Both buttons stay disabled while the reset runs so a second reset or a cancel cannot
            // start; the finally block enables them again.
            enableAction(false);
            String title= t.getTitle();
            boolean ok= false;
            try
            {
              // HID find events are suspended for the whole reset and resumed in the finally
              // block.
              usbHidTask.setSuspendFind(true);
              // port is compared with the literal selected from the combo box. A null port (empty
              // list) tries no reset, and the failure message is shown.
              if(USB_HID.equals(port))
              {
                ok= resetHID();
              }
              else if(port != null)
                ok= resetCom();
              // On success startEditDevice has already closed the dialog. Here the failure is
              // reported and the dialog still closes with RET_OK, the status for any finished
              // attempt.
              if(!ok)
              {
                String text= LRes.getString("MUSEO_PROG_RESET_KO");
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
    });
    // Must come after jcbPort is created, because the HID callbacks edit the combo.
    initHID();
    // Periodically tries to put the device into boot mode until stopped
    Thread bootRobotTask= new Thread()
    {
      public void run()
      {
        taskRobot= true;
        while(taskRobot)
          try
          {
            Thread.sleep(3000);
            SmartRobot.get().enterBootModeWork(jfile);
          }catch(InterruptedException e){}
        taskRobot= false;
      }
    };
    bootRobotTask.start();
    
    add(getResetPanel(), java.awt.BorderLayout.CENTER);
    
    pack();
  }
  
  /**
   * Shared stop flag: set by the robot thread, cleared by hidFound and by doClose.
   */
  boolean taskRobot= false;
  
  /**
   * Combo entry shown while a HID device is present; port equal to this text selects resetHID.
   */
  String USB_HID="USB-HID";
  String pidHID= null;
  private javax.swing.JButton cancelButton;
  private javax.swing.JPanel jPanel;
  private javax.swing.JPanel jPanel1;
  
  /**
   * Clears the cached serial list and re-reads the parameters before copying
   * ConnectionLine.portNames into a new Vector. Each call returns a fresh snapshot, which lets
   * resetHID compare the ports before and after a restart.
   */
  public static Vector getPorts()
  {
    HHRSerial.clearPortList();
    ConnectionLine.readParamList();
    Vector ports= new Vector();
    ports.addAll(Arrays.asList(ConnectionLine.portNames));
    
    return ports;
  }
  /**
   * hidFound removes USB_HID before adding it, so the entry never appears twice. Selecting it
   * fires the combo listener, so port becomes USB_HID, and it stops the robot loop. hidLose
   * removes the entry and clears pidHID. Setup errors are shown, not rethrown.
   */
  private void initHID()
  {
    try
    {
      usbHidTask= UsbHidTask.activeUsbHidTask(new UsbHidFindEvent(){
        public void hidFound(String pid)
        {
          JDialogMuseoReset.this.pidHID= pid;
          jcbPort.removeItem(USB_HID);
          jcbPort.addItem(USB_HID);
          jcbPort.setSelectedItem(USB_HID);
          taskRobot= false;
        }
        
        public void hidLose()
        {
          JDialogMuseoReset.this.pidHID= null;
          jcbPort.removeItem(USB_HID);
        }
      });
      usbHidTask.setSuspendFind(false);      
    }
    catch (Exception t)
    {
      JException.showException(t);
    }
  }
  private void enableAction(boolean enable)
  {
    cancelButton.setEnabled(enable);
    jbGo.setEnabled(enable);
  }
  /**
   * Builds a form with a help label spanning the three columns in row one, then label/field rows
   * for the optional checkbox, the port combo and the Go button. jcbPort and jbGo must already
   * exist, which the constructor ensures.
   */
  public JPanel getResetPanel()
  {
    FormLayout layout= new FormLayout(
      "right:pref, 3dlu, max(p;300px):grow",
      "top:pref, top:pref");
    DefaultFormBuilder builder= JUtil.getFormBuilder(layout, false);
    builder.setDefaultDialogBorder();
    CellConstraints cc= new CellConstraints();

    String helptext= LRes.getString("FORCE_DEVICE_HELP_LABEL_HIGGINS"); 
    String imageUrl0= JUtil.getImageURL("../handheld_scanner_70.png").toExternalForm();
    // The placeholders ${0} to ${3} in the localized help text are replaced by the external URLs
    // of four bundled images.
    helptext= StringUtils.replace(helptext, "${0}", imageUrl0);
    String blankImage= JUtil.getImageURL("../blank_70.gif").toExternalForm();
    helptext= StringUtils.replace(helptext, "${3}", blankImage);
    String imageUrl1= JUtil.getImageURL("../integrated_scanner_70.png").toExternalForm();
    helptext= StringUtils.replace(helptext, "${1}", imageUrl1);
    String imageUrl2= JUtil.getImageURL("../reset_button_clip.gif").toExternalForm();
    helptext= StringUtils.replace(helptext, "${2}", imageUrl2);
    JLabel jHelp= new JLabel(helptext);
    
    jHelp.setHorizontalAlignment(SwingConstants.LEFT);
    
    JPanel jpHelp= new JPanel(new BorderLayout());
    jpHelp.add(jHelp, BorderLayout.CENTER);
    JPanel jpHelpContainer= new JPanel(new BorderLayout());
    jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
    
    builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
    builder.nextRow();

    // Outside developer mode the checkbox is not shown, so deleteConf stays false.
    if(ApplicationStatus.isDeveloper())
    {
      final JCheckBox jcbDeleteConf= new JCheckBox();
      jcbDeleteConf.setSelected(false);
      jcbDeleteConf.addChangeListener(new ChangeListener(){

        public void stateChanged(ChangeEvent e) 
        {
          deleteConf= ((JCheckBox)e.getSource()).isSelected();
        }});
      
      builder.append(LRes.getString("RESET_DEVICE_DELETE_CONF")+":", jcbDeleteConf);
    }

    builder.append(LRes.getString("SELECT_CONNECTION_LABEL")+":", jcbPort);
    builder.append("", jbGo);
    
    return builder.getPanel();
  }

  /**
   * Fixed COM1 line that doClose uses to look up the connection to close, whatever port was
   * selected.
   */
  private String getDefaultConnectionLine()
  {
    return "RS232:COM1:9600:N:8:1";
  }
  
  /**
   * Returns true only when the device answered with a PID and then sent a non-blank
   * identification. Returns false on timeout, on a cancelled monitor, when no identification comes
   * back, or after an exception, which is shown to the user.
   */
  private boolean resetCom()
  {
    new UpgradeFirmwareLinear(port, null);
    monitor= null;
    try
    {
      String pid= null;
      monitor= ProgressUtil.createModalProgressMonitor(parent, true, false);
      monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));

      // With port "COM3" this is "RS232:COM3:9600:N:8:1"; the connection then switches to the line
      // that ConnectionLine.setSpeed returns for "115200".
      String defConnectionLine= "RS232:"+port+":9600:N:8:1";
      Connection connection= Connection.get(defConnectionLine);
      String resetConnectionLine= ConnectionLine.setSpeed(defConnectionLine, "115200");
      connection.setConnectionLine(resetConnectionLine);
      HostFrame hf= new HostFrame(connection);
      DeviceFrame df= new DeviceFrame(connection);

      long timeS= System.currentTimeMillis();
      int count= 0;
      // Polls with ECHO_B for at most 50000 ms or until the monitor is stopped. Each pass sleeps 2
      // + 50 ms, so there are at most about 961 passes. Because count is post-incremented, the
      // boot-mode request runs on passes 0, 6, 12 and so on.
      while((System.currentTimeMillis()-timeS<50000) && pid == null && !monitor.isStopped())
      {
        log.debug("send "+new String(HostFrame.ECHO_B));
        hf.send(HostFrame.ECHO_B);
        Thread.sleep(2);
        byte[] b= df.receive();
        if(b.length>0)
        {
          byte[] pidB= DeviceFrame.getPID(b);
          if(pidB != null)
            pid= SmartUtil.bytesToHex(pidB);
        }
        Thread.sleep(50);
        if((count++)%6 == 0)
        {
          SmartRobot.get().enterBootModeWork(jfile);
        }
      }
      if(pid == null)
      {
        return false;
      }
      // The second monitor takes a different first flag from the one used for the PID wait.
      ProgressUtil.stopMonitor(monitor);
      
      monitor= ProgressUtil.createModalProgressMonitor(parent, false, false);
      monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
      
      // Both branches wait a configurable time, default 8000 ms, before reading the identification
      // on the 115200 line. The 9600 line is stored as the device's pre-service connection line.
      DeviceId deviceId= null;
      if(deleteConf)
      {
        log.debug("send start app. and delete:"+new String(HostFrame.START_APP_AND_DELETE_B));
        hf.send(HostFrame.START_APP_AND_DELETE_B);
        long timeout= ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
        System.out.println("force_device_connectiom_delete_conf_timeout: "+timeout);
        Thread.sleep(timeout);
        monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
        deviceId= startEditDevice(connection, resetConnectionLine);
        if(deviceId!=null)
          ((DeviceMuseo)deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);
      }
      else
      {
        log.debug("send start app.:"+new String(HostFrame.START_APP_B));
        hf.send(HostFrame.START_APP_B);
        long timeout= ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
        System.out.println("force_device_connectiom_rs232_timeout: "+timeout);
        Thread.sleep(timeout);
        monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
        deviceId= startEditDevice(connection, resetConnectionLine);
        if(deviceId!=null)
          ((DeviceMuseo)deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);
      }
      return deviceId!=null;
    }
    catch(Exception x)
    {
      // The monitor is stopped here and again in finally; the early return above also relies on
      // finally to stop it.
      ProgressUtil.stopMonitor(monitor);
      JException.showException(t, x);
    }
    finally
    {
      ProgressUtil.stopMonitor(monitor);
    }
    return false;
  }

  /**
   * Takes a snapshot of the serial ports, sends the start command over HID and waits the
   * configured time (default 8000 ms). Any port in the second snapshot but not the first is taken
   * as the device. Example: before [COM1], after [COM1, COM5] gives COM5. With no new port it
   * shows its own message, closes the dialog and returns true, so the caller adds no failure
   * message.
   */
  private boolean resetHID()
  {
    Vector startPorts= getPorts();
    System.out.println("startPorts: "+startPorts);
    UpgradeFirmwareHid ufHid= new UpgradeFirmwareHid(null, usbHidTask);
    try
    {
      monitor= ProgressUtil.createModalProgressMonitor(parent, true, false);
      boolean ok= false;
      if(deleteConf)
      {
        ok= ufHid.startAppAndDelete();
      }
      else
      {
        ok= ufHid.startApp();
      }
      if(!ok)
        return false;
      
      ProgressUtil.stopMonitor(monitor);
      
      monitor= ProgressUtil.createModalProgressMonitor(parent, false, false);
      long timeout= ARes.getInt("force_device_connectiom_usb_hid_timeout", 8000);
      System.out.println("force_device_connectiom_usb_hid_timeout: "+timeout);
      Thread.sleep(timeout);
      monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
      
      // The port that appeared after the restart is the device's serial port
      Vector endPorts=getPorts();
      endPorts.removeAll(startPorts);
      if(endPorts.size()>0)
      {
        String newPort= (String)endPorts.get(0);
        String connectionLine= "RS232:"+newPort+":9600:N:8:1";
        Connection connection= Connection.get(connectionLine);
        System.out.println("startPorts: "+endPorts);
        DeviceId deviceId= startEditDevice(connection, connectionLine);
        return deviceId!=null;
      }
      else
      {
        monitor.stop();
        String text= LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL");
        JOptionPane.showMessageDialog(t, text, t.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        doClose(RET_OK);
        return true;
      }
    }
    catch(Exception x)
    {
      // ufHid.end is attempted for every exception except an IOException.
      if(ufHid!=null && !(x instanceof IOException))
        try
        {
          ufHid.end();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      JException.showException(t, x);
      ProgressUtil.stopMonitor(monitor);
    }
    finally
    {
      ProgressUtil.stopMonitor(monitor);
    }
    return false;
  }
  
  /**
   * A null or blank identification returns null and leaves the dialog open. Otherwise the new
   * DeviceId, bound to resetConnectionLine, becomes both the current and the selected device in
   * WelcomeDeviceList. The dialog then closes with RET_OK and the main frame switches to content
   * 2. Exceptions from readIdentification propagate to the caller.
   */
  public DeviceId startEditDevice(Connection connection, String resetConnectionLine)
  throws Exception
  {
    String id= Connection.readIdentification(connection);
    if(StringUtils.isNotBlank(id))
    {
      System.out.println("id: "+id);
      DeviceId deviceId= new DeviceId(id);
      deviceId.setConnectionLine(resetConnectionLine);
      WelcomeDeviceList.get().setDeviceId(deviceId);
      WelcomeDeviceList.get().setDeviceIdSelected(deviceId);
      doClose(RET_OK);
      JFrameMain.jf.setContent(2);
      return deviceId;
    }
    return null;
  }
  /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
  public int getReturnStatus() {
		return returnStatus;
		}
  
    
  /**
   * Adds an empty north panel and a right-aligned Cancel button in the south; closing the window
   * and pressing Cancel both end in doClose(RET_CANCEL).
   */
  private void initComponents() {
    jPanel = new javax.swing.JPanel();
    jPanel1 = new javax.swing.JPanel();
    cancelButton = new javax.swing.JButton();
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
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
  /** Closes the dialog */
  private void doClose(int retStatus) {
    taskRobot= false;
    returnStatus= retStatus;
    setVisible(false);
    if(port != null && !port.equals(USB_HID))
    {
      try
      {
        String defConnectionLine= getDefaultConnectionLine();
        Connection connection= Connection.get(defConnectionLine);
        DeviceManagerList.get().closeConnection(connection);
      }
      catch (Exception ex)
      {
        log.debug("upgr. firmw: ", ex);
      }
    }
    try
    {
      usbHidTask.end();
      usbHidTask.setSuspendFind(true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    dispose();
  }
  
  /**
   * Starts as RET_CANCEL, so a dialog closed before any attempt reports cancel.
   */
  private int returnStatus = RET_CANCEL;
  
  /**
   * Stand-alone launcher: shows a modal dialog on the given frame, or on a new one, and exits the
   * JVM when the window is closed.
   */
  public static void testW(JFrame jFrame) 
  {
    if (jFrame == null) {
			jFrame= new JFrame();
		}
    
    try {
      JDialogMuseoReset dialog = new JDialogMuseoReset(jFrame, true);
      dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                                 @Override
                                 public void windowClosing(java.awt.event.WindowEvent e) {
                                   System.exit(0);
                                 }
                               });
      dialog.setVisible(true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  public static void main(String[] args) {
    testW(null);
  }
  
}
