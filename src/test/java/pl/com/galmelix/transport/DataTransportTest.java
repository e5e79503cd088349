package pl.com.galmelix.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;

class DataTransportTest {

	@Test
	void dataWrittenToFilesReadsBack(@TempDir Path dir) throws Exception {
		byte[] data = "data to sign\n".getBytes(StandardCharsets.UTF_8);

		// by URI, into a folder that does not exist yet
		URI uri = dir.resolve("out").resolve("document.txt").toUri();
		DataWriter.writeData(uri, data);
		assertArrayEquals(data, DataReader.readData(uri));

		// by path, as the local stores save and load their files
		String path = dir.resolve("store.xml").toString();
		DataWriter.writeData(path, data);
		assertArrayEquals(data, DataReader.readFromFile(path));

		// from a stream, as signatures are saved
		URI streamed = dir.resolve("streamed.bin").toUri();
		DataWriter.writeStream(streamed, new ByteArrayInputStream(data));
		assertArrayEquals(data, Files.readAllBytes(Path.of(streamed)));

		// input data given by URI, as the signers take it
		InputData input = new InputData(uri);
		// The file name is the URI's last segment, and the input name as URI is that name alone,
		// relative.
		assertEquals("document.txt", input.getFileName());
		assertEquals(new URI("document.txt"), input.getInputNameAsURI());
		assertArrayEquals(data, DataReader.readInputData(input));
		try (InputStream in = DataReader.openStream(input)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		// The digest must match a plain SHA-256 of the same bytes; the third argument stays null.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
				DataReader.digest(input, SupportedDigestAlgorithm.SHA256, null));

		// output kept in memory
		OutputData output = new OutputData();
		DataWriter.writeData(output, data);
		assertArrayEquals(data, output.toBytes());

		// A file that does not exist is reported as TransportException, not as empty data.
		assertThrows(TransportException.class, () -> DataReader.readData(dir.resolve("missing").toUri()));
	}

	@Test
	void requestIsPostedToServer() throws Exception {
		// Port 0 lets the system pick a free port, read back from the server's address once it
		// runs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tsa", exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			// answers with the method, the content type and the request reversed
			byte[] reversed = new byte[request.length];
			for (int i = 0; i < request.length; i++) {
				reversed[i] = request[request.length - 1 - i];
			}
			String head = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " ";
			byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
			// A length above zero must equal the bytes then written, head and body together.
			exchange.sendResponseHeaders(200, headBytes.length + reversed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(headBytes);
				out.write(reversed);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			TimeStampingProperties properties = new TimeStampingProperties();
			properties.setTimeStampHost(base + "/tsa");

			byte[] answer = DataReader.sendRequest(properties, new byte[] {'a', 'b', 'c'});
			// abc reversed is cba; the head shows that sendRequest posts with content type
			// application/timestamp-query.
			assertEquals("POST application/timestamp-query cba", new String(answer, StandardCharsets.UTF_8));

			// a missing page is an error, not data
			assertThrows(TransportException.class, () -> DataReader.readData(new URI(base + "/none")));
		} finally {
			// Zero seconds: stops without waiting for open exchanges.
			server.stop(0);
		}
	}
}
