/*
 * A non-floatable toolbar with New, Edit, Save and Delete buttons, plus an optional Select button
 * placed first and followed by a separator. Each button forwards its own unchanged ActionEvent to
 * every registered ActionListener. Listeners tell the actions apart by action command, for example
 * "NEW_ADDRESS" or "SELECT_ADDRESS", because the event source is the button and not the toolbar. A
 * single enabled flag sets the initial state of every button.
 */
package it.smart.swing.addressbook;

import it.smart.swing.util.JUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.EventListenerList;

public class AddressToolbar extends JToolBar {

    /**
     * Holds only ActionListener entries, added through addActionListener.
     */
    EventListenerList listeners = new EventListenerList();

    /**
     * Builds a toolbar whose buttons all start enabled.
     */
    public AddressToolbar(boolean addUseThis) {
    	this(addUseThis, true);
    }

    /**
     * addUseThis adds the Select button. enabled is applied to each button created here.
     */
    public AddressToolbar(boolean addUseThis, boolean enabled) {
 		setFloatable(false);
        putClientProperty("JisRollover", Boolean.TRUE);
            if (addUseThis) {
                JButton btnUseAddress = createToolBarButton("usethis.gif");
                btnUseAddress.setToolTipText("Select");
                btnUseAddress.setActionCommand("SELECT_ADDRESS");
                btnUseAddress.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        useAddressActionPerformed(evt);
                    }
                });
                btnUseAddress.setEnabled(enabled);
                add(btnUseAddress);
                addSeparator();
            }
            JButton btnNewAddress = createToolBarButton("new.gif");
            btnNewAddress.setToolTipText("New");
            btnNewAddress.setActionCommand("NEW_ADDRESS");
            btnNewAddress.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    newAddressActionPerformed(evt);
                }
            });
            btnNewAddress.setEnabled(enabled);
            add(btnNewAddress);

            JButton btnEditAddress = createToolBarButton("edit.gif");
            btnEditAddress.setToolTipText("Edit");
            btnEditAddress.setActionCommand("EDIT_ADDRESS");
            btnEditAddress.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    editAddressActionPerformed(evt);
                }
            });
            btnEditAddress.setEnabled(enabled);
            add(btnEditAddress);

            JButton btnSaveAddress = createToolBarButton("save.gif");
            btnSaveAddress.setToolTipText("Save");
            btnSaveAddress.setActionCommand("SAVE_ADDRESS");
            btnSaveAddress.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    saveAddressActionPerformed(evt);
                }
            });
            btnSaveAddress.setEnabled(enabled);
            add(btnSaveAddress);

            JButton btnDeleteAddress = createToolBarButton("delete.gif");
            btnDeleteAddress.setToolTipText("Delete");
            btnDeleteAddress.setActionCommand("DELETE_ADDRESS");
            btnDeleteAddress.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    deleteAddressActionPerformed(evt);
                }
            });
            btnDeleteAddress.setEnabled(enabled);
            add(btnDeleteAddress);

            addSeparator();
            // The trailing glue takes up the remaining width, so the buttons stay packed at the
            // leading edge.
            add(Box.createGlue());

    }

    /**
     * Builds a toolbar with no Select button and all buttons enabled.
     */
    public AddressToolbar() {
    	this(false);
    }

    private void cancelAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void saveAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void editAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void deleteAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void newAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void useAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    /**
     * Notifies listeners from the last added to the first, so the newest listener runs first. A
     * listener that throws stops the remaining ones from being called.
     */
    private void fireActionEvent(ActionEvent evt) {
        ActionListener[] listenerList = listeners.getListeners(ActionListener.class);
        for (int i = listenerList.length-1; i >= 0; i--) {
            listenerList[i].actionPerformed(evt);
        }
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        if (listeners != null) {
            listeners.remove(ActionListener.class, listener);
        }
    }

    protected JButton createToolBarButton(String iconName) {
        JButton button = new JButton(readImageIcon(iconName));
        // Non-focusable, so a click does not take keyboard focus from the component being edited.
        button.setFocusable(false);
        return button;
    }

    /**
     * Resolves the name under the address-book image folder, so "new.gif" becomes
     * "resource/images/addressbook/new.gif".
     */
    protected ImageIcon readImageIcon(String filename) {
    	return JUtil.getIcon("resource/images/addressbook/" + filename);
    }
}
