/*
 * Holds the root page and the selected page as a bindable model. Each selection fires
 * PAGE_SELECTED with the old and new page. setParameterSelected selects the page the root reports
 * for a parameter and keeps the current selection when none is found.
 */
package it.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.configuration.Page;
import it.smart.hhr.configuration.Parameter;

public class PageManager extends Model {

	public static final String PROPERTY_PAGE_SELECTED = "PAGE_SELECTED";
	private Page pageSelected = null;
	private Page rootPage = null;
	private DeviceManager deviceManager;
	
	public PageManager(Page _rootPage, DeviceManager _deviceManager) {
		rootPage = _rootPage;
		deviceManager = _deviceManager;
	}

	public Page getPageSelected() {
		return pageSelected;
	}

	public Page getPageRoot() {
		return rootPage;
	}

	public void setPageSelected(Page _pageSelected) {
		Object old = pageSelected;
		pageSelected = _pageSelected;
		firePropertyChange(PROPERTY_PAGE_SELECTED, old, pageSelected);
	}
	
	public void setParameterSelected(Parameter param) {
		Page pageFound = rootPage.getPageForParameter(param);
		if(pageFound != null)
			setPageSelected(pageFound);
	}

	public DeviceManager getDeviceManager()
	{
		return deviceManager;
	}

}
