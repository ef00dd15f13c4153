/*
 * Tests the configuration model of repository device models with no device connected. openOffline
 * looks a model and release up in the ConfigRepository singleton, builds a DeviceManager on its
 * XML, and reads the configuration and then all parameters. Each test starts from that manager and
 * reaches parameters by name through param, then checks rule effects, saved files, reloads, the
 * report and the comparison. tempFile gives every saved file a fresh temporary directory. The last
 * test changes the DeviceManagerList singleton and removes what it added.
 */
package it.smart.hhr.configuration;

import static org.junit.Assert.*;

import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;
import it.smart.swing.xmlcompare.ParameterCompare;
import it.smart.swing.xmlcompare.ParameterCompareList;
import it.smart.util.FileUtil;
import it.smart.util.SmartException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The configuration model without a device: the repository, an offline editor's DeviceManager, values,
 * rules, saving and loading, the report and the comparison.
 */
public class ConfigurationModelTest {

	/** A DeviceManager on a model of the repository, offline, built as JFrameMain#makeEditor does. */
	public static DeviceManager openOffline(String model, String release) throws Exception {
		// Lookup takes the model and release apart and returns null for an unknown release, so
		// this fails with the pair as its message.
		DeviceId deviceId = ConfigRepository.get().getDeviceByNameAndSwRelease(model, release);
		assertNotNull(model + " " + release, deviceId);
		DeviceManager dm = new DeviceManager(deviceId.getDevice(), deviceId.getXml());
		dm.readConfiguration();
		// Parameters then hold the model's defaults, such as BeepVolume 1 on HR100 STD 1.0.0,
		// which the tests rely on.
		dm.readAllParam();
		return dm;
	}

	static Parameter param(DeviceManager dm, String name) {
		return dm.getConf().getParameterByName(name);
	}

	static File tempFile(String name) throws Exception {
		// Each call makes a new directory with the prefix cfg, so two files of the same name never
		// collide; the file itself is not created.
		return new File(Files.createTempDirectory("cfg").toFile(), name);
	}

