package pl.com.galmelix.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import pl.com.galmelix.crypto.provider.FixedPasswordHandler;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.KeyGenerationResult;
import pl.com.galmelix.crypto.provider.KeyOperationResult;
import pl.com.galmelix.crypto.provider.hardware.SoftHsmToken;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;

/** Key operations of ProviderSelector on a key of the SoftHSM2 test token, through the key's own provider. */
class ProviderSelectorTest {

	@Test
	void createProviderMakesARequestForTheKeyOrForANewKeyPair() throws Exception {
		KeyPair keys = TestCertificates.keyPair();
		X509Certificate certificate = TestCertificates.ca(keys, "CN=Selector Signer,C=PL");
		X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		// kci stands for the key and certificate as listed on the test token under this label.
		KeyCertInfo kci = SoftHsmToken.listedKey(keys, certificate, "Selector Signer");
		// The token's PIN, given to every operation on the key.
		IPasswordHandler pin = new FixedPasswordHandler(SoftHsmToken.PIN);

		// a request for the key: its certificate's subject and public key, signed on the token
		KeyOperationResult forTheKey = ProviderSelector.createProvider(kci, true, pin);
		assertEquals(0, forTheKey.getStatus());
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(forTheKey.getData());
		assertEquals(subject, request.getSubject());
		// The request carries the key's public key unchanged.
		assertArrayEquals(certificate.getPublicKey().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
		// Signed with the key on the token, so the certificate's public key verifies it.
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(certificate.getPublicKey())));

		// a new key pair on the token and a request for it under the certificate's subject
		KeyGenerationResult generated = (KeyGenerationResult) ProviderSelector.createProvider(kci, false, pin);
		assertEquals(0, generated.getStatus());
		request = new PKCS10CertificationRequest(generated.getData());
		assertEquals(subject, request.getSubject());
		// The new public key differs from the certificate's, and the request verifies with its own
		// key.
		assertFalse(Arrays.equals(certificate.getPublicKey().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded()));
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
		// The new key is listed under a certificate id of its own.
		assertFalse(Arrays.equals(kci.getCertID(), generated.getKeyCertInfo().getCertID()));
	}
}
