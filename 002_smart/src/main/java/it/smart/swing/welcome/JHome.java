/*
 * Home panel of the welcome screen, with buttons for autodetection, choosing a device and help,
 * plus preferences when ARes.isHP() is false. It keeps its current device in step with
 * WelcomeDeviceList. It copies the selection on construction and on each DEVICESELECTEDCHANGE
 * event, and clears it when a DEVICE_REMOVED event carries the device it currently holds.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.util.ARes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class JHome extends JWelcomeAbstract {
	/**
	 * Public and assigned in both layout branches of getActionPanel, so the help button is
	 * reachable once the action panel exists.
	 */
	public JButton jbHelp;

	public JHome(JFrameMain jf) {
		this.jf = jf;
		initComponents();
		WelcomeDeviceList.get().addPropertyChangeListener(
				"DEVICESELECTEDCHANGE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						setDeviceId(WelcomeDeviceList.get()
								.getDeviceIdSelected());
					}
				});
		WelcomeDeviceList.get().addPropertyChangeListener(
				"DEVICE_REMOVED",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						DeviceId deviceIdR = (DeviceId) evt.getNewValue();
						// The event's new value is the removed DeviceId, compared by equals, so
						// removing any other device leaves this panel's device unchanged.
						if (deviceIdR.equals(getDevice())) {
							setDeviceId(null);
						}
					}
				});
		JPanel p = getMainPanel(false, ARes.getApplicationName() + "  v" + ARes.getShortVersion());
		add(p);
		// Picks up a selection made before construction, since the listeners above react only to
		// later changes.
		setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
	}

	protected JPanel getActionPanel() {
		boolean configUpdater = ARes.getBoolean("configUpdater");
		boolean addressBook = ARes.getBoolean("addressBook");
		DefaultFormBuilder builder = null;
		// Either four 150px buttons with 25px gaps, or, when isHP is true, three 200px buttons
		// without preferences. The leading 0px column puts every button in an even column.
		if (!ARes.isHP()) {
			FormLayout layout = new FormLayout(
					"0px, 150px, 25px, 150px, 25px, 150px, 25px, 150px",
					"top:p");
			builder = getFormBuilder(layout, false);
			CellConstraints cc = new CellConstraints();

			builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, 1));
			builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, 1));
			builder.add(getJButtonV(jf.ACT_PREFERENCE), cc.xy(6, 1));
			jbHelp = getJButtonV(jf.ACT_HELP);
			builder.add(jbHelp, cc.xy(8, 1));
		} else {
			FormLayout layout = new FormLayout(
					"0px, 200px, 25px, 200px, 25px, 200px",
					"top:p");
			builder = getFormBuilder(layout, false);
			CellConstraints cc = new CellConstraints();

			builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, 1));
			builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, 1));
			jbHelp = getJButtonV(jf.ACT_HELP);
			builder.add(jbHelp, cc.xy(6, 1));
		}

		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;

	}

	private void initComponents() {
	}

}
