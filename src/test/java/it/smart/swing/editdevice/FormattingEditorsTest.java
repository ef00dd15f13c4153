package it.smart.swing.editdevice;

import static org.junit.Assert.*;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.Page;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.Gui;
import it.smart.swing.component.JmListOrder;
import it.smart.swing.editdevice.editorvs.DriverLicenseUsaDialogEditor;
import it.smart.swing.editdevice.editorvs.JEditorADV;
import it.smart.swing.editdevice.editorvs.JEditorADVMuseo;
import it.smart.swing.editdevice.editorvs.JEditorDriverLicense;
import it.smart.swing.editdevice.editorvs.JEditorDriverLicenseMuseo;
import it.smart.swing.editdevice.editorvs.JEditorStringETX;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Advanced formatting and driver licence parameters, through the editors of their pages, on both families. */
public class FormattingEditorsTest {

	static DeviceStandIn d2, museo;
	static DeviceManager dm2, dmMuseo;

	@BeforeClass
	public static void start() throws Exception {
		d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7");
		museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		ConnectionLine.getConnectionLines();
		dm2 = open(d2);
		dmMuseo = open(museo);
	}

	@AfterClass
	public static void stop() throws Exception {
		d2.close();
		museo.close();
	}

	static DeviceManager open(DeviceStandIn d) throws Exception {
		DeviceId id = (DeviceId) Connection.searchDevice(d.line()).get(0);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		dm.readAllParam();
		return dm;
	}

	static Page pageNamed(DeviceManager dm, String name) {
		for (Object o : dm.getConf().rootPage.pages) {
			if (((Page) o).getName().equals(name)) {
				return (Page) o;
			}
		}
		return null;
	}

	/** The page's panel, as the editor builds it. */
	static JPage page(DeviceManager dm, String name) {
		return new JPage(pageNamed(dm, name), dm);
	}

	static SimpleParameter param(Object editor) {
		return ((EditorInterface) editor).getParam();
	}

