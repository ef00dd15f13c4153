/*
 * A modal dialog drives image capture from a handheld reader over its connection and shows each
 * received image in its own tab. Construction builds three areas: a tab pane with a welcome tab,
 * brightness and contrast sliders at the top, and at the bottom three capture toggle buttons and a
 * free-text command field. It then creates the read task and wires it to the image-ready callback.
 * start() prepares the device and begins reading; stop() aborts capture and stops reading.
 * captureMode is shared by the buttons, sendCommand, the sliders and the callback. A standalone
 * main uses getImage to capture one image over serial or USB.
 */
package it.smart.swing.component;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.readimage2D.ImageReadyAction;
import it.smart.hhr.readimage2D.ReadImageTaskMuseo;
import it.smart.swing.component.closetab.CloseableTabbedPane;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.imagevisualizer.ImageVisualizer;
import it.smart.swing.imagevisualizer.ImageVisualizerPane;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SafeMonitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

@SuppressWarnings("serial")
public class JViewImageMuseoPanel extends JDialog {

  static Category log = Category.getInstance(JViewImageMuseoPanel.class.getName());
  
  private CloseableTabbedPane jTP;
  private JTextField jTextFieldSend;
  private Connection connection;
  /**
   * Created last in init with the connection and imageReadyAction. It only begins reading when
   * start() calls startRead.
   */
  private ReadImageTaskMuseo readImageTask;  
  private DeviceManager deviceManager;
  private DeviceMuseo deviceMuseo;
  /**
   * Owner window, kept so the callback can parent its modal progress monitor to it.
   */
  private Window parent;  
  /**
   * Replaced by a new monitor on every imageReady call and stopped in that call's finally block.
   */
  private JmProgressMonitor monitor = null;

  private ImageIcon imageViewIcon = JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE"));  
  private ImageIcon imageViewIcomRun = JUtil.getIcon("image_view_run.gif");

  private JToggleButton jButtonAuto = new JToggleButton();
  private JToggleButton jButtonOnTrigger = new JToggleButton();
  private JToggleButton jButtonOnDecode = new JToggleButton();
	/**
	 * Last command passed to sendCommand, starting at the abort command, which means no capture is
	 * running. Text typed in the command field is stored here as well.
	 */
	private String captureMode = ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
  /**
   * Set by start when the interface query reply contains "35". stop reads it to decide whether to
   * send "$HA35" back.
   */
  private boolean isUsbKbd = false;
	
  /**
   * Last committed slider values, in the range -100 to 100. They change only when a slider is
   * released, not while it is dragged.
   */
  private int brightness = 0;
  private int contrast = 0;
  
  private JSlider jSlBrightness;
  private JSlider jSlContrast;
  private JLabel jLBrightness;  
  private JLabel jLContrast;
  private JLabel jLBrightnessValue;
  private JLabel jLContrastValue;
  private String labelBrightness;
  private String labelContrast;  
  
