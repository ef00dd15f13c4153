/*
 * Holds the process-wide registry of open DeviceManagers and the index of the selected one, and
 * fires events on add, remove, selection and status. get lazily creates the single instance on
 * first call. Added managers are opened, and their status and service-mode events are re-fired
 * here with the manager as new value, so listeners can subscribe in one place.
 */
package it.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceManagerList extends Model{
	private static DeviceManagerList deviceManagerList;
	
	private List deviceList=new ArrayList();
	
	/**
	 * -1 means nothing selected; the initial 0 is harmless because getDeviceManagerSelected
	 * bounds-checks the index.
	 */
	int indexSelected=0;

	public static final String DEVICEMANAGER_SELECTED="DEVICESELECTEDCHANGE";
	public static final String DEVICEMANAGER_ADDED="DEVICE_ADDED";
	public static final String DEVICEMANAGER_REMOVED="DEVICE_REMOVED";
	public static final String DEVICE_STATUS_CHANGED = "DEVICE_STATUS_CHANGED";
	public static final String DEVICE_EDITOR_REQCLOSE = "DEVICE_EDITOR_REQCLOSE";
	public static final String DEVICE_MUSEO_SERVICE_MODE = "DEVICE_MUSEO_SERVICE_MODE";

	
	
	private DeviceManagerList(){
	}
	
	public static DeviceManagerList get(){
		if(deviceManagerList==null)
			deviceManagerList=new DeviceManagerList();
		return deviceManagerList;
	}
	
	/**
	 * A manager already in the list (by equals) is not reopened and gets no new listeners, but it
	 * is still made the selection. Returns true only on a new insert.
	 */
	public boolean addDeviceManager(final DeviceManager deviceManager){
		boolean newInsert=false;
		if(!getDeviceManagerList().contains(deviceManager)){
			newInsert=true;
			getDeviceManagerList().add(deviceManager);
			deviceManager.open();
			firePropertyChange(DEVICEMANAGER_ADDED,null,deviceManager);
			deviceManager.addPropertyChangeListener(DeviceManager.PROPERTY_DEVICE_STATUS_CHANGE,new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					firePropertyChange(DEVICE_STATUS_CHANGED, null,deviceManager);
				}
			});
			
			if(deviceManager.isMuseo()){
				deviceManager.addPropertyChangeListener(DeviceManager.PROPERTY_DEVICE_MUSEO_SERVICE_MODE,new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
						firePropertyChange(DEVICE_MUSEO_SERVICE_MODE, null,deviceManager);
					}
				});
			}
		}
		setDeviceManagerSelected(deviceManager);
		return newInsert;
	}

	public void requestClose(DeviceManager deviceManager){
		firePropertyChange(DEVICE_EDITOR_REQCLOSE, null,deviceManager);
	}
	
	/**
	 * Ports are compared case-insensitively. If any registered manager's connection uses the same
	 * port, the connection is left open; closing errors are printed and swallowed.
	 */
	public void closeConnection(Connection connectionToClose){
		if(connectionToClose==null)
			return;
		List deviceManagersList=getDeviceManagerList();
		String portToClose=ConnectionLine.getPortName(connectionToClose.getConnectionLine());
		boolean ok=true;
		for (Iterator it = deviceManagersList.iterator(); it.hasNext();) {
			DeviceManager deviceManagerActive = (DeviceManager) it.next();
			Connection connection = deviceManagerActive.getConnection();
			String port=ConnectionLine.getPortName(connection.getConnectionLine());
			if(port.equalsIgnoreCase(portToClose)){
				ok=false;
				break;
			}
		}
		if(ok){
			try {
				connectionToClose.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The selection stays on the same manager; removing the selected one leaves nothing selected.
	 */
	public void removeDeviceManger(DeviceManager deviceManager){
		// Example: selected index 2, removing index 0 makes it 1, still the same manager. No
		// selection event is fired here.
		if(getDeviceManagerList().contains(deviceManager)){
			int index=getDeviceManagerList().indexOf(deviceManager);
			if(index<indexSelected)
				indexSelected--;
			else if(index==indexSelected)
				indexSelected=-1;
			getDeviceManagerList().remove(deviceManager);
			deviceManager.close();
			firePropertyChange(DEVICEMANAGER_REMOVED,null,deviceManager);
		}
	}
	
	public DeviceManager  getDeviceManagerSelected(){
		if(indexSelected<0|| indexSelected >= getDeviceManagerList().size())
			return null;
		return (DeviceManager)getDeviceManagerList().get(indexSelected);
	}
	
	/**
	 * Old value -2 is never a real index, so the change event always fires. A non-null manager
	 * that is not registered is ignored without an event.
	 */
	public void setDeviceManagerSelected(DeviceManager deviceManager){
		if(deviceManager==null){
			indexSelected=-1;
			firePropertyChange(DEVICEMANAGER_SELECTED, -2, indexSelected);
		}else if(getDeviceManagerList().contains(deviceManager)){
			indexSelected=getDeviceManagerList().indexOf(deviceManager);
			firePropertyChange(DEVICEMANAGER_SELECTED, -2, indexSelected);
		}
	}
	
	public void refreshSelection(){
		firePropertyChange(DEVICEMANAGER_SELECTED, -2, indexSelected);
	}
	
	/**
	 * Returns the live internal list, so changes made through it fire no events.
	 */
	public List getDeviceManagerList() {
		return deviceList;
	}

	/**
	 * Returns the first manager whose id isSameDevice as the given one, or null.
	 */
	public DeviceManager getDeviceManager(DeviceId deviceId) {
		for (Iterator it = deviceList.iterator(); it.hasNext();) {
			DeviceManager dm = (DeviceManager) it.next();
			if(dm.getDeviceId().isSameDevice(deviceId))
				return dm;
		}
		return null;
	}

}
