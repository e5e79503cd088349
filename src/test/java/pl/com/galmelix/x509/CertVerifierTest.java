package pl.com.galmelix.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.localstore.CACert;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.localstore.OCSPRevocationInfo;
import pl.com.galmelix.stubs.hosts.LocalHttpServer;

/** A certificate made at test time checked against its CA in the local store, and with CRLs. */
class CertVerifierTest {

	/**
	 * Serial of the user certificate. CRLs list SERIAL to revoke it and SERIAL + 1 to revoke
	 * another only; SERIAL + 2 and + 3 go to further certificates of the CA.
	 */
	private static final long SERIAL = 1001;

	private static LocalHttpServer server;
	private static KeyPair caKeys;
	private static X509Certificate ca;
	private static X509Certificate user;

	@BeforeAll
	static void makeCertificates() throws Exception {
		// One server for the whole class, so the hit counts asserted below are shared by every
		// test that reaches it.
		server = new LocalHttpServer().start();
		caKeys = TestCertificates.keyPair();
		ca = TestCertificates.ca(caKeys, "CN=Test CA,O=Test,C=PL");
		// The user certificate's CRL distribution point is on this server.
		user = TestCertificates.issue(ca, caKeys.getPrivate(), TestCertificates.keyPair(), "CN=Test User,O=Test,C=PL",
				SERIAL, null, server.url("/ca.crl"));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static LocalStore storeWithCa() throws Exception {
		LocalStore store = new LocalStore();
		// A new store holding only the CA, so each case starts with no CRL and no cached answer.
		store.addCACert(new CACert(ca.getEncoded()), false);
		return store;
	}

	private static CertVerifier verifier(LocalStore store) {
		VerifyingProperties properties = new VerifyingProperties();
		properties.setLocalStore(store);
		properties.setVerifyOnCRL(true);
		// CRL checking is on; the other arguments stay null.
		return new CertVerifier(properties, null, null, null);
	}

	@Test
	void certificateVerifiesAgainstItsCaAndIsRevokedWhenListedInCrl() throws Exception {
		Certificate certificate = new Certificate(user.getEncoded());

		// valid: the store's CRL lists another certificate only
		LocalStore store = storeWithCa();
		store.addCRL(TestCertificates.crl(ca, caKeys.getPrivate(), SERIAL + 1).getEncoded(), false);
		CertVerifier verifier = verifier(store);
		// With true a CRL may be fetched, but the store already holds a current CRL of the CA, so
		// the server gets no hit.
		verifier.verifyCertificate(certificate, true, CertVerifier.PURPOSE_SIGNING, null);
		// The values hold the CA only, not the checked certificate, with one revocation info.
		assertEquals(1, verifier.getCertificateValues().size());
		assertArrayEquals(ca.getEncoded(), verifier.getCertificateValues().get(0).getEncoded());
		assertEquals(1, verifier.getRevocationInfos().size());
		assertEquals(0, server.hits("/ca.crl"));

		// revoked: the CRL is fetched from the certificate's distribution point and kept in the store
		server.serve("/ca.crl", TestCertificates.crl(ca, caKeys.getPrivate(), SERIAL).getEncoded(), "application/pkix-crl");
		LocalStore fetching = storeWithCa();
		CertVerifier online = verifier(fetching);
		CertVerificationException fetched = assertThrows(CertVerificationException.class,
				() -> online.verifyCertificate(certificate, true, CertVerifier.PURPOSE_SIGNING, null));
		assertEquals(CertVerificationException.REVOKED, fetched.getCode());
		assertEquals(1, server.hits("/ca.crl"));
		// The fetched CRL is added to the store the verifier was given.
		assertEquals(1, fetching.getCRLs().size());

		// revoked: the CRL is kept in the store, nothing is fetched
		LocalStore keeping = storeWithCa();
		keeping.addCRL(TestCertificates.crl(ca, caKeys.getPrivate(), SERIAL).getEncoded(), false);
		CertVerifier offline = verifier(keeping);
		CertVerificationException kept = assertThrows(CertVerificationException.class,
				() -> offline.verifyCertificate(certificate, false, CertVerifier.PURPOSE_SIGNING, null));
		assertEquals(CertVerificationException.REVOKED, kept.getCode());
		// Still one: the count is what the fetch before left.
		assertEquals(1, server.hits("/ca.crl"));
	}

	@Test
	void caCertificateFromAPemFileInTheStoresFolderEndsThePath(@TempDir Path folder) throws Exception {
		// PEM text with MIME base64 in 76-character lines; the store loads it from the folder.
		Files.writeString(folder.resolve("ca.pem"), "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		// This CRL lists only another serial, so the user certificate passes.
		Files.write(folder.resolve("ca.crl"), TestCertificates.crl(ca, caKeys.getPrivate(), SERIAL + 1).getEncoded());
		LocalStore store = new LocalStore(folder.toString());

		CertVerifier verifier = verifier(store);
		verifier.verifyCertificate(new Certificate(user.getEncoded()), false, CertVerifier.PURPOSE_SIGNING, null);
		assertArrayEquals(ca.getEncoded(), verifier.getCertificateValues().get(0).getEncoded());
		// the DER copy of the same CA is the same entry
		store.addCACert(new CACert(ca.getEncoded()), false);
		// The CA read from the folder and the one added as DER count as one entry.
		assertEquals(1, store.getCACerts().size());
	}

	@Test
	void ocspAnswerCountsOnlyFromTheCaOrAResponderItMadeForOcspSigning(@TempDir Path folder) throws Exception {
		Files.write(folder.resolve("ca.cer"), ca.getEncoded());
		// This CRL revokes the user certificate, so the outcome shows whether the OCSP answer was
		// taken.
		Files.write(folder.resolve("ca.crl"), TestCertificates.crl(ca, caKeys.getPrivate(), SERIAL).getEncoded());
		Certificate certificate = new Certificate(user.getEncoded());

		// an answer from a certificate of the CA made for another purpose is left aside: the CRL says revoked
		KeyPair otherKeys = TestCertificates.keyPair();
		X509Certificate other = TestCertificates.issue(ca, caKeys.getPrivate(), otherKeys, "CN=Other User,O=Test,C=PL",
				SERIAL + 2, null, null);
		Files.write(folder.resolve("answer.ocsp"), TestCertificates.ocspGood(user, ca, other, otherKeys.getPrivate()));
		CertVerifier notResponder = verifier(new LocalStore(folder.toString()));
		CertVerificationException revoked = assertThrows(CertVerificationException.class,
				() -> notResponder.verifyCertificate(certificate, false, CertVerifier.PURPOSE_SIGNING, null));
		assertEquals(CertVerificationException.REVOKED, revoked.getCode());

		// the answer of the CA's OCSP responder comes first
		KeyPair responderKeys = TestCertificates.keyPair();
		X509Certificate responder = TestCertificates.issue(ca, caKeys.getPrivate(), responderKeys, "CN=Test OCSP,O=Test,C=PL",
				SERIAL + 3, KeyPurposeId.id_kp_OCSPSigning, null);
		// Same file name, so the first answer is replaced.
		Files.write(folder.resolve("answer.ocsp"), TestCertificates.ocspGood(user, ca, responder, responderKeys.getPrivate()));
		// A new store, so the folder is read again with the new answer.
		CertVerifier verifier = verifier(new LocalStore(folder.toString()));
		verifier.verifyCertificate(certificate, false, CertVerifier.PURPOSE_SIGNING, null);
		// Verification passes although the folder's CRL lists the serial, and the OCSP info is
		// first.
		assertInstanceOf(OCSPRevocationInfo.class, verifier.getRevocationInfos().get(0));
	}
}
