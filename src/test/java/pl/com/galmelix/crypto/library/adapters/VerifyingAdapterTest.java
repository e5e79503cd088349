/*
 * Checks VerifyingAdapter on signatures made during the test with the TestKeys key and
 * certificate: CMS signatures with attached and detached content, a PDF signed through PDFBox's
 * external signing with a detached CMS, RSA signatures written by SigningAdapter, and verifyData
 * on inputs that give no success. Each verify call uses properties that ask for the cryptographic
 * check only. Tests that read fail codes after a call keep their own adapter, since the adapter
 * holds the last result. A result of 0 stands for a signature that verifies and 2 for one that
 * does not.
 */
package pl.com.galmelix.crypto.library.adapters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;

import pl.com.galmelix.crypto.common.utils.pades.SignatureService;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.xml.container.AttachedData;

/**
 * Verifying through VerifyingAdapter: signatures made at test time (BouncyCastle CMS, a PDF signed
 * with PDFBox and BouncyCastle, raw RSA made by SigningAdapter), checked cryptographically only
 * (the certificate is self-signed). The jobs that a hidden value stops before a result (README,
 * list of jobs) have no test here.
 */
class VerifyingAdapterTest {

	@TempDir
	Path folder;

	private static TestKeys keys;

	/**
	 * Shared content; tests that need changed data flip one bit of a clone, never the array
	 * itself.
	 */
	private static final byte[] CONTENT = "A small file that was signed.\n".getBytes();

	@BeforeAll
	static void makeKey() throws Exception {
		keys = TestKeys.create();
	}

	/**
	 * A fresh object per call, so the signature type verifyData writes into the properties never
	 * carries over to another check.
	 */
	private static VerifyingProperties cryptoOnly() {
		VerifyingProperties properties = new VerifyingProperties();
		properties.setPerformOnlyCryptoVerification(true);
		return properties;
	}

