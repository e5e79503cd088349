package pl.com.galmelix.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;

class SoftwareProviderTest {

	private static final String SUBJECT = "CN=Test Signer,O=Example,C=PL";
	private static final char[] PASSWORD = "secret".toCharArray();

	private static KeyPair keyPair;
	private static X509Certificate certificate;
	private static byte[] pkcs12;

	@BeforeAll
	static void makeKeyFile() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		X500Name name = new X500Name(SUBJECT);
		Date now = new Date();
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L),
				name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("signer", keyPair.getPrivate(), PASSWORD, new java.security.cert.Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keyStore.store(out, PASSWORD);
		pkcs12 = out.toByteArray();
	}

	/** Gives the key file's password once; a rejected password ends with a password error. */
	static IPasswordHandler handler(final char[] password) {
		return new IPasswordHandler() {
			@Override
			public void getPassword(KeyCertInfo keyCertInfo, PasswordContainer container, boolean isRetry)
					throws PasswordException {
				if (isRetry) {
					throw new PasswordException("rejected", PasswordContainer.NO_PASSWORD_CODE);
				}
				container.setPasswordValidity(keyCertInfo, password, 1);
			}

			@Override
			public void getPassword(TokenDescription tokenDescription, PasswordContainer container, boolean isRetry) {
			}

			@Override
			public void setMaxPasswordCount(int count) {
			}
		};
	}

	@Test
	void keyFromPkcs12FileComesBackAndSigns(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("signer.p12");
		Files.write(file, pkcs12);
		SoftwareProvider provider = new SoftwareProvider("software");
		provider.addKeyFile(file.toUri());
		provider.open();

		// the file needs a password: one locked entry, a wrong password leaves it locked
		List<KeyCertInfo> keys = provider.getKeyCertList();
		assertEquals(1, keys.size());
		KeyCertInfo kci = keys.get(0);
		assertTrue(kci.isLocked());
		assertFalse(kci.unLock("wrong".toCharArray()));
		assertTrue(kci.unLock(PASSWORD));
		assertFalse(kci.isLocked());
		assertSame(provider, kci.getPrivateProvider());
		assertTrue(provider.hasPrivateKey(kci));
		// The certificate's details (subject, issuer, bytes) are filled in by KeyCertInfo.setCert,
		// which first looks for a PEM marker that is a hidden string: with the table empty the
		// certificate is not read, so the subject is not asserted here (see the README's list of jobs).

		// the digest signed by the key verifies with the certificate's public key
		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] signature = provider.signData(digest, SupportedDigestAlgorithm.SHA256, kci,
				new PasswordContainer(handler(PASSWORD)));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
		provider.close();
	}

	@Test
	void keyFromBufferNeedsItsPassword() throws Exception {
		SoftwareProvider provider = new SoftwareProvider("buffers");
		provider.addKeyBuffer(pkcs12);
		KeyCertInfo kci = provider.getKeyCertList().get(0);
		assertTrue(kci.isLocked());
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(new byte[] { 1, 2, 3 });

		// a rejected password ends with the handler's password error
		assertThrows(PasswordException.class, () -> provider.signData(digest, SupportedDigestAlgorithm.SHA1, kci,
				new PasswordContainer(handler("wrong".toCharArray()))));

		// the right password from the container unlocks the buffer and signs
		byte[] signature = provider.signData(digest, SupportedDigestAlgorithm.SHA1, kci,
				new PasswordContainer(handler(PASSWORD)));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(new byte[] { 1, 2, 3 });
		assertTrue(verifier.verify(signature));
		assertFalse(kci.isLocked());
		assertNotNull(kci.getCertID());
	}

	@Test
	void base64StreamsRoundTrip() throws Exception {
		PublicProvider publicProvider = new PublicProvider();
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		byte[] text = publicProvider.binToB64(new java.io.ByteArrayInputStream(data), 16);
		String[] lines = new String(text, StandardCharsets.US_ASCII).split("\n");
		assertEquals(64, lines[0].length());
		assertArrayEquals(data, publicProvider.b64ToBin(text));
		assertArrayEquals(data, publicProvider.b64ToBin(java.util.Base64.getEncoder().encodeToString(data)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream encoder = new Base64EncodingStream(new java.io.PrintStream(out))) {
			encoder.write(data, 0, 1);
			encoder.write(data, 1, data.length - 1);
		}
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), out.toString("US-ASCII"));
	}
}
