/*
 * Modal dialog that drives image capture on a reader device. It shows editors for the device's
 * image-capture parameters, three toggle buttons and a text field that send capture commands, and
 * a tabbed area where each received image is rendered. Commands go through sendCommand, which
 * records the new capture mode and sends it on a SwingWorker, first aborting any capture already
 * running. When the read task reports an image, imageReadyAction fetches the bytes, adds a tab and
 * restores the button states from captureMode. start writes the parameters, leaves config mode and
 * starts reading; stop reverses this. main is a standalone serial test, and getImage drains a
 * connection into a byte array.
 */
package it.smart.swing.component;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.hhr.readimage2D.ImageReadyAction;
import it.smart.hhr.readimage2D.ReadImageTaskMuseo;
import it.smart.swing.component.closetab.CloseableTabbedPane;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.editdevice.ParamEditorFactory;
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
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

/**
 * Panel per la lettura di immagini per i lettori di immagini
 * 
 */
public class JViewImageMuseoPanel1 extends JDialog {
  static Category log = Category.getInstance(JViewImageMuseoPanel1.class
      .getName());

  /**
   * Index 0 is the welcome tab added in init; image tabs follow it, and imageReady keeps the total
   * at ten at most.
   */
  private CloseableTabbedPane jTP;

  private JTextField jTextFieldSend;

  private Connection connection;

  private ReadImageTaskMuseo readImageTask;

  private DeviceManager deviceManager;

  private DeviceMuseo deviceMuseo;

  private Window parent;

  /**
   * Written only by imageReady; sendCommand declares its own local monitor with the same name.
   */
  private JmProgressMonitor monitor = null;

  private WindowListener listener = null;

  private ImageIcon imageViewIcon = JUtil.getIcon(LRes
      .getString("ACT_VIEW_IMAGE.IMAGE"));

  /**
   * Running icon for the toggle whose capture mode is active; imageViewIcon marks an idle toggle.
   */
  private ImageIcon imageViewIcomRun = JUtil.getIcon("image_view_run.gif");

  private JToggleButton jButtonAuto = new JToggleButton();

  private JToggleButton jButtonOnTrigger = new JToggleButton();

  private JToggleButton jButtonOnDecode = new JToggleButton();

  private List<String> paramNameList;

  /**
   * Parameters that carry propertyChangeListener; start writes them to the device and stop
   * detaches the listener from each one.
   */
  private List<Parameter> paramList = new ArrayList<>();

  private List<JComponent> paramEditor = new ArrayList<>();

  /**
   * One listener is shared by every parameter, so stop can remove it from each by identity.
   */
  private PropertyChangeListener propertyChangeListener;

  /**
   * Last command sent, starting as abort, which means no capture is running. sendCommand reads it
   * to decide whether to abort first, and setButtonIcon(null) uses it to rebuild the toggle
   * states.
   */
  private String captureMode = ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;

