// Stands for the outside web hosts that a job fetches a CRL, an OCSP answer or a trusted list from.
// Written for this project: a run or a test starts it on 127.0.0.1 with a free port, gives it the
// bytes to serve at a path, and names url(path) in the certificates or settings it makes.
package pl.com.galmelix.stubs.hosts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LocalHttpServer {

	private static class Entry {
		final byte[] body;
		final String contentType;

		Entry(byte[] body, String contentType) {
			this.body = body.clone();
			this.contentType = contentType;
		}
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	private HttpServer server;

	public LocalHttpServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Serves the bytes at the path (for GET, and for POST as an OCSP responder answers). */
	public LocalHttpServer serve(String path, byte[] body, String contentType) {
		entries.put(normalize(path), new Entry(body, contentType));
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + normalize(path);
	}

	/** How many times the path was asked for. */
	public int hits(String path) {
		AtomicInteger count = hits.get(normalize(path));
		return count == null ? 0 : count.get();
	}

	private static String normalize(String path) {
		return path.startsWith("/") ? path : "/" + path;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The body is read and dropped: the same bytes answer every request, unlike an OCSP
		// responder, which answers for the certificate asked about.
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		String path = exchange.getRequestURI().getPath();
		hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		Entry entry = entries.get(path);
		if (entry == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", entry.contentType);
		exchange.sendResponseHeaders(200, entry.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(entry.body);
		}
	}
}
