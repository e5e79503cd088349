/*
 * Keeps an in-memory map from URI to Resource, so data registered from bytes, a stream or a file
 * can later be reopened by its URI. Each store method wraps its input in a Resource and puts it
 * under the URI that Resource reports, replacing any earlier entry for that URI. The open method
 * looks the URI up and asks the Resource for a stream. The single instance is created lazily in
 * getInstance, and both creation and lookup depend on the debug flag held in Timing. Message and
 * path texts come from a string table built once in the static initializer.
 */
package pl.com.galmelix.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galmelix.xml.AbstractXmlNode;

public class ResourceCache {

	/**
	 * Half of 20 MiB, which is 10,485,760 bytes; LARGE_LIMIT is 100 MiB, which is 104,857,600
	 * bytes.
	 */
	public static final long SMALL_LIMIT = 20L * 1024L * 1024L / 2L;
	public static final long LARGE_LIMIT = 100L * 1024L * 1024L;
	
	private static ResourceCache instance;

	/**
	 * A concurrent map lets stores and lookups from several threads run without extra locking; the
	 * keys are the URIs the stored resources report.
	 */
	private ConcurrentHashMap<URI, Resource> entries 
		= new ConcurrentHashMap<URI, Resource>();
	
	private ResourceCache() {
		super();
	}
	
	/**
	 * Synchronized so that two threads cannot both see no instance and create two caches. A new
	 * instance is made only while debug mode is on; otherwise the existing field value is returned
	 * as it is.
	 */
	public static synchronized ResourceCache getInstance() {
		if (!Timing.isProduction()) {
			if (null == instance) {
				instance = new ResourceCache();
			}
		}
		return instance;
	}
	
	private void put(Resource value) {
		entries.put(value.getUri(), value);
	}

	public void storeBytes(URI uri, byte[] data) throws IOException {
		put(new Resource(uri, data));
	}

	public void storeStream(URI uri, InputStream input) throws IOException {
		put(new Resource(uri, input));
	}

	public void storeFile(URI uri, File file) throws IOException {
		put(new Resource(uri, file));
	}

	/**
	 * With debug mode on, an unknown URI ends in a FileNotFoundException whose message includes
	 * that URI.
	 */
	public InputStream open(URI uri) throws FileNotFoundException {
		Resource value = entries.get(uri);
		boolean debugMode = Timing.getDebugMode();
		if (debugMode) {
			if (null == value) {
				throw new FileNotFoundException(
						strings[7] + uri.toString());
			}
		}

		return value.openStream();
	}
	
	/**
	 * Stores one resource from bytes and one from a file, then opens and closes one entry. It then
	 * prints a file URI resolved against relative references, the resulting path, and whether that
	 * path is absolute.
	 */
	public static void main(String[] args) throws IOException, URISyntaxException {
		ResourceCache cache = getInstance();
		
		String s1 = strings[3];
		cache.storeBytes(new File(strings[9]).toURI(), s1.getBytes());
		
		cache.storeFile(new File(strings[4]).toURI(),
				new File(strings[8]));
		
		InputStream stream = cache.open(new File(strings[5]).toURI());
		stream.close();
		
		boolean production = Timing.isProduction();
		
		URI uri = new File(strings[6]).toURI().resolve(strings[1]);
		System.out.println(uri);
		
		URI scheme = new URI(null, null, strings[0], strings[2], null);
		URI ida = uri.resolve(scheme);
		System.out.println(ida);
		
		System.out.println(ida.getPath());
		
		File file = new File(ida.getPath());
		System.out.println(file.isAbsolute());
		
		if (production) {
			int state = AbstractXmlNode.isReady() + 1;
			AbstractXmlNode.setState(state);
		}
	}

	private static final String[] strings;

	// Decodes the string table; each encoded segment is followed by the length of the next one
	static {
		// Has room for ten entries; count marks the next free slot.
		String[] values = new String[10];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 9;
		int key = 81;
		boolean lastChunk = false;
		int pos = 0;
		while (true) {
			if (data.isEmpty()) {
				break;
			}
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			int k = 0;
			int mask;
			do {
				switch (k % 7) {
					case 0:
						mask = 1;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 102;
						break;
					case 4:
						mask = 114;
						break;
					case 5:
						mask = 120;
						break;
					default:
						mask = 99;
				}
				// Each char is XORed with the key combined with a mask chosen by the char's
				// position modulo 7, so the mask pattern repeats every seven chars.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			values[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < length) {
				segmentLength = data.charAt(pos);
				pos++;
				continue;
			}
			if (lastChunk) {
				break;
			}
			// After the first data block ends, a second block is processed once, with its own
			// first segment length and key; lastChunk stops the loop after that block.
			data = "";
			length = data.length();
			segmentLength = '&';
			key = 22;
			pos = 0;
			lastChunk = true;
		}
		strings = values;
	}
}
