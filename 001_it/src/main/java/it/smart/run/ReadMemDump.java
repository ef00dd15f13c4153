/*
 * Command-line check of a device memory dump. It loads the dump and an XML configuration into a
 * DeviceLinearMemoryMap and verifies the checksum. It then prints every value, sorted by name and
 * then by code, followed by the elapsed time.
 */
package it.smart.run;

import it.smart.hhr.device.DeviceLinearMemoryMap;

import java.util.TreeSet;

public class ReadMemDump {

	public static void main(String[] args) throws Exception{
		long startTime = System.currentTimeMillis();
		DeviceLinearMemoryMap test = new DeviceLinearMemoryMap();
		if (args.length != 2) {
			System.out.println("Usare due argomenti:");
			System.out.println("[file xml] [dump txt]");
			System.exit(-1);
		}
		// The dump, the second argument, is read before the configuration, the first argument. A
		// configuration failure is only printed, and the dump is still reported.
		test.readDump(args[1]);
		try {
			test.readConf(args[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("\n\n--------------------------------\nDevice Info:\n"+test.deviceInfos);
		try {
			// testChecksum returns -1 when the checksum matches; any other value is the checksum
			// read from the dump.
			if (test.testChecksum() != -1) {
				System.out.println("Checksum Errato [letto:" + test.testChecksum() + " calcolato:" + test.checksum + "]");
			} else {
				System.out.println("Checksum corretto ["+test.checksum+"]\n");
			}
			System.out.println("------- by NAME --------");
			for (Object name :new TreeSet(test.getNameMap().keySet())){
				System.out.println(name + ":"
						+ test.getValueByName(name.toString()));
			}
			System.out.println("------- by CODE --------");
			for (Object code :new TreeSet (test.getCodeMap().keySet())){
				System.out.println(code + ":"
						+ test.getValueByCode(code.toString()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("["+(System.currentTimeMillis()-startTime)+"ms]");
	}

}
