package pl.com.galmelix.util.base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 encoding and decoding of strings and streams.
 * Decoding skips line breaks and any other character outside the Base64 alphabet.
 */
public class Base64Helper {

	/** Bytes read at a time; a multiple of 3, so only the last block is padded. */
	private static final int BLOCK = 3 * 4096;

	private Base64Helper() {
	}

	public static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64);
	}

	/**
	 * Decodes Base64 text read from the input and writes the bytes to the output.
	 * Neither stream is closed.
	 */
	public static void decode(InputStream in, OutputStream out) throws IOException {
		// The wrapper is not closed, as closing it would close the input.
		InputStream decoder = Base64.getMimeDecoder().wrap(in);
		byte[] buffer = new byte[BLOCK];
		int read;
		while ((read = decoder.read(buffer)) != -1)
			out.write(buffer, 0, read);
		out.flush();
	}

	/**
	 * Encodes the bytes read from the input as Base64 text on one line and writes it to the output.
	 * Neither stream is closed.
	 */
	public static void encode(InputStream in, OutputStream out) throws IOException {
		Base64.Encoder encoder = Base64.getEncoder();
		byte[] buffer = new byte[BLOCK];
		int read;
		// readNBytes fills the buffer except at the end of the input, so padding appears only in
		// the last write. 12288 bytes give 16384 characters.
		while ((read = in.readNBytes(buffer, 0, buffer.length)) > 0) {
			if (read == buffer.length)
				out.write(encoder.encode(buffer));
			else {
				// The copy keeps stale bytes from being encoded.
				byte[] last = new byte[read];
				System.arraycopy(buffer, 0, last, 0, read);
				out.write(encoder.encode(last));
			}
		}
		out.flush();
	}
}
