/*
 * Exercises SmartCardAdapter against a PKCS#11 token from SoftHsmToken: listing and opening the
 * token, PIN login and logout, generating key pairs for certificate requests, storing and
 * importing certificates, importing a key file, signing through HardwareProvider2, and verifying
 * certificates against a LocalStore. A CA key pair and a self-signed CA certificate are made once
 * for the class. Before each test a fresh LocalStore holding that CA and its empty CRL feeds a new
 * adapter, and the token with the test label is picked from the adapter's list. Tests then read
 * back what each job left on the token by searching objects through the token session, and the
 * adapter is closed after each test.
 */
package pl.com.galmelix.crypto.library.adapters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.wrappers.RequestResultWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.hardware.HardwareProvider2;
import pl.com.galmelix.crypto.provider.hardware.SoftHsmToken;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.CertificateEntry;
import pl.com.galmelix.crypto.provider.toolkit.CertificateItem;
import pl.com.galmelix.crypto.provider.toolkit.KeyUsage;
import pl.com.galmelix.crypto.provider.toolkit.SignRequest;
import pl.com.galmelix.crypto.provider.toolkit.SubjectDetails;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.crypto.provider.toolkit.TokenInfo;
import pl.com.galmelix.crypto.provider.toolkit.TokenSession;
import pl.com.galmelix.localstore.CACert;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.x509.VerificationStatus;

/**
 * The token jobs of SmartCardAdapter on a SoftHSM2 token made at test time: each test works with its own
 * adapter on the class's token and reads what the job left on the token through the token's session.
 */
class SmartCardAdapterTest {

	/**
	 * The label picks the test token out of the adapter's list; the PIN is what the test handler
	 * gives on the first ask for the token.
	 */
	private static final String LABEL = SoftHsmToken.LABEL;
	private static final String PIN = SoftHsmToken.PIN;
	/**
	 * Handed out by the test handler when a password is asked for through a KeyCertInfo, the path
	 * a key file or a listed key takes.
	 */
	private static final String FILE_PASSWORD = "file-secret";
	/**
	 * One hour in milliseconds; every validity window and the CRL start in the past so that they
	 * are already valid when a test runs.
	 */
	private static final long HOUR = 3_600_000L;

	/**
	 * Static, so the folder is made once and shared by all tests of the class.
	 */
	@TempDir
	static Path dir;

	/**
	 * The PKCS#11 library file of the token, handed to every adapter and to HardwareProvider2.
	 */
	private static File module;
	/**
	 * Every issued certificate and the CRL are signed with caKeys, and ca is the trust anchor put
	 * into each test's LocalStore.
	 */
	private static KeyPair caKeys;
	private static X509Certificate ca;

	/**
	 * A new adapter per test; the token's session stays empty until openToken fills it.
	 */
	private SmartCardAdapter adapter;
	private TokenDescription token;

