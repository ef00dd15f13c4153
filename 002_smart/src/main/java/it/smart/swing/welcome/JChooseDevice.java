/*
 * Lets the user pick a device name and one of its software releases from the configuration
 * repository, and turns that pair into the DeviceId used by the configure actions. The constructor
 * builds both combo boxes and wires their listeners. It then fills the device list through
 * populateDevice, which runs again on every REPOSITORY_CHANGE event. Choosing a device refills the
 * release combo, highest release first, and calls makeDevice. Choosing a release calls makeDevice
 * alone, and the configure actions later read the stored DeviceId on a worker thread.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JChooseDevice extends JWelcomeAbstract {
	/**
	 * Maps each device name to its list of DeviceId entries; populateDevice replaces it, so the
	 * device listener always looks names up in the latest repository.
	 */
	private Map deviceRepMap;

	JComboBox jcSelectDevice;

	JComboBox jcSelectSwRelease;

	public JChooseDevice(JFrameMain _jf) {
		super();
		this.jf = _jf;
		jcSelectDevice = new JComboBox();
		jcSelectSwRelease = new JComboBox();
		initComponents();
		JPanel p = getMainPanel(true, LRes.getString("ACT_CHOOSE_DEVICE.LABEL"));
		add(p);
		jcSelectDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// index 0 is the "choose one" placeholder
				if (jcSelectDevice.getSelectedIndex() == 0)
					return;
				String deviceName = (String) jcSelectDevice.getSelectedItem();
				List devices = (List) deviceRepMap.get(deviceName);
				List swReleases = new ArrayList();
				Iterator it = devices.iterator();
				while (it.hasNext()) {
					DeviceId repE = (DeviceId) it.next();
					swReleases.add(repE.getSwRelease());
				}
				// Sorting and then reversing gives descending string order, so index 0 is the
				// highest release: 1.0, 2.1, 1.5 becomes 2.1, 1.5, 1.0. The comparison is by
				// characters, so 9.0 is placed ahead of 10.0.
				java.util.Collections.sort(swReleases);
				java.util.Collections.reverse(swReleases);
				jcSelectSwRelease.setModel(new DefaultComboBoxModel(new Vector(
						swReleases)));
				jcSelectSwRelease.setSelectedIndex(0);
				makeDevice();
			}

		});
		jcSelectSwRelease.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				makeDevice();
			}
		});
		populateDevice();
		ConfigRepository.get().addPropertyChangeListener("REPOSITORY_CHANGE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						populateDevice();
					}
				});
	}

	protected JButton getJButtonConfigure() {
		return getJButtonV(ACT_CONFIGURE_DEVICE_CHOOSE);
	}

	protected JButton getJButtonConfigureDX() {
		return getJButtonV(ACT_CONFIGURE_DEVICE_DX_CHOOSE);
	}

	/**
	 * Rebuilds the device combo from the repository keys in sorted order, with the localized
	 * placeholder at index 0 that the device listener skips.
	 */
	private void populateDevice() {
		deviceRepMap = ConfigRepository.get().getRepository();
		Vector devices = new Vector(deviceRepMap.keySet());
		Collections.sort(devices);
		devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
		System.out.println(devices.size());
		jcSelectDevice
		.setModel(new DefaultComboBoxModel(devices));
		// with a single device in the repository, select it directly
		if (devices.size() == 2) {
			// Index 1 is the only real device here, and selecting it fires the device listener,
			// which fills the releases and sets the DeviceId.
			jcSelectDevice.setSelectedIndex(1);
		} else
			jcSelectDevice.setSelectedIndex(0);

	}

	/**
	 * Stores whatever the repository returns for the name and release currently shown, so the
	 * DeviceId follows the most recent change to either combo.
	 */
	private void makeDevice() {
		String deviceName = (String) jcSelectDevice.getSelectedItem();
		String swReleases = (String) jcSelectSwRelease.getSelectedItem();
		DeviceId deviceIdSelected = ConfigRepository.get()
				.getDeviceByNameAndSwRelease(deviceName, swReleases);
		setDeviceId(deviceIdSelected);
	}

	/**
	 * Columns 1, 3 and 5 are fixed spacers; row 1 holds the two labels and the appended row 2
	 * holds the combos beneath them.
	 */
	protected JPanel getActionPanel() {
		FormLayout layout = new FormLayout(
				"150px, 200px, 150px, 200px, 300px", "top:p");
		DefaultFormBuilder builder = getFormBuilder(layout, false);
		CellConstraints cc = new CellConstraints();

		JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LABEL"));
		JLabel jlSelectSwRelease = new JLabel(LRes
				.getString("ACT_CHOOSE_SWRELEASE.LABEL"));
		setLF(jlSelectDevice);
		setLF(jlSelectSwRelease);
		setLF(jcSelectDevice);
		setLF(jcSelectSwRelease);

		builder.add(jlSelectDevice, cc.xy(2, 1));
		builder.add(jlSelectSwRelease, cc.xy(4, 1));
		builder.appendRow("top:p");
		builder.add(jcSelectDevice, cc.xy(2, 2));
		builder.add(jcSelectSwRelease, cc.xy(4, 2));
		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;
	}

	private void initComponents() {
	}

	/**
	 * Prints the whole repository: each device name in sorted order, then each of its releases,
	 * highest first as in the combo, with the DeviceId found for it and that entry's help text.
	 */
	public static void main(String[] args) {
		Map deviceRepMap = ConfigRepository.get().getRepository();

		Vector<String> devicesList = new Vector<String>(
				deviceRepMap.keySet());
		java.util.Collections.sort(devicesList);

		for (String deviceName : devicesList) {
			System.out.println(deviceName + ":");
			List devices = (List) deviceRepMap.get(deviceName);
			List<String> swReleases = new ArrayList<String>();
			Iterator it = devices.iterator();
			while (it.hasNext()) {
				DeviceId repE = (DeviceId) it.next();
				swReleases.add(repE.getSwRelease());
			}
			java.util.Collections.sort(swReleases);
			java.util.Collections.reverse(swReleases);

			for (String swRelease : swReleases) {
				DeviceId deviceId = ConfigRepository.get()
						.getDeviceByNameAndSwRelease(deviceName, swRelease);
				System.out.println("\t " + swRelease + ":" + deviceId);
				String help = deviceId.getHelp() ;
				System.out.println("\t" +  help) ;
			}
		}
	}

	/**
	 * Runs on a SwingWorker and does nothing while no device is chosen. Otherwise it records the
	 * DeviceId in WelcomeDeviceList and switches the main frame to content 2.
	 */
	public final LResAction ACT_CONFIGURE_DEVICE_CHOOSE = new LResAction(
			"ACT_CONFIGURE_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					if (deviceId != null) {
						WelcomeDeviceList.get().setDeviceId(deviceId);
						jf.setContent(2);
					}
					return null;
				}
			};
			worker.start();
		}
	};

	/**
	 * Delegates to the plain configure action, so both buttons share one code path.
	 */
	public final LResAction ACT_CONFIGURE_DEVICE_DX_CHOOSE = new LResAction(
			"ACT_CONFIGURE_DEVICE_DX") {
		public void actionPerformed(ActionEvent e) {
			ACT_CONFIGURE_DEVICE_CHOOSE.actionPerformed(e);
		}
	};
}
