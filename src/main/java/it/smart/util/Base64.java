package it.smart.util;

/**
 * Base64 text of binary data (files sent through the remote protocol).
 */
public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
