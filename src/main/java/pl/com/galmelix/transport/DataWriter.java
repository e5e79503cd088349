/*
 * Sends bytes, files or streams to a URI: http and https targets get a chunked POST whose answer
 * must be 2xx, and any other target is written as a local file after its missing parent
 * directories are made. Each writeData overload ends in writeStream, writeFile or its target's own
 * stream, and IOExceptions surface as TransportException.
 */
package pl.com.galmelix.transport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/** Writes data to files, or sends it to a server when the target is an http(s) URL. */
public class DataWriter {

	private static final int BUFFER_SIZE = 65536;

	public static void writeData(URI uri, byte[] data) throws TransportException {
		writeStream(uri, new ByteArrayInputStream(data));
	}

	public static void writeData(URI uri, File file) throws TransportException {
		try (InputStream in = new FileInputStream(file)) {
			writeStream(uri, in);
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	/**
	 * The string is used as a file path as it stands, never as a URL, so nothing is posted.
	 */
	public static void writeData(String path, byte[] data) throws TransportException {
		writeFile(new File(path), new ByteArrayInputStream(data));
	}

	//writes the data to the target's stream; a target on a server then gets the data sent
	public static void writeData(OutputData target, byte[] data) throws TransportException {
		// The target's stream is written, flushed and closed first; only then, for server storage,
		// is the full content from toBytes sent to the target's URI.
		try {
			OutputStream out = target.toStream();
			out.write(data);
			out.flush();
			target.closeStream();
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
		if (target.isServerStorage()) {
			writeData(target.getURI(), target.toBytes());
		}
	}

	public static void writeStream(URI uri, InputStream in) throws TransportException {
		// Every scheme other than http(s), data included, is taken as a file path.
		if (DataReader.isHttp(uri)) {
			post(uri, in);
		} else {
			writeFile(DataReader.toFile(uri), in);
		}
	}

	private static void writeFile(File file, InputStream in) throws TransportException {
		// The absolute form gives a relative name like "out.xml" a parent; mkdirs does nothing for
		// directories that already exist.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			copy(in, out);
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	private static void post(URI uri, InputStream in) throws TransportException {
		try {
			HttpURLConnection connection = DataReader.openHttpConnection(uri);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// The body length is unknown for a stream, so it goes out in chunks of BUFFER_SIZE
			// bytes.
			connection.setChunkedStreamingMode(BUFFER_SIZE);
			try (OutputStream out = connection.getOutputStream()) {
				copy(in, out);
			}
			// The answer is read only to check its status; the body is discarded.
			DataReader.readResponse(connection);
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	/**
	 * Neither stream is closed here; the callers own them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
