/*
 * Models a reference to a file or URL as a type code plus a File, written out by toString and read
 * back by the String constructor or parse through parseRepresentation. All literal text comes from
 * the strings table, which the static block at the end fills at class load before any constructor
 * can run. That block also sets DEFAULT_NAME. New references without a caller-supplied file get a
 * path from createTempFile, which names the file with a random UUID in a directory taken from a
 * system property.
 */
package pl.com.galmelix.xml;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import pl.com.galmelix.util.ParameterValidator;
import pl.com.galmelix.util.StringUtil;

/**
 * Class representing file reference in XML file.
 */
public class FileReference {	
	/**
	 * File type.
	 */
	public static final int TYPE_FILE = 0;
	/**
	 * URL reference type.
	 */
	public static final int TYPE_URL = 1;
	/**
	 * Final but assigned only at the end of the table-building static block, since its value is a
	 * table entry.
	 */
	public static final String DEFAULT_NAME;
	/**
	 * -1 means no type; every constructor sets TYPE_FILE or TYPE_URL or throws.
	 */
	private int type = -1;
	private File file = null;
	
	
	/**
	 * Both arguments are checked before any field is written, so a failed check leaves no half-set
	 * object.
	 */
	public FileReference(int type, File file) {
		ParameterValidator.assertRange(strings[6], type, TYPE_FILE, TYPE_URL);
		ParameterValidator.assertNotNull(strings[11], file);
		this.type = type;
		this.file = file;
	}
	
	/**
	 * The path comes from newTempFile; constructing a File does not create anything on disk.
	 */
	public FileReference(int type) {
		ParameterValidator.assertRange(strings[1], type, TYPE_FILE, TYPE_URL);
		this.type = type;
		this.file = newTempFile();
	}

	public FileReference(String xmlTextRepresentation) {
		boolean enabled = XmlNodeBase.isEnabled();
		ParameterValidator.assertNotNull(strings[0], xmlTextRepresentation);
		try {
			// The original exception is not attached as a cause.
			parseRepresentation(xmlTextRepresentation);
		} catch (Throwable e) {
			// every parsing problem is reported as an invalid argument
			throw new IllegalArgumentException();
		}
		
		if (AbstractXmlNode.isReady() == 0) {
			XmlNodeBase.setEnabled(!enabled);
		}
	}
	
	public int getType() {
		return type;
	}
	
	public File getFile() {
		return file;
	}
	
	@Override
	public String toString() {
		String attr = null;
		// Any other value would leave attr null, but constructors keep type within the two cases.
		switch(type) {
			case TYPE_FILE:
				attr = strings[14];
				break;
			case TYPE_URL:
				attr = strings[13];
				break;
		}
		// toASCIIString percent-encodes non-ASCII characters in the file's URI.
		String path = file.toURI().toASCIIString().replace("", strings[7]);
		return strings[2] + attr + strings[10] + path + strings[19] + strings[8];
	}
	
	/**
	 * Every temp file for a new reference gets the same table prefix before its UUID.
	 */
	private static File newTempFile() {
		return FileReference.createTempFile(strings[5]);
	}
	
	/**
	 * Builds a file with a random name, optionally prefixed, in the directory given by a system property.
	 * 
	 * @param prefix Prefix of the file name.
	 * @return {@link File} instance.
	 */
	public static File createTempFile(String prefix) {
		// The second property is only a fallback; if both are empty a RuntimeException stops
		// creation.
		String directory = System.getProperty(strings[17]);
		if (StringUtil.isEmpty(directory)) {
			directory = System.getProperty(strings[20]);
			if (StringUtil.isEmpty(directory)) {
				throw new RuntimeException(strings[9]);
			}
		}
		if (!directory.endsWith("") && !directory.endsWith("")) {
			directory += File.separator;
		}
		// Example: directory /tmp/ and prefix x give /tmp/x followed by a 36-character UUID.
		if (StringUtil.isEmpty(prefix)) {
			return new File(directory + UUID.randomUUID().toString());
		} else {
			return new File(directory + prefix + UUID.randomUUID().toString());
		}
	}
	
	/**
	 * Walks the trimmed text with indexOf: a leading marker, the type value between two
	 * strings[19] separators, then URI text up to strings[3].
	 */
	private void parseRepresentation(String xmlTextRepresentation) {
		String ret = xmlTextRepresentation.trim();
		int start = 0;
		int end = 0;
		int ppos = 0;
		
		ppos = ret.indexOf(strings[16]);
		end = ret.indexOf(strings[19]);
		
		// the first marker has to be at the very beginning
		if (ppos != 0) {
			throw new IllegalArgumentException();
		}
		ppos = end;
		
		// A search result of -1 means the separator is missing.
		if (ppos > 0) {
			start = end + strings[19].length();
			end = ret.indexOf(strings[19], start);
			ppos = start;
		} else {
			throw new IllegalArgumentException();
		}
		
		// A missing second separator gives end -1, which fails ppos < end.
		if (ppos > 0 && ppos < end) {
			String attrValue = ret.substring(start, end);
			// Matching uses equals, so it is exact and case-sensitive.
			if (strings[15].equals(attrValue)) {
				type = TYPE_FILE;
			} else {
				if (strings[18].equals(attrValue)) {
					type = TYPE_URL;
				} else {
					throw new IllegalArgumentException();
				}
			}
			
			start = end + strings[19].length();
			ppos = start;
			
			if (ppos > 0) {
				end = ret.indexOf(strings[3], start);
				ppos = end;
			} else {
				throw new IllegalArgumentException();
			}
			
			if (ppos > 0) {
				String str = ret.substring(start, end);
				
				try {
					// File(URI) also throws IllegalArgumentException for any URI that is not an
					// absolute file URI, so URL-type text parses only with a file URI.
					file = new File(new URI(str));
				} catch (URISyntaxException e) {
					throw new IllegalArgumentException();
				}
			} else {
				throw new IllegalArgumentException();
			}
			 
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Attempts to parse given text as {@link FileReference} instace.
	 * 
	 * @param s Text representing {@link FileReference}.
	 * @return {@link FileReference} instance or <code>null</code> when parsing failed.
	 */
	public static FileReference parse(String s) {
		// The emptiness check runs outside the try, so that failure propagates instead of becoming
		// null.
		ParameterValidator.assertNotEmpty(strings[4], s);
		try {
			return new FileReference(s);
		} catch (Exception e) {
			return null;
		}
	}
	
	private static final String[] strings;
	// decodes the packed string table, first part with key 110, second part with key 126
	static {
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 8;
		int offset = -1;
		int key = 110;
		boolean secondPart = false;
		while (true) {
			offset++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask cycles with index modulo 7 and is XORed with the key; applying the same
				// XOR again restores the original character.
				switch (index % 7) {
					case 0:
						mask = 117;
						break;
					case 1:
						mask = 110;
						break;
					case 2:
						mask = 43;
						break;
					case 3:
						mask = 115;
						break;
					case 4:
						mask = 17;
						break;
					case 5:
						mask = 49;
						break;
					default:
						mask = 78;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Interning makes equal entries share one String instance.
			decoded[count++] = new String(chars).intern();
			offset += partLength;
			// The character after each chunk is the next chunk's length, which the offset++ at the
			// loop top then skips.
			if (offset < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			// When the first part runs out, the loop restarts once on the second part with its own
			// key and an initial length of 4.
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			partLength = 4;
			offset = -1;
			key = 126;
			secondPart = true;
		}
		strings = decoded;
		
		DEFAULT_NAME = strings[12];
	}
}
