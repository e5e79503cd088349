/*
 * Declares operations that need no private key: Base64 conversion, message digests, checks of a
 * signature against a certificate, and encryption with a certificate's public key. Encoding and
 * hashing come in variants for byte arrays and for an InputStream.
 */
package pl.com.galmelix.crypto.provider.interfaces;

import java.io.InputStream;
import java.security.Key;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.provider.ProviderException;

/**
 * Operacje kryptograficzne bez klucza prywatnego: Base64, skróty, weryfikacja podpisu, szyfrowanie kluczem publicznym.
 */
public interface IPublicProvider {

	byte[] b64ToBin(String base64) throws ProviderException;

	String binToB64(byte[] bin) throws ProviderException;

	byte[] binToB64Bytes(InputStream is) throws ProviderException;

	byte[] hashMessage(byte[] message, SupportedDigestAlgorithm algorithm) throws ProviderException;

	/**
	 * Same digest as the byte-array variant, with the message read from the stream.
	 */
	byte[] hashMessage(InputStream is, SupportedDigestAlgorithm algorithm) throws ProviderException;

	boolean verifySignature(byte[] data, byte[] signature, SupportedSignatureAlgorithm algorithm, Certificate cert)
			throws ProviderException;

	/**
	 * Returns a Signature set up with the certificate's key, so that data can be fed to it in
	 * parts rather than all at once as in verifySignature.
	 */
	Signature initVerifySignature(Certificate cert, SupportedSignatureAlgorithm algorithm) throws ProviderException;

	byte[] encryptKey(byte[] data, Certificate cert) throws ProviderException;

	Cipher initCipher(String algorithm, Key key, IvParameterSpec iv, int mode) throws ProviderException;
}
