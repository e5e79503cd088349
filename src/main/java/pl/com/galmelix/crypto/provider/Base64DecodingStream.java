package pl.com.galmelix.crypto.provider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Strumień dekodujący tekst Base64 czytany ze strumienia źródłowego.
 * Znaki końca linii i inne spoza alfabetu Base64 są pomijane.
 * Odczyt do tablicy wypełnia ją do końca danych lub do zapełnienia tablicy.
 */
public class Base64DecodingStream extends FilterInputStream {

	public Base64DecodingStream(InputStream in) {
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// text decodes as well as a single line.
		super(Base64.getMimeDecoder().wrap(in));
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		int total = 0;
		// The decoder may return fewer bytes than asked for. Keep reading until the buffer is full
		// or the data ends.
		while (total < length) {
			int count = in.read(buffer, offset + total, length - total);
			if (count < 0) {
				break;
			}
			total += count;
		}
		// -1 only when nothing was read at all. A short last read returns its count, and the next
		// call returns -1.
		return total == 0 ? -1 : total;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
