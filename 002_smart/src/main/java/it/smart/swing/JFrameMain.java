/*
 * Builds and runs the application's main window. Its center is a tab pane holding the home,
 * autodetection and device-choice panels plus one editor per device, with a toolbar above, a
 * status bar below and menus wired to the actions declared as fields. Device editors are opened by
 * setContent or the XML-open action, which go through configureDeviceId, then makeEditor and
 * getXmlForDevice, to build a DeviceManager, register it in the shared DeviceManagerList and show
 * it in a JEditorDevice tab. Tab selection keeps DeviceManagerList's selected manager and
 * WelcomeDeviceList's selected device in step with the visible tab. Closing a tab, the window or
 * the application goes through closeEditor, which removes an editor only if the editor agrees.
 * initJFrameMain sets the static jf and must run before the actions, okToClose or makeMenu are
 * used.
 */
package it.smart.swing;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.Device;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.remote.AladdinRemoteSession;
import it.smart.remote.ClientSession;
import it.smart.swing.addressbook.JAddressDialog;
import it.smart.swing.component.JAboutPanel;
import it.smart.swing.component.JPanelDetectConnections;
import it.smart.swing.component.JStatusBar;
import it.smart.swing.component.closetab.CloseableTabbedPaneListener;
import it.smart.swing.component.closetab.CloseableTabbedPaneManager;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.component.terminal.JDialogTerminal;
import it.smart.swing.editdevice.JEditorDevice;
import it.smart.swing.editdevice.JEditorDeviceAction;
import it.smart.swing.preferences.JPrefsPanel;
import it.smart.swing.updater.JUpdaterFrame;
import it.smart.swing.upfirmw.JDialogMuseoReset;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.swing.welcome.JAutodetection;
import it.smart.swing.welcome.JChooseDevice;
import it.smart.swing.welcome.JDeviceConfigNotFoundDialog;
import it.smart.swing.welcome.JHome;
import it.smart.swing.welcome.JWelcomeAbstract;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.swing.xmlcompare.JDialogFileCompare;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

/**
 * Main application window, driven through the static jf field, which initJFrameMain sets to this
 * instance.
 */
public class JFrameMain extends javax.swing.JFrame {
	
	/**
	 * Keys accepted by setContent; any value other than 1 to 3 falls through to the HOME branch by
	 * its default case.
	 */
	public static final int HOME = 0;
	public static final int AUTODETECTION = 1;
	public static final int CONFIGURE = 2;
	public static final int CHOOSEDEVICE = 3;
	

	
	/**
	 * Tabs are keyed by strings: an action's key for each welcome panel and DeviceId.getKey() for
	 * each device editor. isPresent and selectComponentByKey use these keys to reuse an existing
	 * tab instead of adding a duplicate.
	 */
	CloseableTabbedPaneManager contenTabPanel;
	
	/**
	 * setContent creates each of these only when its tab is missing. A later call reuses the tab
	 * it finds by key and leaves the field as it is.
	 */
	public JHome jHome = null;
	private JAutodetection jAutodetection = null;
	private JChooseDevice jChooseDevice = null;

	/**
	 * Lower bounds enforced by the resize listener installed in initJFrameMain.
	 */
	static final int MIN_WIDTH = 800, MIN_HEIGHT = 600;
	

	/**
	 * initJFrameMain replaces this with the localized help label formatted with the application
	 * name. It is then used as the help menu text and as the help window title.
	 */
	private String helpMainText = "help";

	/**
	 * Opens the updater frame, owned by jf and centered on the screen.
	 */
	public final LResAction ACT_UPD = new LResAction("ACT_UPD")  {
        public void actionPerformed(ActionEvent e) {      
			JUpdaterFrame app = new JUpdaterFrame(jf);
			JUtil.locateOnScreenCenter(app);
			app.setVisible(true);
        }
    };
    
	/**
	 * Runs the program download on a SwingWorker thread rather than the event thread, and passes
	 * ACT_UPD on to the download routine.
	 */
	public final LResAction ACT_UPD_PROGRAM = new LResAction("ACT_UPD_PROGRAM")  {
        public void actionPerformed(ActionEvent e) {  
        	SwingWorker worker = new SwingWorker() {
        		public Object construct() {
        			JDownloadProgram.downloadProgram(jf, ACT_UPD);
        			return null;
        		}
        	};
        	worker.start();
        }
    };
    
    public final LResAction ACT_OPEN_XML_CONF = new LResAction("ACT_OPEN_XML_CONF")  {
        public void actionPerformed(ActionEvent e) {  
        	// The file chooser starts from the path stored under LAST_OPEN_XML_CONF, and the newly
        	// chosen path is saved back before loading starts.
        	String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
			String[] exts = {"xml","zip"};
			final File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
			if (file != null) {
				AppPreference.get().setProperty("LAST_OPEN_XML_CONF", file.getAbsolutePath());
				SwingWorker worker = new SwingWorker() {
					public Object construct() {
						try {
							// The order matters. The editor tab for the file's device is opened or
							// reused, then selected so that the tab listener makes its manager the
							// selected one, and only then is the file's XML loaded into
							// DeviceManagerList's selected manager. Any exception in these steps
							// is shown in a dialog.
							DeviceId deviceId = DeviceId.getDeviceIdByFile(file);
							configureDeviceId(deviceId);
							contenTabPanel.selectComponentByKey(deviceId.getKey());
							DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
							ConfigurationRW rw = new ConfigurationRW(deviceManager);
							rw.load(deviceId.getXml());
						} catch(Exception x) {
							JException.showException(x);
						}
						return null;
					}
				};
				worker.start();   
			}
        }
    };
    
