/*
 * Turns a URI or an InputData into bytes, streams, base64 text, canonical XML or digests, and
 * posts time-stamp requests. Scheme tests route each URI: http and https go through
 * HttpURLConnection and readResponse, which accepts only 2xx answers; data: URIs are decoded in
 * memory; any other URI is read as a local file path. An InputData that holds a buffer is read
 * from the buffer, never from its URI. Checked failures of the JDK calls mostly surface as
 * TransportException with the same message.
 */
package pl.com.galmelix.transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlUtils;

/** Reads data from files, URLs and memory buffers, and sends requests to servers. */
public class DataReader {

	/**
	 * 64 KiB; digest reads its input in chunks of this size instead of loading it whole.
	 */
	private static final int BUFFER_SIZE = 65536;

	//base64 text of embedded data is broken into lines of this length
	private static final int BASE64_LINE_LENGTH = 64;

	//state shared with the connection classes of this package; stays null while the transport runs normally
	private static String[] strings = null;

	public static String[] getStrings() {
		return strings;
	}

	static boolean isHttp(URI uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * A bare path such as "docs/a.xml" has no scheme and therefore counts as a local file.
	 */
	static boolean isLocalFile(URI uri) {
		return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Only the path is kept, so any query or fragment is dropped; a relative path resolves against
	 * the working directory.
	 */
	static File toFile(URI uri) {
		return new File(uri.getPath());
	}

	/**
	 * A relative URI makes toURL throw IllegalArgumentException, which is rewrapped here like an
	 * IOException.
	 */
	public static HttpURLConnection openHttpConnection(URI uri) throws TransportException {
		try {
			return (HttpURLConnection) uri.toURL().openConnection();
		} catch (IOException | IllegalArgumentException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	//opens a file, an http(s) URL or a data: URI (RFC 2397) for reading
	public static InputStream openDataStream(URI uri) throws TransportException {
		try {
			// Order matters: only http(s) and data are handled specially, so any other scheme
			// falls through to being opened as a file path.
			if (isHttp(uri)) {
				return openHttpConnection(uri).getInputStream();
			}
			if ("data".equalsIgnoreCase(uri.getScheme())) {
				return new ByteArrayInputStream(decodeDataUri(uri));
			}
			return new BufferedInputStream(new FileInputStream(toFile(uri)));
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	/**
	 * For "data:,abc" the header before the comma is empty, so the payload "abc" is returned as
	 * its UTF-8 bytes; a text with no comma at all is rejected with the URI as message.
	 */
	private static byte[] decodeDataUri(URI uri) throws IOException {
		String text = uri.getSchemeSpecificPart();
		int comma = text.indexOf(',');
		if (comma < 0) {
			throw new IOException(uri.toString());
		}
		String payload = text.substring(comma + 1);
		// The ";base64" test ignores case, and the MIME decoder skips line breaks and other
		// characters outside the base64 alphabet in the payload.
		if (text.substring(0, comma).toLowerCase().endsWith(";base64")) {
			return Base64.getMimeDecoder().decode(payload);
		}
		return payload.getBytes(StandardCharsets.UTF_8);
	}

	public static InputStream openStream(InputData input) throws TransportException {
		if (input.getData() != null) {
			return new ByteArrayInputStream(input.getData());
		}
		return openDataStream(input.getInputURI());
	}

	/**
	 * An http(s) URI is read through readResponse, so a non-2xx status fails here instead of
	 * returning an error page.
	 */
	public static byte[] readData(URI uri) throws TransportException {
		if (isHttp(uri)) {
			try {
				return readResponse(openHttpConnection(uri));
			} catch (IOException e) {
				throw new TransportException(e.getMessage(), e);
			}
		}
		try (InputStream in = openDataStream(uri)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	public static byte[] readData(File file) throws TransportException {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	//reads a file; a path that names no file is looked up on the class path
	public static byte[] readFromFile(String path) throws TransportException {
		// An existing path, even a directory, is read from disk; only a missing one falls back to
		// the class path, where "a/b.xml" is looked up as "/a/b.xml".
		File file = new File(path);
		if (file.exists()) {
			return readData(file);
		}
		try (InputStream in = DataReader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path)) {
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			return in.readAllBytes();
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	/**
	 * A memory buffer is returned as the same array, so changes by the caller show in the
	 * InputData.
	 */
	public static byte[] readInputData(InputData input) throws TransportException {
		if (input.getData() != null) {
			return input.getData();
		}
		return readData(input.getInputURI());
	}

	public static byte[] readBytes(InputData input) throws TransportException {
		return readInputData(input);
	}

	public static byte[] readAll(InputData input) throws TransportException {
		return readInputData(input);
	}

	public static byte[] readInput(InputData input) throws TransportException {
		return readInputData(input);
	}

	//the data encoded in base64, to be embedded in an XML document
	public static byte[] readContent(InputData input) throws TransportException {
		// Lines hold 64 characters joined by '\n' with none after the last: 96 input bytes give
		// 128 characters, written as two lines.
		return Base64.getMimeEncoder(BASE64_LINE_LENGTH, new byte[] {'\n'}).encode(readInputData(input));
	}

	//the data parsed as XML and canonicalized; the URI's fragment, if any, selects the element with that Id
	public static byte[] readCanonicalized(InputData input, CanonicalizationAlgorithm algorithm) throws TransportException, XmlException {
		// The whole document is parsed first; a fragment such as "#obj1" then narrows the output
		// to the element with Id obj1, and an unknown Id throws XmlException naming it.
		Document document = new XMLDecoder().parse(readInputData(input));
		Node node = document;
		if (input.getInputURI() != null && input.getInputURI().getFragment() != null) {
			node = XmlUtils.getElementById(input.getInputURI().getFragment(), document);
			if (node == null) {
				throw new XmlException(input.getInputURI().getFragment());
			}
		}
		return XmlUtils.canonicalize(algorithm, node);
	}

	//digest of the data; with a canonicalization and a fragment in the URI, digest of the canonicalized element
	public static byte[] digest(InputData input, SupportedDigestAlgorithm algorithm, CanonicalizationAlgorithm canonicalization) throws TransportException, CryptoException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e.getMessage(), e);
		}
		URI uri = input.getInputURI();
		// Canonicalization needs both an algorithm and a fragment; without either, the raw bytes
		// are hashed even for XML input.
		if (canonicalization != null && uri != null && uri.getFragment() != null) {
			return digest.digest(readCanonicalized(input, canonicalization));
		}
		try (InputStream in = openStream(input)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
		return digest.digest();
	}

	public static byte[] hashData(InputData input, SupportedDigestAlgorithm algorithm, CanonicalizationAlgorithm canonicalization) throws TransportException, CryptoException {
		return digest(input, algorithm, canonicalization);
	}

	//posts an RFC 3161 time-stamp request to the time-stamp server, with basic authentication when set, and returns its answer
	public static byte[] sendRequest(TimeStampingProperties properties, byte[] request) throws TransportException, MalformedURLException {
		// A malformed host string throws MalformedURLException directly, outside the
		// TransportException wrapping.
		URL url = new URL(properties.getTimeStampHost());
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			// Both name and password must be set; for "u" and "p" the header carries "Basic " plus
			// the base64 of the UTF-8 bytes of "u:p".
			if (properties.getBasicAuthUsername() != null && properties.getBasicAuthPassword() != null) {
				String credentials = properties.getBasicAuthUsername() + ":" + properties.getBasicAuthPassword();
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			// The request length is known, so Content-Length is sent and the body is not buffered
			// by the connection.
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			return readResponse(connection);
		} catch (IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	//body of a successful answer; an answer with another status is an error
	static byte[] readResponse(HttpURLConnection connection) throws IOException, TransportException {
		// Only 200 to 299 pass; a 404 becomes a TransportException with a message such as "404 Not
		// Found".
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			throw new TransportException(code + " " + connection.getResponseMessage());
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
