package pl.com.galmelix.crypto.library.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * Signing through SigningAdapter with a key on the SoftHSM2 test token (TestKeys). The jobs that a
 * hidden value stops before a result (README, list of jobs) have no test here.
 */
class SigningAdapterTest {

	@TempDir
	Path folder;

	private static TestKeys keys;

	@BeforeAll
	static void makeKey() throws Exception {
		keys = TestKeys.create();
	}

	private static SigningProperties properties(SignatureType type) {
		SigningProperties properties = new SigningProperties();
		properties.setKeyCertInfo(keys.keyCertInfo);
		properties.setDigestAlgorithm(SupportedDigestAlgorithm.SHA256);
		properties.setSignatureType(type);
		return properties;
	}

	@Nested
	class RsaSignatures {

		private final byte[] content = "A small file to sign.\n".getBytes();

		@Test
		void rsaSha256SignatureOfAFile() throws Exception {
			Path data = Files.write(folder.resolve("data.txt"), content);
			Path signature = folder.resolve("data.txt.sig");

			SigningResultWrapper result = new SigningAdapter(keys.passwords()).createSignature(data.toUri(), signature.toUri(),
					properties(SignatureType.RSA_SHA256));

			// 1: signed with a certificate that is neither qualified nor a personal one
			assertEquals(1, result.getResult());
			assertEquals(SignatureType.RSA_SHA256, result.getSignatureType());
			assertEquals(data.toUri(), result.getDataToSign());
			assertEquals(signature.toUri(), result.getSignatureFile());
			assertNotNull(result.getTime());
			assertTrue(keys.verifies("SHA256withRSA", content, Files.readAllBytes(signature)));
		}

		@Test
		void rsaSha256SignatureOfInputData() throws Exception {
			OutputData output = new OutputData();

			SigningResultWrapper result = new SigningAdapter(keys.passwords()).createSignature(new InputData(content), output,
					properties(SignatureType.RSA_SHA256));

			assertEquals(1, result.getResult());
			assertEquals(SignatureType.RSA_SHA256, result.getSignatureType());
			assertTrue(keys.verifies("SHA256withRSA", content, output.toBytes()));
		}

		@Test
		void rsaSignatureSignsTheGivenDigest() throws Exception {
			// RSA signs its input as the digest of the properties' algorithm
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
			OutputData output = new OutputData();

			SigningResultWrapper result = new SigningAdapter(keys.passwords()).createSignature(new InputData(digest), output,
					properties(SignatureType.RSA));

			assertEquals(1, result.getResult());
			assertEquals(SignatureType.RSA, result.getSignatureType());
			assertTrue(keys.verifies("SHA256withRSA", content, output.toBytes()));
		}

		@Test
		void actionListenerIsToldOfTheSigning() throws Exception {
			List<String> actions = new ArrayList<String>();
			SigningAdapter adapter = new SigningAdapter(keys.passwords());
			adapter.addActionListener(new IAdapterActionListener() {
				public void beginAction(int actionId) {
					actions.add("begin " + actionId);
				}

				public void endAction(int actionId) {
					actions.add("end " + actionId);
				}
			});

			adapter.createSignature(new InputData(content), new OutputData(), properties(SignatureType.RSA_SHA256));

			assertEquals(List.of("begin 5", "end 5"), actions);
		}
	}

	@Test
	void parallelSignatureOfAnotherTypeThanPkcs7IsNotASuccess() throws Exception {
		byte[] content = "Signed in parallel.\n".getBytes();
		SigningAdapter adapter = new SigningAdapter(keys.passwords());
		OutputData output = new OutputData();

		// only PKCS#7 is signed in parallel: for XAdES nothing is signed, so no success code is given; the
		// catch block's stack-trace charset is hidden (decodedStrings[7]), so the failure escapes as NullPointerException
		assertThrows(NullPointerException.class, () -> adapter.createParallelSignature(new InputData(content),
				new InputData(content), output, properties(SignatureType.XAdES_BES)));
		assertNotEquals(1, adapter.getSigningResultWrapper().getResult());
		assertEquals(0, output.toBytes().length);
	}

	@Test
	void counterSignatureThatCannotBeMadeIsNotASuccess() throws Exception {
		byte[] content = "Signed first by BouncyCastle.\n".getBytes();
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.keyPair.getPrivate()), keys.certificate));
		generator.addCertificates(new JcaCertStore(List.of(keys.certificate)));
		byte[] first = generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
		// the signature to counter-sign is chosen by its signer's certificate thumbprint (SHA-1)
		StringBuilder thumbprint = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(keys.certificate.getEncoded()))
			thumbprint.append(String.format("%02X", b & 0xff));
		SigningProperties properties = properties(SignatureType.PKCS7);
		properties.setCounterSignatureSigId(thumbprint.toString());
		SigningAdapter adapter = new SigningAdapter(keys.passwords());
		OutputData output = new OutputData();

		// the counter-signature is made with the signer's certificate, which KeyCertInfo.setCert leaves empty
		// (hidden PEM marker): nothing is signed, so no success code is given and nothing is written; the
		// catch block's stack-trace charset is hidden, so the failure escapes as NullPointerException
		assertThrows(NullPointerException.class, () -> adapter.createCounterSignature(new InputData(first), output,
				thumbprint.toString(), properties));
		assertNotEquals(1, adapter.getSigningResultWrapper().getResult());
		assertEquals(0, output.toBytes().length);
	}
}