    public final LResAction ACT_COMPARE_CONF = new LResAction("COMPARE_CONF")  {
		 public void actionPerformed(ActionEvent e) {  
			JDialog jd =  new JDialogFileCompare(jf, true);
			JUtil.locateOnScreenCenter(jd);
			jd.setVisible(true); 
		}
	};   
	
    /**
     * About dialog titled with the application name, version and build number, at a fixed 450 by
     * 370 size.
     */
    public final LResAction ACT_ABOUT = new LResAction("ACT_ABOUT")  {
        public void actionPerformed(ActionEvent e) {      
			JPanel panel = new JAboutPanel();
			String title = ARes.getApplicationNameAndVersionAndBuilNamber();
			JDialog jdialog = JUtil.getJDialog( title, true);
			jdialog.getContentPane().add(panel);
			jdialog.setSize(450, 370);
			JUtil.locateOnScreenCenter(jdialog);
			jdialog.setVisible(true);
        }
    };
	
    public final LResAction ACT_TERMINAL = new LResAction("ACT_TERMINAL")  {
        public void actionPerformed(ActionEvent e) {
			// Terminal dialog at a fixed 800 by 600 size, centered on the screen.
			JDialogTerminal jdialog = new JDialogTerminal(jf, true);
			jdialog.setSize(800, 600);
			JUtil.locateOnScreenCenter(jdialog);
			jdialog.setVisible(true);
        }
    };


	  
    public final LResAction ACT_UPGRADE_FIRMWARE = new LResAction("ACT_UPGRADE_FIRMWARE")  {
        public void actionPerformed(ActionEvent e) {   
			JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, true);
        }
    };
    
    public final LResAction MUSEO_PROG_RESET = new LResAction("MUSEO_PROG_RESET")  {
        public void actionPerformed(ActionEvent e) {   
			JDialogMuseoReset.openJDialogMuseoReset(jf, true);
        }
    };
	  

    
	/**
	 * Runs okToClose on a SwingWorker thread and exits with status 0 only if every editor agreed
	 * to close; otherwise the window stays open. initComponents sets DO_NOTHING_ON_CLOSE, so the
	 * window-closing listener also routes here.
	 */
	public final LResAction ACT_FILE_EXIT = new LResAction("ACT_FILE_EXIT")  {
        public void actionPerformed(ActionEvent e) {     
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					boolean okToClose = okToClose();
					if (okToClose) {
						System.exit(0);
					}   
					return null;
				}
			};
        	worker.start(); 
        }
    };
    
    /**
     * Iterates over a copy of the manager list because closeEditor removes managers from the live
     * list during the loop. For each manager it selects that device's tab, so closeEditor acts on
     * it, and it stops at the first editor that refuses. Editors reached before that one stay
     * closed. An empty list returns true.
     */
    public static boolean okToClose() {
 		 boolean okToClose = true;
		 List deviceManagers = new ArrayList(DeviceManagerList.get().getDeviceManagerList());
		 Iterator iterator = deviceManagers.iterator();
		 while(iterator.hasNext() && okToClose) {
			 DeviceManager deviceManager = (DeviceManager) iterator.next();
			 
	         DeviceId deviceId = deviceManager.getDeviceId();
			 jf.contenTabPanel.selectComponentByKey(deviceId.getKey());
			 boolean ok = jf.closeEditor();
			 if (!ok) {
				 okToClose = false;
			 }
		 }
		 return okToClose;
	 }
	
   /**
    * HOME runs on the calling thread, while the CONFIGURE actions below use a SwingWorker.
    */
   public final LResAction ACT_GOHOME = new LResAction("ACT_GOHOME")  {
        public void actionPerformed(ActionEvent e) {
			setContent(HOME);
         }
    };
    
    /**
     * Opens editors for the device selected in the welcome list and for its siblings, in a
     * background worker, because building an editor reads the device.
     */
    public final LResAction ACT_CONFIGURE_DEVICE = new LResAction("ACT_CONFIGURE_DEVICE")  {
        public void actionPerformed(ActionEvent e) {     
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					setContent(CONFIGURE);
					return null;
				}
			};
			worker.start();   
         }
    };
    
     /**
      * Does the same as ACT_CONFIGURE_DEVICE. Its enabled state follows whether WelcomeDeviceList
      * has a selected device: it is set once in init and updated on every DEVICESELECTEDCHANGE
      * event.
      */
     public final LResAction ACT_CONFIGURE_DEVICE_DX = new LResAction("ACT_CONFIGURE_DEVICE_DX")  {
  		public void init() {
 			setEnabled(WelcomeDeviceList.get().getDeviceIdSelected() != null);
			
			WelcomeDeviceList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
					setEnabled(WelcomeDeviceList.get().getDeviceIdSelected() != null);
                }
            });

            
        }
       public void actionPerformed(ActionEvent e) {     
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					setContent(CONFIGURE);
					return null;
				}
			};
			worker.start();   
         }
    };
    
    public final LResAction ACT_AUTODETECTION = new LResAction("ACT_AUTODETECTION")  {
        public void actionPerformed(ActionEvent e) {
			setContent(AUTODETECTION);
        }
    };
    

	
   public final LResAction ACT_CHOOSE_DEVICE = new LResAction("ACT_CHOOSE_DEVICE")  {
        public void actionPerformed(ActionEvent e) {
			setContent(CHOOSEDEVICE);
        }
    };
    
    public final LResAction ACT_HELP = new LResAction("ACT_HELP")  {
        public void actionPerformed(ActionEvent e) {         
			// The help set is looked up in a folder named after the default locale's language, for
			// example resource/help_it/help.hs for Italian. It falls back to resource/help/help.hs
			// when the context class loader cannot find that resource. Errors while opening help
			// are printed, not shown to the user.
			Locale localeDef = Locale.getDefault();
			String helpMain = "resource/help_"+localeDef.getLanguage()+"/help.hs";
			System.out.println("helpMain: "+helpMain);
			final ClassLoader loader = Thread.currentThread().getContextClassLoader();
			URL helpMainF = loader.getResource(helpMain);
			if (helpMainF == null) {
				System.out.println("std hlep!");
				helpMain = "resource/help/help.hs";
			}
			if (helpMain != null) {
				try {
					HelpSet hs = JUtil.getHelpSet(helpMain);
					hs.setTitle(" "+helpMainText);
					HelpBroker hb = hs.createHelpBroker();
					JUtil.viewHelp(hb);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
    };
	

    
 	public final LResAction ACT_PREFERENCE = new LResAction("ACT_PREFERENCE")  {
        public void actionPerformed(ActionEvent e) {        		
			JPrefsPanel prefPanel = new JPrefsPanel(jf);  
			JUtil.locateOnScreenCenter(prefPanel);
			prefPanel.setVisible(true);                         
        }
    };
    
    public final LResAction ACT_CONNECTION_LIST = new LResAction("ACT_CONNECTION_LIST")  {
        public void actionPerformed(ActionEvent e) {    
			Component parent = jf;
			// The dialog title is this action's own name. The option pane shows the
			// connection-detection panel with a single OK button.
			String title = (String)ACT_CONNECTION_LIST.getValue(javax.swing.Action.NAME);   
			JPanel panel = new JPanelDetectConnections();
			Object[] options = {LRes.getString("OK_LABEL")};
			JOptionPane jOptionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null, options, null);
			JUtil.showDialog(parent, jOptionPane, title);
        }
    };
    
  public final LResAction ACT_ADDRESSBOOK = new LResAction("ACT_ADDRESSBOOK")  {
        public void actionPerformed(ActionEvent e) {
            // Address-book dialog owned by this frame. The Tools menu offers it only when the
            // addressBook resource flag is true.
            final JAddressDialog ab = new JAddressDialog(JFrameMain.this);
			JUtil.locateOnScreenCenter(ab);
            ab.setVisible(true);
        }
    };

    /**
     * Call once before showing the frame. It sets the static jf, builds the empty toolbar and menu
     * bar, then wires tab selection, tab closing, the status bar, the minimum size and window
     * closing. makeMenu relies on jMenuBar and jToolBar created here.
     */
    public void initJFrameMain() {
		jf = this;
		initComponents();
		
		Object[] arguments = {ARes.getApplicationName()};
		helpMainText = MessageFormat.format(LRes.getString("HELP_LABEL"), arguments );
		
		contenTabPanel = new CloseableTabbedPaneManager();
		// On every tab switch, an editor tab becomes DeviceManagerList's selected manager. Any
		// other tab clears that selection. A welcome panel that carries a device also adds it to
		// WelcomeDeviceList and selects it there, which updates ACT_CONFIGURE_DEVICE_DX's enabled
		// state.
		contenTabPanel.getCloseableTabbedPane().addChangeListener(new ChangeListener () {
			public void stateChanged(ChangeEvent evt) {
				Component component = contenTabPanel.getCloseableTabbedPane().getSelectedComponent();
				if (component instanceof JEditorDevice) {
					JEditorDevice jVSDeviceManager = (JEditorDevice)component;
					DeviceManagerList.get().setDeviceManagerSelected(jVSDeviceManager.getDeviceManager());
				} else {
					DeviceManagerList.get().setDeviceManagerSelected(null);
					if (component instanceof JWelcomeAbstract) {
						JWelcomeAbstract jw = (JWelcomeAbstract) component;
						DeviceId deviceId = jw.getDevice();
						if (deviceId != null) {
							WelcomeDeviceList.get().addDeviceId(deviceId);
							WelcomeDeviceList.get().setDeviceIdSelected(deviceId);
						}
					}
				}
			}
		});
		// closeEditor acts on the selected tab, not on tabIndexToClose. Returning false keeps the
		// tab. For an editor tab, a true result means closeEditor has already removed the tab.
		contenTabPanel.getCloseableTabbedPane().addCloseableTabbedPaneListener(new CloseableTabbedPaneListener(){
			public boolean closeTab(int tabIndexToClose) {
				return closeEditor();
			}
		});
		
		// An editor asks to be closed through this event. A selected non-editor component is
		// removed after closeEditor, which for an editor tab has already removed it.
		DeviceManagerList.get().addPropertyChangeListener("DEVICE_EDITOR_REQCLOSE", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				JComponent component = (JComponent)contenTabPanel.getCloseableTabbedPane().getSelectedComponent();
				if (closeEditor() && !(component instanceof JEditorDevice)) {
					contenTabPanel.removeByComponent(component);
				}
			}
		});
	
		contenTabPanel.getCloseableTabbedPane().setBorder(null);
		getContentPane().add(contenTabPanel.getCloseableTabbedPane(),BorderLayout.CENTER);
		setTitle("  "+ARes.getApplicationNameAndVersionAndBuilNamber() );
        setIconImage(JUtil.getLogo16());
		AppPreference.get().setPreferenceFrame(this);
		getContentPane().add(JStatusBar.getJStatusBar(),BorderLayout.SOUTH);
		
		
		// A resize below the minimum is set back to the clamped size; for example, 700 by 650
		// becomes 800 by 650. That setSize fires another resize event, which finds both sizes in
		// range and makes no further change.
		addComponentListener( new ComponentAdapter () {
			public void componentResized(ComponentEvent componentEvent) {
				int width = getWidth();
				int height = getHeight();
				boolean resize = false;
				
				if (width < MIN_WIDTH) {
					resize = true;
					width = MIN_WIDTH;
				}
				if (height < MIN_HEIGHT) {
					resize = true;
					height = MIN_HEIGHT;	
				}
				if (resize) {
					setSize(width, height);	
				}
			}
		});
		addWindowListener(new WindowAdapter() {
			 public void windowClosing( WindowEvent we ) {		
				// The close button takes the same okToClose path as the File menu's exit item.
				ACT_FILE_EXIT.actionPerformed(null);
			}
		});
	}
	
    /**
     * The call order sets the menu order from left to right: File, Device, Tools, Help. The
     * toolbar is filled last.
     */
    public void makeMenu() {
		makeFileMenu();
		makeDeviceMenu();
		makeToolsMenu();
		makeHelpMenu();
		makeToolBar();
     }
	  
	/**
	 * Acts only on the currently selected tab. For a device editor, it asks the editor first; if
	 * the editor agrees, its manager leaves DeviceManagerList and its tab is removed. Any other
	 * tab, or no selection, returns true and removes nothing.
	 */
	boolean closeEditor() {
		Component component = contenTabPanel.getCloseableTabbedPane().getSelectedComponent();
		boolean ret = false;
		if (component instanceof JEditorDevice) {
			JEditorDevice jVSDeviceManager = (JEditorDevice)component;
			ret = jVSDeviceManager.okToClose();
			if (ret) {
				DeviceManagerList.get().removeDeviceManger(jVSDeviceManager.getDeviceManager());
				contenTabPanel.removeByComponent(jVSDeviceManager);
			}  
		} else {
			ret = true;
		}
		return ret;
	
	}
	
 	private void makeFileMenu() {
		// Mixes this frame's own actions with the shared static actions of JEditorDeviceAction.
		// The email item appears only when the addressBook resource flag is true.
		JMenu m = new JMenu(new LResAction("ACT_FILE_MENU"));
		jMenuBar.add(m);
		  
		JMenuItem jm = new JMenuItem(ACT_GOHOME);
		m.add(jm);
		m.addSeparator();

		jm = new JMenuItem(ACT_AUTODETECTION);
		m.add(jm);
		
		jm = new JMenuItem(ACT_CHOOSE_DEVICE);
		m.add(jm);
		
		jm = new JMenuItem(ACT_OPEN_XML_CONF);
		m.add(jm);
		
		jm = new JMenuItem(ACT_COMPARE_CONF);
		m.add(jm);


		m.addSeparator();

		jm = new JMenuItem(JEditorDeviceAction.ACT_LOAD_CONFIG_FILE);
		m.add(jm);
		
		jm = new JMenuItem(JEditorDeviceAction.ACT_SAVE_CONFIG_FILE);
		m.add(jm);
		
		jm = new JMenuItem(JEditorDeviceAction.ACT_CLOSE_EDITOR);
		m.add(jm);
		m.addSeparator();
		
		jm = new JMenuItem(JEditorDeviceAction.ACT_BARCODE);
		m.add(jm);		
		jm = new JMenuItem(JEditorDeviceAction.ACT_BARCODE2D);
		m.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.ACT_VIEW_REPORT);
		m.add(jm);

		jm = new JMenuItem(JEditorDeviceAction.COMPARE_CONF_WITH);
		m.add(jm);
		
		boolean addressBook = ARes.getBoolean("addressBook");
		if (addressBook) {
			jm = new JMenuItem(JEditorDeviceAction.ACT_EMAIL_CONFIG_FILE);
			m.add(jm);
		}
		m.addSeparator();

        jm = new JMenuItem(ACT_FILE_EXIT);
        m.add(jm);
        
		
		JEditorDeviceAction.refreshEnableDisableReadWriteAction();
	} 
	

	
	private void makeToolsMenu() {		
		// Layout: an optional language submenu, then preferences if configUpdater or addressBook
		// is set, with a separator only if either was added. The updater items and their separator
		// appear only with configUpdater. The firmware, reset, terminal and connection items
		// always appear, and the address book comes last when its flag is set.
		JMenu m = new JMenu(new LResAction("ACT_TOOLS_MENU"));
		jMenuBar.add(m);
		
		boolean configUpdater= ARes.getBoolean("configUpdater");
	
		boolean addressBook = ARes.getBoolean("addressBook");
		boolean addMenu = false;
		addMenu = makeLangMenuBar(m);
	
		if (configUpdater || addressBook) {
			JMenuItem jm = new JMenuItem(ACT_PREFERENCE);
	        m.add(jm);
			addMenu = true;
		}
	
		if (addMenu) {
			m.addSeparator();
		}
		
		JMenuItem jm = null;
		
		if (configUpdater) {
			jm = new JMenuItem(ACT_UPD_PROGRAM);
			m.add(jm);
			
			jm = new JMenuItem(ACT_UPD);
			m.add(jm);
			m.addSeparator();	
		}	
		
		jm = new JMenuItem(ACT_UPGRADE_FIRMWARE);
		m.add(jm); 
		
		jm = new JMenuItem(MUSEO_PROG_RESET);
		m.add(jm);
		
		jm = new JMenuItem(ACT_TERMINAL);
		m.add(jm); 

		jm = new JMenuItem(ACT_CONNECTION_LIST);
		m.add(jm);

		if (addressBook) {
			jm = new JMenuItem(ACT_ADDRESSBOOK);
			m.add(jm); 
		}
			
		
	}

	private void makeHelpMenu() {
        // The menu is built from strings rather than an action. Its mnemonic is the first
        // character of ACT_HELP.MNEMONIC when that string is not blank.
        JMenu m = new JMenu(LRes.getString("HELP_MENU_LABEL"));
		String mmen = LRes.getString("ACT_HELP.MNEMONIC");
		if (StringUtils.isNotBlank(mmen)) {
			int mn = mmen.charAt(0);
			m.setMnemonic(mn);
		}
        jMenuBar.add(m);
        try {
            // The main help item forwards to ACT_HELP and binds F1 with no modifier. Any exception
            // while building it leaves the item out.
            JMenuItem jmH = new JMenuItem(helpMainText);
            jmH.setIcon(JUtil.getIcon("help.gif"));
            
            jmH.addActionListener(new ActionListener () {
            	public void actionPerformed(ActionEvent e) {
            		ACT_HELP.actionPerformed(e);
            	}
            });
           KeyStroke ks  = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0); 
           jmH.setAccelerator(ks);
           m.add(jmH);
        }  catch (Exception x) {
        }
		
		final JMenuItem jmDeviceHelp = new JMenuItem(LRes.getString("DEVICE_HELP_LABEL")+": ");
		jmDeviceHelp.setIcon(JUtil.getIcon("help.gif"));
		m.add(jmDeviceHelp);

		// Keeps the device-help item in step with the selected manager. It is enabled and shows
		// the device name when ACT_HELP_DEVICE is enabled. With no manager selected it shows the
		// bare label, and with a manager selected but device help disabled it shows the not-found
		// label.
		DeviceManagerList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				 jmDeviceHelp.setEnabled(JEditorDeviceAction.ACT_HELP_DEVICE.isEnabled());
             	 DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                 if (jmDeviceHelp.isEnabled()) {
					DeviceId deviceId = deviceManager.getDeviceId();
					 jmDeviceHelp.setText(LRes.getString("DEVICE_HELP_LABEL")+": "+deviceId.getName());
				 } else {
					 if (deviceManager == null) {
						 jmDeviceHelp.setText(LRes.getString("DEVICE_HELP_LABEL")+": ");
					 } else {
						jmDeviceHelp.setText(LRes.getString("DEVICE_HELP_NOT_FOUND_LABEL"));
					}
				 }
				}
		});
		
		jmDeviceHelp.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				JEditorDeviceAction.ACT_HELP_DEVICE.actionPerformed(e);
			}
		});

	
		m.addSeparator();


        JMenuItem jm = new JMenuItem(ACT_ABOUT);
        m.add(jm);
	
	}
	
	
	private void makeDeviceMenu() {
        // Holds only shared static actions from JEditorDeviceAction for saving, reading,
        // connecting and closing the connection.
        JMenu jmenuDevice = new JMenu(new LResAction("ACT_DEVICE_MENU"));  
        jMenuBar.add(jmenuDevice);
        
        
        JMenuItem jm = new JMenuItem(JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER);
        jmenuDevice.add(jm);
        
        jm = new JMenuItem(JEditorDeviceAction.ACT_READ_ALL_PARAMETER);
        jmenuDevice.add(jm);
        
		jm = new JMenuItem(JEditorDeviceAction.ACT_CONNECT_DEVICE);
		jmenuDevice.add(jm);
		
		jm = new JMenuItem(JEditorDeviceAction.ACT_CONNECT_CLOSE_DEVICE);
		jmenuDevice.add(jm);
		
	}
	
	private void makeToolBar() {
		try {	
			// The background color comes from the mainBackground resource; if reading or applying
			// it throws, the default colors stay. The toolbar buttons repeat the first five File
			// menu actions.
			Color colorMainBcg = ARes.getColor("mainBackground");
			jToolBar.setBackground(colorMainBcg);
			jPanelToolBar.setBackground(colorMainBcg);
			getContentPane().setBackground(colorMainBcg);		 
		} catch (Exception x) {
		}
		jToolBar.add(LResAction.getJButtonToolBar(ACT_GOHOME));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_AUTODETECTION));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_CHOOSE_DEVICE));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_OPEN_XML_CONF));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_COMPARE_CONF));
	}
	

	
  /**
   * Adds a language submenu when the locale list is not null and does not have exactly one entry.
   * The boolean result tells makeToolsMenu whether a separator is needed after it.
   */
  private boolean makeLangMenuBar(JMenu tollsMenu) {
		Vector locales = LRes.getLocaleList();
		if (locales != null && locales.size() != 1) { 
			JMenu langMenu = new JMenu(new LResAction("ACT_LANG_MENU"));
			tollsMenu.add(langMenu);
			Locale localeDef = Locale.getDefault();
			final Map langMenuMap = new HashMap();
				
			for (Iterator iterator = locales.iterator(); iterator.hasNext();) {
				Locale lang = (Locale)iterator.next();

				// Each entry shows the language's name in that language, plus the capitalized
				// English name in brackets for locales other than English, for example "Italiano
				// [Italian]". The entry for the current default locale is shown in bold.
				String langText = lang.getDisplayLanguage(lang);	
				String langTextENG = "";
				if (!lang.equals(Locale.ENGLISH)){
					langTextENG = " ["+lang.getDisplayLanguage(Locale.ENGLISH)+"]";
					langTextENG = StringUtils.capitalize(langTextENG);
				}
				langText = StringUtils.capitalize(langText);
				
				JMenuItem jm = new JMenuItem(langText+langTextENG);
				if (lang.equals(localeDef)) {
					jm.setText("<html><b>"+langText+"</b> "+langTextENG+"</html");
				}
				// langMenuMap maps each locale to its item so a later selection can find the
				// previous default's item and reset its text.
				langMenuMap.put(lang, jm);
				langMenu.add(jm);
				jm.putClientProperty("_lang_", lang);
				jm.addActionListener(new ActionListener () {
					public void actionPerformed(ActionEvent e) {
						// The selected locale is read back from the clicked item's client
						// property. The new item is bolded and the previous default's item is
						// reset to plain text. The language is then saved in preferences, the JVM
						// default locale is switched and the resources are reloaded, before the
						// restart question is asked.
						final JMenuItem jmThis = (JMenuItem) e.getSource();
						Locale localeSelected = (Locale) jmThis.getClientProperty("_lang_");
						jmThis.setText("<html><b>"+localeSelected.getDisplayLanguage(localeSelected)+"</b></html");
						Locale oldLocale = Locale.getDefault();
						JMenuItem oldMenu = (JMenuItem) langMenuMap.get(oldLocale);
						if (oldMenu != null) {
							oldMenu.setText(oldLocale.getDisplayLanguage(oldLocale));
						}
						AppPreference.get().setLang(localeSelected.getLanguage());
						Locale.setDefault(localeSelected);
						LRes.reload();
						String title = LRes.getString("APPLICATION_RESTART_LABEL");   
              			int n = JOptionPane.showConfirmDialog(JFrameMain.this, title, ARes.getApplicationNameAndVersion(), JOptionPane.YES_NO_OPTION );
						boolean ret = n == JOptionPane.YES_OPTION;

						// A restart needs the user's yes and every editor's consent through
						// okToClose. Exceptions from that path are printed only.
						if (ret) {
							try {
								boolean okToClose = okToClose();
								if (okToClose) {
									JMain.restart();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				});
			}
			return true;
		} else {
			return false;
		}
	}
 	
	
	private JComponent oldContentPanel = null;
 
	
 	/**
 	 * For the welcome panels, a tab is created only when its key is absent and is then selected.
 	 * Home is added as non-closeable, the others as closeable. CONFIGURE handles devices instead
 	 * of panels.
 	 */
 	public void setContent(int key) {
 		switch(key) {
 		case AUTODETECTION:
 			if (contenTabPanel.isPresent(ACT_AUTODETECTION.getKey()) == null) {
 				jAutodetection = new JAutodetection(this);
				String title = (String)ACT_AUTODETECTION.getValue(javax.swing.Action.NAME);
				Icon icon = (Icon)ACT_AUTODETECTION.getValue(javax.swing.Action.SMALL_ICON);
 				contenTabPanel.addCloseableComponent(ACT_AUTODETECTION.getKey(), title, icon, jAutodetection);
 			}
 			contenTabPanel.selectComponentByKey(ACT_AUTODETECTION.getKey());
 			break;
 		case CONFIGURE:
 			// Precondition: WelcomeDeviceList has a selected device. The selected device is opened
 			// first and each sibling after it; for example, one device with two siblings gives
 			// three configureDeviceId calls, each able to open a tab or show its own error. Each
 			// device is then removed from the welcome list, and the selected device's tab is
 			// selected.
 			DeviceId deviceIdSel = WelcomeDeviceList.get().getDeviceIdSelected();
 				List deviceList = new ArrayList();
 				deviceList.add(deviceIdSel);
 				deviceList.addAll(deviceIdSel.getDeviceIdSiblings());
 			for (Iterator iterator = deviceList.iterator(); iterator.hasNext();) {
				DeviceId deviceId = (DeviceId) iterator.next();
				configureDeviceId(deviceId);
 				WelcomeDeviceList.get().removeDevice(deviceId);
 			}
 			contenTabPanel.selectComponentByKey(deviceIdSel.getKey());
 			break;
 			
 		case CHOOSEDEVICE:
 			if (contenTabPanel.isPresent(ACT_CHOOSE_DEVICE.getKey()) == null) {
 				jChooseDevice = new JChooseDevice(this);
				String title = (String)ACT_CHOOSE_DEVICE.getValue(javax.swing.Action.NAME);
				Icon icon = (Icon)ACT_CHOOSE_DEVICE.getValue(javax.swing.Action.SMALL_ICON);
 				contenTabPanel.addCloseableComponent(ACT_CHOOSE_DEVICE.getKey(), title, icon, jChooseDevice);
 			}
 			contenTabPanel.selectComponentByKey(ACT_CHOOSE_DEVICE.getKey());
 			break;
 			
 		case HOME: default:
 			if (contenTabPanel.isPresent(ACT_GOHOME.getKey()) == null) {
 				jHome = new JHome(this);
	
				String title = (String)ACT_GOHOME.getValue(javax.swing.Action.NAME);
				Icon icon = (Icon)ACT_GOHOME.getValue(javax.swing.Action.SMALL_ICON);
 				contenTabPanel.addNonCloseableComponent(ACT_GOHOME.getKey(), title, icon, jHome);
 			}
 			contenTabPanel.selectComponentByKey(ACT_GOHOME.getKey());
 			break;
 		}
 	}
 	
 	/**
 	 * With no tab for the device's key, it refuses a device whose key matches, ignoring case, one
 	 * held by a remote client session and shows an error. Otherwise it builds an editor and adds
 	 * it as a closeable tab titled with the name and connection. If a tab exists, the incoming id
 	 * is online and the editor's manager is offline, the manager takes over the live device and
 	 * re-reads all parameters under a modal progress monitor.
 	 */
 	private void configureDeviceId(DeviceId deviceId) {
			JComponent jComponent = contenTabPanel.isPresent(deviceId.getKey());
			 if( jComponent == null) {
				 for (ClientSession clientSession : AladdinRemoteSession.clientSessionList) {
					if (clientSession.getDeviceManager() != null && StringUtils.equalsIgnoreCase(clientSession.getDeviceManager().getDeviceId().getKey(), deviceId.getKey())) {
						String text = LRes.getString("DEVICE_ALREADY_REMORE_CONNECTED");
						JException.showException(new SmartException(text));
						return;
					}
				}
				 
				 JEditorDevice component = makeEditor(deviceId);
				 if (component != null) {
					String title = deviceId.getNameAndConnection();
					 contenTabPanel.addCloseableComponent(deviceId.getKey(), title, null, component);
				 }
			 } else {
				 JEditorDevice component = (JEditorDevice) jComponent;
				 DeviceManager dm = component.getDeviceManager();
				 if (!deviceId.isOffline() && dm.isOffline() ) {
				     // The device is copied onto the incoming id and the manager is selected
				     // before setDeviceId, so the progress text and the parameter read use the
				     // updated id.
				     deviceId.setDevice(dm.getDevice());
					 DeviceManagerList.get().setDeviceManagerSelected(dm);
					 dm.setDeviceId(deviceId);
    					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(JUtil.getParent(), false, false);
						try {
					         monitor.setCurrent(dm.getDeviceId().getName()+": "+LRes.getString("READ_ALL_DEVICE_PARAMETER"));
								  dm.readAllParam(false);
						} catch (Exception x) {
							ProgressUtil.stopMonitor(monitor);
							JException.showException(x);
						} finally {
							ProgressUtil.stopMonitor(monitor);
						}
				 }
			 }	 
 	}
 
 	
 	/**
 	 * Clears any previous borrowed-configuration link, then returns the device's own XML when it
 	 * has one. Otherwise a modal dialog asks the user what to do.
 	 */
 	private String getXmlForDevice(DeviceId deviceId) {
		deviceId.setDeviceLike(null);
 		String xml = deviceId.getXml();
 		if (xml != null) {
 			return xml;
 		}
 		JDeviceConfigNotFoundDialog jDeviceConfigNotFoundDialog = new JDeviceConfigNotFoundDialog(deviceId, this, true);
		JUtil.locateOnScreenCenter(jDeviceConfigNotFoundDialog);
		jDeviceConfigNotFoundDialog.setVisible(true);
 		int result = jDeviceConfigNotFoundDialog.getReturnStatus();
 		// 0: cancel, 1: use the configuration of the selected device, 2: read the configuration again
 		switch(result) {

 		case 0:
 			return null;
 			
 		// The borrowed choice is stored under XMLFOR_ followed by the device name, with the value
 		// model;swRelease of the chosen device.
 		case 1:
 			DeviceId deviceIdSelcted = jDeviceConfigNotFoundDialog.getDeviceIdSelcted();
			deviceId.setDeviceLike(deviceIdSelcted);
 			xml =  deviceIdSelcted.getXml();
 			AppPreference.get().setProperty("XMLFOR_"+deviceId.getName(), deviceIdSelcted.getModel()+";"+deviceIdSelcted.getSwRelease() );
  		  	return xml;
  
 		case 2: 		
 			return deviceId.getXml(); //riprovo per vedere se e' stato aggiornato il config
  		default:
 			return null;
 			
 		}
 	}
 	
	/**
	 * Static handle to the single frame, assigned in initJFrameMain. okToClose and several actions
	 * reach the frame only through it, so they depend on that call having run.
	 */
	public static JFrameMain jf;
 	
	/**
	 * Returns null, after showing the error, when no XML is available or any step fails. Otherwise
	 * it reads the configuration and then all parameters under a modal progress monitor. The
	 * manager is added to DeviceManagerList only after both reads succeed.
	 */
	private JEditorDevice makeEditor(DeviceId deviceId) {
		JEditorDevice component = null;
		String xml = getXmlForDevice(deviceId);
		if (xml == null) {
			return null;
		}
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(this, false, false);
		try {
			Device device = deviceId.getDevice(); 
			DeviceManager vsdm = new DeviceManager(device, xml);
			// On a status change of this manager, every editor tab is retitled from its own
			// manager's name and connection, not only the tab that changed.
			vsdm.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					for (Iterator iterator = contenTabPanel.getComponents().keySet().iterator(); iterator.hasNext();) {
						String key = (String) iterator.next();
						JComponent jComponent = contenTabPanel.isPresent(key);
						if (jComponent != null && jComponent instanceof JEditorDevice) {
							JEditorDevice editor = (JEditorDevice) jComponent;
							DeviceManager dm = editor.getDeviceManager();
							int index =  contenTabPanel.getTabbedPaneIndex(key);
							String title = dm.getDeviceId().getNameAndConnection();
						    contenTabPanel.getCloseableTabbedPane().setTitleAt(index, title);
						}
					}
				}	
			});
			monitor.setCurrent(deviceId+": "+ LRes.getString("READING_CONFIG_LABEL"));
			vsdm.readConfiguration();
			monitor.setCurrent(deviceId+": "+LRes.getString("READING_DEVICEVALUE_LABEL"));
			// If reading the parameters fails, the manager is closed and dropped from the list,
			// the borrowed-configuration link is cleared, and the stored XMLFOR_ entry for this
			// device is removed before returning null.
			try {
				vsdm.readAllParam();
			} catch(Exception ex) {
				vsdm.close();
				DeviceManagerList.get().removeDeviceManger(vsdm);
				ProgressUtil.stopMonitor(monitor);
				JException.showException(ex);
				deviceId.setDeviceLike(null);
				AppPreference.get().removeProperty("XMLFOR_"+deviceId.getName());
				return null;
			}
			DeviceManagerList.get().addDeviceManager(vsdm);
			component = new JEditorDevice(vsdm);
		} catch (Exception ex) {
			ProgressUtil.stopMonitor(monitor);
			JException.showException(ex);
			return null;
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
		return component;
	}
	
	
	
	private Icon getDeviceIcon(DeviceManager vsdm) {
		Icon icon = null;
		if (vsdm.isOffline()) {
			icon = JUtil.getIcon("device.gif");
		} else if ( vsdm.isOffline()) {
			icon = JUtil.getIcon("device_connected_close.gif");
		} else {
			icon = JUtil.getIcon("device_connected.gif");
		}
		return icon;
	}

  
	private JPanel jPanelToolBar;
    private JToolBar jToolBar;

 	private JMenuBar jMenuBar;
 	
	/**
	 * Creates the empty, left-aligned toolbar panel at the north edge and the menu bar that
	 * makeMenu later fills. DO_NOTHING_ON_CLOSE leaves closing to the window listener added in
	 * initJFrameMain.
	 */
	private void initComponents() {
		jPanelToolBar = new JPanel();
        jToolBar = new JToolBar();
        jMenuBar = new JMenuBar();
        
          
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
   
        jPanelToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        jToolBar.setBorder(null); 

          
        jPanelToolBar.add(jToolBar);
        getContentPane().add(jPanelToolBar, BorderLayout.NORTH);
 		setJMenuBar(jMenuBar);
        pack();
    }
	
	         
	/**
	 * Installs the JGoodies Plastic 3D look and feel before any component is built, then
	 * initializes the frame, sizes it to 800 by 600, opens the home tab and shows the window. Any
	 * exception during start-up is printed.
	 */
	public static void main(String[] args) { 
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
			JFrameMain jf = new JFrameMain();
			jf.initJFrameMain();
			jf.setSize(800, 600);
			jf.setContent(HOME);
			jf.setVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
