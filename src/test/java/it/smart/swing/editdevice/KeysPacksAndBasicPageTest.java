/*
 * Opens one 2D-model device on /dev/ttyACM7 and reads its whole configuration into a DeviceManager
 * shared by all the tests, using FormattingEditorsTest.open. Each test sets parameters through the
 * pages' editors or directly, writes them, checks the device's state text, then spoils a local
 * value and reads it back. The test order is not fixed, so each test first sets the values it
 * later checks.
 */
package it.smart.swing.editdevice;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.Page;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.Gui;
import it.smart.swing.editdevice.editorvs.JEditorScanCode;
import it.smart.swing.util.AppPreference;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scan code editor, a pack and a multi parameter with the message that restores their group, and the basic page. */
public class KeysPacksAndBasicPageTest {

	/**
	 * Device and manager are opened once in start; only the device is closed in stop.
	 */
	static DeviceStandIn d2;
	static DeviceManager dm;

	@BeforeClass
	public static void start() throws Exception {
		d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7");
		// The connection lines are listed before the device search in open, as
		// FormattingEditorsTest.start also does.
		ConnectionLine.getConnectionLines();
		dm = FormattingEditorsTest.open(d2);
	}

	@AfterClass
	public static void stop() throws Exception {
		d2.close();
	}

	static Parameter p(String name) {
		return dm.getConf().getParameterByName(name);
	}

