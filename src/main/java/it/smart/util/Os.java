package it.smart.util;

import java.util.Locale;

/**
 * Tells which operating system the program runs on.
 */
public class Os {

	/** True when each given value (null = any) is contained in the matching system property. */
	public static boolean isOs(String family, String name, String arch, String version) {
		return matches("os.name", family) && matches("os.name", name) && matches("os.arch", arch)
				&& matches("os.version", version);
	}

	public static boolean isArch(String arch) {
		return matches("os.arch", arch);
	}

	private static boolean matches(String property, String value) {
		return value == null
				|| System.getProperty(property, "").toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US));
	}
}
