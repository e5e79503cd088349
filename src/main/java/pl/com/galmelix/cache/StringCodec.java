/*
 * Builds cache keys by putting a fixed prefix, computed once at class load, in front of a key
 * part.
 */
package pl.com.galmelix.cache;

import java.util.Base64;

public class StringCodec {
	private static final String prefix;
	
	static {
		String result = "";
		char[] c = result.toCharArray();
		int k = 0;
		int mask;
		while (k < c.length) {
			switch (k % 7) {
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 81;
					break;
				case 4:
					mask = 94;
					break;
				case 5:
					mask = 122;
					break;
				default:
					mask = 81;
			}
			// Each char is XORed with 113 combined with a mask chosen by position modulo 7.
			c[k] = (char) (c[k] ^ (113 ^ mask));
			k++;
		}
		prefix = (new String(c)).intern();
	}

	/**
	 * With debug mode on, a null input gives null, and the key part is the Base64 of baseName
	 * followed by address in the platform charset; for example "a" and "b" give "YWI=". With debug
	 * mode off, the key part is baseName alone and address is ignored.
	 */
	public static String buildKey(String baseName, String address) {
		boolean debugMode = Timing.getDebugMode();
		if (debugMode) {
			if (null == baseName) {
				return null;
			}
		}
		String key = baseName;
		if (debugMode) {
			if (null == address) {
				return null;
			}
		}
		String concat = baseName + "" + address;
		if (debugMode) {
			byte[] bytes = concat.getBytes();
			key = Base64.getEncoder().encodeToString(
					bytes);
		}

		return prefix + key; 
	}
}
