package pl.com.galmelix.crypto.library.adapters;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.provider.FixedPasswordHandler;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.hardware.SoftHsmToken;

/**
 * A key and a self-signed certificate made at test time, put on the SoftHSM2 test token (the key by
 * softhsm2-util, the certificate by SmartCardAdapter.storeCertificate) and listed by the token's provider
 * as a caller would list it.
 */
final class TestKeys {

	final KeyPair keyPair;
	final X509Certificate certificate;
	final KeyCertInfo keyCertInfo;

	private TestKeys(KeyPair keyPair, X509Certificate certificate, KeyCertInfo keyCertInfo) {
		this.keyPair = keyPair;
		this.certificate = certificate;
		this.keyCertInfo = keyCertInfo;
	}

	static TestKeys create() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer,O=Test");
		Date now = new Date();
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
		return new TestKeys(keyPair, certificate, SoftHsmToken.listedKey(keyPair, certificate, "Test Signer"));
	}

	PasswordContainer passwords() {
		return new PasswordContainer(new FixedPasswordHandler(SoftHsmToken.PIN));
	}

	Certificate jssCertificate() throws Exception {
		return new Certificate(certificate.getEncoded());
	}

	boolean verifies(String algorithm, byte[] data, byte[] signature) throws Exception {
		java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(data);
		return verifier.verify(signature);
	}
}
