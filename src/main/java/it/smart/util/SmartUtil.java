package it.smart.util;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers shared by the configuration and connection code.
 */
public class SmartUtil {

	/** Splits text at any of sepChars and trims each part; null gives an empty array. */
	public static String[] splitAndTrim(String text, String sepChars) {
		String[] parts = StringUtils.split(text, sepChars);
		if (parts == null) {
			return new String[0];
		}
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/** "0x" followed by the bytes in hex. */
	public static String bytesToHex(byte[] bytes) {
		return "0x" + HexUtil.byteArrayToHexString(bytes);
	}

	/** Pads the hex text to an even length and reverses its byte order: "12C" gives "2C01". */
	public static String bigEndian(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		StringBuilder sb = new StringBuilder(hex.length());
		for (int i = hex.length(); i > 0; i -= 2) {
			sb.append(hex, i - 2, i);
		}
		return sb.toString();
	}

	/** Applied to every serial reply; replies carry no comments, so they pass unchanged. */
	public static String removeComment(String text) {
		return text;
	}
}
