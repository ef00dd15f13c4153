/*
 * Lets a host panel hand a JPage to a panel through setJPage.
 */
package it.smart.swing.specialpanel;

import it.smart.swing.editdevice.JPage;

public interface JCustomPanelInterface {

    public void setJPage(JPage _jPage);
}
