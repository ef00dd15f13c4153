package it.smart.util;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of files, as 32 lower-case hex digits.
 */
public class MD5Util {

	public static String MD5File(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(FileUtil.readByteFully(file));
			return HexUtil.byteArrayToHexString(digest).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
