package pl.com.galmelix.crypto.provider.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.jss.pkix.primitive.Name;

import com.sun.jna.Library;
import com.sun.jna.Native;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.crypto.provider.toolkit.TokenSession;

class HardwareProvider3Test {

	private static final String LABEL = "h13-test";
	private static final String PIN = "1234";

	/** The C library's setenv: SoftHSM2 reads SOFTHSM2_CONF from the process environment. */
	public interface CLibrary extends Library {
		int setenv(String name, String value, int overwrite);
	}

	/** Gives the token's PIN once; a rejected PIN ends with a password error. */
	static IPasswordHandler pinHandler(final String pin) {
		return new IPasswordHandler() {
			@Override
			public void getPassword(KeyCertInfo keyCertInfo, PasswordContainer container, boolean isRetry) {
			}

			@Override
			public void getPassword(TokenDescription token, PasswordContainer container, boolean isRetry)
					throws PasswordException {
				if (isRetry) {
					throw new PasswordException("PIN rejected", PasswordContainer.NO_PASSWORD_CODE);
				}
				container.setPasswordValidity(token, pin.toCharArray(), 1);
			}

			@Override
			public void setMaxPasswordCount(int count) {
			}
		};
	}

	static File softHsmModule() {
		for (String path : new String[] { "/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so",
				"/usr/lib/aarch64-linux-gnu/softhsm/libsofthsm2.so" }) {
			if (new File(path).isFile()) {
				return new File(path);
			}
		}
		return null;
	}

	static boolean hasSoftHsmUtil() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "softhsm2-util").canExecute()) {
				return true;
			}
		}
		return false;
	}

	/** Makes a token in the folder with softhsm2-util and points SoftHSM2 at it. */
	static void makeToken(Path dir) throws Exception {
		Path tokens = Files.createDirectories(dir.resolve("tokens"));
		Path conf = dir.resolve("softhsm2.conf");
		Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		ProcessBuilder pb = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL,
				"--so-pin", "87654321", "--pin", PIN);
		pb.environment().put("SOFTHSM2_CONF", conf.toString());
		pb.redirectErrorStream(true);
		Process process = pb.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		Native.load("c", CLibrary.class).setenv("SOFTHSM2_CONF", conf.toString(), 1);
	}

	@Test
	void tokenListsLogsInStoresCertificateAndSigns(@TempDir Path dir) throws Exception {
		File module = softHsmModule();
		Assumptions.assumeTrue(module != null && hasSoftHsmUtil(), "softhsm2 is not installed");
		makeToken(dir);

		HardwareProvider3 provider = new HardwareProvider3(module.getPath());
		try {
			// the token made above is listed
			List<TokenDescription> tokens = provider.listTokens();
			TokenDescription token = tokens.stream().filter(t -> LABEL.equals(t.getTokenLabel())).findFirst().orElse(null);
			assertNotNull(token, tokens.toString());
			provider.openToken(token);
			assertEquals(LABEL, provider.getTokenInfo().getLabel());

			// a wrong PIN is rejected and the handler's password error comes out
			assertThrows(PasswordException.class, () -> provider.login(token, new PasswordContainer(pinHandler("0000"))));

			// the right PIN logs in
			PasswordContainer pin = new PasswordContainer(pinHandler(PIN));
			provider.login(token, pin);

			// a key pair made on the token, a request it signs, a certificate issued for it and stored
			Name subject = new Name();
			subject.addCommonName("Token Signer");
			subject.addCountryName("PL");
			TokenSession session = provider.generateKeyPair(token, 2048, subject, false, null);
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(
					provider.createRequest(token, subject, session, null));
			PublicKey publicKey = new JcaPKCS10CertificationRequest(request).getPublicKey();
			assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
			assertEquals(new X500Name("CN=Token Signer,C=PL"), request.getSubject());
			X509Certificate certificate = issue(request.getSubject(), publicKey);
			provider.storeCertificate(token, certificate.getEncoded());

			// the stored certificate lists with the key's identifier and the key signs a digest
			KeyCertInfo kci = provider.getKeyCertList().stream()
					.filter(k -> Arrays.equals(session.getKeyId(), k.getCertID())).findFirst().orElse(null);
			assertNotNull(kci);
			assertEquals(token.getModuleSerialNumber(), kci.getModuleSerialNumber());
			byte[] data = "data signed on the token".getBytes(StandardCharsets.UTF_8);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			byte[] signature = provider.signData(digest, SupportedDigestAlgorithm.SHA256, kci, pin);
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(certificate.getPublicKey());
			verifier.update(data);
			assertTrue(verifier.verify(signature));

			provider.logout(token);
		} finally {
			provider.close();
		}
	}

	/** A certificate for the public key, signed by a CA made here. */
	static X509Certificate issue(X500Name subject, PublicKey publicKey) throws Exception {
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		java.security.KeyPair ca = generator.generateKeyPair();
		Date now = new Date();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=Test CA,C=PL"), BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000),
				new Date(now.getTime() + 86400000L), subject, publicKey)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}
}
