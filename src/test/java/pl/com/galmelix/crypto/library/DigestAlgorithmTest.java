/*
 * Checks each supported digest algorithm both ways, by URI and by OID, and against the JCA digest
 * of the same message. It then checks file-type detection on a PDF header and on plain text.
 */
package pl.com.galmelix.crypto.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.crypto.provider.PublicProvider;

class DigestAlgorithmTest {

	@Test
	void algorithmsNamedByUriOrOidDigestThroughThePublicProvider() throws Exception {
		byte[] message = "message to digest".getBytes(StandardCharsets.UTF_8);
		PublicProvider provider = new PublicProvider();
		for (SupportedDigestAlgorithm sda : SupportedDigestAlgorithm.values()) {
			// as ReferenceDigester resolves a DigestMethod and the CMS signers an algorithm OID
			assertSame(sda, SupportedDigestAlgorithm.fromURI(sda.getUri()));
			assertSame(sda, SupportedDigestAlgorithm.fromOid(sda.getOid()));
			// toString has to be a JCA algorithm name, or getInstance throws.
			assertArrayEquals(MessageDigest.getInstance(sda.toString()).digest(message), provider.hashMessage(message, sda));
		}
		// An unknown URI gives null, not an exception.
		assertNull(SupportedDigestAlgorithm.fromURI("urn:unknown"));
	}

	@Test
	void detectorTellsTheSignatureTypeOfAFile(@TempDir Path dir) throws Exception {
		Path pdf = dir.resolve("doc.pdf");
		// A minimal file with only a PDF header and an end marker.
		Files.write(pdf, "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		assertTrue(SignatureDetector.detect(pdf.toUri()).isPADES());

		Path text = dir.resolve("plain.txt");
		Files.write(text, "no signature here".getBytes(StandardCharsets.US_ASCII));
		SignatureType type = SignatureDetector.detect(text.toUri());
		// Plain text must match none of the three signature kinds.
		assertTrue(!type.isPADES() && !type.isPKCS7() && !type.isXAdES());
	}
}
