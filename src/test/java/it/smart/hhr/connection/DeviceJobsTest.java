package it.smart.hhr.connection;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that talk to a device, against the stand-in's three personalities. */
public class DeviceJobsTest {

	static DeviceStandIn d2, linear, museo;

	@BeforeClass
	public static void start() throws Exception {
		d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7");
		linear = new DeviceStandIn("linear", DeviceStandIn.MODEL_LINEAR, "/dev/ttyACM8");
		museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM9");
		ConnectionLine.getConnectionLines();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (DeviceStandIn d : new DeviceStandIn[] { d2, linear, museo }) {
			if (d != null) {
				d.close();
			}
		}
	}

	static DeviceId find(DeviceStandIn d) throws Exception {
		List found = Connection.searchDevice(d.line());
		assertEquals(1, found.size());
		return (DeviceId) found.get(0);
	}

	/** Opens the found device as JFrameMain#makeEditor does. */
	static DeviceManager open(DeviceStandIn d) throws Exception {
		DeviceId id = find(d);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		dm.readAllParam();
		DeviceManagerList.get().addDeviceManager(dm);
		return dm;
	}

	static void close(DeviceManager dm) {
		DeviceManagerList.get().removeDeviceManger(dm);
	}

	static Parameter p(DeviceManager dm, String name) {
		return dm.getConf().getParameterByName(name);
	}

	@Test
	public void searchAllLinesFindsEachPersonalityAndItsModel() throws Exception {
		List<String> lines = ConnectionLine.getConnectionLines();
		assertTrue(lines.toString(), lines.contains("RS232:/dev/ttyACM7:9600:N:8:1"));
		List<String> names = new ArrayList<String>();
		for (String line : lines) {
			for (Object o : Connection.searchDevice(line)) {
				DeviceId id = (DeviceId) o;
				assertNotNull(id.getName(), id.getXml());
				names.add(id.getName() + "@" + id.getPortName());
			}
		}
		assertTrue(names.toString(), names.contains("HR100 STD 1.0.0@/dev/ttyACM7"));
		assertTrue(names.toString(), names.contains("HR200 2.01@/dev/ttyACM8"));
		assertTrue(names.toString(), names.contains("MX300 STD 3.00@/dev/ttyACM9"));
		// a stand-in answers only at its own speed, so it is found once and not taken for USB-COM
		assertEquals(3, names.size());
		assertFalse(Connection.get(d2.line()).isUSBCOM());
	}

	@Test
	public void readChangeWriteAndReadBack2D() throws Exception {
		DeviceManager dm = open(d2);
		try {
			assertEquals("1", p(dm, "BeepVolume").getActualValue());
			p(dm, "BeepVolume").setActualValue("2");
			p(dm, "Prefix").setActualValue("024142");
			dm.writeAllParam();
			assertTrue(d2.state(), d2.state().contains("\"BV\": \"2\""));
			p(dm, "BeepVolume").setActualValue("0");
			dm.readAllParam();
			assertEquals("2", p(dm, "BeepVolume").getActualValue());
			assertEquals("024142", p(dm, "Prefix").getActualValue());
			dm.execMessage("RestoreDefault");
			dm.readAllParam();
			assertEquals("1", p(dm, "BeepVolume").getActualValue());
			assertTrue(d2.state().contains("\"BV\": \"1\""));
		} finally {
			close(dm);
		}
	}

	@Test
	public void linearMemoryMapReadWriteAndRestore() throws Exception {
		DeviceManager dm = open(linear);
		try {
			assertEquals("2", p(dm, "BeepVolume").getActualValue());
			assertEquals("0D", p(dm, "Terminator").getActualValue());
			assertFalse(p(dm, "Terminator").isValueToWrite());
			p(dm, "EnableCode39").setActualValue("1");
			p(dm, "ReadTimeout").setActualValue("045");
			dm.writeAllParam();
			dm.readAllParam();
			assertEquals("1", p(dm, "EnableCode39").getActualValue());
			assertEquals("045", p(dm, "ReadTimeout").getActualValue());
			assertEquals("2C", p(dm, "Separator").getActualValue());
			dm.execMessage("RestoreDefault");
			dm.readAllParam();
			assertEquals("020", p(dm, "ReadTimeout").getActualValue());
		} finally {
			close(dm);
		}
	}

	@Test
	public void museoServiceModeReadWriteAndRestore() throws Exception {
		DeviceManager dm = open(museo);
		try {
			assertTrue(dm.isServiceMode());
			assertTrue(museo.state().contains("\"speed\": 115200"));
			// the prefix's default ends with ETX, as the reader gives it; a written prefix keeps its ETX
			assertFalse(p(dm, "Prefix").isDeviceValueNotDefault());
			p(dm, "ReadTimeout").setActualValue("077");
			p(dm, "Prefix").setActualValue("AB\u0003");
			dm.writeAllParam();
			assertTrue(museo.state(), museo.state().contains("\"0102\": \"077\"") && museo.state().contains("\"0201\": \"AB\\u0003\""));
			p(dm, "ReadTimeout").setActualValue("001");
			dm.readAllParam();
			assertEquals("077", p(dm, "ReadTimeout").getActualValue());
			dm.execMessage("RestoreDefault");
			dm.readAllParam();
			assertEquals("050", p(dm, "ReadTimeout").getActualValue());
		} finally {
			close(dm);
		}
		assertTrue(museo.state().contains("\"service\": false"));
	}

	@Test
	public void rawCommandAndUnsolicitedScan() throws Exception {
		Connection c = Connection.get(d2.line());
		assertEquals("PID \"0x1234\"", c.sendReceive("$?$0"));
		final StringBuffer seen = new StringBuffer();
		RxTxLogEventListenerInterface listener = new RxTxLogEventListenerInterface() {
			public void log(byte[] b, int type) {
				seen.append(new String(b));
			}
		};
		c.addLogListener(listener);
		try {
			d2.scan("4006381333931");
			long end = System.currentTimeMillis() + 5000;
			while (seen.indexOf("4006381333931") < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertTrue(seen.toString(), seen.indexOf("4006381333931") >= 0);
		} finally {
			c.removeLogListener(listener);
			DeviceManagerList.get().closeConnection(c);
		}
	}
}