	@Test
	public void repositoryListsTheModelsAndFindsOneByNameAndRelease() throws Exception {
		List<String> names = new ArrayList<String>();
		for (DeviceId d : ConfigRepository.get().getRepositoryEntryList()) {
			names.add(d.getName());
		}
		// Repository names join model and release, as "HR200 2.01", while the lookup below takes
		// them as two arguments.
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("HR100 STD 1.0.0", "HR200 2.01", "MX300 STD 3.00")));
		DeviceId d = ConfigRepository.get().getDeviceByNameAndSwRelease("HR200", "2.01");
		assertTrue(d.getXml().endsWith("config_HR200_2.01.xml"));
		assertNull(ConfigRepository.get().getDeviceByNameAndSwRelease("HR200", "9.99"));
	}

	@Test
	public void eachFamilyBuildsItsDeviceOffline() throws Exception {
		DeviceManager d2 = openOffline("HR100 STD", "1.0.0");
		assertTrue(d2.isOffline());
		assertEquals("Device2D", d2.getDevice().getClass().getSimpleName());
		assertEquals("1", param(d2, "BeepVolume").getActualValue());
		assertEquals("DeviceLinear", openOffline("HR200", "2.01").getDevice().getClass().getSimpleName());
		DeviceManager museo = openOffline("MX300 STD", "3.00");
		assertTrue(museo.isMuseo());
		assertEquals("050", param(museo, "ReadTimeout").getActualValue());
	}

	@Test
	public void rulesEnableAndDisableTheirTargets() throws Exception {
		DeviceManager dm = openOffline("HR100 STD", "1.0.0");
		// equalTo + Enable
		param(dm, "EnableEAN13").setActualValue("0");
		assertFalse(param(dm, "Prefix").isEnableState());
		param(dm, "EnableEAN13").setActualValue("1");
		assertTrue(param(dm, "Prefix").isEnableState());
		// notEqualTo + Disable
		param(dm, "Interface").setActualValue("1");
		assertFalse(param(dm, "KeyboardDelay").isEnableState());
		param(dm, "Interface").setActualValue("2");
		assertTrue(param(dm, "KeyboardDelay").isEnableState());
		// multiEqualTo on a wildcard target
		param(dm, "EnableCode128").setActualValue("0");
		// One value of EnableCode128 disables both lengths through the wildcard target.
		assertFalse(param(dm, "Code128MinLength").isEnableState());
		assertFalse(param(dm, "Code128MaxLength").isEnableState());
		param(dm, "EnableCode128").setActualValue("1");
		assertTrue(param(dm, "Code128MaxLength").isEnableState());
		// equation
		param(dm, "BeepVolume").setActualValue("0");
		assertFalse(param(dm, "BeepTone").isEnableState());
		param(dm, "BeepVolume").setActualValue("2");
		assertTrue(param(dm, "BeepTone").isEnableState());
		// ruleSet SetValue
		param(dm, "ScanMode").setActualValue("1");
		// Here the rule sets a value rather than a state: ScanMode 1 forces ReadTimeout from its
		// default to 000.
		assertEquals("000", param(dm, "ReadTimeout").getActualValue());
	}

	@Test
	public void aRuleTestThatFailsOnTheDefaultsRefusesTheModel() throws Exception {
		String xml = FileUtil.readFully(ConfigRepository.get().getDeviceByNameAndSwRelease("HR100 STD", "1.0.0").getXml());
		File bad = tempFile("config_bad.xml");
		// Every "le" condition becomes "gt", so the ruleTest Code128MinLength gt Code128MaxLength
		// fails on the defaults, and elabConfig must throw a SmartException naming it.
		FileUtil.writeEntireFile(bad, xml.replace("condition=\"le\"", "condition=\"gt\""));
		try {
			ConfigurationFactory.elabConfig(bad.getAbsolutePath());
			fail("the ruleTest should refuse the defaults");
		} catch (SmartException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Code128MinLength gt Code128MaxLength"));
		}
	}

	@Test
	public void saveAndLoadXmlAndZip() throws Exception {
		DeviceManager dm = openOffline("HR100 STD", "1.0.0");
		param(dm, "BeepVolume").setActualValue("2");
		param(dm, "Gain").setActualValue("3F");

		File all = tempFile("all.xml");
		new ConfigurationRW(dm).saveAllActual(all.getAbsolutePath());
		File notDefault = tempFile("nd.xml");
		// Only values that differ from their defaults are written, here BeepVolume and Gain with
		// codes BV and GN.
		new ConfigurationRW(dm).saveNotDefaultActual(notDefault.getAbsolutePath());
		ConfigurationRW zipRw = new ConfigurationRW(dm);
		zipRw.setZip(true);
		File zipBase = tempFile("cfg.xml");
		zipRw.saveAllActual(zipBase.getAbsolutePath());
		// With zip on, the archive is written at the given path plus ".zip".
		File zip = new File(zipBase.getAbsolutePath() + ".zip");
		assertTrue(zip.isFile());

		assertTrue(FileUtil.readFully(all).contains("<value code=\"EA1\""));
		String nd = FileUtil.readFully(notDefault);
		// Only the text from the values section on is checked.
		nd = nd.substring(nd.indexOf("<values>"));
		assertTrue(nd.contains("code=\"GN\"") && nd.contains("code=\"BV\""));
		assertFalse(nd.contains("code=\"EA1\""));

		// Each of the three files is loaded into a fresh manager, which must end with BeepVolume 2
		// and Gain 3F.
		for (File f : new File[] { all, notDefault, zip }) {
			DeviceManager other = openOffline("HR100 STD", "1.0.0");
			assertTrue(new ConfigurationRW(other).load(f.getAbsolutePath()));
			assertEquals(f.getName(), "2", param(other, "BeepVolume").getActualValue());
			assertEquals(f.getName(), "3F", param(other, "Gain").getActualValue());
		}

		// a file of another model is refused
		DeviceManager linear = openOffline("HR200", "2.01");
		try {
			// Loading an HR100 file into an HR200 manager must throw; returning false without
			// throwing also fails the test.
			new ConfigurationRW(linear).load(all.getAbsolutePath());
			fail("a configuration of another model was loaded");
		} catch (SmartException e) {
			// refused
		}
	}

	@Test
	public void aSavedFileFindsItsModel() throws Exception {
		DeviceManager dm = openOffline("MX300 STD", "3.00");
		ConfigurationRW rw = new ConfigurationRW(dm);
		rw.setZip(true);
		File base = tempFile("config_museo.xml");
		rw.saveAllActual(base.getAbsolutePath());
		// The model is found from the saved archive itself; the id's read-write path keeps the
		// ".zip".
		DeviceId id = DeviceId.getDeviceIdByFile(new File(base.getAbsolutePath() + ".zip"));
		assertEquals("MX300 STD 3.00", id.getName());
		assertTrue(id.isMuseo());
		assertTrue(id.getXmlRW().endsWith(".zip"));
		File xml = tempFile("linear.xml");
		new ConfigurationRW(openOffline("HR200", "2.01")).saveAllActual(xml.getAbsolutePath());
		assertTrue(DeviceId.getDeviceIdByFile(xml).isLinear());
	}

	@Test
	public void restoreDefaultsLocallyAndReportTheNonDefaultValues() throws Exception {
		DeviceManager dm = openOffline("HR100 STD", "1.0.0");
		param(dm, "Gain").setActualValue("3F");
		// The report lists only non-default values, so Gain, set to 3F, is in it and BeepVolume,
		// left at its default, is not.
		String report = dm.getCfgReport();
		assertTrue(report, report.contains("General settings:"));
		assertTrue(report, report.contains("Gain"));
		assertFalse(report, report.contains("BeepVolume"));
		// Run on an offline manager, RestoreDefault puts Gain back to its default 10, and the
		// report drops it.
		dm.execMessage("RestoreDefault");
		assertEquals("10", param(dm, "Gain").getActualValue());
		assertFalse(dm.getCfgReport().contains("Gain"));
	}

	@Test
	public void compareTwoSavedConfigurations() throws Exception {
		DeviceManager dm = openOffline("HR100 STD", "1.0.0");
		File f1 = tempFile("one.xml");
		new ConfigurationRW(dm).saveAllActual(f1.getAbsolutePath());
		param(dm, "Terminator").setActualValue("0A");
		File f2 = tempFile("two.xml");
		new ConfigurationRW(dm).saveAllActual(f2.getAbsolutePath());

		// Each side is a Configuration built for the model found from its saved file, with no
		// DeviceManager.
		Configuration c1 = ConfigurationFactory.elabConfig(DeviceId.getDeviceIdByFile(f1).getXml());
		new ConfigurationRW(c1).load(c1.getXml());
		Configuration c2 = ConfigurationFactory.elabConfig(DeviceId.getDeviceIdByFile(f2).getXml());
		new ConfigurationRW(c2).load(c2.getXml());
		ParameterCompareList list = new ParameterCompareList(c1, c2);
		list.makeParameterCompareList();
		List<String> diff = new ArrayList<String>();
		// Both lists are walked by index, pairing entries at the same position; only Terminator,
		// set to 0A between the two saves, may differ.
		for (int i = 0; i < list.getPcList1().size(); i++) {
			ParameterCompare p1 = (ParameterCompare) list.getPcList1().get(i);
			ParameterCompare p2 = (ParameterCompare) list.getPcList2().get(i);
			if (p1.compareWith(p2) != ParameterCompare.EQUALS) {
				diff.add(p1.getName());
			}
		}
		assertEquals(1, diff.size());
		assertTrue(diff.get(0), diff.get(0).contains("Terminator"));
	}
	/** Closing an editor listed before the selected one leaves the selected one selected. */
	@Test
	public void closingAnotherEditorKeepsTheSelectedOne() throws Exception {
		DeviceManager first = openOffline("HR100 STD", "1.0.0");
		DeviceManager second = openOffline("HR200", "2.01");
		DeviceManagerList.get().addDeviceManager(first);
		DeviceManagerList.get().addDeviceManager(second);
		DeviceManagerList.get().removeDeviceManger(first);
		assertSame(second, DeviceManagerList.get().getDeviceManagerSelected());
		// Removing the second manager too leaves the singleton list as it was for other tests.
		DeviceManagerList.get().removeDeviceManger(second);
	}
}
