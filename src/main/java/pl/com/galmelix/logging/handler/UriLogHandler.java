/*
 * Delivers log output over a URL connection: each write opens a new connection, sends the bytes as
 * form-urlencoded data in the handler's charset and treats an HTTP status of 400 or above as an
 * IOException. It then drains the response and disconnects, even on failure. The URL is derived
 * once in the constructor, so a URI that cannot become a URL fails there, and the formatter
 * becomes a UriFormatter over the same context. No connection outlives a write, so flush and
 * release have nothing to do.
 */
package pl.com.galmelix.logging.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import pl.com.galmelix.logging.filter.LogContext;
import pl.com.galmelix.logging.formatter.UriFormatter;

/**
 * Sends each record to a URI: one POST request of the formatted record (form data) a record.
 */
public class UriLogHandler extends BaseLogHandler {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	private final URI uri;

	private final URL url;

	public UriLogHandler(URI uri, LogContext context) throws MalformedURLException {
		super(context);
		this.uri = uri;
		this.url = uri.toURL();
		setFormatter(new UriFormatter(context, null));
	}

	@Override
	protected void write(byte[] data) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=" + getCharset().name());
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setRequestMethod("POST");
			((HttpURLConnection) connection).setFixedLengthStreamingMode(data.length);
		}
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data);
			}
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code >= 400)
					throw new IOException(uri + ": HTTP " + code);
			}
			try (InputStream in = connection.getInputStream()) {
				in.readAllBytes();
			}
		} finally {
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}

	@Override
	public void flush() {
		// every record is sent when it is published
	}

	@Override
	protected void release() {
		// no connection is kept between records
	}
}
