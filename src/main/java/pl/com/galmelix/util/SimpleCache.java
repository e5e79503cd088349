package pl.com.galmelix.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache that keeps at most a given number of entries, each for a given time.
 * When full, the entry used least recently makes room for a new one.
 */
public class SimpleCache {

	private final int maxSize;

	private final long timeToLive;

	private final LinkedHashMap<String, Entry> entries;

	/**
	 * @param maxSize the largest number of entries kept
	 * @param timeToLive how long an entry stays valid, in milliseconds (0 or less: for ever)
	 */
	public SimpleCache(int maxSize, long timeToLive) {
		this.maxSize = maxSize;
		this.timeToLive = timeToLive;
		// Access order: get moves its entry to the end, so the eldest entry is the one used least
		// recently. Because get changes the map, it needs the lock too.
		this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				// Runs after each put; with maxSize 0 or less no entry is kept.
				return size() > SimpleCache.this.maxSize;
			}
		};
	}

	/**
	 * @return the value kept under the key, or null when there is none or it has expired
	 */
	public synchronized Object get(String key) {
		Entry entry = entries.get(key);
		if (entry == null)
			return null;

		if (isExpired(entry, System.currentTimeMillis())) {
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	public synchronized void put(String key, Object value) {
		if (value == null) {
			entries.remove(key);
			return;
		}
		removeExpired();
		entries.put(key, new Entry(value, System.currentTimeMillis()));
	}

	private void removeExpired() {
		long now = System.currentTimeMillis();
		for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
			if (isExpired(it.next(), now))
				it.remove();
		}
	}

	private boolean isExpired(Entry entry, long now) {
		// With timeToLive 1000, an entry made at t is still returned at t+1000 and dropped at
		// t+1001.
		return timeToLive > 0 && now - entry.created > timeToLive;
	}

	private static class Entry {
		final Object value;

		final long created;

		Entry(Object value, long created) {
			this.value = value;
			this.created = created;
		}
	}
}
