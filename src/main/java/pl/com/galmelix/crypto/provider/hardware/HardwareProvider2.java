/*
 * Lists, signs with and manages keys on PKCS#11 tokens, building on the library, slot and session
 * handling of LibraryProvider. A key entry is a token certificate with a CKA_ID, and the private
 * key with the same CKA_ID does the signing, decryption and certificate requests. Each public
 * operation takes a session for the entry's slot, logs in with a PIN from the password container,
 * finds the key by ID and releases the session in a finally block, even when the operation throws.
 * The static helpers for searching, key generation, request building and signing are reused by
 * HardwareProvider3.
 */
package pl.com.galmelix.crypto.provider.hardware;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.KeyGenerationResult;
import pl.com.galmelix.crypto.provider.KeyOperationResult;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;

/**
 * Dostawca kluczy z tokenów PKCS#11 obsługiwanych przez bibliotekę wskazaną ścieżką.
 * Pozycje kluczy to certyfikaty z tokenów mające identyfikator (CKA_ID) klucza;
 * klucz prywatny o tym samym identyfikatorze podpisuje po zalogowaniu PIN-em z kontenera haseł.
 */
public class HardwareProvider2 extends LibraryProvider {

	/**
	 * Modulus length in bits that generateKey uses when the entry's key size is zero or negative.
	 */
	private static final int DEFAULT_KEY_SIZE = 2048;
	/**
	 * Largest number of handles asked for in one findObjects call while searching the token.
	 */
	private static final int FIND_BATCH = 32;

	public HardwareProvider2(String libraryPath) {
		super(libraryPath);
	}

	/**
	 * Builds one entry per token certificate with a non-empty CKA_ID, across every slot that
	 * getTokenSlots returns. The token serial and slot description are trimmed once per slot and
	 * shared by that slot's entries. A TokenException in any slot ends the whole listing, after
	 * that slot's session is released.
	 */
	@Override
	public List<KeyCertInfo> getKeyCertList() throws ProviderException {
		List<KeyCertInfo> result = new ArrayList<KeyCertInfo>();
		for (Slot slot : getTokenSlots()) {
			long slotId = slot.getSlotID();
			Session session = getSession(slotId);
			try {
				String serial = trim(slot.getToken().getTokenInfo().getSerialNumber());
				String slotName = trim(slot.getSlotInfo().getSlotDescription());
				for (PKCS11Object object : find(session, new X509PublicKeyCertificate())) {
					X509PublicKeyCertificate cert = (X509PublicKeyCertificate) object;
					byte[] id = cert.getId().getByteArrayValue();
					// A certificate without an ID can't be tied to a private key, because
					// findPrivateKey matches by CKA_ID, so it is not listed.
					if (id == null || id.length == 0) {
						continue;
					}
					KeyCertInfo kci = new KeyCertInfo();
					kci.setSlotID(slotId);
					kci.setSlotName(slotName);
					kci.setModuleSerialNumber(serial);
					kci.setCertID(id);
					kci.setPrivateProvider(this);
					kci.setCertOrigin(getLibraryName());
					// The entry is added even when the certificate's bytes can't be read or set.
					try {
						kci.setCert(cert.getValue().getByteArrayValue());
					} catch (Exception ex) {
						// certificate details unavailable, the key stays usable
						ex.printStackTrace();
					}
					result.add(kci);
				}
			} catch (TokenException e) {
				throw translate(e);
			} finally {
				releaseSession(slotId);
			}
		}
		return result;
	}

	/**
	 * Podpisuje skrót kluczem z tokena: RSA - PKCS#1 v1.5 struktury DigestInfo, EC - ECDSA (wynik w DER).
	 */
	@Override
	public byte[] signData(byte[] data, SupportedDigestAlgorithm algorithm, KeyCertInfo keyCertInfo,
			PasswordContainer passwordContainer) throws ProviderException, PasswordException, ProviderFailure {
		// The data is signed as given, as a digest that is already computed; no hashing happens
		// here.
		long slotId = keyCertInfo.getSlotID();
		Session session = getSession(slotId);
		try {
			// Login comes before the key search because PKCS#11 shows private objects, such as
			// keys generated with CKA_PRIVATE set, only to a logged-in user.
			login(session, keyCertInfo, passwordContainer);
			PrivateKey key = findPrivateKey(session, keyCertInfo.getCertID());
			if (key == null) {
				throw new ProviderException("No private key for the certificate on the token");
			}
			// The entry records the session handle and the key handle used for this signature.
			keyCertInfo.setSession(session.getSessionHandle());
			keyCertInfo.setSignatureKey(key.getObjectHandle());
			return sign(session, key, data, algorithm);
		} finally {
			releaseSession(slotId);
		}
	}

