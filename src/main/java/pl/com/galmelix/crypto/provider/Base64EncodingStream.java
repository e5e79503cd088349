package pl.com.galmelix.crypto.provider;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Base64;

/**
 * Strumień kodujący zapisywane bajty w Base64 i wypisujący tekst do strumienia docelowego.
 * Z liczbą czwórek znaków w linii tekst jest łamany co tyle czwórek, bez niej
 * powstaje jedna linia. {@link #flush()} wypisuje resztę danych z dopełnieniem,
 * po nim kolejne zapisy zaczynają nowy blok.
 */
public class Base64EncodingStream extends FilterOutputStream {

	private static final String LINE_SEPARATOR = "\n";

	private final PrintStream out;
	private final int charsPerLine;
	/**
	 * Holds 0 to 2 bytes between calls. A group is encoded only at 3 bytes, so no padding appears
	 * in mid-stream.
	 */
	private final byte[] pending = new byte[3];
	private int pendingCount = 0;
	private int lineLength = 0;
	private boolean closed = false;

	/**
	 * Tworzy strumień wypisujący tekst w jednej linii.
	 */
	public Base64EncodingStream(PrintStream out) {
		this(out, 0);
	}

	/**
	 * Tworzy strumień łamiący tekst co podaną liczbę czwórek znaków Base64 (0 - bez łamania).
	 */
	public Base64EncodingStream(PrintStream out, int quadsPerLine) {
		super(out);
		this.out = out;
		// For example, 19 quads gives a 76-character line. Zero or a negative value means no line
		// breaks.
		this.charsPerLine = quadsPerLine > 0 ? quadsPerLine * 4 : 0;
	}

	@Override
	public void write(int b) throws IOException {
		pending[pendingCount++] = (byte) b;
		if (pendingCount == 3) {
			emit(pending, 3);
			pendingCount = 0;
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
		int i = offset;
		int end = offset + length;
		// First complete a partly filled group byte by byte, so the bulk copy below starts on a
		// 3-byte boundary.
		while (i < end && pendingCount > 0) {
			write(buffer[i++]);
		}
		// For example, 10 remaining bytes: 9 are encoded in one call and 1 is held.
		int whole = (end - i) / 3 * 3;
		if (whole > 0) {
			byte[] group = new byte[whole];
			System.arraycopy(buffer, i, group, 0, whole);
			emit(group, whole);
			i += whole;
		}
		// The 0 to 2 leftover bytes wait in pending for later writes or for flush.
		while (i < end) {
			write(buffer[i++]);
		}
	}

	/**
	 * Wypisuje pozostałe bajty (z dopełnieniem) i opróżnia strumień docelowy.
	 */
	@Override
	public void flush() throws IOException {
		// Pending bytes are encoded with padding. One byte becomes 4 characters ending in "==". A
		// later write starts a new block after that padding.
		if (pendingCount > 0) {
			emit(pending, pendingCount);
			pendingCount = 0;
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		flush();
		// Marked closed only after flushing, so the last bytes still go out. A second close
		// returns at once.
		closed = true;
		out.close();
	}

	private void emit(byte[] group, int count) {
		byte[] data = group;
		// Copies only the real bytes, so the encoder does not see stale bytes from the reused
		// pending array.
		if (count < group.length) {
			data = new byte[count];
			System.arraycopy(group, 0, data, 0, count);
		}
		byte[] encoded = Base64.getEncoder().encode(data);
		if (charsPerLine <= 0) {
			out.write(encoded, 0, encoded.length);
			return;
		}
		int position = 0;
		while (position < encoded.length) {
			// The separator goes out before the next chunk, not after a full line. Output
			// therefore never ends with a newline.
			if (lineLength >= charsPerLine) {
				out.print(LINE_SEPARATOR);
				lineLength = 0;
			}
			// lineLength carries over between calls. With 76 per line, 72 already written and 8
			// new characters, 4 are written, then a newline, then 4.
			int length = Math.min(charsPerLine - lineLength, encoded.length - position);
			out.write(encoded, position, length);
			position += length;
			lineLength += length;
		}
	}
}
