/*
 * Static helpers for connection dialogs and for reconnecting the currently selected device.
 * connectAction lets the user pick one connection line or all of them. It then probes each line
 * whose COM port no known device manager already uses, stopping at a device matching the selected
 * DeviceId; failing that, it asks cradles without siblings for the identity they read. On success
 * it rebinds the selected DeviceManager and its siblings to the new DeviceIds, reads all
 * parameters and drops siblings that have no manager. ACT_TERMINAL_SAVE writes text supplied by a
 * subclass to a file.
 */
package it.smart.swing.component;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.swing.welcome.JSelectConnectionDialog;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class JDeviceCommon
{	
	/**
	 * Returns true only when the user picks Yes; choosing No or closing the dialog gives false.
	 * reconnectQuestion below behaves the same way.
	 */
	public static boolean connectLostQuestion()
	{
		String title = LRes.getString("CONNCETION_CHANGED_LABEL");
		int n = JOptionPane.showConfirmDialog(JUtil.getParent(), title, "", JOptionPane.YES_NO_OPTION);
		return n == JOptionPane.YES_OPTION;
	}
	
	public static boolean reconnectQuestion()
	{
		String title = LRes.getString("RECONNECTION_LABEL");
		int n = JOptionPane.showConfirmDialog(JUtil.getParent(), title, "", JOptionPane.YES_NO_OPTION);
		return n == JOptionPane.YES_OPTION;
	}	

	
	/**
	 * @param e
	 */
	public static void connectAction(ActionEvent e)
	{
		// All the work runs inside the worker's construct, which always returns null;
		// connectAction itself returns as soon as worker.start() is called.
		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				JSelectConnectionDialog cd = JSelectConnectionDialog.get(true);
				JUtil.locateOnScreenCenter(cd);
				// The "*" entry stands for every connection line; it is turned into null below so
				// the full saved list is probed.
				cd.setConnectionLine("*");
				cd.setVisible(true);
				
				// Any return status other than 1 ends the action without probing.
				if(cd.getReturnStatus() != 1)
					return null;
				
				String connectionLineSingolSelected = cd.getConnectionLine();
				
				if(connectionLineSingolSelected.equals("*"))
					connectionLineSingolSelected=null;
				
				// The event source must be a Component, since it is cast to one to parent the
				// modal progress monitor.
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(
						(Component)e.getSource(), true, false);
				
				try
				{
					DeviceManager deviceManagerSelected =  DeviceManagerList.get().getDeviceManagerSelected();
					DeviceId deviceIdSelcted = deviceManagerSelected.getDeviceId();
					int i = 1;
					// comUsed is a list of com used on list...
					List comUsed = new ArrayList();
					
					List craddleDeviceManager = new ArrayList();
					
					boolean siblingYetConnected = false;
					
					List lines = new ArrayList();
					List deviceFoundNotOk = new ArrayList();					
					if(connectionLineSingolSelected != null)
					{
						lines.add(connectionLineSingolSelected);
					}
					else	
					{
						// When all lines are chosen, the candidates are derived from the
						// connection line saved in preferences, passing null if none is stored.
						String oldConnectionLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
						lines.addAll(ConnectionLine.getConnectionLines(oldConnectionLine));
					}

					List deviceManagersList = DeviceManagerList.get().getDeviceManagerList();
					// Collects the port of every manager not marked OFFLINE so those lines are
					// skipped later. Cradle devices without siblings are kept as fallbacks for the
					// second search.
					for(Iterator it = deviceManagersList .iterator(); it.hasNext(); )
					{
						DeviceManager _deviceManager = (DeviceManager)it.next();
						String port = _deviceManager.getDevice().getDeviceId().getPortName();
						if(!port.equalsIgnoreCase("OFFLINE"))
						{
							comUsed.add(port);
							if(_deviceManager.getDeviceId().isCradle() &&
							  !_deviceManager.getDeviceId().hasSiblings())
							{
								craddleDeviceManager.add(_deviceManager);
							}
						}
					}	
					
					boolean deviceFound = false;
					// Ends at the first match or once the user stops the monitor. A line whose COM
					// is already used is skipped before the counter i increments, so progress
					// shows "1: line", "2: line" for probed lines only.
					for(Iterator it = lines.iterator(); it.hasNext()&& !deviceFound && !monitor.isStopped(); )
					{
						// loop for all device wired on system
						String connectionLine = (String)it.next();
						String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
						// if com is free search the device is on wired
						if(comUsed.contains(com))
							continue;
						
						monitor.setCurrent((i++) + ": " + connectionLine);
						
						List listDeviceId = Connection.searchDevice(connectionLine);
						// can be more device for same id
						// if found check if same device...
						if(listDeviceId.size() > 0)
						{
							// Once anything answers on a COM, marking it used keeps a later line
							// on the same port from being probed again.
							comUsed.add(com);
							// loop on device found
							for(Iterator id = listDeviceId.iterator(); id.hasNext() && !deviceFound; )
							{
								DeviceId deviceId = (DeviceId)id.next();
								// On a match, the found DeviceId takes over the selected manager's
								// device and becomes its id, so the manager now refers to the new
								// connection. Non-matching devices are collected once each for the
								// warning.
								if(deviceIdSelcted.isSameDevice(deviceId))
								{
									// update the device object for device manager
									deviceId.setDevice(deviceManagerSelected.getDevice());
									deviceManagerSelected.setDeviceId(deviceId);
									deviceFound = true;
									
									// Siblings are copied first because removeDeviceSibling
									// changes the sibling collection. A sibling with a manager is
									// rebound the same way; one without a manager is removed from
									// the new id.
									List ds = new ArrayList( deviceId.getDeviceIdSiblings());
									for(Iterator its = ds.iterator(); its.hasNext();)
									{
										DeviceId sibl = (DeviceId)its.next();
										DeviceManager dm = DeviceManagerList.get().getDeviceManager(sibl);
										if(dm != null)
										{
											sibl.setDevice(dm.getDevice());
											dm.setDeviceId(sibl);
										}
										else
										{
											deviceManagerSelected.getDeviceId().removeDeviceSibling(sibl);
										}
									}
									
								}
								else if(!deviceFoundNotOk.contains(deviceId))
								{
									// not remove device add in deviceFoundNotOk
									deviceFoundNotOk.add(deviceId);
								}
							}
						}
					}	
					
					// Fallback when no line matched: each candidate cradle is asked, over its
					// existing connection, for the identity of the device it holds. A match gets
					// that connection line, is linked as a sibling in both directions and becomes
					// the selected id. It also sets siblingYetConnected, so sibling parameters are
					// not read again below.
					if(!deviceFound)
					{
						// search craddle device now
						for(Iterator it = craddleDeviceManager.iterator(); it.hasNext(); )
						{
							DeviceManager dm = (DeviceManager)it.next();
							Connection conn = dm.getConnection();
							
							String identifier2 = Connection.readIdentificationOnCradle(conn);
							
							if(identifier2 != null )
							{
								DeviceId deviceId2 = new DeviceId(identifier2);
								if(deviceIdSelcted.isSameDevice(deviceId2))
								{
									deviceId2.setConnectionLine(conn.getConnectionLine());
									deviceId2.addDeviceIdSibling(dm.getDeviceId());
									dm.getDeviceId().addDeviceIdSibling(deviceId2);
									deviceManagerSelected.setDeviceId(deviceId2);
									deviceFound = true;
									siblingYetConnected = true;
								}
							}
						}	
					}	
					
					// stop progress monitor...
					ProgressUtil.stopMonitor(monitor);
					
					// The warning is HTML so that <br> can list, under the not-found text, the
					// names of any other devices that answered.
					if(!deviceFound)
					{
						// no device found ....
						String text = "<html>";
						text += LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL");
						if(deviceFoundNotOk.size() > 0)
						{
							text += "<br><br>";
							text += LRes.getString("OTHER_DEVICE_FOUND_WARNING_LABEL");
							text += ":";
							for(Iterator it = deviceFoundNotOk.iterator(); it.hasNext(); )
							{
								DeviceId elem = (DeviceId)it.next();
								text += "<br>" + elem.getName(); 
							}
						}
						text += "</html>";
						JOptionPane.showMessageDialog(JUtil.getParent(), text ,ARes.getApplicationNameAndVersion(), JOptionPane.WARNING_MESSAGE);												
					}
					else
					{
						JOptionPane.showMessageDialog(JUtil.getParent(),
								LRes.getString("DEVICE_FOUND_LABEL") + ": " + deviceManagerSelected.getDeviceId().getName(), 
								ARes.getApplicationNameAndVersion(), JOptionPane.INFORMATION_MESSAGE);						
						// Now I can make read all device, siblings included
						
						// make read all parameter if is new connection
						monitor = ProgressUtil.createModalProgressMonitor(
								(Component)e.getSource(), false, false);
						
						// A second monitor covers the parameter reads; the finally block stops
						// whichever monitor the variable holds, so this one is closed too.
						monitor.setCurrent(deviceManagerSelected.getDeviceId().getName() + 
								": " + LRes.getString("READ_ALL_DEVICE_PARAMETER"));
						// Reads the selected device's parameters, then those of each sibling that
						// has a manager, unless the cradle fallback already linked it.
						deviceManagerSelected.readAllParam(false);
						DeviceId di = deviceManagerSelected.getDeviceId();
						if(!siblingYetConnected)
						{	
							for(Iterator its = di.getDeviceIdSiblings().iterator(); its.hasNext();)
							{
								DeviceId sibl = (DeviceId)its.next();
								DeviceManager dm = DeviceManagerList.get().getDeviceManager(sibl);
								if(dm != null)
								{
									monitor.setCurrent(dm.getDeviceId().getName() + 
											": " + LRes.getString("READ_ALL_DEVICE_PARAMETER"));
									dm.readAllParam(false);
								}
							}	
						}
						// A last pass drops siblings without a manager, again iterating a copy
						// because removal changes the collection.
						List l = new ArrayList( di.getDeviceIdSiblings());
						for(Iterator its = l.iterator(); its.hasNext();)
						{
							DeviceId sibl = (DeviceId)its.next();
							DeviceManager dm = DeviceManagerList.get().getDeviceManager(sibl);
							if(dm == null)
							{
								di.removeDeviceSibling(sibl);
							}
						}								
					}
				}
				catch(Exception x)
				{
					// The monitor is stopped before the error dialog appears; finally stops it
					// once more on every path.
					ProgressUtil.stopMonitor(monitor);
					JException.showException(x);
				}
				finally
				{
					ProgressUtil.stopMonitor(monitor);
				}				
				return null;
			}
		};
		worker.start();
	}
	
	public static abstract class ACT_TERMINAL_SAVE extends LResAction
	{
		public ACT_TERMINAL_SAVE()
		{
			super("ACT_TERMINAL_SAVE");
		}
		/**
		 * A null file means the save dialog was cancelled, so nothing is written. Errors from
		 * getText or from writing are shown through JException.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			try
			{
				String[] exts = {"txt"};
				File f = JUtil.getFileSave(exts, LRes.getString("ACT_TERMINAL_SAVE.LABEL"), null);
				if(f != null)
				{
					String text = getText();
					FileUtil.writeEntireFile(f, text);
				}
			}
			catch(Exception x)
			{
				JException.showException(x);
			}
		}
		
		public abstract String getText();
	}	
	
}
