/*
 * Builds the home welcome panel: a title showing the short version above a row of four vertical
 * action buttons for autodetection, device choice, preferences and help. It follows the shared
 * WelcomeDeviceList. A selection change sets that device here, and removing the shown device
 * clears it to null. getActionPanel overrides the base class hook that lays out the buttons.
 * getJButtonBig builds a borderless button whose border shows only while the mouse is over it.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.LResAction;
import it.smart.util.ARes;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class JHome extends JWelcomeAbstract {

	/**
	 * Assigned only in getActionPanel, so it is null until that has run.
	 */
	public JButton jbHelp;

	public JHome(JFrameMain jf) {
		this.jf = jf;
		initComponents();
		WelcomeDeviceList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
			}
		});
		WelcomeDeviceList.get().addPropertyChangeListener("DEVICE_REMOVED", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				DeviceId deviceIdR = (DeviceId) evt.getNewValue();
				// equals is called on the removed id, so the event's new value must not be null.
				if(deviceIdR.equals(JHome.this.getDevice()))
					setDeviceId(null);
			}
		});
		JPanel p = getMainPanel(false, ARes.getApplicationNameAndVersion());
		jlTitle.setText("v"+ARes.getShortVersion());
		jlTitle.setFont(ARes.getFont("fontHome"));
		jlTitle.setForeground(ARes.getColor("colorTitleHome"));
		this.add(p);
		// Initial sync, since the listeners react only to later events.
		setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
	}

	@Override
	protected JPanel getActionPanel() {

		// Column 1 is a zero-width lead and columns 3, 5 and 7 are 25px gaps, so the buttons sit
		// at columns 2, 4, 6 and 8, each 150px wide.
		FormLayout layout = new FormLayout(
				"0px, 150px, 25px, 150px, 25px, 150px, 25px, 150px",
				"top:p");
		DefaultFormBuilder builder = getFormBuilder(layout, false);
		CellConstraints cc = new CellConstraints();
		builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, 1));
        builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, 1));
		builder.add(getJButtonV(jf.ACT_PREFERENCE), cc.xy(6, 1));
		jbHelp = getJButtonV(jf.ACT_HELP);
		builder.add(jbHelp, cc.xy(8, 1));
		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;
	}

	protected JButton getJButtonBig(final LResAction action) {
		final JButton jb = new JButton(action);
		jb.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		jb.setHorizontalTextPosition(JButton.CENTER);
		jb.setVerticalTextPosition(JButton.BOTTOM);
		jb.setFont(AppPreference.fontText);
		jb.setForeground(AppPreference.colorText);
		jb.setBackground(AppPreference.colorBackground);
		jb.setBorderPainted(false);
		// The border starts unpainted and is painted only on hover.
		jb.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		LResAction.setBigImage(jb);				
		setLF(jb);
		return jb;
	}	
	
	private void initComponents() {

	}

}
