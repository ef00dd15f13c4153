package it.smart.swing.component.closetab;

import java.util.EventListener;

/**
 * Asked before a tab of a CloseableTabbedPane closes.
 */
public interface CloseableTabbedPaneListener extends EventListener {

	/** @return true when the tab may close */
	boolean closeTab(int tabIndexToClose);
}
