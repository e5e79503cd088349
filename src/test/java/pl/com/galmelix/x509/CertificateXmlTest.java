/*
 * Checks CertificateXml.fromAsn1 on certificates built in the test. Converting one certificate
 * must not carry values into the conversion of the next. A certificate without the version-four
 * elements must still be signed into XML.
 */
package pl.com.galmelix.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.com.galmelix.asn1.Asn1Certificate;
import pl.com.galmelix.xml.certificate.Attribute;
import pl.com.galmelix.xml.certificate.CertificateXml;
import pl.com.galmelix.xml.certificate.Extension;

/**
 * Certificates turned into their XML elements through CertificateXml.fromAsn1, one after another. The
 * whole element is not written: fromAsn1 fills the subject, key id, thumbprint and digest for version 4 only.
 */
class CertificateXmlTest {

	@Test
	void certificateAfterAnotherGivesTheSameElementsAsAlone() throws Exception {
		KeyPair caKeys = TestCertificates.keyPair();
		X509Certificate ca = TestCertificates.ca(caKeys, "CN=Xml CA,C=PL");
		// Issued by the CA built just above, so the two certificates differ in subject and issuer,
		// and values from the CA would show if they leaked into the user's list.
		X509Certificate user = TestCertificates.issue(ca, caKeys.getPrivate(), TestCertificates.keyPair(), "CN=Xml User,C=PL",
				7, null, "http://127.0.0.1/ca.crl");

		List<String> alone = elements(user);
		// Converting the CA in between is what is probed: if fromAsn1 kept state from one call to
		// the next, the second list for the user would differ from the first.
		elements(ca);
		assertEquals(alone, elements(user));
		// Five values in all for the user certificate: its attributes, its extensions and the
		// signature value at the end.
		assertEquals(5, alone.size());
	}

	@Test
	void certificateWithoutTheVersionFourElementsIsWritten() throws Exception {
		KeyPair keys = TestCertificates.keyPair();
		CertificateXml xml = CertificateXml.fromAsn1(Asn1Certificate.decode(
				TestCertificates.ca(keys, "CN=Xml CA,C=PL").getEncoded()));

		// The signed text must still carry the public key value, so sign writes the element even
		// without the version-four values.
		assertTrue(new String(xml.sign("", "UTF-8"), StandardCharsets.UTF_8).contains(xml.getPublicKey().getValue()));
	}

	/** The values of the attributes, extensions and signature value. */
	private static List<String> elements(X509Certificate certificate) throws Exception {
		// Attributes come first, then extensions, then the signature value, so two lists are equal
		// only when both order and values match.
		CertificateXml xml = CertificateXml.fromAsn1(Asn1Certificate.decode(certificate.getEncoded()));
		List<String> values = new ArrayList<String>();
		for (Attribute attribute : xml.getAttributes()) {
			values.add(attribute.getValue());
		}
		for (Extension extension : xml.getExtensions()) {
			values.add(extension.getValue());
		}
		// A missing signature value is kept as a null entry rather than dropped, so the list's
		// length does not depend on it.
		values.add(xml.getSignatureValue() == null ? null : xml.getSignatureValue().getValue());
		return values;
	}
}