  /**
   * Runs when the read task reports an image. It downloads the image under a modal monitor and
   * adds it as the newest tab. It then waits until IMG_RQ_TOUT ms have passed since the download
   * ended, and finally redraws the toggles from captureMode.
   */
  private ImageReadyAction imageReadyAction = new ImageReadyAction() {
    
    public void imageReady() {
      byte[] rxByte = null;
      try {        
        monitor = ProgressUtil.createModalProgressMonitor(parent);         
        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
        log.debug("start read image");
        // Progress reports show the received count in the monitor text. isStopped always returns
        // false, so the download cannot be cancelled from this monitor.
        rxByte = readImageTask.getImage(new ProgressMonitorInterface() {
          public void setCurrent(String status, int current) {
            monitor.setCurrent(
              LRes.getString("READING_FROM_DEVICE_LABEL")+" ("+current+")");
          }
          public void setCurrent(String status) {
          }
          public boolean isStopped() {
            return false;
          }
        });
        
        // Timing starts after the download, so the wait below includes the time spent rendering
        // the image.
        long timeS = System.currentTimeMillis();
        monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
        log.debug("rendering image of "+rxByte.length);
        ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
        int numTab = jTP.getTabCount();        
        // Tab 0 is the welcome tab, so removing index 1 drops the oldest image. With 10 tabs
        // (welcome plus 9 images), one is removed and the new one added, so the count stays at 10.
        if ( numTab >= 10 ) {
          jTP.removeTabAt(1);
        }
        // The tab title is the current time as HH:mm:ss, followed by a dot and the format name
        // returned by the viewer.
        jTP.addTab(
          new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date())+"."+iview.getFormat(),
          iview);
        jTP.setSelectedIndex(jTP.getTabCount()-1);
        iview.setFit();
        monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
        // Polls in 50 ms steps until IMG_RQ_TOUT ms have passed since timeS. If rendering already
        // took that long, it exits on the first check.
        while ( true ) {
          long curr = System.currentTimeMillis()-timeS;
          if ( curr >= ReadImageTaskMuseo.IMG_RQ_TOUT ) {
            break;
          }
          Thread.sleep(50);
        }
      } catch (Exception ex) {
        JException.showException(ex);
        return;
      } finally {
        // With null, the toggles follow captureMode. A running multiple-capture mode stays shown
        // as active, while a single capture is shown released once its image has arrived.
        setButtonIcon(null);
        ProgressUtil.stopMonitor(monitor);
      }            
    }    
  };
  private javax.swing.JToolBar jToolBar1;
  
  /**
   * The active window becomes the modal owner. A Frame uses the Frame constructor; any other
   * window is cast to Dialog, so the active window must be a Frame or a Dialog.
   */
  public static JViewImageMuseoPanel get(DeviceManager _deviceManager) throws Exception {    
    Window window = ActiveWindowTracker.findActiveWindow();
    if ( window instanceof Frame ) {
      return new JViewImageMuseoPanel((Frame)window,_deviceManager);
    } else {
      return new JViewImageMuseoPanel((Dialog)window,_deviceManager);
    }
  }
  
  /**
   * Both constructors create the dialog as modal and then share init.
   */
  protected JViewImageMuseoPanel(Frame parent,DeviceManager _deviceManager) throws Exception {
    super(parent,true);
    this.parent = parent;
    init(_deviceManager);    
  }
  protected JViewImageMuseoPanel(Dialog parent,DeviceManager _deviceManager) throws Exception {
    super(parent,true);
    this.parent = parent;
    init(_deviceManager);    
  }
  /**
   * The device and connection must be set first, because getTerminalPane reads deviceManager's
   * configuration.
   */
  private void init(DeviceManager _deviceManager) throws Exception {
    this.deviceManager = _deviceManager;
    this.connection = deviceManager.getDevice().getConnection();
    // The device returned by the manager must be a DeviceMuseo, or this cast throws
    // ClassCastException.
    this.deviceMuseo = ((DeviceMuseo)deviceManager.getDevice());
    
    initComponents();    
    setLayout(new BorderLayout());
    
    setMinimumSize(new Dimension(1,1));
    
    jTP = new CloseableTabbedPane();
    JPanel jpWelcome = new JPanel(new BorderLayout());
    String title = LRes.getString("IMAGEVISUALIZER_TITLE_MUSEO");    
    JLabel jlWelcome = new JLabel(title);
    jlWelcome.setHorizontalAlignment(SwingConstants.CENTER);    
    jpWelcome.add(jlWelcome,BorderLayout.CENTER);    
    // The welcome tab is at index 0 with an empty title and the view icon. The tab cap in
    // imageReady depends on it staying at index 0.
    jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")), jpWelcome);
    
    add(jTP,BorderLayout.CENTER);        
    add(getTerminalPane(),BorderLayout.SOUTH);
    add(getCommandPane(),BorderLayout.NORTH);    
    setTitle(" "+title);
    
    readImageTask = new ReadImageTaskMuseo(connection,imageReadyAction);
  }
    
  private JComponent getCommandPane() {

  	// The three columns hold the name label, the value label and a slider at least 600px wide. The
  	// builder starts a new row after every three appends, so brightness takes row one and contrast
  	// row two.
  	FormLayout layout = new FormLayout
    ( "right:pref, 3dlu, "
    + " right:pref, 3dlu, "
  	+ " left:max(p;600px) "
    );  	
    DefaultFormBuilder builder = getFormBuilder(layout,false);    
    JPanel buttonPanel = builder.getPanel();
  	    
    labelBrightness = LRes.getString("CAPTUREIMAGE_BRIGHTNESS");
    labelContrast = LRes.getString("CAPTUREIMAGE_CONTRAST");
        
    jLBrightness = new JLabel(labelBrightness+": ");
    jLContrast = new JLabel(labelContrast+": ");
    // Both value labels start from the initial 0, shown as " 00%".
    jLBrightnessValue = new JLabel(makeLabelExposure(brightness));
    jLContrastValue = new JLabel(makeLabelExposure(contrast));
    // A monospaced font keeps the value label's width steady as the number changes.
    jLBrightnessValue.setFont(new java.awt.Font("Courier New", Font.PLAIN, 13));
    jLContrastValue.setFont(new java.awt.Font("Courier New", Font.PLAIN, 13));
        
    jSlBrightness = createJSlider();
    jSlContrast = createJSlider();
    builder.append(jLBrightness);    
    builder.append(jLBrightnessValue);
    builder.append(jSlBrightness);
    builder.append(jLContrast);
    builder.append(jLContrastValue);
    builder.append(jSlContrast);
  	
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    return buttonPanel;
  }
  
  /**
   * Pads the absolute value to at least two digits, adds a sign and appends "%". For example, 0
   * gives " 00%", -5 gives "-05%", 42 gives "+42%" and 100 gives "+100%". The space for zero keeps
   * its width equal to the signed values.
   */
  private String makeLabelExposure(int value) {
    String vs = ""+Math.abs(value);
    vs = StringUtils.leftPad(vs,2,"0");
    if ( value == 0 ) {
      vs = " "+vs;
    } else if ( value < 0 ) {
      vs = "-"+vs;
    } else {
      vs = "+"+vs;
    }
    return vs+"%";
  }
  
  /**
   * When debugForm is true, the builder uses JGoodies' FormDebugPanel, which paints the layout
   * grid. Every call in this class passes false.
   */
  protected DefaultFormBuilder getFormBuilder(FormLayout layout,boolean debugForm) {
    DefaultFormBuilder builder;
    if (debugForm) {
      builder = new DefaultFormBuilder(layout,new FormDebugPanel());
    } else {
      builder = new DefaultFormBuilder(layout);
    }    
    return builder;
  }
  
  /**
   * Both sliders share one configuration: range -100 to 100, starting at 0, with ticks every 5 and
   * labels every 25. The width is fixed at 600px for both preferred and minimum size.
   */
  private JSlider createJSlider() {
    JSlider jSlider = new JSlider(SwingConstants.HORIZONTAL,-100,100,0);
    jSlider.setMajorTickSpacing(25);
    jSlider.setMinorTickSpacing(5);
    jSlider.setPaintTicks(true);
    jSlider.setPaintLabels(true);
    Dimension dim = jSlider.getPreferredSize();
    dim.width = 600;
    jSlider.setPreferredSize(dim);
    jSlider.setMinimumSize(dim);
        
    // The same listener is attached to both sliders and reads both of them, whichever one fired.
    jSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {        
        // Local copies start from the committed values. A slider still being dragged keeps its old
        // committed value below.
        int _brightness = brightness;
        int _contrast = contrast;          
        
        // The value labels follow the slider live, even while it is being dragged.
        jLContrastValue.setText(makeLabelExposure(jSlContrast.getValue()));
        jLBrightnessValue.setText(makeLabelExposure(jSlBrightness.getValue()));
        
        // take the new values only once the slider has been released
        if ( !jSlBrightness.getValueIsAdjusting() ) {
          _brightness = jSlBrightness.getValue();
        }

        if ( !jSlContrast.getValueIsAdjusting() ) {
          _contrast = jSlContrast.getValue();
        }
        // If neither committed value changed, as during a drag, the listener returns and nothing
        // is sent to the device.
        if ( _brightness == brightness && _contrast == contrast ) {
          return;
        }
        contrast = _contrast;
        brightness = _brightness;          
        jLContrastValue.setText(makeLabelExposure(jSlContrast.getValue()));
        jLBrightnessValue.setText(makeLabelExposure(jSlBrightness.getValue()));
        // Reached only when a slider was released at a new value.
        changeExposureValue();
      }
    });
    
    return jSlider;
  }
  
  /**
   * Clears all three toggles, then marks one as running. With a command, the button matching that
   * command is marked; the abort command or typed text leaves all three released. With null, the
   * button is chosen from captureMode instead.
   */
  private void setButtonIcon(String command) {
    jButtonAuto.setIcon(imageViewIcon);
    jButtonOnTrigger.setIcon(imageViewIcon);
    jButtonOnDecode.setIcon(imageViewIcon);
    jButtonAuto.setSelected(false);
    jButtonOnTrigger.setSelected(false);
    jButtonOnDecode.setSelected(false);
    if ( command == null ) {
  		if ( captureMode.equals(ReadImageTaskMuseo.HOST_CMD_CAPTURE) ) {
        jButtonAuto.setIcon(imageViewIcon);
        jButtonAuto.setSelected(false);
      } else if ( captureMode.equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER) ) {
        jButtonOnTrigger.setIcon(imageViewIcomRun);
        jButtonOnTrigger.setSelected(true);
      } else if ( captureMode.equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) ) {
        jButtonOnDecode.setIcon(imageViewIcomRun);
        jButtonOnDecode.setSelected(true);
      }
    } else if ( command.equals(ReadImageTaskMuseo.HOST_CMD_CAPTURE) ) {
      jButtonAuto.setIcon(imageViewIcomRun);
      jButtonAuto.setSelected(true);
    } else if ( command.equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER) ) {
      jButtonOnTrigger.setIcon(imageViewIcomRun);
      jButtonOnTrigger.setSelected(true);
    } else if ( command.equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) ) {
      jButtonOnDecode.setIcon(imageViewIcomRun);
      jButtonOnDecode.setSelected(true);
    }
  }

  private JComponent getTerminalPane() {
    jTextFieldSend = new JTextField();
    // Pressing Enter sends the field's text. An empty field sends a lone carriage return.
    jTextFieldSend.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String text = jTextFieldSend.getText();
        if ( text == null || text.length() == 0 ) {
          text = "\r";
        }
        sendCommand(text);
      }
    });
    
    // Each toggle sends its capture mode when pressed in and the abort command when released.
    jButtonAuto.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JToggleButton jb = (JToggleButton)evt.getSource();
        String cmd = jb.isSelected() ? 
          ReadImageTaskMuseo.HOST_CMD_CAPTURE : ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
        sendCommand(cmd);
      }
    });
    
    jButtonOnTrigger.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JToggleButton jb = (JToggleButton)evt.getSource();
        String cmd = jb.isSelected() ? 
          ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER : ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
        sendCommand(cmd);
      }
    });
    
    jButtonOnDecode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JToggleButton jb = (JToggleButton)evt.getSource();
        String cmd = jb.isSelected() ? 
          ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE : ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
        sendCommand(cmd);
      }
    });    
    
    // captureMode is still the abort command at this point, so all three toggles start released.
    setButtonIcon(null);
    
    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
    jButtonAuto.setText(LRes.getString("IMAGE_CAPTURE_AUTO"));
    buttonPane.add(jButtonAuto);
    jButtonOnTrigger.setText(LRes.getString("IMAGE_CAPTURE_TRIGGER"));        
    buttonPane.add(jButtonOnTrigger);
    jButtonOnDecode.setText(LRes.getString("IMAGE_CAPTURE_DECODE"));            
    // The decode toggle keeps its listener but is shown only when the configuration does not
    // disable it.
    if ( ! deviceManager.getConf().disableOnDecodeLabel ) {
      buttonPane.add(jButtonOnDecode);
    }
    buttonPane.add(jTextFieldSend);

    return buttonPane;
  }
  
  /**
   * Hands the committed values to the read task. Only the two multiple-capture modes resend the
   * current mode so the device gets the new values; in other modes nothing is sent.
   */
  private void changeExposureValue() {
    System.out.println("changeExposureValue: "+brightness+", "+contrast);
    System.out.println("captureMode: "+captureMode);
    readImageTask.setContrast(contrast,brightness);
    if ( captureMode.equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) ||
         captureMode.equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER) ) {      
      sendCommand(captureMode);
    }
  }
  
  /**
   * onCapture is taken from the previous mode before captureMode is overwritten. If a capture was
   * running and the new command is not an abort, an abort is sent first. For example, switching
   * from trigger to decode sends abort then decode, while pressing auto from idle sends only the
   * capture command.
   */
  private void sendCommand(String command) {
    final boolean onCapture = ! captureMode.equals(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE);    
    captureMode = command;
	  final String command2 = command;    
  	// Sending runs off the event thread, but the buttons below are updated at once, without
  	// waiting for the send to finish.
  	SwingWorker worker = new SwingWorker() {
      @Override
      public Object construct() {
        try {
          try {
            if ( onCapture && ! command2.equals(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE) ) {
              readImageTask.sendMsg(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE);  
            }
            
            readImageTask.sendMsg(command2);
          } catch (Exception ex) {        
            // A send failure is shown to the user, but captureMode keeps the new command.
            JException.showException(ex);
          }
        } finally {        
        }
        System.out.println("sendCommand end");
        return null;
      }
    };
    worker.start();             
    setButtonIcon(command);
  }
  
  /**
   * The interface query must come before any other traffic. When its reply contains "35", that is
   * recorded so stop can restore it. The connection commands and exitConfig are sent before the
   * reader starts.
   */
  public void start() throws Exception {
    String interfaceSelected = connection.sendReceive("$hA");
    if ( StringUtils.contains(interfaceSelected,"35") ) {
      isUsbKbd = true;
      connection.sendReceive("$HA47");
    }
    connection.sendReceive("$HA47");
    deviceMuseo.exitConfig();
    
    readImageTask.startRead();
  }
  
  /**
   * Undoes start in reverse order: abort any capture, stop reading, re-enter configuration, then
   * send "$HA35" only if start recorded it.
   */
  public void stop() throws Exception {
    readImageTask.sendMsg(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE);  
    readImageTask.stopRead();
    
    deviceMuseo.enterConfig();
    if ( isUsbKbd ) {
      connection.sendReceive("$HA35");
    }
  }  
  
  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    jToolBar1 = new javax.swing.JToolBar();
    getContentPane().add(jToolBar1, java.awt.BorderLayout.NORTH);

  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) throws Exception {
    // Opens the connection; usb is fixed to true, so the USB branch always runs. It sends one
    // command, clears pending input, requests a capture, waits for the ready message, then
    // downloads and saves the image. System.exit in finally ends the process even after an
    // exception.
    try {
      Connection connection = null;      
      boolean usb = true;
      if ( usb ) {
        connection = Connection.get("RS232:COM20:9600:N:8:1");
        connection.setUSBCOM();
      } else {
        connection = Connection.get("RS232:COM1:9600:N:8:1");
      }
      connection.setMuseo(true);
      
      String tx = "$*$!";
      String respone = connection.sendReceive(tx);
      System.out.println(tx+": "+respone);
      connection.clearRx();
      
      String HOST_CMD_CAPTURE 	         = "x";
      String HOST_CMD_CAPTURE_ON_TRIGGER = "y";
      String HOST_CMD_CAPTURE_ON_DECODE	 = "w";
      String HOST_CMD_IMG_TX 	           = "z";
      String IMG_RDY_MSG 		             = "IRDY";
      int IMG_CAPTURE_TOUT = 5000;
      int IMG_RQ_TOUT = 2000;
      
      // The loop runs exactly once.
      for ( int i = 0; i < 1; i++ ) {
        
        connection.send(HOST_CMD_CAPTURE);
        long time = System.currentTimeMillis();
        long timeout = IMG_CAPTURE_TOUT;        
        // Replaces the IMG_CAPTURE_TOUT value, so the wait for the ready message lasts 10 seconds.
        timeout = 10*1000L;
        
        boolean imageReady = false;
        // Polls every 250 ms and stops at the first chunk that starts with IMG_RDY_MSG or when the
        // timeout passes.
        while ( ! imageReady && System.currentTimeMillis()-time < timeout ) {
          byte[] b = connection.receive();
          if ( b != null ) {
            String bs = new String(b);
            System.out.println(i+" bs: "+bs);
            if ( bs.startsWith(IMG_RDY_MSG) ) {
              imageReady = true;
            }
          }
          Thread.sleep(250);
        }
        
        if ( imageReady ) {
          connection.send(HOST_CMD_IMG_TX);
          byte[] image = null;
          ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);
          // A non-USB connection must be an HHRSerial and uses the XM1K transfer. A USB connection
          // reads raw chunks through getImage.
          if ( ! connection.isUSBCOM() ) {
            HHRSerial serial = (HHRSerial)connection;
            serial.startXM1KMuseo2D();
            image = serial.receiveXM1K(monitor);
          } else {
            image = getImage(null,connection);
          }
            
          System.out.println("image: "+image.length);          

          FileUtil.writeByteFully(new File("c://temp/Aladdin_HP/Gryphon_GD44xxR96_xxxx.bmp"), image);                  
          
          ImageVisualizer imageVisualizer = new ImageVisualizer(image);          
          String format = imageVisualizer.getFormat();
          System.out.println("format: "+format);
          
          imageVisualizer.saveFile("c://temp/Aladdin_HP/imageV.bmp");
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      System.exit(0);
    }
  }
  
  /**
   * Collects chunks from receiveFast into a buffer of 2,048,000 bytes and returns a copy trimmed
   * to the bytes received. The whole image must fit in that buffer, or arraycopy throws
   * IndexOutOfBoundsException. receiveFast must return an array, never null.
   */
  public static byte[] getImage(ProgressMonitorInterface monitor,Connection connection) throws Exception {
    monitor = SafeMonitor.getSafeMonitor(monitor);               
    byte[] frameRx = new byte[2048000];
    int i = 0;
    int len = 0;
    int retry = 0;
    while ( true ) {
      byte[] b = connection.receiveFast();
      if ( b.length > 0 ) {
        retry = 0;
        monitor.setCurrent("tx",len);
        System.arraycopy(b,0,frameRx,len,b.length);
        len += b.length;                    
      }
      monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL")+": "+b.length);
      // Any non-empty chunk resets retry to 0. Because of the post-increment, empty reads 1 to 41
      // each sleep 50 ms, and the 42nd consecutive empty read returns. That means about 2050 ms of
      // silence ends the transfer.
      if ( b.length == 0 ) {
        if ( retry++ > 40 ) {
          log.debug("end read image for retry "+retry);
          byte[] image = new byte[len];          
          System.arraycopy(frameRx,0,image,0,len);                             
          return image;
        } else {
          Thread.sleep(50);
        }
      }
    } 
  }
  
}