	/**
	 * Collects matches depth-first in component order, without looking inside a component that
	 * already matches.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				found.add(type.cast(x));
			} else if (x instanceof Container) {
				found.addAll(all((Container) x, type));
			}
		}
		return found;
	}

	/**
	 * Selects the item whose text begins with the character followed by " [", e.g. "@ ["; the last
	 * match wins, and with no match the selection is left as it was.
	 */
	static void choose(final JEditorScanCode editor, final String character) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < editor.getItemCount(); i++) {
					if (editor.getItemAt(i).toString().startsWith(character + " [")) {
						editor.setSelectedIndex(i);
					}
				}
			}
		});
	}

	@Test(timeout = 120000)
	public void scanCodeEditorSetsTheKeysOfTwoCharacters() throws Exception {
		List<JEditorScanCode> keys = all(FormattingEditorsTest.page(dm, "Keyboard"), JEditorScanCode.class);
		// The Keyboard page must hold exactly two scan code editors, used in order for the first
		// and second key.
		assertEquals(2, keys.size());
		// "@" is shift and 2 on a USA keyboard, "B" shift and b
		choose(keys.get(0), "@");
		choose(keys.get(1), "B");
		assertEquals("1E_1", p("KeyForFirst").getActualValue());
		dm.writeAllParam();
		assertTrue(d2.state(), d2.state().contains("\"K1\": \"1E_1\", \"K2\": \"32_1\""));
		// The local value is spoiled to "1C", so readAllParam must bring back "1E_1" from the
		// device.
		p("KeyForFirst").setActualValue("1C");
		dm.readAllParam();
		assertEquals("1E_1", p("KeyForFirst").getActualValue());
		assertEquals("32_1", p("KeyForSecond").getActualValue());
	}

	@Test(timeout = 120000)
	public void packAndMultiWrittenAndTheirGroupRestored() throws Exception {
		p("KeyForFirst").setActualValue("24");
		p("Code128LengthMin").setActualValue("05");
		// The pack's command value joins a prefix, the min "05" and the max "99" into "C2L0599",
		// which is written as C2L "0599".
		assertEquals("C2L0599", p("Code128Lengths").getCmdValue());
		dm.writeAllParam();
		String state = d2.state();
		assertTrue(state, state.contains("\"K1\": \"24\"") && state.contains("\"C2L\": \"0599\""));
		// RestoreKeyMap resets the local values at once, to "1C" and "01"; the device takes its
		// defaults later, hence the wait below.
		dm.execMessage("RestoreKeyMap");
		assertEquals("1C", p("KeyForFirst").getActualValue());
		assertEquals("01", p("Code128LengthMin").getActualValue());
		// the message has no reply: the stand-in is asked until it has taken it
		Gui.await("the stand-in's defaults", 10000, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				String state = d2.state();
				return state.contains("\"K1\": \"1C\"") && state.contains("\"C2L\": \"0199\"");
			}
		});
	}

	@Test(timeout = 120000)
	public void pagesWriteAndReadTheirPackAndMulti() throws Exception {
		Page keyboard = FormattingEditorsTest.pageNamed(dm, "Keyboard");
		Page symbologies = FormattingEditorsTest.pageNamed(dm, "Symbologies");
		p("KeyForFirst").setActualValue("24");
		p("Code128LengthMin").setActualValue("05");
		p("Code128LengthMax").setActualValue("40");
		// Each page writes only its own parameters, so both pages are written to reach K1 and the
		// C2L pack (min "05", max "40" give "0540").
		dm.writePage(keyboard);
		dm.writePage(symbologies);
		String state = d2.state();
		assertTrue(state, state.contains("\"K1\": \"24\"") && state.contains("\"C2L\": \"0540\""));
		// The local values are spoiled, so the page reads below must restore "24" and "40".
		p("KeyForFirst").setActualValue("1C");
		p("Code128LengthMax").setActualValue("99");
		dm.readPage(keyboard);
		dm.readPage(symbologies);
		assertEquals("24", p("KeyForFirst").getActualValue());
		assertEquals("40", p("Code128LengthMax").getActualValue());
		String report = dm.getCfgReport();
		// The first and last index of the maximum's label must be equal, so a label listed twice
		// fails.
		assertEquals(report, report.indexOf("Code 128 lengths: maximum"), report.lastIndexOf("Code 128 lengths: maximum"));
	}

	@Test(timeout = 120000)
	public void basicSelectionEditsTheValuesOfTheExpertOne() throws Exception {
		// Expert mode "0" before building the editor makes tab 0 the basic selection and the one
		// shown.
		AppPreference.get().setProperty(AppPreference.EXPERT_MODE, "0");
		final JEditorDevice[] editor = new JEditorDevice[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = new JEditorDevice(dm);
			}
		});
		JTabbedPane selections = Gui.find(editor[0], JTabbedPane.class, null);
		assertEquals(LRes.getString("BASIC_SELECTION_LABEL"), selections.getTitleAt(0));
		final JPageSelection basic = (JPageSelection) selections.getComponentAt(0);
		final JPageSelection expert = (JPageSelection) selections.getComponentAt(1);
		assertSame(basic, selections.getSelectedComponent());
		JFormattedTextField basicTimeout = timeoutEditor(basic, (Page) dm.getConf().rootBasicPage.pages.get(0));
		FormattingEditorsTest.setValue(basicTimeout, new Integer(77));
		// The basic page's field edits the same ReadTimeout parameter: 77 is stored as "077", and
		// the expert General page's field shows 77.
		assertEquals("077", p("ReadTimeout").getActualValue());
		assertEquals(new Integer(77), timeoutEditor(expert, FormattingEditorsTest.pageNamed(dm, "General")).getValue());
	}

	/** Opens the page in the selection and returns its read timeout field. */
	static JFormattedTextField timeoutEditor(final JPageSelection selection, final Page page) throws Exception {
		// The page is selected on the event thread and waited for, so the tabbed editor's selected
		// component is the page's panel when it is searched.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				selection.getPageManager().setPageSelected(page);
			}
		});
		for (JFormattedTextField f : all((Container) selection.getJTabbedPaneEditor().getSelectedComponent(), JFormattedTextField.class)) {
			// Every JFormattedTextField found is treated as an EditorInterface, and the one bound
			// to ReadTimeout is returned; null when none is.
			if (((EditorInterface) f).getParam().getName().equals("ReadTimeout")) {
				return f;
			}
		}
		return null;
	}
}
