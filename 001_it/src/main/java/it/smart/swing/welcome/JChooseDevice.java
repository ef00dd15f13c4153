/*
 * Lets the user choose a device model and software release from the configuration repository
 * instead of probing for hardware. The device combo lists the repository's names in sorted order
 * below a placeholder. Choosing a name fills the release combo with that name's releases. Each
 * change in either combo has makeDevice look up the matching DeviceId and pass it to setDeviceId,
 * and the configure action then hands that device to WelcomeDeviceList and switches the frame
 * content to 2. A repository change rebuilds the device list.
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
     * Repository map as ConfigRepository returns it: device-name keys, each mapped to a list of
     * DeviceId entries, one per release; populateDevice replaces it.
     */
    private Map deviceRepMap;
    JComboBox jcSelectDevice                                = new JComboBox();
    JComboBox jcSelectSwRelease                             = new JComboBox();

    public final LResAction ACT_CONFIGURE_DEVICE_CHOOSE = new LResAction("ACT_CONFIGURE_DEVICE") {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs on a worker thread and does nothing while no device is set; each click starts a
            // new worker.
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    if ( deviceId != null) {
                        WelcomeDeviceList.get().setDeviceId(deviceId);
						jf.setContent(2);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    public final LResAction ACT_CONFIGURE_DEVICE_DX_CHOOSE = new LResAction("ACT_CONFIGURE_DEVICE_DX") {
        
        @Override
        public void actionPerformed(ActionEvent e) {
			ACT_CONFIGURE_DEVICE_CHOOSE.actionPerformed(e);
        }
    };
    
    public JChooseDevice(JFrameMain frame) {
        jf = frame;
        initComponents();
        JPanel p = getMainPanel(true, LRes.getString("ACT_CHOOSE_DEVICE.LABEL"));
        add(p);
        jcSelectDevice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // index 0 is the "choose one" placeholder
                if (jcSelectDevice.getSelectedIndex() == 0) {
                    // Reselecting the placeholder leaves the release combo and the current device
                    // as they were.
                    return;
                }
                String deviceName = (String)jcSelectDevice.getSelectedItem();
                List devices = (List)deviceRepMap.get(deviceName);
                List swReleases = new ArrayList();
                for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                    DeviceId device = (DeviceId)iterator.next();
                    swReleases.add(device.getSwRelease());
                }
                // Releases are sorted in natural order and then reversed, so the greatest comes
                // first and is preselected; for strings this is character order, so "1.10", "1.2",
                // "2.0" becomes "2.0", "1.2", "1.10".
                Collections.sort(swReleases);
                Collections.reverse(swReleases);
                jcSelectSwRelease.setModel(new DefaultComboBoxModel(new Vector(swReleases)));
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
        // Repopulating resets the device combo to the placeholder, while the release combo keeps
        // its old entries.
        ConfigRepository.get().addPropertyChangeListener("REPOSITORY_CHANGE",
                                                         new PropertyChangeListener() {
                                                             public void propertyChange(PropertyChangeEvent evt) {
                                                                 populateDevice();
                                                             }
                                                         });
    }
    
    @Override
    protected JButton getJButtonConfigure() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_CHOOSE);
    }
    
    @Override
    protected JButton getJButtonConfigureDX() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_DX_CHOOSE);
    }
    
    private void populateDevice() {
        deviceRepMap = ConfigRepository.get().getRepository();
        Vector devices = new Vector(deviceRepMap.keySet());
        Collections.sort(devices);
        // The placeholder is inserted after sorting so it stays at index 0, which the device
        // listener ignores.
        devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
        jcSelectDevice.setModel(new DefaultComboBoxModel(devices));
        jcSelectDevice.setSelectedIndex(0);
    }
    
    private void makeDevice() {
        String deviceName = (String)jcSelectDevice.getSelectedItem();
        String swReleases = (String)jcSelectSwRelease.getSelectedItem();
        // The repository's result for this name and release pair is passed to setDeviceId without
        // any check.
        DeviceId deviceIdSelected = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swReleases);
        setDeviceId(deviceIdSelected);
    }
    
    @Override
    protected JPanel getActionPanel() {
        // Labels go in row 1 and the combos in the row added by appendRow, both in columns 2 and
        // 4; columns 1, 3 and 5 stay empty as spacing.
        FormLayout layout = new FormLayout("150px, 200px, 150px, 200px, 300px", "top:p");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        CellConstraints cc = new CellConstraints();
        JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LABEL"));
        JLabel jlSelectSwRelease = new JLabel(LRes.getString("ACT_CHOOSE_SWRELEASE.LABEL"));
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
}
