package pl.com.galmelix.logging.filter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import pl.com.galmelix.logging.LogMessage;

/**
 * The events whose records are published; all of them unless changed.
 */
public class FilterSettings {

	/**
	 * Synchronized wrapper: single calls are locked, but iterating must hold the set's own lock.
	 */
	public static final Set<LogMessage> messages = Collections.synchronizedSet(EnumSet.allOf(LogMessage.class));

	private FilterSettings() {
	}
}
