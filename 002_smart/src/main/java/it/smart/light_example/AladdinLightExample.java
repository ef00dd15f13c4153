package it.smart.light_example;

import it.smart.light.LightMain;

/**
 * Checks the device firmware against a DFW file and, only when the check reports an upgrade is
 * needed, flashes that same file.
 */
public class AladdinLightExample {
	public static void main(String[] args) {

		String dfwFile = "c:\\documents and settings\\user\\documenti\\aladdin\\dfw\\R96-9257.dfw";

		// The same dfwFile goes to both commands, so the file that was compared is the one that
		// gets flashed.
		String[] argCommandCompare = { "-compare", // Command
				"-version", "R96-9256", // old Firmware Version
				"-model", "Gryphon-D41xx", // Model to upgrade
				"-dfw", dfwFile }; // new Firmware

		int retComapre = LightMain.exec(argCommandCompare);
		
		// 3: the firmware needs an upgrade
		if (retComapre == 3) {
			System.out.println("================================");
			System.out.println("==== FIRMWARE TO UPGRADE =======");
			System.out.println("================================");

			String[] argCommandUpgrade = { "-firmwareupgrade", // Command
					"-waittime", "5000", // Wait Time reboot
					"-port", "COM9", // Port device connected
					"-dfw", dfwFile };// new Firmware
			
			// The upgrade reports success with -1, not 0.
			int retUpgrade = LightMain.exec(argCommandUpgrade);
			
			// -1: upgrade completed successfully
			if (retUpgrade == -1){
				System.out.println("======================");
				System.out.println("====UPGRADE OK =======");
				System.out.println("=======================");
			}
		}

	}
}
