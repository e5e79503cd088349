/*
 * Checks TimeStampClient against a TimeStampServer on the local host, built over a fresh CA and a
 * time-stamping certificate for each test. One test asks for a token for a SHA-256 digest and
 * compares the result wrapper with the token, which it also re-parses and verifies with
 * BouncyCastle. The other keeps one raw server answer and serves it from a second local host for
 * new requests, and the client must refuse it with code 1028 both times.
 */
package pl.com.galmelix.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.pkcs7.ContentInfo;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapper;
import pl.com.galmelix.crypto.library.wrappers.TimeStampingResultWrapper;
import pl.com.galmelix.localstore.CACert;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.stubs.hosts.LocalHttpServer;
import pl.com.galmelix.stubs.hosts.TimeStampServer;

/** Time stamps requested from the local RFC 3161 server. */
class TimeStampClientTest {

	/**
	 * Set by startServer before each test; the CA is the only certificate given to the local
	 * stores, and the TSA certificate is the one the token must name as its signer.
	 */
	private X509Certificate ca;
	private X509Certificate tsa;
	private TimeStampServer server;

	@BeforeEach
	void startServer() throws Exception {
		KeyPair caKeys = TestCertificates.keyPair();
		ca = TestCertificates.ca(caKeys, "CN=Test CA,O=Test,C=PL");
		KeyPair tsaKeys = TestCertificates.keyPair();
		// The TSA certificate carries the time-stamping extended key usage, the purpose RFC 3161
		// expects of a TSA signing certificate.
		tsa = TestCertificates.issue(ca, caKeys.getPrivate(), tsaKeys, "CN=Test TSA,O=Test,C=PL", 7,
				KeyPurposeId.id_kp_timeStamping, null);
		// A new server is started for each test and stopped in stopServer, so each test's request
		// count starts from zero.
		server = new TimeStampServer(tsaKeys.getPrivate(), tsa, Collections.singletonList(ca)).start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void tokenForDigestGivesTimeAndSigningCertificate() throws Exception {
		TimeStampingProperties properties = new TimeStampingProperties();
		properties.setTimeStampHost(server.getUrl());
		properties.setPolicy("1.2.3.4.5");
		LocalStore store = new LocalStore();
		// Only the CA goes into the store, not the TSA certificate.
		store.addCACert(new CACert(ca.getEncoded()), false);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("data to stamp".getBytes("UTF-8"));

		// Milliseconds are cut from the lower bound because the token's time may be kept in whole
		// seconds; a clock at 12.345 s gives a bound of 12.000 s, so a token time of 12 s still
		// passes.
		Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
		TimeStampingResultWrapper wrapper = new TimeStampingResultWrapper();
		ContentInfo token = new TimeStampClient(properties, null)
				.requestTimeStamp(digest, SupportedDigestAlgorithm.SHA256, wrapper, store, null);
		Date after = new Date();

		assertEquals(1, server.getRequests());
		// A result of zero, with the time and certificates filled in, is what the wrapper holds
		// after the request succeeds.
		assertEquals(0, wrapper.getResult());
		assertFalse(wrapper.getTime().before(before));
		assertFalse(wrapper.getTime().after(after));
		assertArrayEquals(tsa.getEncoded(), wrapper.getSigningCertificate().getEncoded());
		// The path runs from the signer to the CA: the TSA certificate first, then the CA.
		List<?> path = wrapper.getCertPath();
		assertEquals(2, path.size());
		assertArrayEquals(tsa.getEncoded(), ((CertificateInfoWrapper) path.get(0)).getEncoded());
		assertArrayEquals(ca.getEncoded(), ((CertificateInfoWrapper) path.get(1)).getEncoded());
		// extractDate, reading the returned ContentInfo directly, must give the same time the
		// wrapper was filled with.
		assertEquals(wrapper.getTime(), TimeStampClient.extractDate(token));

		// the token is the server's, signed by the TSA, for the digest and the policy asked for
		TimeStampToken bcToken = new TimeStampToken(new CMSSignedData(ASN1Util.encode(token)));
		// bcToken is built from the JSS ContentInfo re-encoded to DER, so these checks rest on
		// BouncyCastle's parsing and not on the client's.
		assertTrue(bcToken.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsa)));
		assertArrayEquals(digest, bcToken.getTimeStampInfo().getMessageImprintDigest());
		// The imprint algorithm must be the dotted form of the SHA256 OID from
		// SupportedDigestAlgorithm, and the policy must be the one set in the properties.
		assertEquals(SupportedDigestAlgorithm.SHA256.getOid().toDottedString(),
				bcToken.getTimeStampInfo().getMessageImprintAlgOID().getId());
		assertEquals("1.2.3.4.5", bcToken.getTimeStampInfo().getPolicy().getId());
		assertEquals(wrapper.getTime(), bcToken.getTimeStampInfo().getGenTime());
	}

	@Test
	void storedAnswerIsRefusedForOtherDataAndForAnotherRequest() throws Exception {
		// A second local host, stopped in the finally block even when an assertion fails.
		LocalHttpServer stored = new LocalHttpServer().start();
		try {
			TimeStampingProperties properties = new TimeStampingProperties();
			properties.setTimeStampHost(server.getUrl());
			LocalStore store = new LocalStore();
			store.addCACert(new CACert(ca.getEncoded()), false);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("data to stamp".getBytes("UTF-8"));
			// The raw reply to a request for this digest is kept so it can be served again.
			byte[] answer = new TimeStampClient(properties, null).requestRawResponse(digest, SupportedDigestAlgorithm.SHA256, store);

			// a host that answers every request with that answer: its token is for the first request's nonce
			properties.setTimeStampHost(stored.serve("/tsa", answer, "application/timestamp-reply").url("/tsa"));
			// The replayed token's message imprint is for the first digest, so it cannot match
			// this one.
			byte[] otherDigest = MessageDigest.getInstance("SHA-256").digest("other data".getBytes("UTF-8"));
			assertEquals(1028, assertThrows(CodedException.class, () -> new TimeStampClient(properties, null)
					.requestTimeStamp(otherDigest, SupportedDigestAlgorithm.SHA256, new TimeStampingResultWrapper(), store, null)).getCode());
			// The same digest is refused as well, because each new request differs from the one
			// the stored answer was made for; the code is 1028 again.
			assertEquals(1028, assertThrows(CodedException.class, () -> new TimeStampClient(properties, null)
					.requestTimeStamp(digest, SupportedDigestAlgorithm.SHA256, new TimeStampingResultWrapper(), store, null)).getCode());
		} finally {
			stored.stop();
		}
	}
}
