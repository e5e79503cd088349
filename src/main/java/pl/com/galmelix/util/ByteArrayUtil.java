package pl.com.galmelix.util;

import java.util.Arrays;

/**
 * Helpers for byte arrays.
 */
public class ByteArrayUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteArrayUtil() {
	}

	/**
	 * Writes the bytes as hexadecimal digits, two upper-case digits a byte, with no separator.
	 */
	public static String toHexString(byte[] bytes) {
		// Null gives null, not an exception.
		if (bytes == null)
			return null;

		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits the shift brings in: byte -1 gives "FF", not an index
			// of -1.
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Compares two arrays byte by byte; two null arrays are equal.
	 */
	public static boolean equals(byte[] first, byte[] second) {
		return Arrays.equals(first, second);
	}
}