  private ImageReadyAction imageReadyAction = new ImageReadyAction() {

    public void imageReady() {
      byte[] rxByte = null;
      try {
        monitor = ProgressUtil.createModalProgressMonitor(parent);
        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
        log.debug("start read image");

        // isStopped always returns false, so the transfer cannot be cancelled from here. Only the
        // two-argument setCurrent updates the label, appending the count it is given.
        rxByte = readImageTask.getImage(new ProgressMonitorInterface() {
          public boolean isStopped() {
            return false;
          }

          public void setCurrent(String status) {
          }

          public void setCurrent(String status, int current) {
            monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL")
                + " (" + current + ")");
          }

        });
        // The time is taken after the transfer, so the wait below is measured from the end of the
        // transfer.
        long timeS = System.currentTimeMillis();

        monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
        log.debug("rendering image of " + rxByte.length);
        ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
        int numTab = jTP.getTabCount();
        // The welcome tab at index 0 is kept and the oldest image tab at index 1 is dropped. With
        // tabs 0..9 present, one is removed and one added, so the count stays at ten.
        if (numTab >= 10) {
          jTP.removeTabAt(1);
        }
        // The title is the capture time, such as 12:30:05, then a dot and the format reported by
        // the viewer.
        jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "."
            + iview.getFormat(), iview);
        jTP.setSelectedIndex(jTP.getTabCount() - 1);
        iview.setFit();

        monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
        // Keeps the modal monitor up until IMG_RQ_TOUT ms have passed since timeS, polling every
        // 50 ms; if rendering already took that long, there is no wait.
        while ((System.currentTimeMillis() - timeS) < ReadImageTaskMuseo.IMG_RQ_TOUT) {
          Thread.sleep(50);
        }
      }
      catch (Exception ex) {
        JException.showException(ex);
      }
      finally {
        // This runs even after a failure. It rebuilds the toggles from captureMode: a single auto
        // capture shows as finished, while trigger and decode modes stay selected.
        setButtonIcon(null);
        ProgressUtil.stopMonitor(monitor);
      }
    }
  };

  private JToolBar jToolBar1;

  /**
   * Chooses the constructor by the type of the active window, so that window owns the modal
   * dialog.
   */
  public static JViewImageMuseoPanel1 get(DeviceManager _deviceManager)
      throws Exception {
    Window window = ActiveWindowTracker.findActiveWindow();
    if (window instanceof Frame) {
      return new JViewImageMuseoPanel1((Frame)window, _deviceManager);
    }
    else {
      return new JViewImageMuseoPanel1((Dialog)window, _deviceManager);
    }
  }

  protected JViewImageMuseoPanel1(Frame parent, DeviceManager _deviceManager)
      throws Exception {
    super(parent, true);
    this.parent = parent;
    init(_deviceManager);
  }

  protected JViewImageMuseoPanel1(Dialog parent, DeviceManager _deviceManager)
      throws Exception {
    super(parent, true);
    this.parent = parent;
    init(_deviceManager);
  }

  /**
   * The device returned by the manager is cast to DeviceMuseo, so init only works with that device
   * type.
   */
  private void init(DeviceManager _deviceManager) throws Exception {
    this.deviceManager = _deviceManager;
    this.connection = deviceManager.getDevice().getConnection();
    this.deviceMuseo = (DeviceMuseo)deviceManager.getDevice();

    initComponents();
    setLayout(new BorderLayout());
    setMinimumSize(new Dimension(1, 1));
    jTP = new CloseableTabbedPane();
    JPanel jpWelcome = new JPanel(new BorderLayout());
    String title = LRes.getString("IMAGEVISUALIZER_TITLE_MUSEO");
    JLabel jlWelcome = new JLabel(title);
    jlWelcome.setHorizontalAlignment(SwingConstants.CENTER);
    jpWelcome.add(jlWelcome, BorderLayout.CENTER);
    // The welcome tab has an empty title and only an icon.
    jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")),
        jpWelcome);
    add(jTP, BorderLayout.CENTER);
    add(getTerminalPane(), BorderLayout.SOUTH);
    add(getCommandPane(), BorderLayout.NORTH);
    setTitle(" " + title);
    // The read task is created after the panes are built; the button listeners call sendCommand,
    // which uses it.
    readImageTask = new ReadImageTaskMuseo(connection, imageReadyAction);
  }

  private JComponent getCommandPane() {
    // Every name must resolve to a parameter that is a SimpleParameter, because both the editor
    // factory call and the listener cast to it.
    paramNameList = deviceManager.getConf().getImageCaptureParamas();

    // Each value change enters config mode, writes that single parameter and exits again. If the
    // write throws, the error is shown and exitConfig is not reached.
    propertyChangeListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        try {
          deviceMuseo.enterConfig();
          SimpleParameter sparam = (SimpleParameter)evt.getSource();
          deviceManager.writeVSParameter(sparam);
          deviceMuseo.exitConfig();
        }
        catch (Exception ex) {
          JException.showException(ex);
        }
      }
    };

    // Labels sit right-aligned in the first column; editors sit in the third, at least 600 px
    // wide, with a 3dlu gap.
    FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;600px)");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    for (String paramName : paramNameList) {
      Parameter param = deviceManager.getConf().getParameterByName(paramName);
      String textLang = param.getNameLangEditor();
      JLabel label = new JLabel(textLang + ": ");
      JComponent editor = ParamEditorFactory.getEditor((SimpleParameter)param);
      param.addPropertyChangeListener("value", propertyChangeListener);
      paramList.add(param);
      paramEditor.add(editor);

      builder.append(label);
      builder.append(editor);
    }

    JPanel buttonPanel = builder.getPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    return buttonPanel;
  }

  /**
   * Every toggle is first reset to idle and deselected, then at most one is marked as running. A
   * null command derives the state from captureMode; otherwise the given command is matched. An
   * abort command matches no branch and leaves all three idle.
   */
  private void setButtonIcon(String command) {
    jButtonAuto.setIcon(imageViewIcon);
    jButtonOnTrigger.setIcon(imageViewIcon);
    jButtonOnDecode.setIcon(imageViewIcon);

    jButtonAuto.setSelected(false);
    jButtonOnTrigger.setSelected(false);
    jButtonOnDecode.setSelected(false);

    if (command == null) {
      // Auto is a single capture, so after the image arrives it is shown as idle rather than
      // running.
      if (captureMode.equals(ReadImageTaskMuseo.HOST_CMD_CAPTURE)) {
        jButtonAuto.setIcon(imageViewIcon);
        jButtonAuto.setSelected(false);
      }
      else if (captureMode
          .equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER)) {
        jButtonOnTrigger.setIcon(imageViewIcomRun);
        jButtonOnTrigger.setSelected(true);
      }
      else if (captureMode
          .equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE)) {
        jButtonOnDecode.setIcon(imageViewIcomRun);
        jButtonOnDecode.setSelected(true);
      }

    }
    else {
      if (command.equals(ReadImageTaskMuseo.HOST_CMD_CAPTURE)) {
        jButtonAuto.setIcon(imageViewIcomRun);
        jButtonAuto.setSelected(true);
      }
      else if (command
          .equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER)) {
        jButtonOnTrigger.setIcon(imageViewIcomRun);
        jButtonOnTrigger.setSelected(true);
      }
      else if (command
          .equals(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE)) {
        jButtonOnDecode.setIcon(imageViewIcomRun);
        jButtonOnDecode.setSelected(true);
      }

    }
  }

  private JComponent getTerminalPane() {
    jTextFieldSend = new JTextField();

    jTextFieldSend.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String text = jTextFieldSend.getText();
        // An empty field sends a lone carriage return.
        if (text == null || text.length() == 0) {
          text = "\r";
        }
        sendCommand(text);
      }
    });

    jButtonAuto.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Swing flips the toggle's selection before firing, so selected means start the capture
        // and deselected means send abort.
        JToggleButton jb = (JToggleButton)evt.getSource();
        String cmd = jb.isSelected() ? ReadImageTaskMuseo.HOST_CMD_CAPTURE
            : ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
        sendCommand(cmd);
      }
    });

    jButtonOnTrigger.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JToggleButton jb = (JToggleButton)evt.getSource();
        String cmd = jb.isSelected() ? ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER
            : ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
        sendCommand(cmd);
      }
    });

    jButtonOnDecode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JToggleButton jb = (JToggleButton)evt.getSource();
        String cmd = jb.isSelected() ? ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE
            : ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE;
        sendCommand(cmd);
      }
    });

    // captureMode is still abort here, so all three toggles start idle.
    setButtonIcon(null);

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));

    jButtonAuto.setText(LRes.getString("IMAGE_CAPTURE_AUTO"));
    buttonPane.add(jButtonAuto);

    jButtonOnTrigger.setText(LRes.getString("IMAGE_CAPTURE_TRIGGER"));
    buttonPane.add(jButtonOnTrigger);

    jButtonOnDecode.setText(LRes.getString("IMAGE_CAPTURE_DECODE"));
    // When the configuration flag is set, the decode toggle is left off the panel, but its
    // listener is still attached.
    if (!deviceManager.getConf().disableOnDecodeLabel) {
      buttonPane.add(jButtonOnDecode);
    }

    buttonPane.add(jTextFieldSend);

    return buttonPane;
  }

  /**
   * onCapture must be read before captureMode is overwritten. Example: trigger mode running, user
   * selects Auto, so onCapture is true and abort then capture are sent. Deselecting Trigger gives
   * the command abort, and only that one is sent.
   */
  private void sendCommand(final String command) {
    final boolean onCapture = !captureMode
        .equals(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE);
    captureMode = command;

    // Device I/O runs in the worker, while setButtonIcon below runs at once on the calling thread.
    // The buttons therefore show the new mode before the command has actually been sent.
    SwingWorker worker = new SwingWorker() {

      @Override
      public Object construct() {

        JmProgressMonitor monitor = null;
        try {
          monitor = ProgressUtil.createModalProgressMonitor(parent);
          // a running capture must be aborted before starting a new one
          if (onCapture
              && !command
                  .equals(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE)) {
            readImageTask
                .sendMsg(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE);
          }
          readImageTask.sendMsg(command);
        }
        catch (Exception ex) {
          JException.showException(ex);
        }
        finally {
          ProgressUtil.stopMonitor(monitor);
        }
        System.out.println("sendCommand end");
        return null;
      }
    };

    worker.start();
    setButtonIcon(command);
  }

  /**
   * Writes all edited parameters in one batch and leaves config mode so the device can capture,
   * then starts the read loop.
   */
  public void start() throws Exception {
    deviceManager.writeParameterList(paramList);
    deviceMuseo.exitConfig();
    readImageTask.startRead();
  }

  /**
   * After stop the listener is detached, so later edits to these parameters no longer reach the
   * device.
   */
  public void stop() throws Exception {
    readImageTask.stopRead();
    deviceMuseo.enterConfig();
    for (Parameter param : paramList) {
      param.removePropertyChangeListener("value", propertyChangeListener);
    }
  }

  /**
   * Puts an empty toolbar at the north of the content pane; init then resets the layout and adds
   * its own panes.
   */
  private void initComponents() {
    jToolBar1 = new JToolBar();

    getContentPane().add(jToolBar1, BorderLayout.NORTH);
  }

  /**
   * Standalone test that opens a port, sends one command and prints the reply, then requests one
   * capture. It polls every 250 ms for a reply starting with IRDY, then requests the transfer and
   * writes the image bytes to a file. The process exits in finally, whether or not it succeeded.
   */
  public static void main(String[] args) throws Exception {
    try {
      Connection connection = null;
      // usb is fixed to true, so the COM20 connection marked as USB-COM is the one used.
      boolean usb = true;
      if (usb) {
        connection = Connection.get("RS232:COM20:9600:N:8:1");
        connection.setUSBCOM();
      }
      else {
        connection = Connection.get("RS232:COM1:9600:N:8:1");
      }
      connection.setMuseo(true);
      String tx = "$+$!";
      String respone = connection.sendReceive(tx);
      System.out.println(tx + ": " + respone);
      connection.clearRx();

      String HOST_CMD_CAPTURE = "x";
      String HOST_CMD_CAPTURE_ON_TRIGGER = "y";
      String HOST_CMD_CAPTURE_ON_DECODE = "w";
      String HOST_CMD_IMG_TX = "z";
      String IMG_RDY_MSG = "IRDY";
      int IMG_CAPTURE_TOUT = 5 * 1000;
      int IMG_RQ_TOUT = 2 * 1000;

      for (int i = 0; i < 1; i++) {
        connection.send(HOST_CMD_CAPTURE);

        long time = System.currentTimeMillis();
        long timeout = IMG_CAPTURE_TOUT;
        // This overrides the previous value, so the wait for IRDY lasts up to 10 s.
        timeout = 10 * 1000;
        boolean imageReady = false;
        while (!imageReady && System.currentTimeMillis() - time < timeout) {
          byte[] b = connection.receive();
          if (b != null) {
            String bs = new String(b);
            System.out.println(i + " bs: " + bs);
            if (bs.startsWith(IMG_RDY_MSG)) {
              imageReady = true;
            }
          }
          Thread.sleep(250);
        }
        if (imageReady) {
          connection.send(HOST_CMD_IMG_TX);
          byte[] image = null;
          ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);
          // A plain serial link uses the HHRSerial receive path; a USB-COM link reads through
          // getImage below.
          if (!connection.isUSBCOM()) {
            HHRSerial serial = (HHRSerial)connection;
            serial.startXM1KMuseo2D();
            image = serial.receiveXM1K(monitor);
          }
          else {
            image = JViewImageMuseoPanel1.getImage(null, connection);
          }
          System.out.println("image: " + image.length);
          FileUtil.writeByteFully(new File(
              "c://temp/Aladdin_HP/Gryphon_GD44xxR96_xxxx.bmp"), image);

          ImageVisualizer imageVisualizer = new ImageVisualizer(image);
          String format = imageVisualizer.getFormat();
          System.out.println("format: " + format);
          imageVisualizer.saveFile("c://temp/Aladdin_HP/imageV.bmp");
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      System.exit(0);
    }
  }

  /**
   * Collects receiveFast chunks into a 2,048,000-byte buffer, so the whole image must fit in that
   * size. It returns once the link stays silent.
   */
  public static byte[] getImage(ProgressMonitorInterface monitor,
      Connection connection) throws Exception {
    // The caller's monitor is passed through SafeMonitor before use; main passes null here.
    monitor = SafeMonitor.getSafeMonitor(monitor);

    byte[] frameRx = new byte[2048000];
    int i = 0;
    int len = 0;
    int retry = 0;
    // reads until no data arrives for more than 40 consecutive polls
    while (true) {
      byte[] b = connection.receiveFast();
      if (b.length > 0) {
        // Any data resets the counter, so only consecutive empty polls count toward the end.
        retry = 0;
        monitor.setCurrent("tx", len);
        System.arraycopy(b, 0, frameRx, len, b.length);
        len += b.length;
      }
      monitor
          .setCurrent(LRes.getString("WAIT_STRING_LABEL") + ": " + b.length);
      if (b.length == 0) {
        // The counter values 0 through 40 each lead to a 50 ms sleep, and the 42nd consecutive
        // empty poll breaks. That is about 2050 ms of silence plus polling time.
        if (retry++ > 40) {
          break;
        }
        else {
          Thread.sleep(50);
        }
      }
    }
    log.debug("end read image for retry " + retry);
    // Copies only the len bytes received, so an empty transfer returns a zero-length array.
    byte[] image = new byte[len];
    System.arraycopy(frameRx, 0, image, 0, len);

    return image;
  }
}
