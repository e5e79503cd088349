/*
 * Checks that digesting a Reference gives the same SHA-256 value as Santuario's canonical bytes of
 * the whole Document run through MessageDigest. The first test goes through
 * ReferenceDigester.feedReferenceNode and through CanonicalizationTransform.digest, for several
 * canonicalization methods. The second test puts an enveloped-signature transform before
 * canonicalization and expects the same digest as a document that never had the ds:Signature.
 * Every reference has an empty URI and is given the document element, while the expected bytes
 * always come from the Document node.
 */
package pl.com.galmelix.xml.signing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.model.CanonicalizationTransform;
import pl.com.galmelix.xml.model.EnvelopedSignatureTransform;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.TransformChain;

class ReferenceDigestTest {

	/**
	 * The document has a default and a prefixed namespace, an unused declaration, unsorted
	 * attributes, an escaped ampersand, a comment and an empty element. That gives the methods
	 * places to differ in their output.
	 */
	private static final String DOCUMENT = "<root xmlns=\"urn:test\" xmlns:x=\"urn:x\" xmlns:unused=\"urn:u\">"
			+ "<item Id=\"data\" x:b=\"2\" a=\"1\">text &amp; more<!-- note --><empty/></item>"
			+ "<other/></root>";

	@Test
	void referenceWithCanonicalizationTransformDigestsAsSantuarioAndMessageDigestDo() throws Exception {
		Init.init();
		// Four ids are used: inclusive 1.0 without and with comments, exclusive without comments,
		// and 1.1 without comments.
		String[] algorithms = { Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS,
				Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS };
		for (String algorithm : algorithms) {
			// A new Document is parsed for each algorithm, so nothing one pass does to the DOM
			// carries into the next.
			Document document = XmlUtils.parse(DOCUMENT.getBytes(StandardCharsets.UTF_8));
			// the whole document: an Id is looked up by XmlHelper's hidden attribute names (README, list of jobs)
			Node item = document;
			ByteArrayOutputStream canonical = new ByteArrayOutputStream();
			Canonicalizer.getInstance(algorithm).canonicalizeSubtree(item, canonical);
			// The expected value is a plain SHA-256 over Santuario's canonical form of the whole
			// Document.
			byte[] expected = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray());

			CanonicalizationTransform transform = new CanonicalizationTransform();
			transform.setAlgorithm(algorithm);
			TransformChain chain = new TransformChain();
			chain.addTransform(transform);
			Reference reference = new Reference();
			// An empty URI makes the reference cover the whole document, which is what the
			// expected bytes were computed over.
			reference.setUri(new URI(""));
			reference.setTransforms(chain);

			// the digester's path: the reference's transforms feed the digest
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The digester gets the document element, but the expected digest is of the Document.
			// For this input the two canonical forms agree, because nothing lies outside the root
			// element.
			ReferenceDigester.feedReferenceNode(digest, reference, document.getDocumentElement());
			assertArrayEquals(expected, digest.digest(), algorithm);
			// the model's own path
			assertArrayEquals(expected, transform.digest(item, SupportedDigestAlgorithm.SHA256), algorithm);
		}
	}

	@Test
	void envelopedReferenceLeavesTheSignatureOutOfTheDigest() throws Exception {
		Init.init();
		// The Signature is the root's last child and there is no whitespace around it. Removing it
		// therefore leaves exactly the text of the expected document below.
		String signed = "<root xmlns=\"urn:test\"><item>text</item>"
				+ "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo/></ds:Signature></root>";
		Document expectedDocument = XmlUtils.parse("<root xmlns=\"urn:test\"><item>text</item></root>".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream canonical = new ByteArrayOutputStream();
		// Inclusive c14n without comments, the same algorithm the chain below uses.
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(expectedDocument, canonical);
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray());

		Document document = XmlUtils.parse(signed.getBytes(StandardCharsets.UTF_8));
		CanonicalizationTransform c14n = new CanonicalizationTransform();
		c14n.setAlgorithm(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		TransformChain chain = new TransformChain();
		// The enveloped-signature transform goes in first, so the ds:Signature is gone before the
		// canonicalization transform sees the nodes.
		chain.getTransforms().add(new EnvelopedSignatureTransform());
		chain.addTransform(c14n);
		Reference reference = new Reference();
		reference.setUri(new URI(""));
		reference.setTransforms(chain);

		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		ReferenceDigester.feedReferenceNode(digest, reference, document.getDocumentElement());
		// A match means the digest left out the whole ds:Signature subtree.
		assertArrayEquals(expected, digest.digest());
	}
}
