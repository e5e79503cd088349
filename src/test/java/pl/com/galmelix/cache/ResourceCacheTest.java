package pl.com.galmelix.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceCacheTest {

	@Test
	void storedResourcesOpenAgain(@TempDir Path dir) throws Exception {
		// Timing starts in debug mode, so this is not production and the cache exists
		assertFalse(Timing.isProduction());
		ResourceCache cache = ResourceCache.getInstance();
		assertNotNull(cache);

		// bytes kept in memory, as ResourceCache.main stores them
		URI bytesUri = dir.resolve("in-memory.txt").toUri();
		byte[] bytes = "cached bytes".getBytes(StandardCharsets.UTF_8);
		cache.storeBytes(bytesUri, bytes);
		try (InputStream in = cache.open(bytesUri)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}

		// a file stored under its URI is read from the file
		Path file = dir.resolve("on-disk.bin");
		byte[] fileBytes = new byte[] {0, 1, 2, 3, (byte) 0xff};
		Files.write(file, fileBytes);
		cache.storeFile(file.toUri(), file.toFile());
		try (InputStream in = cache.open(file.toUri())) {
			assertArrayEquals(fileBytes, in.readAllBytes());
		}

		// a stream is read in and kept
		URI streamUri = dir.resolve("from-stream.txt").toUri();
		cache.storeStream(streamUri, new ByteArrayInputStream(bytes));
		try (InputStream in = cache.open(streamUri)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		assertEquals(bytes.length, new Resource(streamUri, new ByteArrayInputStream(bytes)).getSize());

		// nothing stored under this URI
		assertThrows(FileNotFoundException.class, () -> cache.open(dir.resolve("missing").toUri()));
	}
}
