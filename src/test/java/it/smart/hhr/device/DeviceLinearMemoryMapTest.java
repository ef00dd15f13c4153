package it.smart.hhr.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.smart.hhr.configuration.ConfigRepository;

import org.junit.Test;

/** The linear model's memory map decoded through its pread and virtualPread rules. */
public class DeviceLinearMemoryMapTest {

	static DeviceLinearMemoryMap decode(String dump) throws Exception {
		DeviceLinearMemoryMap map = new DeviceLinearMemoryMap();
		// The dump is taken first, then the HR200 2.01 rules decode it.
		map.elabDump(dump);
		map.readConf(ConfigRepository.get().getDeviceByNameAndSwRelease("HR200", "2.01").getXml());
		return map;
	}

	@Test
	public void masksShiftsPaddingAndChars() throws Exception {
		// flags 0x0B: EAN-13 on, Code 39 on, volume 2; timeout 20; terminator CR; separator ','
		DeviceLinearMemoryMap map = decode("0B140D2C$-");
		assertEquals("1", map.getValueByCode("EA1"));
		assertEquals("1", map.getValueByCode("C39"));
		assertEquals("2", map.getValueByCode("BV"));
		// 0x14 is 20, padded to three digits as "020".
		assertEquals("020", map.getValueByCode("RT"));
		// Character values come back as hex pairs: CR is "0D", ',' is "2C".
		assertEquals("0D", map.getValueByCode("TE"));
		assertEquals("2C", map.getValueByCode("SP"));
	}

	@Test
	public void aVirtualPreadWhoseTestFailsLeavesItsParameterUnread() throws Exception {
		// Code 39 off: the separator is not read, and the rest of the map still decodes
		DeviceLinearMemoryMap map = decode("09140D2C");
		// An unread parameter is null, not an empty string.
		assertNull(map.getValueByCode("SP"));
		assertEquals("0", map.getValueByCode("C39"));
		assertEquals("0D", map.getValueByCode("TE"));
	}
}
