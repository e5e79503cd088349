/*
 * Checks that the library's canonicaliser, looked up per SerializationProfile through
 * XmlUtils.getCanonicalizer, writes the same bytes for one element as Apache Santuario's
 * Canonicalizer with the matching algorithm id. It also checks that
 * ReferenceDigester.feedCanonicalNode feeds a SHA-256 digest those same bytes. The document is
 * parsed once, and both sides canonicalise the same inner element for each method. Each of
 * Santuario's outputs is collected in a set, so the end of the test can count how many distinct
 * forms the six methods gave.
 */
package pl.com.galmelix.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.SerializationProfile;
import pl.com.galmelix.xml.signing.ReferenceDigester;

/** The library's canonicaliser against Santuario's, for each canonicalization method. */
class CanonicalizerTest {

	// comments, an unused namespace, inherited xml: attributes and unsorted attributes tell the methods apart
	private static final String DOCUMENT = "<root xmlns:u=\"urn:unused\" xmlns=\"urn:default\" xml:id=\"r\" xml:base=\"http://example.com/a/\">"
			+ "<inner b=\"2\" a=\"1\" xml:base=\"b/\"><!--note--><leaf>text &amp; more</leaf></inner></root>";

	@Test
	void canonicalFormIsSantuariosForEachMethod() throws Exception {
		// Santuario must register its algorithms before Canonicalizer.getInstance can resolve any
		// of the ids below.
		Init.init();
		// The LinkedHashMap keeps insertion order, so the methods run in the order listed.
		Map<SerializationProfile, String> methods = new LinkedHashMap<SerializationProfile, String>();
		methods.put(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		methods.put(CanonicalizationAlgorithm.C14N_WITH_COMMENTS, Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
		methods.put(CanonicalizationAlgorithm.C14N_EXC_OMMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		methods.put(CanonicalizationAlgorithm.C14N_EXC_WITH_COMMENTS, Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS);
		methods.put(CanonicalizationAlgorithm.C14N11_OMMIT_COMMENTS, Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS);
		methods.put(CanonicalizationAlgorithm.C14N11_WITH_COMMENTS, Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS);
		// Adding a profile without an entry here fails this check. So does mapping the same
		// profile twice, because the duplicate key leaves the map one entry short.
		assertEquals(SerializationProfile.values().length, methods.size());

		// The document is parsed once and shared by every method; each method only reads it.
		Document document = XmlUtils.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8)));
		// This cast works only because DOCUMENT has no whitespace between the root's start tag and
		// inner. With whitespace, the first child would be a text node and the cast would throw.
		Element inner = (Element) document.getDocumentElement().getFirstChild();
		Set<String> forms = new HashSet<String>();
		for (Map.Entry<SerializationProfile, String> method : methods.entrySet()) {
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			// Canonicalising inner on its own brings in what it inherits from root: the default
			// and unused namespace declarations and the xml:id and xml:base attributes. That is
			// where the inclusive, exclusive and 1.1 methods differ.
			Canonicalizer.getInstance(method.getValue()).canonicalizeSubtree(inner, expected);

			ByteArrayOutputStream written = new ByteArrayOutputStream();
			XmlUtils.getCanonicalizer(method.getKey()).canonicalizeSubtree(inner, written);
			// The profile's name is the failure message, so a mismatch names the method that
			// diverged.
			assertArrayEquals(expected.toByteArray(), written.toByteArray(), method.getKey().name());

			// a reference to the node is digested over the same bytes
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			// The digest over what the digester was fed must equal a plain SHA-256 over
			// Santuario's bytes, so feedCanonicalNode may neither add nor drop a byte.
			ReferenceDigester.feedCanonicalNode(digester, method.getKey(), inner);
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(expected.toByteArray()), digester.digest(),
					method.getKey().name());
			// Santuario's form is stored as a string so that equal outputs collapse in the set.
			forms.add(expected.toString("UTF-8"));
		}
		// the input gives six different forms, so each method was told apart
		assertEquals(6, forms.size());
	}
}
