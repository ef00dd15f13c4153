package it.smart.hhr.connection;

import static org.junit.Assert.*;

import it.smart.hhr.device.DeviceId;

import org.junit.Test;

/** The identification rules and the connection-line parsing that the search rests on. */
public class IdentificationTest {

	@Test
	public void identificationValidity() {
		assertFalse(Connection.isIdentifierValid(null));
		// Well-formed XML is still rejected when it is this short.
		assertFalse("too short", Connection.isIdentifierValid("<device a=\"\"/>"));
		assertTrue(Connection.isIdentifierValid("<device family=\"HR\" name=\"HR100\" model=\"STD\" sw_release=\"1.0.0\"/>"));
		assertTrue(Connection.isIdentifierValid("HR200 Rel 2.01 2011-05-03"));
		// A plain-text identifier needs the "Rel" marker before its release.
		assertFalse("no release marker", Connection.isIdentifierValid("HR200 version 2.01 2011"));
	}

	@Test
	public void identificationForms() {
		DeviceId d2 = new DeviceId("<device family=\"HR\" name=\"HR100\" model=\"STD\" sw_release=\"1.0.0\"/>", false);
		assertEquals("HR100 STD", d2.getModel());
		assertEquals("1.0.0", d2.getSwRelease());
		assertFalse(d2.isLinear());
		DeviceId linear = new DeviceId("HR200 Rel 2.01 2011-05-03", false);
		assertEquals("HR200", linear.getModel());
		assertEquals("2.01", linear.getSwRelease());
		assertTrue(linear.isLinear());
		// The release is found with or without a space after "Rel".
		assertEquals("2.01", new DeviceId("HR200 Rel2.01 2011-05-03", false).getSwRelease());
		assertFalse(linear.isCradle());
		// A "C-" or "OM-" prefix marks a cradle.
		assertTrue(new DeviceId("C-HR200 Rel 1.00 2011-05-03", false).isCradle());
		assertTrue(new DeviceId("OM-HR200 Rel 1.00 2011-05-03", false).isCradle());
	}

	@Test
	public void connectionLineParsing() {
		assertEquals("/dev/ttyACM7", ConnectionLine.getPortName("RS232:/dev/ttyACM7:9600:N:8:1"));
		assertEquals("OFFLINE", ConnectionLine.getPortName("OFFLINE"));
		assertEquals("USB BULK", ConnectionLine.getPortName("USB BULK"));
		assertEquals("9600", ConnectionLine.getSpeed("RS232:COM1:9600:E:7:2"));
		// Whatever speed, parity and bits it is given, the museo service line is 115200 N 8 1.
		assertEquals("RS232:COM1:115200:N:8:1", ConnectionLine.setMuseoService("RS232:COM1:9600:E:7:2"));
		// A missing field gives an empty string, not an exception.
		assertEquals("", ConnectionLine.getParameter("RS232:COM1", ConnectionLine.PARITY));
		// Called before changeSpeed, which here flips between 9600 and 115200.
		ConnectionLine.readParamList();
		assertEquals("RS232:COM1:115200:N:8:1", ConnectionLine.changeSpeed("RS232:COM1:9600:N:8:1"));
		assertEquals("RS232:COM1:9600:N:8:1", ConnectionLine.changeSpeed("RS232:COM1:115200:N:8:1"));
	}
}
