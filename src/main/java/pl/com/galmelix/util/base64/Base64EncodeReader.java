package pl.com.galmelix.util.base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A reader giving the Base64 text (one line, padded) of the bytes of an input stream.
 */
public class Base64EncodeReader extends Reader {

	/** Bytes encoded at a time; a multiple of 3, so only the last block is padded. */
	private static final int BLOCK = 3 * 1024;

	private final InputStream in;

	private final byte[] bytes = new byte[BLOCK];

	private char[] chars = new char[0];

	private int position = 0;

	private boolean endOfInput = false;

	public Base64EncodeReader(InputStream in) {
		this.in = in;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		if (length == 0)
			return 0;

		if (position >= chars.length && !fill())
			return -1;

		int count = Math.min(length, chars.length - position);
		System.arraycopy(chars, position, buffer, offset, count);
		position += count;
		return count;
	}

	/**
	 * Encodes the next block of input.
	 *
	 * @return false at the end of the input
	 */
	private boolean fill() throws IOException {
		if (endOfInput)
			return false;

		// readNBytes returns less than a full block only at the end of the input, so only the last
		// block gets padding.
		int read = in.readNBytes(bytes, 0, bytes.length);
		if (read < bytes.length)
			endOfInput = true;
		if (read <= 0)
			return false;

		byte[] block = bytes;
		if (read < bytes.length) {
			// A shorter copy keeps bytes of the previous block out of the last one.
			block = new byte[read];
			System.arraycopy(bytes, 0, block, 0, read);
		}
		// A full block of 3072 bytes gives 4096 characters.
		chars = new String(Base64.getEncoder().encode(block), StandardCharsets.US_ASCII).toCharArray();
		position = 0;
		return true;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
