package pl.com.galmelix.crypto.library.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.nio.file.Files;
import java.util.List;

import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.adapters.SigningAdapter;
import pl.com.galmelix.crypto.library.adapters.VerifyingAdapter;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.FixedPasswordHandler;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.SoftwareProvider;
import pl.com.galmelix.crypto.settings.Settings;

/**
 * Example start: signs a file with the first key of a PKCS#12 file and verifies the signature.
 * Arguments: file to sign, PKCS#12 file, its password, signature type (default RSA_SHA256), settings file
 * (without one, only the signature itself is verified, not the certificate's path).
 */
public class SignAndVerify {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: SignAndVerify <file> <key.p12> <password> [signature type] [settings.xml]");
			System.exit(2);
		}
		File data = new File(args[0]);
		SignatureType type = args.length > 3 ? SignatureType.valueOf(args[3]) : SignatureType.RSA_SHA256;
		Settings settings = args.length > 4
				? Settings.readGlobalSettingsFromBuffer(new String(Files.readAllBytes(new File(args[4]).toPath()), "UTF-8"))
				: Settings.getInstance();
		PasswordContainer passwords = new PasswordContainer(new FixedPasswordHandler(args[2]));

		SoftwareProvider provider = new SoftwareProvider(new File(args[1]).getName());
		provider.addKeyFile(new File(args[1]).toURI());
		List<KeyCertInfo> keys = provider.getKeyCertList();
		if (keys.isEmpty()) {
			System.err.println("no key in " + args[1]);
			System.exit(1);
		}

		SigningProperties signing = new SigningProperties();
		signing.setKeyCertInfo(keys.get(0));
		signing.setSignatureType(type);
		signing.setLocalStore(settings.getLocalStore());
		URI signature = new File(data.getPath() + (type.isPADES() ? ".signed.pdf" : ".sig")).toURI();
		SigningResultWrapper signed = new SigningAdapter(passwords).createSignature(data.toURI(), signature, signing);
		System.out.println("signing " + type + ": result " + signed.getResult() + ", " + signed.getFailMessage()
				+ " (" + signed.getFailCode() + ")");
		System.out.println(signed.getTextReport());

		VerifyingProperties verifying = new VerifyingProperties();
		verifying.setLocalStore(settings.getLocalStore());
		verifying.setPerformOnlyCryptoVerification(args.length < 5);
		VerifyingAdapter verifier = new VerifyingAdapter(passwords);
		VerifyingResultWrapper verified;
		if (type.isRSASignature() || type.isRSASHA256()) {
			// a raw RSA signature carries no certificate: the signer's comes from the key file
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[1])) {
				keyStore.load(in, args[2].toCharArray());
			}
			java.security.cert.Certificate certificate = keyStore.getCertificate(keyStore.aliases().nextElement());
			verified = verifier.verifyRSASignature(Files.readAllBytes(new File(signature).toPath()),
					Files.readAllBytes(data.toPath()), type.isRSASHA256() ? SupportedSignatureAlgorithm.SHA2_256withRSA : null,
					new Certificate(certificate.getEncoded()), verifying);
		} else {
			verified = verifier.verifyData(signature, verifying);
		}
		System.out.println("verifying " + signature + ": result " + verified.getResult() + ", "
				+ verified.getFailureMessage() + " (" + verified.getFailureCode() + ")");
		System.out.println(verified.getTextReport());
	}
}