	static void setValue(final JFormattedTextField field, final Object value) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setValue(value);
			}
		});
	}

	@Test(timeout = 120000)
	public void advancedFormatting() throws Exception {
		JEditorADV adv = Gui.find(page(dm2, "Formatting"), JEditorADV.class, null);
		final JFormattedTextField length = Gui.find(adv.codeLenthE, JFormattedTextField.class, null);
		setValue(length, new Integer(12));
		param(adv.codeTypeE).setActualValue("1");
		// a length over 99 is refused with a message, and the value stays
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				length.setValue(new Integer(120));
			}
		});
		Gui.pressInDialog("OK", 20000);
		assertEquals("12", param(length).getActualValue());
		dm2.writeAllParam();
		assertTrue(d2.state(), d2.state().contains("\"AF\": \"1120000"));
		param(length).setActualValue("05");
		dm2.readAllParam();
		assertEquals("12", param(length).getActualValue());
		assertTrue(adv.getParam().isDeviceValueNotDefault());

		JEditorADVMuseo advMuseo = Gui.find(page(dmMuseo, "Formatting"), JEditorADVMuseo.class, null);
		param(advMuseo.codeLenthE).setActualValue("0012");
		param(advMuseo.codeTypeE).setActualValue("01");
		dmMuseo.writeAllParam();
		String state = museo.state();
		assertTrue(state, state.contains("\"T1ML\": \"0012\"") && state.contains("\"T1MT\": \"01\""));
		param(advMuseo.codeLenthE).setActualValue("0005");
		dmMuseo.readAllParam();
		assertEquals("0012", param(advMuseo.codeLenthE).getActualValue());
		assertTrue(advMuseo.getParam().isDeviceValueNotDefault());
	}

	@Test(timeout = 120000)
	public void driverLicence() throws Exception {
		JEditorDriverLicense dl = Gui.find(page(dm2, "DriverLicense"), JEditorDriverLicense.class, null);
		// the date of birth added after the two fields the model gives
		Gui.click(Gui.find(dl, JButton.class, null));
		DriverLicenseUsaDialogEditor dialog = Gui.showing(DriverLicenseUsaDialogEditor.class, 20000);
		java.lang.reflect.Field f = DriverLicenseUsaDialogEditor.class.getDeclaredField("jListFromTop");
		f.setAccessible(true);
		final JList fields = (JList) f.get(dialog);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < fields.getModel().getSize(); i++) {
					if (fields.getModel().getElementAt(i).toString().equals("Date of birth")) {
						fields.setSelectedIndex(i);
					}
				}
			}
		});
		Gui.click(Gui.button(dialog, ">"));
		Gui.click(Gui.button(dialog, "OK"));
		Gui.await("the edited licence", 20000, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return dm2.getConf().getParameterByName("DriverLicense").getActualValue().contains("DLB0303");
			}
		});
		dm2.writeAllParam();
		assertTrue(d2.state(), d2.state().contains("\"DLB03\": \"03\""));
		dl.getParam().setActualValue(dl.getParam().getDefaultValue());
		dm2.readAllParam();
		assertEquals("Last name , First name Date of birth", dl.getParam().getActualViewValue().getView());
		// the last name taken out again through "<"
		Gui.click(Gui.find(dl, JButton.class, null));
		dialog = Gui.showing(DriverLicenseUsaDialogEditor.class, 20000);
		f = DriverLicenseUsaDialogEditor.class.getDeclaredField("jmListOrder");
		f.setAccessible(true);
		final JList chosen = ((JmListOrder) f.get(dialog)).getJList();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chosen.setSelectedIndex(0);
			}
		});
		Gui.click(Gui.button(dialog, "<"));
		Gui.click(Gui.button(dialog, "OK"));
		Gui.await("the shortened licence", 20000, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return dm2.getConf().getParameterByName("DriverLicense").getActualViewValue().getView().startsWith(",");
			}
		});
		dm2.writeAllParam();
		assertTrue(d2.state(), d2.state().contains("\"DLX01\": \"012C\", \"DLB01\": \"02\"") && d2.state().contains("\"DLB02\": \"03\""));

		JEditorDriverLicenseMuseo dlMuseo = Gui.find(page(dmMuseo, "DriverLicense"), JEditorDriverLicenseMuseo.class, null);
		dlMuseo.getParam().setActualValue("0203012D021100000000");
		dmMuseo.writeAllParam();
		assertTrue(museo.state(), museo.state().contains("\"0301\": \"0203012D021100000000\""));
		dlMuseo.getParam().setActualValue(dlMuseo.getParam().getDefaultValue());
		dmMuseo.readAllParam();
		assertEquals("Date of birth - Licence number", dlMuseo.getParam().getActualViewValue().getView());
	}
	/** Types " A B" after the museo prefix, takes the B back and types C, as a developer does. */
	@Test(timeout = 120000)
	public void prefixEditorKeepsTheSpacesBeingTyped() throws Exception {
		ApplicationStatus.setIsDeveloper(true);
		try {
			final JEditorStringETX prefix = Gui.find(page(dmMuseo, "General"), JEditorStringETX.class, null);
			final JTextPane pane = Gui.find(prefix, JTextPane.class, null);
			final String before = param(prefix).getActualValue().replace("\u0003", "");
			for (final String step : new String[] { " A B", "", "C" }) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						try {
							int end = pane.getDocument().getLength();
							if (step.length() == 0) {
								pane.getDocument().remove(end - 1, 1);
							} else {
								pane.getDocument().insertString(end, step, null);
							}
						} catch (Exception x) {
							throw new RuntimeException(x);
						}
					}
				});
				// the editor puts the parameter's value back into the view later on the event thread
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			}
			assertEquals(before + " A C\u0003", param(prefix).getActualValue());
		} finally {
			ApplicationStatus.setIsDeveloper(false);
		}
	}
}