	@BeforeAll
	static void makeToken() throws Exception {
		module = SoftHsmToken.module();
		caKeys = keyPair();
		X500Name caName = new X500Name("CN=Adapter CA,C=PL");
		// Self-signed CA certificate, serial 1, valid from an hour ago to a day ahead, so it
		// covers the 12-hour windows of the certificates it issues.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(System.currentTimeMillis() - HOUR),
				new Date(System.currentTimeMillis() + 24 * HOUR), caName, caKeys.getPublic());
		// Critical basic constraints with the CA flag set let ca stand as the issuer when
		// certificate chains are checked.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		ca = sign(builder);
	}

	@BeforeEach
	void openAdapter() throws Exception {
		// Each test gets its own store with the CA and an empty CRL, so a revocation check on the
		// CA's certificates finds no entry.
		LocalStore store = new LocalStore();
		store.addCACert(new CACert(ca.getEncoded()), false);
		store.addCRL(crl(), false);
		adapter = new SmartCardAdapter(store, module);
		// The token is chosen by label; if no listed token has it, null is kept and the next
		// assert fails the test.
		token = adapter.listTokens().stream().filter(t -> LABEL.equals(t.getTokenLabel())).findFirst().orElse(null);
		assertNotNull(token);
	}

	@AfterEach
	void closeAdapter() throws Exception {
		// JUnit makes a new test instance per method, so the field is null only when the
		// constructor in openAdapter failed, and close is then skipped.
		if (adapter != null) {
			adapter.close();
		}
	}

	@Test
	void listsTheTokenAndOpensIt() throws Exception {
		// Listing alone already gives a module serial number, and getTokenInfo answers before the
		// token is opened.
		assertFalse(token.getModuleSerialNumber().isEmpty());
		assertEquals(LABEL, adapter.getTokenInfo().getLabel());

		adapter.openToken(token);
		// openToken puts a live PKCS#11 session into the token's TokenSession, which later steps
		// and the helpers read.
		assertNotNull(token.getSession().getSession());
		TokenInfo info = adapter.getTokenInfo();
		assertEquals(LABEL, info.getLabel());
		assertEquals(token.getModuleSerialNumber(), info.getSerialNumber());
		// The test token is initialized and needs a login, which the login test and every logIn
		// call depend on.
		assertTrue(info.isTokenInitialized() && info.isLoginRequired());
	}

	@Test
	void logsInWithThePinAndOut() throws Exception {
		adapter.openToken(token);
		// A wrong PIN is rejected; the test handler refuses the retry, so the adapter stops with
		// PasswordException and the session stays public read-write.
		assertThrows(PasswordException.class, () -> adapter.login(token, new PasswordContainer(handler("0000", null))));
		assertEquals(State.RW_PUBLIC_SESSION, state());

		adapter.login(token, new PasswordContainer(handler(PIN, null)));
		// With the right PIN the session moves to user functions, and logout brings it back to the
		// public state.
		assertEquals(State.RW_USER_FUNCTIONS, state());

		adapter.logout(token);
		assertEquals(State.RW_PUBLIC_SESSION, state());
	}

	@Test
	void certificateRequestGeneratesKeyPairOnTheToken() throws Exception {
		logIn();
		TokenSession session = generateKeyPair("Request Signer");

		// The key id is 20 bytes long; the label and key usage come from the SubjectDetails set in
		// generateKeyPair.
		assertEquals(20, session.getKeyId().length);
		assertEquals("Request Signer", session.getKeyLabel());
		assertEquals(KeyUsage.DIGITAL_SIGNATURE, session.getKeyUsage());
		// critical key usage: the private key may sign only
		PrivateKey key = (PrivateKey) PKCS11Object.getInstance(session.getSession(), session.getPrivateKeyHandle());
		// The private key found by its handle carries the same id as the session, which ties it to
		// its public key and any certificate stored for it.
		assertArrayEquals(session.getKeyId(), key.getId().getByteArrayValue());
		assertTrue(key.getSign().getBooleanValue());
		assertFalse(key.getDecrypt().getBooleanValue());
	}

	@Test
	void storesTheCertificateIssuedForTheKeyPair() throws Exception {
		logIn();
		TokenSession session = generateKeyPair("Stored Signer");
		// The CA issues a certificate for the public key read back from the token, so it matches a
		// key pair that the token holds.
		X509Certificate issued = issue(publicKey(session), "CN=Stored Signer,C=PL", 2);

		// storeCertificate gives the certificate the key pair's id and the key's label, which the
		// following asserts read back.
		adapter.storeCertificate(token, issued.getEncoded());
		X509PublicKeyCertificate stored = certificateOnToken(issued);
		assertArrayEquals(session.getKeyId(), stored.getId().getByteArrayValue());
		assertEquals("Stored Signer", new String(stored.getLabel().getCharArrayValue()));

		// a certificate of a key that is not on the token is refused
		X509Certificate other = issue(keyPair().getPublic(), "CN=Other,C=PL", 3);
		assertThrows(ProviderException.class, () -> adapter.storeCertificate(token, other.getEncoded()));
	}

	@Test
	void importsCertificates() throws Exception {
		logIn();
		X509Certificate certificate = issue(keyPair().getPublic(), "CN=Imported,C=PL", 7);
		// Each entry carries the encoded certificate, a label and an id; the asserts read both
		// back from the one matching token object.
		adapter.importCertificates(token, List.of(new CertificateEntry(certificate.getEncoded(), "Imported", new byte[] { 7, 7 })));
		X509PublicKeyCertificate stored = certificateOnToken(certificate);
		assertEquals("Imported", new String(stored.getLabel().getCharArrayValue()));
		assertArrayEquals(new byte[] { 7, 7 }, stored.getId().getByteArrayValue());
	}

	@Test
	void keyFileThatCannotBeOpenedIsAskedForAgainAndLeavesTheTokenAsItWas() throws Exception {
		logIn();
		// Plain ASCII text, so the file cannot be read as a key store whatever password is given.
		Path notAKeyStore = Files.write(dir.resolve("not-a-key-store.p12"), "no key store".getBytes(StandardCharsets.US_ASCII));
		List<String> asked = new ArrayList<String>();
		// The test handler gives the answers; the wrapper below only records each ask for the
		// file's password.
		IPasswordHandler handler = handler(PIN, FILE_PASSWORD);
		// The private key count taken first shows afterwards that the failed import wrote no key
		// to the token.
		int keys = find(new PrivateKey()).size();

		assertThrows(PasswordException.class, () -> adapter.importKeyFromFile(token, notAKeyStore.toFile(),
				new PasswordContainer(new IPasswordHandler() {
					public void getPassword(KeyCertInfo keyCertInfo, PasswordContainer container, boolean isRetry)
							throws PasswordException {
						// Records the slot name the ask carries, marking a retry, then hands on to
						// the test handler, which refuses the retry and so ends the import.
						asked.add(keyCertInfo.getSlotName() + (isRetry ? " again" : ""));
						handler.getPassword(keyCertInfo, container, isRetry);
					}

					public void getPassword(TokenDescription tokenDescription, PasswordContainer container, boolean isRetry)
							throws PasswordException {
						handler.getPassword(tokenDescription, container, isRetry);
					}

					public void setMaxPasswordCount(int count) {
					}
				})));

		// the file's password is asked for under the file's name, and asked for again when the file does not open
		String name = notAKeyStore.toFile().getAbsolutePath();
		assertEquals(List.of(name, name + " again"), asked);
		// The failed import left the number of private keys on the token unchanged.
		assertEquals(keys, find(new PrivateKey()).size());

		// a file that is not there ends the import at once, with the file's message
		File missing = dir.resolve("missing.p12").toFile();
		ProviderException notThere = assertThrows(ProviderException.class,
				() -> adapter.importKeyFromFile(token, missing, new PasswordContainer(handler)));
		// The message is passed as the assert's text so that a failure shows it.
		assertTrue(notThere.getMessage().contains(missing.getName()), notThere.getMessage());
	}

	@Test
	void keyOnTheTokenSignsThroughItsLibrary() throws Exception {
		logIn();
		KeyPair userKeys = keyPair();
		X509Certificate user = issue(userKeys.getPublic(), "CN=Library Signer,C=PL", 7);
		// Puts the key and its certificate on the token and returns their shared id, which is then
		// used to find the key in the provider's list.
		byte[] id = putOnToken(userKeys, user, "Library Signer");

		// the provider that signs through the PKCS#11 module named by its path lists the key and signs
		HardwareProvider2 provider = new HardwareProvider2(module.getPath());
		// The provider opens the module by itself, so it is closed in finally even when an assert
		// fails.
		try {
			// Picks the listed key whose certificate id equals the id put on the token; null fails
			// the next assert.
			KeyCertInfo kci = provider.getKeyCertList().stream().filter(k -> Arrays.equals(id, k.getCertID())).findFirst()
					.orElse(null);
			assertNotNull(kci);
			byte[] data = "data signed on the token".getBytes(StandardCharsets.UTF_8);
			// signData gets the SHA-256 digest, with SHA256 named; the result still verifies as
			// SHA256withRSA over the plain data, since that scheme hashes the data itself.
			byte[] signature = provider.signData(MessageDigest.getInstance("SHA-256").digest(data),
					SupportedDigestAlgorithm.SHA256, kci, new PasswordContainer(handler(PIN, FILE_PASSWORD)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(user.getPublicKey());
			verifier.update(data);
			assertTrue(verifier.verify(signature));
		} finally {
			provider.close();
		}
	}

	@Test
	void verifiesCertificatesAgainstTheLocalStore() throws Exception {
		// A certificate from the store's CA, inside its validity and absent from the empty CRL,
		// checks as OK.
		X509Certificate user = issue(keyPair().getPublic(), "CN=Verified User,C=PL", 5);
		assertEquals(VerificationStatus.OK, adapter.verifyCertificate(item(user)).getStatus());

		KeyPair otherCaKeys = keyPair();
		// A certificate signed by a CA key whose certificate the store does not hold; the expected
		// status is NOT_COMPLETED rather than OK.
		X509Certificate stranger = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=Unknown CA,C=PL"), BigInteger.TEN, new Date(System.currentTimeMillis() - HOUR),
				new Date(System.currentTimeMillis() + HOUR), new X500Name("CN=Stranger,C=PL"), keyPair().getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(otherCaKeys.getPrivate())));
		assertEquals(VerificationStatus.NOT_COMPLETED, adapter.verifyCertificate(item(stranger)).getStatus());
	}

	@Test
	void signedRequestBindsTheSignerCertificateToItsKeyOnTheToken() throws Exception {
		logIn();
		KeyPair userKeys = keyPair();
		X509Certificate user = issue(userKeys.getPublic(), "CN=Renewing Signer,C=PL", 6);
		// The user's key and certificate go on the token first, then a new key pair is made there;
		// the signer item holds only the decoded certificate.
		putOnToken(userKeys, user, "Renewing Signer");
		TokenSession newKey = generateKeyPair("Renewing Signer");
		CertificateItem signer = item(user);

		// the signed request itself is stopped by hidden values of the XML signer (README's job list),
		// a failure that the returned wrapper tells
		RequestResultWrapper request = adapter.signRequest(token, new SignRequest(signer, newKey, false), false);
		assertFalse(request.getResult());
		assertNotNull(request.getMessage(), "the reason of the failure");

		// the signer's certificate now signs with the key pair of the token
		KeyCertInfo bound = signer.getKeyCertInfo();
		// The bound private provider is the very object of the token session, and the slot is the
		// token's own.
		assertSame(token.getSession().getProvider(), bound.getPrivateProvider());
		assertEquals(token.getSlotId(), bound.getSlotID());
		byte[] data = "request".getBytes(StandardCharsets.UTF_8);
		// No password container is passed: signing runs on the session that logIn already logged
		// in.
		byte[] signature = bound.getPrivateProvider().signData(MessageDigest.getInstance("SHA-256").digest(data),
				SupportedDigestAlgorithm.SHA256, bound, null);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(user.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void closeEndsTheTokenSession() throws Exception {
		adapter.openToken(token);
		adapter.close();
		// close clears the token's session, not only the adapter's own state.
		assertNull(token.getSession());
	}

	/**
	 * Opens the token and logs in with the right PIN; every test that writes to the token or reads
	 * its keys calls it first.
	 */
	private void logIn() throws Exception {
		adapter.openToken(token);
		adapter.login(token, new PasswordContainer(handler(PIN, null)));
	}

	private State state() throws Exception {
		// Reads the PKCS#11 state of the token session, so it needs openToken to have set the
		// session.
		return token.getSession().getSession().getSessionInfo().getState();
	}

	/**
	 * A certificate request for a new signing key with a critical key usage. The request's Base64 text is
	 * made with a hidden charset name (PublicProvider.binToB64), so the call ends there; the key pair it made
	 * is the token session's.
	 */
	private TokenSession generateKeyPair(String commonName) throws Exception {
		SubjectDetails subject = new SubjectDetails();
		subject.setCommonName(commonName);
		subject.setCountry("PL");
		// DIGITAL_SIGNATURE here is the key usage that
		// certificateRequestGeneratesKeyPairOnTheToken reads back from the session.
		subject.setKeyUsage(KeyUsage.DIGITAL_SIGNATURE);
		try {
			adapter.buildRequest(token, subject, true);
		} catch (NullPointerException hidden) {
			// the hidden charset name; see the README's job list
		}
		// Even when buildRequest ends early with the caught exception, the session must already
		// hold the key id of the new key pair, which the callers go on to use.
		assertNotNull(token.getSession().getKeyId());
		return token.getSession();
	}

	private PublicKey publicKey(TokenSession session) throws Exception {
		// Reads modulus and public exponent from the token's RSA public key object; signum 1 reads
		// the big-endian bytes as positive, so a leading high bit cannot make the value negative.
		RSAPublicKey key = (RSAPublicKey) PKCS11Object.getInstance(session.getSession(), session.getPublicKeyHandle());
		return java.security.KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, key.getModulus().getByteArrayValue()), new BigInteger(1, key.getPublicExponent().getByteArrayValue())));
	}

	/**
	 * Searches by the certificate's value attribute; exactly one match is required, so a
	 * certificate stored twice fails the test.
	 */
	private X509PublicKeyCertificate certificateOnToken(X509Certificate certificate) throws Exception {
		X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		template.getValue().setByteArrayValue(certificate.getEncoded());
		List<PKCS11Object> found = find(template);
		assertEquals(1, found.size());
		return (X509PublicKeyCertificate) found.get(0);
	}

	/**
	 * Collects every token object matching the template, 16 per call, until a batch comes back
	 * empty; findObjectsFinal runs in finally because PKCS#11 allows one search per session at a
	 * time, and a search left open would make the next findObjectsInit fail.
	 */
	private List<PKCS11Object> find(PKCS11Object template) throws Exception {
		Session session = token.getSession().getSession();
		List<PKCS11Object> result = new ArrayList<PKCS11Object>();
		session.findObjectsInit(template);
		try {
			PKCS11Object[] batch;
			while ((batch = session.findObjects(16)).length > 0) {
				result.addAll(Arrays.asList(batch));
			}
		} finally {
			session.findObjectsFinal();
		}
		return result;
	}

	/** The key as a user puts it on the token (softhsm2-util), its certificate through storeCertificate. */
	private byte[] putOnToken(KeyPair keys, X509Certificate certificate, String label) throws Exception {
		// The key's id is the SHA-1 digest of the encoded certificate; storeCertificate must give
		// the certificate that same id, which the assert below checks.
		byte[] id = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
		SoftHsmToken.importKey(keys.getPrivate(), label, id);
		adapter.storeCertificate(token, certificate.getEncoded());
		assertArrayEquals(id, certificateOnToken(certificate).getId().getByteArrayValue());
		return id;
	}

	/** The certificate as a caller hands it on: decoded, in the certificate item's key information. */
	private static CertificateItem item(X509Certificate certificate) throws Exception {
		KeyCertInfo keyCertInfo = new KeyCertInfo();
		// The certificate goes in as a JSS Certificate decoded from its DER bytes, the form the
		// adapter reads from the item.
		keyCertInfo.setCertDecoded(new Certificate(certificate.getEncoded()));
		CertificateItem item = new CertificateItem();
		item.setKeyCertInfo(keyCertInfo);
		return item;
	}

	/** Gives the token's PIN and the key file's password once each; a rejected one ends with a password error. */
	private static IPasswordHandler handler(final String pin, final String filePassword) {
		return new IPasswordHandler() {
			@Override
			public void getPassword(KeyCertInfo keyCertInfo, PasswordContainer container, boolean isRetry)
					throws PasswordException {
				// Refuses on any retry and whenever no file password was given, so a rejected
				// answer ends the job instead of asking again.
				if (isRetry || filePassword == null) {
					throw new PasswordException("password rejected", PasswordContainer.NO_PASSWORD_CODE);
				}
				container.setPasswordValidity(keyCertInfo, filePassword.toCharArray(), 1);
			}

			@Override
			public void getPassword(TokenDescription tokenDescription, PasswordContainer container, boolean isRetry)
					throws PasswordException {
				// The PIN is given only on the first ask; a retry means it was rejected, so the
				// handler gives up.
				if (isRetry) {
					throw new PasswordException("PIN rejected", PasswordContainer.NO_PASSWORD_CODE);
				}
				container.setPasswordValidity(tokenDescription, pin.toCharArray(), 1);
			}

			@Override
			public void setMaxPasswordCount(int count) {
			}
		};
	}

	private static X509Certificate issue(PublicKey publicKey, String subject, long serial) throws Exception {
		// Issued by ca with the given serial, valid from an hour ago to 12 hours ahead, inside the
		// CA's own window.
		return sign(new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - HOUR),
				new Date(System.currentTimeMillis() + 12 * HOUR), new X500Name(subject), publicKey));
	}

	private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
		// Every certificate, the CA's own included, is signed SHA256withRSA with the CA's private
		// key.
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(caKeys.getPrivate())));
	}

	/** The CA's CRL, issued a minute ago, with no certificate revoked. */
	private static byte[] crl() throws Exception {
		// The issuer name is taken from ca's encoded subject, so it matches the issuer name on the
		// certificates it signs.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - 60_000L));
		// A next update an hour ahead keeps the CRL current for the whole run.
		builder.setNextUpdate(new Date(System.currentTimeMillis() + HOUR));
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA keys for the CA and for every user key.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

}