	/**
	 * Generuje na tokenie nową parę kluczy RSA (długości klucza z pozycji) i tworzy dla niej
	 * żądanie certyfikatu z nazwą podmiotu certyfikatu pozycji.
	 */
	@Override
	public KeyOperationResult generateKey(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, ProviderFailure {
		long slotId = keyCertInfo.getSlotID();
		Session session = getSession(slotId);
		try {
			login(session, keyCertInfo, passwordContainer);
			X509Certificate certificate = findCertificate(session, keyCertInfo.getCertID());
			// For example, a key size of 0 gives 2048 bits and a key size of 4096 gives 4096 bits.
			int bits = keyCertInfo.getKeySize() > 0 ? keyCertInfo.getKeySize() : DEFAULT_KEY_SIZE;
			// The new pair gets a fresh random ID, not the entry's certificate ID, so the pair
			// can't be mixed up with the existing key.
			byte[] id = newKeyId();
			KeyPair pair = generateRsaKeyPair(session, bits, id, null);
			// Without a certificate under the entry's ID, the request has an empty subject name.
			X500Name subject = certificate == null ? new X500Name(new org.bouncycastle.asn1.x500.RDN[0])
					: X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
			// The request is signed by the private key of the new pair, and its public key info
			// comes from the new public key object.
			byte[] request = buildRequest(session, pair.getPrivateKey(), publicKeyInfo(pair.getPublicKey()), subject, null);
			// The returned entry points at the new key ID and has no certificate yet.
			KeyCertInfo generated = new KeyCertInfo();
			generated.setSlotID(slotId);
			generated.setSlotName(keyCertInfo.getSlotName());
			generated.setModuleSerialNumber(keyCertInfo.getModuleSerialNumber());
			generated.setCertID(id);
			generated.setPrivateProvider(this);
			KeyGenerationResult result = new KeyGenerationResult();
			result.setKeyCertInfo(generated);
			result.setData(request);
			result.setStatus(0);
			return result;
		} finally {
			releaseSession(slotId);
		}
	}

	/**
	 * Tworzy żądanie certyfikatu PKCS#10 (DER) dla klucza pozycji, podpisane na tokenie.
	 */
	@Override
	public KeyOperationResult createCertRequest(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, ProviderFailure {
		long slotId = keyCertInfo.getSlotID();
		Session session = getSession(slotId);
		try {
			login(session, keyCertInfo, passwordContainer);
			PrivateKey key = findPrivateKey(session, keyCertInfo.getCertID());
			X509Certificate certificate = findCertificate(session, keyCertInfo.getCertID());
			if (key == null || certificate == null) {
				throw new ProviderException("No key or certificate with the given identifier on the token");
			}
			// The public key info and the subject both come from the certificate, not from a token
			// public key object.
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded());
			X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
			KeyOperationResult result = new KeyOperationResult();
			result.setData(buildRequest(session, key, spki, subject, null));
			result.setStatus(0);
			return result;
		} finally {
			releaseSession(slotId);
		}
	}

	/**
	 * Odszyfrowuje na tokenie klucz sesyjny (RSA PKCS#1 v1.5).
	 */
	@Override
	public byte[] decryptKey(byte[] encryptedSessionKey, KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException {
		long slotId = keyCertInfo.getSlotID();
		Session session = getSession(slotId);
		try {
			login(session, keyCertInfo, passwordContainer);
			PrivateKey key = findPrivateKey(session, keyCertInfo.getCertID());
			if (key == null) {
				throw new ProviderException("No private key for the certificate on the token");
			}
			// RSA PKCS#1 v1.5 decryption on the token; the token only accepts a key that allows
			// CKA_DECRYPT.
			session.decryptInit(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), key);
			// The plaintext of PKCS#1 v1.5 is always shorter than the ciphertext, so an output
			// buffer of the input's size is enough. For example, a 256-byte ciphertext holding a
			// 32-byte key gives length 32, and copyOf trims the buffer to those 32 bytes.
			byte[] buffer = new byte[encryptedSessionKey.length];
			int length = session.decrypt(encryptedSessionKey, 0, encryptedSessionKey.length, buffer, 0, buffer.length);
			return Arrays.copyOf(buffer, length);
		} catch (TokenException e) {
			throw translate(e);
		} finally {
			releaseSession(slotId);
		}
	}

	/**
	 * @return true, gdy na tokenie pozycji jest klucz prywatny o identyfikatorze jej certyfikatu
	 * (klucze prywatne są widoczne po zalogowaniu)
	 */
	@Override
	public boolean hasPrivateKey(KeyCertInfo keyCertInfo) {
		// No login happens here. Any ProviderException, including a failure to get the session,
		// gives false instead of an exception.
		try {
			Session session = getSession(keyCertInfo.getSlotID());
			try {
				return findPrivateKey(session, keyCertInfo.getCertID()) != null;
			} finally {
				releaseSession(keyCertInfo.getSlotID());
			}
		} catch (ProviderException e) {
			return false;
		}
	}

	/**
	 * Wiąże pozycję klucza z tym dostawcą: szuka tokena o numerze seryjnym modułu z pozycji,
	 * loguje się do niego i szuka klucza prywatnego o identyfikatorze certyfikatu.
	 * Status wyniku: 0 - klucz znaleziony (pozycja wskazuje tego dostawcę), 1 - brak klucza,
	 * 2 - brak tokena o tym numerze seryjnym.
	 */
	public KeyOperationResult performKeyOperation(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws PKCS11Exception, ProviderException, PasswordException {
		// Token serials are compared after both sides are trimmed, and a token with a null serial
		// never matches. The first matching slot is used. When this returns status 0, the entry's
		// slot ID, key handle and provider point at this provider; the session is not stored on
		// the entry.
		KeyOperationResult result = new KeyOperationResult();
		Slot slot = null;
		for (Slot s : getTokenSlots()) {
			String serial;
			try {
				serial = trim(s.getToken().getTokenInfo().getSerialNumber());
			} catch (PKCS11Exception e) {
				throw e;
			} catch (TokenException e) {
				throw translate(e);
			}
			if (serial != null && serial.equals(trim(keyCertInfo.getModuleSerialNumber()))) {
				slot = s;
				break;
			}
		}
		if (slot == null) {
			result.setStatus(2);
			return result;
		}
		long slotId = slot.getSlotID();
		Session session = getSession(slotId);
		try {
			login(session, keyCertInfo, passwordContainer);
			PrivateKey key = findPrivateKey(session, keyCertInfo.getCertID());
			if (key == null) {
				result.setStatus(1);
				return result;
			}
			keyCertInfo.setSlotID(slotId);
			keyCertInfo.setSignatureKey(key.getObjectHandle());
			keyCertInfo.setPrivateProvider(this);
			result.setData(keyCertInfo.getCertID());
			result.setStatus(0);
			return result;
		} finally {
			releaseSession(slotId);
		}
	}

	/**
	 * Adapts the password container to a PinSource keyed by the entry. getPin passes the retry
	 * flag through, and clearPin drops the container's password for this entry.
	 */
	protected void login(Session session, final KeyCertInfo keyCertInfo, final PasswordContainer passwordContainer)
			throws ProviderException, PasswordException {
		login(session, new PinSource() {

			@Override
			public char[] getPin(boolean isRetry) throws PasswordException {
				return passwordContainer.getPassword(keyCertInfo, isRetry);
			}

			@Override
			public void clearPin() {
				passwordContainer.clearPassword(keyCertInfo);
			}
		});
	}

	/**
	 * Collects every object matching the template, in batches of FIND_BATCH. For example, 70
	 * matches come as 32, 32 and 6 handles, and an empty batch ends the loop.
	 */
	protected static List<PKCS11Object> find(Session session, PKCS11Object template) throws TokenException {
		List<PKCS11Object> result = new ArrayList<PKCS11Object>();
		session.findObjectsInit(template);
		try {
			PKCS11Object[] batch;
			while ((batch = session.findObjects(FIND_BATCH)).length > 0) {
				result.addAll(Arrays.asList(batch));
			}
		} finally {
			// PKCS#11 allows one active search per session, so findObjectsFinal must run even when
			// findObjects throws, or the next findObjectsInit on this session fails.
			session.findObjectsFinal();
		}
		return result;
	}

	/**
	 * A null ID gives null without touching the token. Otherwise the template matches by object
	 * class and CKA_ID, and the first match is returned.
	 */
	protected static PrivateKey findPrivateKey(Session session, byte[] id) throws ProviderException {
		if (id == null) {
			return null;
		}
		PrivateKey template = new PrivateKey();
		template.getId().setByteArrayValue(id);
		try {
			List<PKCS11Object> found = find(session, template);
			return found.isEmpty() ? null : (PrivateKey) found.get(0);
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * Same search as findPrivateKey for public key objects; the ID is used as given.
	 */
	protected static PublicKey findPublicKey(Session session, byte[] id) throws ProviderException {
		PublicKey template = new PublicKey();
		template.getId().setByteArrayValue(id);
		try {
			List<PKCS11Object> found = find(session, template);
			return found.isEmpty() ? null : (PublicKey) found.get(0);
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * Returns the first certificate with the ID, parsed into an X509Certificate; a null ID or no
	 * match gives null.
	 */
	protected static X509Certificate findCertificate(Session session, byte[] id) throws ProviderException {
		if (id == null) {
			return null;
		}
		X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		template.getId().setByteArrayValue(id);
		try {
			List<PKCS11Object> found = find(session, template);
			if (found.isEmpty()) {
				return null;
			}
			return toX509(((X509PublicKeyCertificate) found.get(0)).getValue().getByteArrayValue());
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * Any parse failure becomes a ProviderException that carries only the message.
	 */
	protected static X509Certificate toX509(byte[] der) throws ProviderException {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		}
	}

	/**
	 * 20 random bytes, the same length as the SHA-1 based IDs that HardwareProvider3 gives to
	 * imported keys.
	 */
	protected static byte[] newKeyId() {
		byte[] id = new byte[20];
		new SecureRandom().nextBytes(id);
		return id;
	}

	/**
	 * Generuje na tokenie trwałą parę kluczy RSA o podanym identyfikatorze i etykiecie.
	 */
	protected static KeyPair generateRsaKeyPair(Session session, int bits, byte[] id, String label)
			throws ProviderException {
		// CKA_TOKEN makes both keys persistent on the token. Both halves get the same CKA_ID so
		// that the ID searches find them together with their certificate.
		RSAPublicKey publicTemplate = new RSAPublicKey();
		publicTemplate.getToken().setBooleanValue(Boolean.TRUE);
		publicTemplate.getVerify().setBooleanValue(Boolean.TRUE);
		publicTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
		publicTemplate.getModulusBits().setLongValue(Long.valueOf(bits));
		// Public exponent 65537 encodes as the three bytes 01 00 01.
		publicTemplate.getPublicExponent().setByteArrayValue(BigInteger.valueOf(65537).toByteArray());
		publicTemplate.getId().setByteArrayValue(id);
		RSAPrivateKey privateTemplate = new RSAPrivateKey();
		privateTemplate.getToken().setBooleanValue(Boolean.TRUE);
		// The private key is private and sensitive, so it is visible only after login and its
		// secret parts can't be read out; it may sign and decrypt.
		privateTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
		privateTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
		privateTemplate.getSign().setBooleanValue(Boolean.TRUE);
		privateTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
		privateTemplate.getId().setByteArrayValue(id);
		// Without a label, neither key gets CKA_LABEL.
		if (label != null) {
			publicTemplate.getLabel().setCharArrayValue(label.toCharArray());
			privateTemplate.getLabel().setCharArrayValue(label.toCharArray());
		}
		try {
			return session.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN),
					publicTemplate, privateTemplate);
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * @return opis klucza publicznego z obiektu klucza publicznego tokena (RSA lub EC)
	 */
	protected static SubjectPublicKeyInfo publicKeyInfo(PublicKey key) throws ProviderException {
		// Converts a token public key object into X.509 SubjectPublicKeyInfo. Only RSA and EC
		// public keys are handled, and any other type ends in "Unsupported public key type".
		try {
			if (key instanceof RSAPublicKey) {
				RSAPublicKey rsa = (RSAPublicKey) key;
				// The modulus and exponent are read with signum 1, so a first byte with the top
				// bit set isn't taken as a negative number.
				org.bouncycastle.asn1.pkcs.RSAPublicKey value = new org.bouncycastle.asn1.pkcs.RSAPublicKey(
						new BigInteger(1, rsa.getModulus().getByteArrayValue()),
						new BigInteger(1, rsa.getPublicExponent().getByteArrayValue()));
				return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
						DERNull.INSTANCE), value);
			}
			if (key instanceof ECPublicKey) {
				ECPublicKey ec = (ECPublicKey) key;
				// CKA_EC_PARAMS is already DER (a curve OID or explicit parameters) and becomes
				// the algorithm parameters as it is. CKA_EC_POINT is read as a DER OCTET STRING
				// and unwrapped to the bare point.
				ASN1Primitive params = ASN1Primitive.fromByteArray(ec.getEcdsaParams().getByteArrayValue());
				byte[] point = ASN1OctetString.getInstance(ec.getEcPoint().getByteArrayValue()).getOctets();
				return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, params), point);
			}
		} catch (IOException e) {
			throw new ProviderException(e.getMessage());
		}
		throw new ProviderException("Unsupported public key type");
	}

	/**
	 * Buduje żądanie PKCS#10 podpisane na tokenie (SHA-256); rozszerzenia, jeśli są,
	 * trafiają do atrybutu extensionRequest.
	 */
	protected static byte[] buildRequest(Session session, PrivateKey key, SubjectPublicKeyInfo spki, X500Name subject,
			Extensions extensions) throws ProviderException {
		try {
			// The attributes SET is written even when empty, because PKCS#10 requires the field;
			// it gets one extensionRequest attribute only when extensions are given.
			ASN1EncodableVector attributes = new ASN1EncodableVector();
			if (extensions != null) {
				attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions)));
			}
			CertificationRequestInfo info = new CertificationRequestInfo(subject, spki, new DERSet(attributes));
			// The DER of CertificationRequestInfo is hashed with SHA-256, and sign turns the hash
			// into an RSA or ECDSA signature.
			byte[] tbs = info.getEncoded(ASN1Encoding.DER);
			byte[] digest = MessageDigest.getInstance(SupportedDigestAlgorithm.SHA256.toString()).digest(tbs);
			byte[] signature = sign(session, key, digest, SupportedDigestAlgorithm.SHA256);
			// The signature algorithm follows the key type: sha256WithRSAEncryption with NULL
			// parameters, or ecdsa-with-SHA256 with no parameters.
			AlgorithmIdentifier algId = isRsa(key)
					? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
					: new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
			return new CertificationRequest(info, algId, new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
		} catch (ProviderException e) {
			throw e;
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		}
	}

	/**
	 * Podpisuje skrót kluczem tokena: RSA - PKCS#1 v1.5 DigestInfo, EC - ECDSA zamieniony na DER.
	 */
	protected static byte[] sign(Session session, PrivateKey key, byte[] digest, SupportedDigestAlgorithm algorithm)
			throws ProviderException {
		try {
			// For RSA, CKM_RSA_PKCS only pads, so the digest is first wrapped in a DigestInfo with
			// the algorithm's OID. For example, a 32-byte SHA-256 hash becomes a 51-byte
			// DigestInfo.
			if (isRsa(key)) {
				AlgorithmIdentifier algId = new AlgorithmIdentifier(
						new ASN1ObjectIdentifier(algorithm.getOid().toDottedString()), DERNull.INSTANCE);
				session.signInit(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), key);
				return session.sign(new DigestInfo(algId, digest).getEncoded(ASN1Encoding.DER));
			}
			// CKM_ECDSA returns r and s concatenated with equal lengths. For example, P-256 gives
			// 64 bytes, half is 32, and the two halves become the INTEGERs of a DER SEQUENCE.
			session.signInit(Mechanism.get(PKCS11Constants.CKM_ECDSA), key);
			byte[] raw = session.sign(digest);
			int half = raw.length / 2;
			ASN1Encodable[] rs = new ASN1Encodable[] {
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, half))),
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, half, raw.length))) };
			return new DERSequence(rs).getEncoded(ASN1Encoding.DER);
		} catch (TokenException e) {
			throw translate(e);
		} catch (IOException e) {
			throw new ProviderException(e.getMessage());
		}
	}

	/**
	 * A key whose CKA_KEY_TYPE is not set (null) is treated as RSA, as is a key of type CKK_RSA;
	 * every other type goes the ECDSA way.
	 */
	private static boolean isRsa(Key key) {
		Long type = key.getKeyType().getLongValue();
		return type == null || type.longValue() == PKCS11Constants.CKK_RSA;
	}
}
