/*
 * Base panel for welcome screens that paints a background image and a corner logo behind its
 * children. It builds a fixed 800px-wide main panel stacking a title row, a device row and an
 * action panel supplied by the subclass. Buttons come from actions on the main frame held in jf,
 * so jf must be set before getMainPanel runs. getDeviceFoundPanel creates jbDevice and jbConfDx,
 * and setDeviceId later fills them from the selected device and enables or disables both together.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public abstract class JWelcomeAbstract extends JPanel {
	/**
	 * Loaded once per class. Either image may be null, in which case paint skips it.
	 */
	protected static Image backgroundImageLLogo = JUtil.getImage("welcome_datalogic.png");
	protected static Image backgroundImage = JUtil.getImage("welcome_background.jpg");
	
	protected JFrameMain jf = null;
	protected DeviceId deviceId;
	public JButton jbDevice;
	public JButton jbConfDx;
	public JPanel mainPanel;
	public JLabel jlTitle;
	
	public JWelcomeAbstract() {
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		setOpaque(false);				
	}
	
	/**
	 * The images are drawn before super.paint so that children cover them, which works because the
	 * panel is non-opaque. The background is shifted 624px left and centred over any width beyond
	 * 800: a width of 1000 gives x = 100 - 624 = -524, while 800 or less gives -624. The logo sits
	 * 105px from the right and 25px from the bottom, e.g. at (695, 575) on 800x600.
	 */
	@Override
	public final void paint(Graphics g) {
		int x = 0, y = 0;
		Dimension d = getSize();
		if (backgroundImage != null) {
			if (d.getWidth() > 800) {
				x = (d.width - 800) / 2;
			}
			x -= 624;
			g.drawImage(backgroundImage, x, y, null);
		}
		if (backgroundImageLLogo != null) {
			x = d.width - 105;
			y = d.height - 25;
			g.drawImage(backgroundImageLLogo, x, y, null);
		}
		super.paint(g);
	}
	
	/**
	 * A debug form is drawn on a FormDebugPanel, which paints the layout grid for checking cell
	 * sizes.
	 */
	protected DefaultFormBuilder getFormBuilder(FormLayout layout, boolean debugForm) {
		DefaultFormBuilder builder = null;
		if (debugForm)	builder = new DefaultFormBuilder(layout, new FormDebugPanel());
		else builder = new DefaultFormBuilder(layout);
		return builder;
	}
	
	/**
	 * Uses one centred 800px column in which each appended panel takes its own row, stacking
	 * title, device and actions. The result is also kept in mainPanel.
	 */
	protected JPanel getMainPanel(boolean withHome, String title) {
		JPanel titlePanel = getTitlePanel(title);
		JPanel devicePanel = getDeviceFoundPanel(withHome);
		JPanel actionPanel = getActionPanel();
		FormLayout layout = new FormLayout(
                "c:800px", 
                "top:p"
                );
		DefaultFormBuilder builder = getFormBuilder(layout, false);
		builder.append(titlePanel);
		builder.append(devicePanel);
		builder.append(actionPanel);
		JPanel panel = builder.getPanel();
		setLF(panel);
		mainPanel = panel;
		return panel;
	}

	/**
	 * The size is fixed to match the 800px column, independent of content.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(800, 600);
	}

	protected JPanel getTitlePanel(String title) {
		CellConstraints cc = new CellConstraints();
		
		FormLayout layout = null;
		// HP builds centre the title in a single column. Other builds leave a 302px blank column
		// and place the title left-aligned in the 495px second column. Both use a bottom-aligned
		// 108px row.
		if (ARes.isHP()) {
			 layout = new FormLayout(
	                "c:p", 
	                "bottom:108px");
		}
		else {
			 layout = new FormLayout(
	                "302px,left:495px", 
	                "bottom:108px");
		}
		DefaultFormBuilder builder = getFormBuilder(layout, false);

		
		jlTitle = new JLabel(title);
		setLF(jlTitle);
		jlTitle.setFont(AppPreference.fontTitle);
		jlTitle.setForeground(AppPreference.colorTitle);
		
		if (ARes.isHP()) builder.add(jlTitle);
		else builder.add(jlTitle, cc.xy(2, 1));
		
		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;
	}

	/**
	 * Binds the action's key stroke in the WHEN_IN_FOCUSED_WINDOW map under the action name, so
	 * the shortcut works anywhere in the window. Without a key stroke only clicking triggers the
	 * action.
	 */
	protected JButton getJButtonConfigure() {
		JButton jb = getJButtonV(jf.ACT_CONFIGURE_DEVICE);
		
		KeyStroke ks = jf.ACT_CONFIGURE_DEVICE.getKeyStroke();
		if (ks != null) {
			InputMap imap = jb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap amap = jb.getActionMap();
			imap.put(ks, jf.ACT_CONFIGURE_DEVICE.getValue(Action.NAME));
			amap.put(jf.ACT_CONFIGURE_DEVICE.getValue(Action.NAME), jf.ACT_CONFIGURE_DEVICE);
		}
		setLFUp(jb);
		return jb;
	}
	
	protected JButton getJButtonConfigureDX() {
		return getJButtonV(jf.ACT_CONFIGURE_DEVICE_DX);
	}

	protected JPanel getDeviceFoundPanel(boolean withHome) {
		// The home and DX buttons take the 150px side columns and the device button the 240px
		// centre column. All sit in the 200px second row below a 35px spacer row.
		FormLayout layout = new FormLayout(
				"150px , 10px, 240px, 10px, 150px", 
				"35px,top:200px"
				);
		DefaultFormBuilder builder = getFormBuilder(layout, false);
		CellConstraints cc = new CellConstraints();
		jbDevice = getJButtonConfigure();
		// On a language change the current selection is re-applied, so the button text is rebuilt
		// from the new resource strings.
		AppPreference.get().addPropertyChangeListener(AppPreference.LANG_CHANGE, 
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
				}
		});
		// Both configure buttons start disabled until setDeviceId receives a device.
		jbDevice.setEnabled(false);
		JButton goHome = getJButtonV(jf.ACT_GOHOME);
		jbConfDx = getJButtonConfigureDX();
		jbConfDx.setEnabled(false);
		JPanel jbb = new JPanel();
		jbb.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 20));
		jbb.add(jbDevice);
		setLF(jbb);
		// Without home, the home and DX buttons are still built but are not placed in the panel.
		if (withHome) {
			builder.add(goHome, cc.xy(1, 2));
			builder.add(jbConfDx, cc.xy(5, 2));
		}
		builder.add(jbb, cc.xy(3, 2));
		JPanel panel = builder.getPanel();
		setLF(panel);
		// This runs after the setLF inside getJButtonV, so the up colour overrides the default
		// text colour.
		setLFUp(jbDevice);
		setLFUp(jbConfDx);
		setLFUp(goHome);
		return panel;
	}

	protected abstract JPanel getActionPanel();

	protected void setLFUp(JComponent component) {
		component.setForeground(AppPreference.colorTextUp);
	}
	
	protected void setLF(JComponent component) {
		component.setForeground(AppPreference.colorText);
		component.setBackground(AppPreference.colorBackground);
		component.setFont(AppPreference.fontText);
		component.setOpaque(false);
	}

	/**
	 * Places the text below the icon, with no filled background and a border shown only while the
	 * pointer is over the button.
	 */
	protected JButton getJButtonV(LResAction action) {
		final JButton jb = new JButton(action);
		jb.setHorizontalTextPosition(SwingConstants.CENTER);
		jb.setVerticalTextPosition(SwingConstants.BOTTOM);
		setLF(jb);
		jb.setContentAreaFilled(false);
		jb.setBorderPainted(false);
		
		jb.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		
		LResAction.setBigImage(jb);
		return jb;
	}
	
	/**
	 * Adds the same hover border as getJButtonV but keeps the default text position and content
	 * fill.
	 */
	protected JButton getJButtonH(LResAction action) {
		final JButton jb = new JButton(action);
		setLF(jb);
		jb.setBorderPainted(false);
		
		jb.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		
		LResAction.setBigImage(jb);
		return jb;
	}

	public DeviceId getDevice() {
		return deviceId;
	}

	/**
	 * Builds a two-line HTML label with the name first. The second line is "[OFFLINE]" for an
	 * offline device, or otherwise the detected-on label with the port name, e.g. "[<label>
	 * COM3]". A blank image falls back to nessun_device.png.
	 */
	public void setDeviceId(DeviceId _deviceId) {
		deviceId = _deviceId;
		if (deviceId != null) {
			String text = "";
			text += deviceId.getName();
			text += "<br>";
			String connectionLine = deviceId.getConnectionLine();
			if (connectionLine.equals("OFFLINE")) {
				text += "[" + connectionLine + "]";
			}
			else {
				text += "[" + LRes.getString("DETECTED_ON_LABEL") + " " + deviceId.getPortName() + "]";
			}
			jbDevice.setText("<html>"+text+"</html>");
			jbDevice.setToolTipText("<html>"+LRes.getString("CLICK_TO_CONFIGURE")+" "+text+"</html>");
			jbDevice.setEnabled(true);
			String image = deviceId.getImage();
			if (StringUtils.isBlank(image)) {
				image = "nessun_device.png";
			}
			jbDevice.setIcon(JUtil.getIcon(image));
		}
		else {
			// Non-breaking spaces keep two lines of height, so the button does not shrink when
			// there is no device.
			jbDevice.setText("<html>&nbsp;&nbsp; <br>&nbsp;&nbsp;</html>");
			jbDevice.setToolTipText(" ");
			jbDevice.setIcon(JUtil.getIcon("nessun_device.png"));
			jbDevice.setEnabled(false);
		}
		// Keeps the DX button enabled exactly when the device button is enabled.
		jbConfDx.setEnabled(jbDevice.isEnabled());
	}
		
}
