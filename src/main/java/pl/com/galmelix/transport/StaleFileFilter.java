/*
 * Accepts only directories whose names start with the decoded prefix, that are not the current
 * session directory, and that were last modified before the cutoff, so that TransportFileCache can
 * remove sessions left behind by earlier runs.
 */
package pl.com.galmelix.transport;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

final class StaleFileFilter implements FileFilter {
	
	private final static String prefix;
	
	final Date cutoff;

	StaleFileFilter(Date cutoff) {
		this.cutoff = cutoff;
	}

	@Override
	public boolean accept(File file) {
		Date lastModified = new Date(file.lastModified());
		boolean retVal = false;
		if (file.isDirectory()) {
			if (file.getName().startsWith(prefix)) {
				if (!file.getName().equalsIgnoreCase(TransportFileCache.getSessionDir().getName())) {
					if (lastModified.before(cutoff))
						retVal = true;
				}
			}
		}
		return retVal;
	}
	
	static {
		char[] chars = "".toCharArray();
		int[] mask = {30, 67, 66, 20, 71, 84, 58};
		int idx = 0;
		while (idx < chars.length) {
			chars[idx] = (char) (chars[idx] ^ (7 ^ mask[idx % 7]));
			idx++;
		}
		prefix = new String(chars).intern();
	}
}
