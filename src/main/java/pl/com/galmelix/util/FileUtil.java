package pl.com.galmelix.util;

import java.io.File;

/**
 * Helpers for files.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 *
	 * @return true when nothing is left at the path
	 */
	public static boolean delete(File file) {
		if (file == null || !file.exists())
			return true;

		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					delete(child);
			}
		}

		// A failed delete still succeeds when the path no longer exists, for example when it was
		// removed meanwhile.
		return file.delete() || !file.exists();
	}
}
