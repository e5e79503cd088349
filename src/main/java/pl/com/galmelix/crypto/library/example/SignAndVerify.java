package pl.com.galmelix.crypto.library.example;

import java.io.File;
import java.net.URI;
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
import pl.com.galmelix.crypto.provider.hardware.HardwareProvider2;
import pl.com.galmelix.crypto.settings.Settings;

/**
 * Example start: signs a file with the first key of a PKCS#11 token and verifies the signature.
 * Arguments: file to sign, PKCS#11 library, the token's PIN, the key's certificate (DER, the one stored on the
 * token), signature type (default RSA_SHA256), settings file (without one, only the signature itself is
 * verified, not the certificate's path).
 */
public class SignAndVerify {

	public static void main(String[] args) throws Exception {
		// The PIN and certificate file are required too; fewer than four arguments exit with code
		// 2.
		if (args.length < 4) {
			System.err.println("usage: SignAndVerify <file> <PKCS#11 library> <PIN> <certificate file> [signature type] [settings.xml]");
			System.exit(2);
		}
		File data = new File(args[0]);
		// The type is given by constant name; an unknown name makes valueOf throw
		// IllegalArgumentException.
		SignatureType type = args.length > 4 ? SignatureType.valueOf(args[4]) : SignatureType.RSA_SHA256;
		// The settings file is read as UTF-8; without one the global settings are used.
		Settings settings = args.length > 5
				? Settings.readGlobalSettingsFromBuffer(new String(Files.readAllBytes(new File(args[5]).toPath()), "UTF-8"))
				: Settings.getInstance();
		// Shared by both adapters below, so signing and verifying get the same PIN.
		PasswordContainer passwords = new PasswordContainer(new FixedPasswordHandler(args[2]));

		HardwareProvider2 provider = new HardwareProvider2(args[1]);
		List<KeyCertInfo> keys = provider.getKeyCertList();
		// With no key on the token there is nothing to sign; exit with code 1.
		if (keys.isEmpty()) {
			System.err.println("no key in " + args[1]);
			System.exit(1);
		}

		SigningProperties signing = new SigningProperties();
		// Only the first key is used; for raw RSA, args[3] must be that key's certificate or
		// verification fails.
		signing.setKeyCertInfo(keys.get(0));
		signing.setSignatureType(type);
		signing.setLocalStore(settings.getLocalStore());
		// PAdES output stays a PDF; every other type gets a .sig file next to the input.
		URI signature = new File(data.getPath() + (type.isPADES() ? ".signed.pdf" : ".sig")).toURI();
		SigningResultWrapper signed = new SigningAdapter(passwords).createSignature(data.toURI(), signature, signing);
		System.out.println("signing " + type + ": result " + signed.getResult() + ", " + signed.getFailMessage()
				+ " (" + signed.getFailCode() + ")");
		System.out.println(signed.getTextReport());
		if (signed.getResult() == 3) {
			// not signed: there is no new signature to verify
			provider.close();
			System.exit(1);
		}

		VerifyingProperties verifying = new VerifyingProperties();
		verifying.setLocalStore(settings.getLocalStore());
		// Fewer than six arguments means no settings file, so the certificate path is not checked.
		verifying.setPerformOnlyCryptoVerification(args.length < 6);
		VerifyingAdapter verifier = new VerifyingAdapter(passwords);
		VerifyingResultWrapper verified;
		// Both raw RSA types go this way; only RSA_SHA256 names its algorithm, plain RSA passes
		// null.
		if (type.isRSASignature() || type.isRSASHA256()) {
			// a raw RSA signature carries no certificate: the signer's comes from the certificate file
			verified = verifier.verifyRSASignature(Files.readAllBytes(new File(signature).toPath()),
					Files.readAllBytes(data.toPath()), type.isRSASHA256() ? SupportedSignatureAlgorithm.SHA2_256withRSA : null,
					new Certificate(Files.readAllBytes(new File(args[3]).toPath())), verifying);
		} else {
			verified = verifier.verifyData(signature, verifying);
		}
		System.out.println("verifying " + signature + ": result " + verified.getResult() + ", "
				+ verified.getFailureMessage() + " (" + verified.getFailureCode() + ")");
		System.out.println(verified.getTextReport());
		provider.close();
	}
}
