/*
 * Keeps a cache of files keyed by URI inside a session directory, which sits under a root
 * directory built from a system property. Loading the class decodes its strings, creates the map
 * and directory handles, and deletes stale session directories from earlier runs. setEnabled(true)
 * then creates a new, uniquely named session directory. Entries expire maxAgeMinutes after their
 * file was last modified, and hasValidEntry enforces this. Disabling the cache empties the map,
 * deletes the session files and removes the session directory.
 */
package pl.com.galmelix.transport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class TransportFileCache {

	//in minutes
	private static int maxAgeMinutes = 3;

	//cache entries hash map - key=uri, value=file handle
	private static HashMap<URI, File> fileMap;
	private static File rootDir;
	private static File sessionDir;

	private static boolean enabled = false;

	private static final String[] strings;

	public synchronized static boolean isEnabled () {
		return enabled;
	}

	public static void setEnabled (boolean enabled) {
		System.out.println(strings[4] + enabled);
		// Enabling creates the session directory before the flag is set. Disabling calls clearAll
		// while enabled is still true, because clearAll does nothing when the cache is disabled.
		if (enabled && !TransportFileCache.enabled) {
			createSessionDir();
			TransportFileCache.enabled = enabled;
			return;
		}
		if (!enabled && TransportFileCache.enabled) {
			clearAll();
			//delete cache subdir
			sessionDir.delete();
		}
		TransportFileCache.enabled = enabled;
	}

	public synchronized static void createSessionDir () {
		// A random UUID in the name keeps each session directory distinct, so StaleFileFilter can
		// exclude the current one by name.
		sessionDir = new File(rootDir, strings[2] + UUID.randomUUID().toString().replaceAll("", ""));
		sessionDir.mkdirs();
	}

	public static File createFileForUri (URI uri) {
		System.out.println(strings[3] + uri.toString());
		File outFile = null;
		try {
			String urlStr = uri.toString();
			String endpoint = urlStr.substring(urlStr.lastIndexOf("")+1);
			String name = URLEncoder.encode(endpoint, strings[5]);
			outFile = new File(sessionDir, name);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A later call with the same URI replaces the earlier mapping.
		fileMap.put (uri, outFile);
		return outFile;
	}

	private static boolean deleteFile(File file) {
		try {
			return file.delete();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	//removes entry from cache and deletes the file
	public static void removeEntry (URI uri) {
		if (fileMap.containsKey(uri)) {
			File file = fileMap.remove (uri);
			if (file.exists()) {
				deleteFile(file);
			}
		}
	}

	public static File getFile (URI uri) {
		return fileMap.get(uri);
	}

	//checks if file entry still exists
	//also cleans up invalid entries
	public static boolean hasValidEntry (URI uri) {
		if (fileMap.containsKey(uri)) {
			// Example: with maxAgeMinutes at 3 and the current time at minute 10, the cutoff is
			// minute 7. A file modified at minute 6 is removed, while one modified at minute 8
			// stays.
			Date cutoffDate = getCutoffDate ();

			boolean removeEntry = false;

			//check if entry's file actually exists
			File entryFile = fileMap.get(uri);
			if (entryFile.exists()) {
				//check if file is stale
				Date lastModified = new Date (entryFile.lastModified());
				if (lastModified.before(cutoffDate))
					removeEntry = true;
			} else
				//file is non existent
				removeEntry = true;

			if (removeEntry)
				removeEntry(uri);
			// Returns false once the entry has just been removed, so a caller knows it must fetch
			// the file again.
			return fileMap.containsKey(uri);
		}
		return false;
	}

	public synchronized static void clearAll () {
		if (enabled) {
			fileMap.clear();
			File[] files = sessionDir.listFiles();
			// listFiles returns null when the directory is missing or unreadable.
			if (files == null)
				return;
			for (File f: files) {
				deleteFile(f);
			}
		}
	}

	private static Date getCutoffDate () {
		//calculate cutoff point
		Calendar cutoffCal = Calendar.getInstance();
		cutoffCal.add(Calendar.MINUTE, -maxAgeMinutes);
		Date cutoffDate = cutoffCal.getTime();
		return cutoffDate;
	}

	private static void deleteOlderThan (File [] fileList, Date cutoffDate) {
		if (fileList != null) {
			for (File fileEntry : fileList) {
				Date lastModified = new Date(fileEntry.lastModified());
				// A null cutoff deletes every entry whatever its age.
				if(cutoffDate == null || lastModified.before(cutoffDate))
					deleteFile(fileEntry);
			}
		}
	}

	//clean up after terminated instances
	private static void cleanupStaleSessions () {
		Date cutoffDate = getCutoffDate ();
		// Old files are deleted inside each stale directory first, and then the directories
		// themselves. File.delete removes only empty directories, so a directory that still holds
		// newer files stays.
		File [] fileList = rootDir.listFiles(new StaleFileFilter(cutoffDate));
		if (fileList != null) {
			for (File dir: fileList) {
				File [] fileList2 = dir.listFiles();
				deleteOlderThan (fileList2, cutoffDate);
			}
			deleteOlderThan (fileList, null);
		}
	}

	static {
		String[] decoded = new String[7];
		int pos = decodeStrings("", 14, 83, decoded, 0);
		decodeStrings("", 5, 54, decoded, pos);
		strings = decoded;
		enabled = false;
		fileMap = new HashMap<URI, File>();
		// rootDir needs the decoded strings, so decoding runs first. cleanupStaleSessions runs
		// last because it uses rootDir and, through StaleFileFilter, sessionDir.
		rootDir = new File (System.getProperty(strings[6]), strings[0]);
		sessionDir = new File (rootDir, strings[1]);
		cleanupStaleSessions ();
	}

	static File getSessionDir () {
		return sessionDir;
	}

	//decodes the length-prefixed segments of data into out, starting at pos; returns the next free position
	private static int decodeStrings (String data, int firstLength, int key, String[] out, int pos) {
		// Uses the same segment scheme as ProxyConfigurator's decoder but a different mask, so
		// data encoded for one decoder does not work with the other.
		int[] mask = {60, 34, 15, 113, 67, 66, 49};
		int segLength = firstLength;
		int offset = 0;
		while (true) {
			if (data.isEmpty()) {
				return pos;
			}
			char[] chars = data.substring(offset, offset + segLength).toCharArray();
			int idx = 0;
			do {
				chars[idx] = (char) (chars[idx] ^ (key ^ mask[idx % 7]));
				idx++;
			} while (idx < chars.length);
			out[pos++] = new String(chars).intern();
			offset += segLength;
			if (offset >= data.length())
				return pos;
			segLength = data.charAt(offset);
			offset++;
		}
	}
}