	/**
	 * Builds a CMS SignedData signed SHA256withRSA by the test key with its certificate included;
	 * attached decides whether the content is encapsulated or left out for detached checks.
	 */
	private static byte[] cms(byte[] content, boolean attached) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.keyPair.getPrivate()), keys.certificate));
		generator.addCertificates(new JcaCertStore(List.of(keys.certificate)));
		return generator.generate(new CMSProcessableByteArray(content), attached).getEncoded();
	}

	private static SignerInfo signerInfo(byte[] contentInfo) throws Exception {
		// Decodes with JSS's ContentInfo template and takes the first SignerInfo, the only one cms
		// adds.
		ContentInfo decoded = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), contentInfo);
		return (SignerInfo) ((SignedData) decoded.getInterpretedContent()).getSignerInfos().elementAt(0);
	}

	/**
	 * A new adapter on each call, so results and fail codes never pass from one check to another.
	 */
	private VerifyingAdapter adapter() {
		return new VerifyingAdapter(keys.passwords());
	}

	@Nested
	class CmsSignatures {

		@Test
		void verifySignatureOfAttachedContent() throws Exception {
			VerifyingResultWrapper result = adapter().verifySignature(signerInfo(cms(CONTENT, true)), cryptoOnly(), null);

			assertEquals(0, result.getResult());
		}

		@Test
		void verifySignatureOfDetachedContent() throws Exception {
			SignerInfo signer = signerInfo(cms(CONTENT, false));

			// Detached content comes in as AttachedData; flipping the lowest bit of the first byte
			// changes its digest, which gives 2 and a set fail code.
			assertEquals(0, adapter().verifySignature(signer, cryptoOnly(), new AttachedData("data.txt", CONTENT)).getResult());
			byte[] changed = CONTENT.clone();
			changed[0] ^= 1;
			VerifyingAdapter adapter = adapter();
			assertEquals(2, adapter.verifySignature(signer, cryptoOnly(), new AttachedData("data.txt", changed)).getResult());
			assertNotEquals(-1, adapter.getFailCode());
		}

		@Test
		void verifySignatureELSWithTheSignersCertificate() throws Exception {
			// ELS verification is given the signer's certificate in JSS form directly.
			VerifyingResultWrapper result = adapter().verifySignatureELS(signerInfo(cms(CONTENT, true)), keys.jssCertificate(),
					cryptoOnly());

			assertEquals(0, result.getResult());
		}

		@Test
		@SuppressWarnings("unchecked")
		void saveSignatureWritesTheSignedDataOfTheSigner() throws Exception {
			SignerInfo signer = signerInfo(cms(CONTENT, true));
			Path file = folder.resolve("saved.p7s");

			// Both overloads are called, bytes and file, and must produce the same bytes.
			byte[] saved = adapter().saveSignature(signer);
			adapter().saveSignature(signer, file.toUri());

			assertArrayEquals(saved, Files.readAllBytes(file));
			// The saved bytes parse as CMS with the original content attached and a signer that
			// verifies with the test certificate.
			CMSSignedData signedData = new CMSSignedData(saved);
			assertArrayEquals(CONTENT, (byte[]) signedData.getSignedContent().getContent());
			SignerInformation information = signedData.getSignerInfos().getSigners().iterator().next();
			assertTrue(information.verify(new JcaSimpleSignerInfoVerifierBuilder().build(keys.certificate)));
		}
	}

	@Test
	void verifyPAdESSignatureOfASignedPdf() throws Exception {
		Path plain = folder.resolve("plain.pdf");
		// A one-page PDF is saved first and then reloaded, so the signature is added as an
		// incremental update.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(plain.toFile());
		}
		Path signed = folder.resolve("signed.pdf");
		try (PDDocument document = Loader.loadPDF(plain.toFile()); OutputStream out = Files.newOutputStream(signed)) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			// The ETSI CAdES detached sub-filter, the PAdES form of a PDF signature.
			signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			document.addSignature(signature);
			// saveIncrementalForExternalSigning gives the bytes covered by the ByteRange; a
			// detached CMS over them is written into the reserved Contents.
			ExternalSigningSupport external = document.saveIncrementalForExternalSigning(out);
			external.setSignature(cms(external.getContent().readAllBytes(), false));
		}
		byte[] pdf = Files.readAllBytes(signed);
		byte[] contents;
		try (PDDocument document = Loader.loadPDF(pdf);
				ASN1InputStream in = new ASN1InputStream(document.getLastSignatureDictionary().getContents(pdf))) {
			contents = in.readObject().getEncoded();
		}

		SignatureService service = new SignatureService(signed.toUri());
		// The service is opened on the signed file and closed in finally even when the assert
		// fails.
		try {
			VerifyingResultWrapper result = adapter().verifyPAdESSignature(signerInfo(contents), cryptoOnly(), "0", service);
			assertEquals(0, result.getResult());
		} finally {
			service.close();
		}
	}

	@Nested
	class RsaSignatures {

		/**
		 * Signs with SigningAdapter under the same key and returns what it wrote, so each check
		 * runs against the library's own output.
		 */
		private byte[] signWithAdapter(SignatureType type, byte[] data) throws Exception {
			SigningProperties properties = new SigningProperties();
			properties.setKeyCertInfo(keys.keyCertInfo);
			properties.setDigestAlgorithm(SupportedDigestAlgorithm.SHA256);
			properties.setSignatureType(type);
			OutputData output = new OutputData();
			new SigningAdapter(keys.passwords()).createSignature(new InputData(data), output, properties);
			return output.toBytes();
		}

		@Test
		void verifyRSASignatureWithSha256() throws Exception {
			byte[] signature = signWithAdapter(SignatureType.RSA_SHA256, CONTENT);
			byte[] changed = CONTENT.clone();
			// One bit of byte 3 flipped: the SHA-256 over the data changes, so the same signature
			// must fail with 2.
			changed[3] ^= 1;

			assertEquals(0, adapter().verifyRSASignature(signature, CONTENT, SupportedSignatureAlgorithm.SHA2_256withRSA,
					keys.jssCertificate(), cryptoOnly()).getResult());
			VerifyingResultWrapper failed = adapter().verifyRSASignature(signature, changed,
					SupportedSignatureAlgorithm.SHA2_256withRSA, keys.jssCertificate(), cryptoOnly());
			assertEquals(2, failed.getResult());
		}

		@Test
		void verifyRSASignatureOfADigest() throws Exception {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(CONTENT);
			// The RSA type signs the digest as given; the check passes that digest as the data, no
			// signature algorithm, and expects 0.
			byte[] signature = signWithAdapter(SignatureType.RSA, digest);

			assertEquals(0, adapter().verifyRSASignature(signature, digest, null, keys.jssCertificate(), cryptoOnly()).getResult());
		}
	}

	@Test
	void verifyDataOfAnASiCSignatureThatIsNotThere() throws Exception {
		Path container = folder.resolve("data.asics");
		// A zip holding the data file and one detached signature under META-INF.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(container))) {
			zip.putNextEntry(new ZipEntry("data.txt"));
			zip.write(CONTENT);
			zip.putNextEntry(new ZipEntry("META-INF/signature.p7s"));
			zip.write(cms(CONTENT, false));
		}
		// the container holds one signature; the fragment asks for the second
		URI second = new URI("file", null, container.toString(), "META-INF/signature.p7s#2");

		VerifyingAdapter adapter = adapter();

		assertThrows(NullPointerException.class, () -> adapter.verifyData(second, cryptoOnly()));
		// The wrapper keeps the failure code and a non-zero result even though the call ended with
		// an exception.
		assertEquals(2999, adapter.getVerifyingResultWrapper().getFailureCode());
		assertNotEquals(0, adapter.getVerifyingResultWrapper().getResult());
	}

	@Test
	void verifyDataOfAFileWithoutSignature() throws Exception {
		// A plain text file holds no signature of any kind.
		Path file = Files.write(folder.resolve("plain.txt"), CONTENT);
		VerifyingProperties properties = cryptoOnly();

		VerifyingAdapter adapter = adapter();

		// no signature is found: nothing is verified, so the result is a failure; the catch block's
		// stack-trace charset is hidden (TEXTS[13]), so it escapes as NullPointerException
		assertThrows(NullPointerException.class, () -> adapter.verifyData(file.toUri(), properties));
		VerifyingResultWrapper result = adapter.getVerifyingResultWrapper();
		// verifyData writes the type it determined back into the properties, UNDETERMINED here,
		// and the wrapper records the URI it was given.
		assertEquals(SignatureType.UNDETERMINED, properties.getSignatureType());
		assertEquals(file.toUri(), result.getDataToVerify());
		assertEquals(2999, result.getFailureCode());
		assertNotEquals(0, result.getResult());
	}
}
