package pl.com.galmelix.x509.signing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Selector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.p;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.common.utils.pades.SignatureService;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.SoftwareProvider;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * CAdES (parallel) and PAdES signatures made with a key and certificate made at test time,
 * held in a PKCS#12 buffer of the software provider.
 */
class SignersTest {

	private static KeyCertInfo keyCertInfo;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void makeKey() throws Exception {
		KeyPair keyPair = newKeyPair();
		X509Certificate certificate = selfSigned(keyPair, "CN=Test Signer,O=Test");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("signer", keyPair.getPrivate(), new char[0], new X509Certificate[] { certificate });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		keyStore.store(p12, new char[0]);
		SoftwareProvider provider = new SoftwareProvider("test");
		provider.addKeyBuffer(p12.toByteArray());
		keyCertInfo = provider.getKeyCertList().get(0);
		if (keyCertInfo.getCertDecoded() == null) {
			// KeyCertInfo.setCert stops at a hidden PEM marker (README): give it the decoded certificate
			keyCertInfo.setCertDecoded(new Certificate(certificate.getEncoded()));
		}
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate selfSigned(KeyPair keyPair, String subject) throws Exception {
		X500Name name = new X500Name(subject);
		Date now = new Date();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L), name, keyPair.getPublic()).build(signer);
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	private static SigningProperties properties(SignatureType type) {
		SigningProperties properties = new SigningProperties();
		properties.setKeyCertInfo(keyCertInfo);
		properties.setDigestAlgorithm(SupportedDigestAlgorithm.SHA256);
		properties.setSignatureType(type);
		return properties;
	}

	private static VerifyingProperties cryptoOnly() {
		VerifyingProperties properties = new VerifyingProperties();
		properties.setPerformOnlyCryptoVerification(true);
		return properties;
	}

	@Test
	@SuppressWarnings("unchecked")
	void parallelCadesSignatureVerifiesWithBouncyCastle() throws Exception {
		byte[] content = "A small file to sign.\n".getBytes("UTF-8");
		// a first signature by another key, made with BouncyCastle
		KeyPair otherKey = newKeyPair();
		X509Certificate otherCertificate = selfSigned(otherKey, "CN=First Signer");
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(otherKey.getPrivate()), otherCertificate));
		generator.addCertificates(new JcaCertStore(java.util.List.of(otherCertificate)));
		byte[] first = generator.generate(new CMSProcessableByteArray(content), true).getEncoded();

		OutputData output = new OutputData();
		new CmsXadesSigner().signParallel(null, new InputData(first), output, properties(SignatureType.PKCS7));

		CMSSignedData signed = new CMSSignedData(output.toBytes());
		assertArrayEquals(content, (byte[]) signed.getSignedContent().getContent());
		Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
		assertEquals(2, signers.size());
		for (SignerInformation signer : signers) {
			Collection<X509CertificateHolder> certificates = signed.getCertificates().getMatches((Selector) signer.getSID());
			assertEquals(1, certificates.size());
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates.iterator().next())));
		}
	}

	@Test
	void padesSignatureOfOnePagePdfVerifies() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		OutputData output = new OutputData();
		new PadesSigner().sign(new InputData(pdf.toByteArray()), output, properties(SignatureType.PAdES));
		byte[] signedPdf = output.toBytes();
		File file = tempDir.resolve("signed.pdf").toFile();
		Files.write(file.toPath(), signedPdf);

		byte[] contents;
		try (PDDocument document = Loader.loadPDF(signedPdf)) {
			PDSignature signature = document.getLastSignatureDictionary();
			assertEquals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName(), signature.getSubFilter());
			try (ASN1InputStream in = new ASN1InputStream(signature.getContents(signedPdf))) {
				contents = in.readObject().getEncoded();
			}
		}
		ContentInfo contentInfo = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), contents);
		p signer = (p) ((SignedData) contentInfo.getInterpretedContent()).getSignerInfos().a(0);

		SignatureService service = new SignatureService(file.toURI());
		try {
			PadesSignatureVerifier verifier = new PadesSignatureVerifier();
			verifier.setVerifyingProperties(cryptoOnly());
			assertTrue(verifier.verify(signer, "0", service), verifier.getFailMessage());
		} finally {
			service.close();
		}
	}
}
