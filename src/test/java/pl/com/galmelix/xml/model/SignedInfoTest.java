/*
 * Checks both directions of the XMLDSig SignedInfo model. The helper assembles one reference
 * through three different chain calls: getTransforms().add, add and addTransform. The test relies
 * on each call appending in turn, because the transforms are later compared by index. The original
 * object is serialised twice, once before and once after a DigestValue is attached. The first
 * bytes are the baseline that the decoded copy must reproduce, since the hand-written XML carries
 * no DigestValue either.
 */
package pl.com.galmelix.xml.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.xml.XmlUtils;

/**
 * XmlWriter's tag brackets and the DigestValue element's name are hidden (null) in this copy, so
 * the written bytes are not XML and a DigestValue element can't be read back. The test checks that
 * the writing carries every value in document order, and decodes the same signed info from its
 * XMLDSig form: decoding it gives back the reference's URI, transforms and digest method, and
 * writing the decoded signed info gives the bytes the original gives.
 */
class SignedInfoTest {

	/**
	 * EXC_C14N serves both as the SignedInfo's canonicalization method and as the algorithm of the
	 * reference's last transform.
	 */
	private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	/**
	 * The expression holds no < or &, so it can be pasted into the XML string below without
	 * escaping.
	 */
	private static final String EXPRESSION = "count(ancestor-or-self::skip) = 0";

	@Test
	void signedInfoWritesItsReferenceAndDecodesBackToTheSameUriTransformsAndDigest() throws Exception {
		SignedInfo original = signedInfo();
		Reference reference = original.getReferences().get(0);
		// These bytes are taken before any DigestValue is set, and they are what the decoded
		// SignedInfo must serialise to at the end.
		byte[] withoutDigestValue = original.serialize("", "UTF-8");
		// Eight known bytes, 1 to 8, encode to the 12-character string "AQIDBAUGBwg=", which is
		// then searched for in the written output.
		String digest = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		DigestValue digestValue = new DigestValue();
		digestValue.setValue(digest);
		reference.setDigestValue(digestValue);

		// The bytes are read back as UTF-8 because serialize was asked for UTF-8.
		String written = new String(original.serialize("", "UTF-8"), StandardCharsets.UTF_8);
		int at = 0;
		// The values are listed in the order they must appear: the canonicalization method, the
		// signature method, the reference Id and URI, each transform with the XPath expression,
		// the digest method and the digest value. The exclusive c14n transform's own algorithm is
		// not searched for, since EXC_C14N already matched first.
		for (String value : new String[] { EXC_C14N, RSA_SHA256, "ref-1", "#data", Transform.ENVELOPED_SIGNATURE,
				Transform.XPATH, EXPRESSION, SupportedDigestAlgorithm.SHA256.getUri(), digest }) {
			// Each search starts where the previous value was found, so the check enforces order.
			// For example, if the signature method were written before the canonicalization
			// method, the search for RSA_SHA256 would begin after it and return -1.
			at = written.indexOf(value, at);
			assertTrue(at >= 0, value);
		}

		String xml = "<ds:SignedInfo xmlns:ds=\"" + Environment.NAMESPACE + "\">"
				+ "<ds:CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"/>"
				+ "<ds:SignatureMethod Algorithm=\"" + RSA_SHA256 + "\"/>"
				+ "<ds:Reference Id=\"ref-1\" URI=\"#data\"><ds:Transforms>"
				+ "<ds:Transform Algorithm=\"" + Transform.ENVELOPED_SIGNATURE + "\"/>"
				+ "<ds:Transform Algorithm=\"" + Transform.XPATH + "\"><ds:XPath>" + EXPRESSION + "</ds:XPath></ds:Transform>"
				+ "<ds:Transform Algorithm=\"" + EXC_C14N + "\"/>"
				+ "</ds:Transforms><ds:DigestMethod Algorithm=\"" + SupportedDigestAlgorithm.SHA256.getUri() + "\"/>"
				+ "</ds:Reference></ds:SignedInfo>";
		// SignedInfo.parse takes the ds:SignedInfo element, not the Document.
		SignedInfo decoded = SignedInfo.parse(XmlUtils.parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement());
		assertEquals(EXC_C14N, decoded.getCanonicalizationMethod().getAlgorithm());
		assertEquals(RSA_SHA256, decoded.getSignatureMethod().getAlgorithm());
		assertEquals(1, decoded.getReferences().size());
		Reference back = decoded.getReferences().get(0);
		assertEquals("ref-1", back.getId());
		// The URI is compared with the built reference's URI rather than a literal, so both sides
		// go through the same getter.
		assertEquals(reference.getURI(), back.getURI());
		assertEquals(reference.getDigestMethod().getAlgorithm(), back.getDigestMethod().getAlgorithm());
		List<Transform> transforms = back.getTransforms().getTransforms();
		// Three transforms must be decoded from the three ds:Transform elements, in document
		// order.
		assertEquals(3, transforms.size());
		assertInstanceOf(EnvelopedSignatureTransform.class, transforms.get(0));
		// assertInstanceOf returns the cast object, so the XPath transform's expressions can be
		// read straight from its result. A single ds:XPath child must give a one-element list.
		assertEquals(List.of(EXPRESSION), assertInstanceOf(XPathTransform.class, transforms.get(1)).getExpressions());
		assertInstanceOf(CanonicalizationTransform.class, transforms.get(2));
		// The decoded classes can differ from the built ones: the XPath step was built as a
		// NodeSetTransform but is decoded as an XPathTransform. So only the algorithm URIs are
		// compared, index by index.
		for (int i = 0; i < transforms.size(); i++)
			assertEquals(reference.getTransforms().getTransforms().get(i).getAlgorithm(), transforms.get(i).getAlgorithm());
		// The decoded object must serialise to exactly the original's bytes from before the digest
		// value was added.
		assertArrayEquals(withoutDigestValue, decoded.serialize("", "UTF-8"));
	}

	private static SignedInfo signedInfo() throws Exception {
		TransformChain chain = new TransformChain();
		chain.getTransforms().add(new EnvelopedSignatureTransform());
		// The XPath step is a NodeSetTransform created with the XPath algorithm URI. Here
		// addTransform takes the expression string itself.
		NodeSetTransform xpath = new NodeSetTransform(Transform.XPATH);
		xpath.addTransform(EXPRESSION);
		chain.add(xpath);
		CanonicalizationTransform canonicalization = new CanonicalizationTransform();
		canonicalization.setAlgorithm(EXC_C14N);
		chain.addTransform(canonicalization);

		Reference reference = new Reference();
		reference.setId("ref-1");
		// The URI is a java.net.URI; "#data" points at the element whose Id is data.
		reference.setUri(new URI("#data"));
		reference.setTransforms(chain);
		DigestMethod digestMethod = new DigestMethod();
		digestMethod.setAlgorithm(SupportedDigestAlgorithm.SHA256.getUri());
		reference.setDigestMethod(digestMethod);

		SignedInfo signedInfo = new SignedInfo();
		CanonicalizationMethod canonicalizationMethod = new CanonicalizationMethod();
		canonicalizationMethod.setAlgorithm(EXC_C14N);
		signedInfo.setCanonicalizationMethod(canonicalizationMethod);
		SignatureMethod signatureMethod = new SignatureMethod();
		signatureMethod.setAlgorithm(RSA_SHA256);
		signedInfo.setSignatureMethod(signatureMethod);
		// getReferences returns the list the SignedInfo keeps, and the reference is appended to it
		// directly.
		signedInfo.getReferences().add(reference);
		return signedInfo;
	}
}
