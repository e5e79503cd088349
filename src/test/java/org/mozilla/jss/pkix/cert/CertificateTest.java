/*
 * Builds a self-signed EC certificate with BouncyCastle and decodes its DER through the JSS
 * template. It checks the serial number, the issuer and subject names, and that encoding the
 * decoded certificate again gives the same bytes.
 */
package org.mozilla.jss.pkix.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.mozilla.jss.asn1.ASN1Util;

/** An X.509 certificate made at test time read through the JSS fork's stand-in. */
class CertificateTest {

	@Test
	void certificateDecodesWithIssuerAndSerial() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// Asks for a 256-bit curve key, which the SHA256withECDSA signer below uses.
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name issuer = new X500Name("C=PL,O=Test Org,CN=Test CA");
		X500Name subject = new X500Name("CN=Jan Kowalski,C=PL");
		BigInteger serial = new BigInteger("123456789abcdef", 16);
		Date now = new Date();
		// Valid for one day, since 86,400,000 ms is 24 hours.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, now,
				new Date(now.getTime() + 86_400_000L), subject, keys.getPublic());
		X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()));

		Certificate cert = (Certificate) ASN1Util.decode(Certificate.getTemplate(), holder.getEncoded());
		assertEquals(serial, cert.getInfo().getSerialNumber());
		assertEquals(issuer, cert.getInfo().getIssuer().toX500Name());
		assertEquals("Test CA", cert.getInfo().getIssuer().getCommonName());
		// RFC 2253 lists the RDNs in reverse order, so the C, O, CN given above comes out as CN,
		// O, C.
		assertEquals("CN=Test CA,O=Test Org,C=PL", cert.getInfo().getIssuer().getRFC2253());
		assertEquals("Jan Kowalski", cert.getInfo().getSubject().getCommonName());
		// Byte-equal re-encoding shows that decoding and encoding round-trip without change.
		assertArrayEquals(holder.getEncoded(), ASN1Util.encode(cert));
	}
}
