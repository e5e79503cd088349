/*
 * Static helpers for elapsed-time text and quiet sleeping, plus the process-wide debug flag that
 * other classes read; isProduction is simply the negation of that flag.
 */
package pl.com.galmelix.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

public class Timing {
	
	/**
	 * The milliseconds between start and now are divided by 1000 as a float, so 1500 ms is passed
	 * to the format as 1.5.
	 */
	public static String formatElapsed(Instant start) {
		long elapsed = Duration.between(start, Instant.now()).toMillis();
		return String.format(timeFormat, (float) elapsed / 1000);
	}
	
	/**
	 * Restores the interrupt flag instead of throwing, so callers can still detect the
	 * interruption.
	 */
	public static void sleepQuietly(long millis) {
		try {
			TimeUnit.MILLISECONDS.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	public static void setDebugMode(boolean value) {
		debugMode = value;
	}
	
	public static boolean getDebugMode() {
		return debugMode;
	}
	
	private static boolean debugMode;

	public static boolean isProduction() {
		boolean debugMode = Timing.getDebugMode();
		boolean result = false;
		if (!debugMode) {
			result = true;
		}

		return result;
	}
	static {
		setDebugMode(true);
	}
	private final static String timeFormat;
	
	static {
		String result = "";
		char[] c = result.toCharArray();
		int k = 0;
		int mask;
		while (k < c.length) {
			switch (k % 7) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 88;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 111;
					break;
				case 4:
					mask = 19;
					break;
				case 5:
					mask = 97;
					break;
				default:
					mask = 50;
			}
			// Each char is XORed with 34 combined with a mask chosen by position modulo 7.
			c[k] = (char) (c[k] ^ (34 ^ mask));
			k++;
		}
		timeFormat = (new String(c)).intern();
	}
}
