/*
 * Runs lists of attached documents through a document queue and checks its pending count and the
 * status set on each item. Each test gets a fresh queue and fresh document, data and signature
 * files in its own temporary folder.
 */
package pl.com.galmelix.crypto.library.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.crypto.library.queue.AttachedDocument;
import pl.com.galmelix.crypto.library.queue.ItemStatus;
import pl.com.galmelix.crypto.provider.FixedPasswordHandler;
import pl.com.galmelix.crypto.provider.PasswordContainer;

/**
 * The document queue on documents made at test time. Reading a queued document's text needs a
 * hidden charset name (README, list of jobs), so a readable document's export is not tested here.
 */
class DocumentQueueAdapterTest {

	@TempDir
	Path folder;

	private DocumentQueueAdapter queue;
	private Path document;
	private Path data;
	private Path signature;

	@BeforeEach
	void makeFiles() throws Exception {
		// Passwords come from a fixed handler, and the second constructor argument is left null.
		queue = new DocumentQueueAdapter(new PasswordContainer(new FixedPasswordHandler("secret")), null);
		document = Files.write(folder.resolve("document.xml"), "<?xml version=\"1.0\"?><document/>".getBytes());
		data = Files.write(folder.resolve("data.txt"), "data".getBytes());
		signature = Files.write(folder.resolve("data.txt.sig"), new byte[] { 1, 2, 3 });
	}

	@Test
	void queueKeepsEveryDocumentHandedToIt() {
		// An empty list adds nothing, so the count stays 0.
		queue.processQueue(new ArrayList<AttachedDocument>());
		assertEquals(0, queue.pendingCount());

		AttachedDocument processed = new AttachedDocument(document.toUri(), data.toUri(), signature.toUri());
		processed.setStatus(ItemStatus.PROCESSED);
		// The same item is handed in twice and counted twice, so pendingCount is 2 and duplicates
		// are not dropped.
		queue.processQueue(new ArrayList<AttachedDocument>(List.of(processed)));
		queue.processQueue(new ArrayList<AttachedDocument>(List.of(processed)));

		assertEquals(2, queue.pendingCount());
	}

	@Test
	void documentAlreadyProcessedIsLeftAsItIs() {
		AttachedDocument processed = new AttachedDocument(document.toUri(), data.toUri(), signature.toUri());
		// An item already marked PROCESSED must still hold that same status instance after the
		// run.
		processed.setStatus(ItemStatus.PROCESSED);

		queue.processQueue(new ArrayList<AttachedDocument>(List.of(processed)));

		assertSame(ItemStatus.PROCESSED, processed.getStatus());
	}

	@Test
	void documentThatCannotBeReadIsMarkedWithTheReadError() {
		// The path is resolved but no file is written there, so reading the document fails.
		Path missing = folder.resolve("missing.xml");
		AttachedDocument unreadable = new AttachedDocument(missing.toUri(), data.toUri(), signature.toUri());

		queue.processQueue(new ArrayList<AttachedDocument>(List.of(unreadable)));

		// Compared by name, since the status also carries the read error's message.
		assertEquals(ItemStatus.EXPORT_ERROR.getName(), unreadable.getStatus().getName());
		// The message must name the file that could not be read, and it is also passed as the
		// failure text.
		assertTrue(unreadable.getStatus().getMessage().contains("missing.xml"), unreadable.getStatus().getMessage());
	}
}
