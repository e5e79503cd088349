/*
 * Adds token management to HardwareProvider2: listing tokens, opening one, login and logout,
 * generating key pairs, building certificate requests, writing certificates and importing PKCS#12
 * RSA keys. A TokenDescription carries a TokenSession that wraps the PKCS#11 Session; session()
 * opens the token on first use, and later calls reuse the session stored on the description. The
 * field currentToken holds the token opened last, and close detaches its session. Certificates are
 * tied to key pairs through CKA_ID, which comes from the caller, from a matching RSA modulus on
 * the token, or from SHA-1 of the modulus for imported keys.
 */
package pl.com.galmelix.crypto.provider.hardware;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.primitive.Name;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.KeyStoreSource;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.crypto.provider.toolkit.CertificateEntry;
import pl.com.galmelix.crypto.provider.toolkit.KeyUsage;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.crypto.provider.toolkit.TokenInfo;
import pl.com.galmelix.crypto.provider.toolkit.TokenSession;

/**
 * Operacje na tokenach biblioteki PKCS#11: lista tokenów, logowanie, generacja pary kluczy
 * i żądania certyfikatu, zapis certyfikatów i import kluczy z plików PKCS#12.
 * Podpisuje tak jak {@link HardwareProvider2}.
 */
public class HardwareProvider3 extends HardwareProvider2 {

	/**
	 * The token opened last; getTokenInfo reports on it, and close clears its session.
	 */
	private TokenDescription currentToken = null;

	public HardwareProvider3(String libraryPath) {
		super(libraryPath);
	}

	/**
	 * @return opisy zainicjowanych tokenów w gniazdach biblioteki
	 */
	public List<TokenDescription> listTokens() throws ProviderException, IOException {
		// open() comes first because the slots and the module are read from the loaded library.
		open();
		List<TokenDescription> result = new ArrayList<TokenDescription>();
		try {
			for (Slot slot : getTokenSlots()) {
				result.add(new TokenDescription(slot.getSlotID(), slot.getSlotInfo(), slot.getToken().getTokenInfo()));
			}
		} catch (TokenException e) {
			throw translate(e);
		}
		return result;
	}

	/**
	 * @return informacje o bibliotece i o otwartym tokenie (bez otwartego - o pierwszym tokenie)
	 */
	public TokenInfo getTokenInfo() throws ProviderException, IOException {
		// Reports on the current token's slot, found by slot ID, or else on the first token slot.
		// With no slot, the token part of the result is null.
		open();
		try {
			Slot slot = null;
			if (currentToken != null) {
				slot = findSlot(currentToken.getSlotId());
			} else {
				List<Slot> slots = getTokenSlots();
				slot = slots.isEmpty() ? null : slots.get(0);
			}
			return new TokenInfo(getModule().getInfo(), slot == null ? null : slot.getToken().getTokenInfo());
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * Otwiera sesję z tokenem i czyni go bieżącym; sesja trafia do opisu tokena.
	 */
	public void openToken(TokenDescription tokenDescription) throws ProviderException {
		// The session from getSession is not released here; it stays on the description for later
		// calls.
		Session session = getSession(tokenDescription.getSlotId());
		try {
			String serial = trim(session.getToken().getTokenInfo().getSerialNumber());
			// A description that has a serial number is opened only if the token in its slot still
			// has that serial; a description without a serial accepts any token.
			if (tokenDescription.getModuleSerialNumber() != null && !tokenDescription.getModuleSerialNumber().equals(serial)) {
				throw new ProviderException("Another token is in the slot " + tokenDescription.getSlotId());
			}
		} catch (TokenException e) {
			throw translate(e);
		}
		// The existing TokenSession is kept when it already wraps this very session object, so the
		// key handles and IDs stored on it survive.
		if (tokenDescription.getSession() == null || tokenDescription.getSession().getSession() != session) {
			tokenDescription.setSession(newTokenSession(session));
		}
		currentToken = tokenDescription;
	}

	/**
	 * Loguje użytkownika PIN-em z kontenera haseł; odrzucony PIN jest usuwany i kontener pytany ponownie.
	 */
	public void login(final TokenDescription tokenDescription, final PasswordContainer pin)
			throws PasswordException, ProviderException {
		// The PIN is asked for by token description, and clearPin drops the container's password
		// for that description.
		login(session(tokenDescription), new PinSource() {

			@Override
			public char[] getPin(boolean isRetry) throws PasswordException {
				return pin.getPassword(tokenDescription, isRetry);
			}

			@Override
			public void clearPin() {
				pin.clearPassword(tokenDescription);
			}
		});
	}

	public void logout(TokenDescription tokenDescription) throws ProviderException {
		logout(session(tokenDescription));
	}

	@Override
	public synchronized void close() throws ProviderException {
		// The description's session is detached before the library closes, so later calls through
		// session() open the token again.
		if (currentToken != null) {
			currentToken.setSession(null);
			currentToken = null;
		}
		super.close();
	}

	/**
	 * Zapisuje certyfikaty na tokenie (z etykietą i identyfikatorem z pozycji).
	 */
	public void importCertificates(TokenDescription tokenDescription, List<CertificateEntry> certificates)
			throws ProviderException {
		// Each entry's ID comes from the entry; if it has none, from the token key pair with the
		// same RSA modulus; and if neither exists, the certificate is written without CKA_ID. The
		// trusted flag is taken from the entry.
		Session session = session(tokenDescription);
		for (CertificateEntry entry : certificates) {
			X509Certificate certificate = toX509(entry.getEncoded());
			byte[] id = entry.getId() != null ? entry.getId() : matchingKeyId(session, certificate);
			writeCertificate(session, certificate, entry.getLabel(), id, entry.isTrusted());
		}
	}

	/**
	 * Zapisuje certyfikat pozycji na tokenie; gdy na tokenie jest para kluczy certyfikatu,
	 * certyfikat dostaje jej identyfikator.
	 */
	public void importCertificate(TokenDescription tokenDescription, KeyCertInfo keyCertInfo) throws ProviderException {
		// The entry must carry certificate bytes. The certificate gets the subject's common name
		// as label (none if there is no CN) and is never marked trusted.
		if (keyCertInfo.getCert() == null) {
			throw new ProviderException("No certificate to import");
		}
		Session session = session(tokenDescription);
		X509Certificate certificate = toX509(keyCertInfo.getCert());
		byte[] id = keyCertInfo.getCertID() != null ? keyCertInfo.getCertID() : matchingKeyId(session, certificate);
		writeCertificate(session, certificate, commonName(certificate), id, false);
	}

	/**
	 * Zapisuje certyfikat wydany dla pary kluczy z tokena (DER lub PEM)
	 * z identyfikatorem i etykietą tej pary.
	 */
	public void storeCertificate(TokenDescription tokenDescription, byte[] data) throws ProviderException {
		// The token must already hold an RSA public key with the certificate's modulus, otherwise
		// nothing is written.
		Session session = session(tokenDescription);
		X509Certificate certificate = toX509(decodeCertificate(data));
		byte[] id = matchingKeyId(session, certificate);
		if (id == null) {
			throw new ProviderException("No key pair on the token for the certificate");
		}
		String label = null;
		PrivateKey key = findPrivateKey(session, id);
		// The label is taken from the private key, which is found only if it is visible to this
		// session; otherwise the certificate's common name is used.
		if (key != null && key.getLabel().getCharArrayValue() != null) {
			label = new String(key.getLabel().getCharArrayValue());
		}
		writeCertificate(session, certificate, label != null ? label : commonName(certificate), id, false);
	}

	/**
	 * Importuje na token klucze RSA z pliku PKCS#12 z ich certyfikatami; hasło pliku
	 * podaje kontener haseł (pytany o pozycję z nazwą pliku w nazwie slotu).
	 */
	public void importKey(TokenDescription tokenDescription, File keyFile, PasswordContainer pin)
			throws ProviderException, PasswordException {
		// The file's password is asked for by a throwaway entry whose slot name is the file's
		// absolute path, so the container can show which file it means.
		Session session = session(tokenDescription);
		KeyCertInfo fileInfo = new KeyCertInfo();
		fileInfo.setSlotName(keyFile.getAbsolutePath());
		char[] password = null;
		KeyStore keyStore = null;
		boolean isRetry = false;
		// Up to MAX_PIN_ATTEMPTS tries. A missing file fails at once, while a ProviderException
		// from loading counts as a wrong password: the stored password is cleared and the next try
		// is marked as a retry.
		for (int attempt = 0; attempt < MAX_PIN_ATTEMPTS && keyStore == null; attempt++) {
			password = pin.getPassword(fileInfo, isRetry);
			try {
				keyStore = KeyStoreSource.loadKeyStore(keyFile, password);
			} catch (FileNotFoundException e) {
				throw new ProviderException(e.getMessage());
			} catch (ProviderException e) {
				// the file cannot be opened with this password
				keyStore = null;
			}
			if (keyStore == null) {
				pin.clearPassword(fileInfo);
				isRetry = true;
			}
		}
		if (keyStore == null) {
			throw new PasswordException("Incorrect password of the key file", ERROR_CODE_BASE + 0xa0);
		}
		int imported = 0;
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Only key entries holding RSA CRT keys are imported; certificate-only entries and
				// other key types are skipped.
				if (!keyStore.isKeyEntry(alias)) {
					continue;
				}
				Key key = keyStore.getKey(alias, password);
				if (!(key instanceof RSAPrivateCrtKey)) {
					continue;
				}
				RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
				// The ID is SHA-1 of the unsigned modulus bytes (20 bytes). Importing the same
				// file again gives the same ID, so the key pair already on the token is found and
				// not written twice.
				byte[] id = MessageDigest.getInstance("SHA-1").digest(unsigned(rsa.getModulus()));
				java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
				// The label is the leaf certificate's common name, else the alias; a leaf without
				// a CN gives a null label and unlabelled objects.
				String label = alias;
				if (chain != null && chain.length > 0) {
					label = commonName((X509Certificate) chain[0]);
				}
				if (findPrivateKey(session, id) == null) {
					writeKeyPair(session, rsa, id, label);
				}
				// Certificates whose exact DER is already on the token are skipped.
				for (int i = 0; chain != null && i < chain.length; i++) {
					X509Certificate certificate = (X509Certificate) chain[i];
					if (hasCertificate(session, certificate)) {
						continue;
					}
					// The leaf gets the key's ID and label, so the search by ID links it to the
					// key; the other chain certificates get their own common name and no ID.
					if (i == 0) {
						writeCertificate(session, certificate, label, id, false);
					} else {
						// CKA_TRUSTED is the security officer's to set, not the logged-in user's
						writeCertificate(session, certificate, commonName(certificate), null, false);
					}
				}
				// A key that was already on the token still counts as imported.
				imported++;
			}
		} catch (ProviderException e) {
			throw e;
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		} finally {
			// The file password is zeroed whether the import succeeds or fails.
			Arrays.fill(password, '\0');
		}
		if (imported == 0) {
			throw new ProviderException("No RSA key in the key file");
		}
	}

	/**
	 * Generuje na tokenie parę kluczy RSA z etykietą z nazwy pospolitej podmiotu. Użycie klucza
	 * (bity keyUsage) wyznacza, do czego sesja ma klucz; przy rozszerzeniu krytycznym klucz prywatny
	 * dostaje tylko te uprawnienia (podpis lub odszyfrowanie).
	 */
	public TokenSession generateKeyPair(TokenDescription tokenDescription, int keyLength, Name subject,
			boolean critical, BIT_STRING keyUsage) throws ProviderException {
		// Generates a key pair with a fresh random ID, labelled with the subject's CN when it can
		// be read. A critical keyUsage narrows the private key's rights; a non-critical one is
		// only recorded. A new TokenSession holding the key handles, ID, label and usage replaces
		// the description's session.
		Session session = session(tokenDescription);
		KeyUsage usage = toKeyUsage(keyUsage);
		String label = null;
		try {
			// Any failure reading the common name just leaves the key pair without a label.
			if (subject != null) {
				label = subject.getCommonName();
			}
		} catch (Exception e) {
			label = null;
		}
		byte[] id = newKeyId();
		KeyPair pair = generateRsaKeyPair(session, keyLength, id, label);
		if (critical) {
			restrictKey(session, pair.getPrivateKey(), usage);
		}
		TokenSession tokenSession = newTokenSession(session);
		tokenSession.setPrivateKeyHandle(pair.getPrivateKey().getObjectHandle());
		tokenSession.setPublicKeyHandle(pair.getPublicKey().getObjectHandle());
		tokenSession.setKeyId(id);
		tokenSession.setKeyLabel(label);
		tokenSession.setKeyUsage(usage);
		tokenDescription.setSession(tokenSession);
		return tokenSession;
	}

	/**
	 * Tworzy żądanie certyfikatu PKCS#10 (DER) dla pary kluczy sesji, podpisane na tokenie;
	 * rozszerzenia (SEQUENCE rozszerzeń) trafiają do atrybutu extensionRequest.
	 */
	public byte[] createRequest(TokenDescription tokenDescription, Name subject, TokenSession tokenSession,
			SEQUENCE extensions) throws ProviderException {
		// The session stored in tokenSession is preferred; otherwise the description's session is
		// used, which is opened if needed.
		Session session = tokenSession != null && tokenSession.getSession() != null ? tokenSession.getSession()
				: session(tokenDescription);
		try {
			PrivateKey privateKey = null;
			PublicKey publicKey = null;
			// A non-negative handle is used directly; otherwise the key is looked up by the
			// session's key ID.
			if (tokenSession != null && tokenSession.getPrivateKeyHandle() >= 0) {
				privateKey = (PrivateKey) PKCS11Object.getInstance(session, tokenSession.getPrivateKeyHandle());
			} else if (tokenSession != null && tokenSession.getKeyId() != null) {
				privateKey = findPrivateKey(session, tokenSession.getKeyId());
			}
			if (tokenSession != null && tokenSession.getPublicKeyHandle() >= 0) {
				publicKey = (PublicKey) PKCS11Object.getInstance(session, tokenSession.getPublicKeyHandle());
			} else if (tokenSession != null && tokenSession.getKeyId() != null) {
				publicKey = findPublicKey(session, tokenSession.getKeyId());
			}
			if (privateKey == null) {
				throw new ProviderException("No key pair for the request");
			}
			SubjectPublicKeyInfo spki;
			if (publicKey != null) {
				spki = publicKeyInfo(publicKey);
			} else {
				// tokenSession can't be null here, because a null one leaves privateKey null and
				// fails above. Without a public key object, the public key comes from the
				// certificate under the same ID.
				X509Certificate certificate = findCertificate(session, tokenSession.getKeyId());
				if (certificate == null) {
					throw new ProviderException("No public key for the request");
				}
				spki = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded());
			}
			// A null subject gives a request with an empty name.
			X500Name name = subject == null ? new X500Name(new org.bouncycastle.asn1.x500.RDN[0]) : subject.toX500Name();
			return buildRequest(session, privateKey, spki, name, toExtensions(extensions));
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * Podpisuje skrót kluczem z tokena; pozycja bez identyfikatora klucza (sam certyfikat)
	 * dostaje identyfikator pary kluczy tokena o kluczu publicznym certyfikatu.
	 */
	@Override
	public byte[] signData(byte[] data, SupportedDigestAlgorithm algorithm, KeyCertInfo keyCertInfo,
			PasswordContainer passwordContainer) throws ProviderException, PasswordException, ProviderFailure {
		// Only an entry that has no ID but has a certificate gets an ID here, from the token key
		// pair with the same RSA modulus. If no pair matches, the ID stays null and the base
		// method fails with "No private key".
		if (keyCertInfo.getCertID() == null && (keyCertInfo.getCert() != null || keyCertInfo.getCertDecoded() != null)) {
			byte[] der = keyCertInfo.getCert() != null ? keyCertInfo.getCert() : keyCertInfo.getCertDecoded().getEncoded();
			keyCertInfo.setCertID(matchingKeyId(getSession(keyCertInfo.getSlotID()), toX509(der)));
		}
		return super.signData(data, algorithm, keyCertInfo, passwordContainer);
	}

	private TokenSession newTokenSession(Session session) {
		TokenSession tokenSession = new TokenSession(session);
		tokenSession.setProvider(this);
		return tokenSession;
	}

	private Session session(TokenDescription tokenDescription) throws ProviderException {
		// Reuses the description's session when it has one; otherwise openToken attaches a
		// session, which the second read then returns.
		if (tokenDescription.getSession() != null && tokenDescription.getSession().getSession() != null) {
			return tokenDescription.getSession().getSession();
		}
		openToken(tokenDescription);
		return tokenDescription.getSession().getSession();
	}

	private static void writeCertificate(Session session, X509Certificate certificate, String label, byte[] id,
			boolean trusted) throws ProviderException {
		try {
			// The certificate is a public token object; subject and issuer are their DER names,
			// and CKA_SERIAL_NUMBER holds the DER encoding of the serial INTEGER, as PKCS#11
			// defines it.
			X509PublicKeyCertificate object = new X509PublicKeyCertificate();
			object.getToken().setBooleanValue(Boolean.TRUE);
			object.getPrivate().setBooleanValue(Boolean.FALSE);
			object.getSubject().setByteArrayValue(certificate.getSubjectX500Principal().getEncoded());
			object.getIssuer().setByteArrayValue(certificate.getIssuerX500Principal().getEncoded());
			object.getSerialNumber().setByteArrayValue(
					new org.bouncycastle.asn1.ASN1Integer(certificate.getSerialNumber()).getEncoded());
			object.getValue().setByteArrayValue(certificate.getEncoded());
			if (label != null) {
				object.getLabel().setCharArrayValue(label.toCharArray());
			}
			if (id != null) {
				object.getId().setByteArrayValue(id);
			}
			// CKA_TRUSTED is set only when asked for and is otherwise left out of the template.
			if (trusted) {
				object.getTrusted().setBooleanValue(Boolean.TRUE);
			}
			session.createObject(object);
		} catch (TokenException e) {
			throw translate(e);
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		}
	}

	private static void writeKeyPair(Session session, RSAPrivateCrtKey key, byte[] id, String label)
			throws TokenException {
		// Writes the key as separate private and public token objects with the same ID and label.
		// The CRT components are stored as unsigned big-endian bytes.
		RSAPrivateKey privateKey = new RSAPrivateKey();
		privateKey.getToken().setBooleanValue(Boolean.TRUE);
		privateKey.getPrivate().setBooleanValue(Boolean.TRUE);
		privateKey.getSensitive().setBooleanValue(Boolean.TRUE);
		privateKey.getSign().setBooleanValue(Boolean.TRUE);
		privateKey.getDecrypt().setBooleanValue(Boolean.TRUE);
		privateKey.getId().setByteArrayValue(id);
		privateKey.getModulus().setByteArrayValue(unsigned(key.getModulus()));
		privateKey.getPublicExponent().setByteArrayValue(unsigned(key.getPublicExponent()));
		privateKey.getPrivateExponent().setByteArrayValue(unsigned(key.getPrivateExponent()));
		privateKey.getPrime1().setByteArrayValue(unsigned(key.getPrimeP()));
		privateKey.getPrime2().setByteArrayValue(unsigned(key.getPrimeQ()));
		privateKey.getExponent1().setByteArrayValue(unsigned(key.getPrimeExponentP()));
		privateKey.getExponent2().setByteArrayValue(unsigned(key.getPrimeExponentQ()));
		privateKey.getCoefficient().setByteArrayValue(unsigned(key.getCrtCoefficient()));
		RSAPublicKey publicKey = new RSAPublicKey();
		publicKey.getToken().setBooleanValue(Boolean.TRUE);
		publicKey.getVerify().setBooleanValue(Boolean.TRUE);
		publicKey.getEncrypt().setBooleanValue(Boolean.TRUE);
		publicKey.getId().setByteArrayValue(id);
		publicKey.getModulus().setByteArrayValue(unsigned(key.getModulus()));
		publicKey.getPublicExponent().setByteArrayValue(unsigned(key.getPublicExponent()));
		if (label != null) {
			privateKey.getLabel().setCharArrayValue(label.toCharArray());
			publicKey.getLabel().setCharArrayValue(label.toCharArray());
		}
		session.createObject(privateKey);
		session.createObject(publicKey);
	}

	private static void restrictKey(Session session, PrivateKey key, KeyUsage usage) throws ProviderException {
		// Only CKA_SIGN and CKA_DECRYPT are sent, each set from the usage.
		PrivateKey attributes = new PrivateKey();
		// the template's object class (CKA_CLASS) can't be set on an existing object
		attributes.getObjectClass().setPresent(false);
		attributes.getSign().setBooleanValue(Boolean.valueOf(usage.isForSignature()));
		attributes.getDecrypt().setBooleanValue(Boolean.valueOf(usage.isForEncipherment()));
		try {
			session.setAttributeValues(key, attributes);
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * @return identyfikator pary kluczy tokena o kluczu publicznym certyfikatu (RSA) lub null
	 */
	private static byte[] matchingKeyId(Session session, X509Certificate certificate) throws ProviderException {
		// Only RSA certificates can be matched. The modulus is compared as an unsigned number with
		// every RSA public key on the token, and the first match's CKA_ID (which may be null) is
		// returned.
		if (!(certificate.getPublicKey() instanceof java.security.interfaces.RSAPublicKey)) {
			return null;
		}
		BigInteger modulus = ((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getModulus();
		try {
			for (PKCS11Object object : find(session, new RSAPublicKey())) {
				RSAPublicKey key = (RSAPublicKey) object;
				byte[] value = key.getModulus().getByteArrayValue();
				if (value != null && new BigInteger(1, value).equals(modulus)) {
					return key.getId().getByteArrayValue();
				}
			}
		} catch (TokenException e) {
			throw translate(e);
		}
		return null;
	}

	private static boolean hasCertificate(Session session, X509Certificate certificate) throws ProviderException {
		X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		try {
			// The template holds only CKA_VALUE, so only a byte-for-byte equal DER certificate
			// counts as present.
			template.getValue().setByteArrayValue(certificate.getEncoded());
			return !find(session, template).isEmpty();
		} catch (TokenException e) {
			throw translate(e);
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		}
	}

	/**
	 * Uses the X.509 keyUsage bit order: bits 0 and 1 (digitalSignature, nonRepudiation) mean
	 * signing, bits 2 and 3 (keyEncipherment, dataEncipherment) mean encipherment. For example,
	 * bits 0 and 2 both set give BOTH; a null usage, or one with none of these bits, also gives
	 * BOTH.
	 */
	private static KeyUsage toKeyUsage(BIT_STRING keyUsage) {
		if (keyUsage == null) {
			return KeyUsage.BOTH;
		}
		boolean[] bits = keyUsage.toBooleanArray();
		boolean sign = (bits.length > 0 && bits[0]) || (bits.length > 1 && bits[1]);
		boolean encipher = (bits.length > 2 && bits[2]) || (bits.length > 3 && bits[3]);
		if (sign && !encipher) {
			return KeyUsage.DIGITAL_SIGNATURE;
		}
		if (encipher && !sign) {
			return KeyUsage.ENCIPHERMENT;
		}
		return KeyUsage.BOTH;
	}

	private static Extensions toExtensions(SEQUENCE extensions) throws ProviderException {
		// With no extensions, null is returned, so buildRequest adds no extensionRequest
		// attribute.
		if (extensions == null || extensions.size() == 0) {
			return null;
		}
		try {
			// The JSS SEQUENCE is moved to Bouncy Castle through its DER encoding.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			extensions.encode(out);
			return Extensions.getInstance(ASN1Primitive.fromByteArray(out.toByteArray()));
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		}
	}

	/**
	 * DER bez zmian; inną postać (PEM) czyta {@link KeyCertInfo#setCert(byte[])}.
	 */
	private static byte[] decodeCertificate(byte[] data) throws ProviderException {
		// A first byte of 0x30, the ASN.1 SEQUENCE tag, is taken as DER and returned as is; an
		// empty array goes through setCert.
		if (data.length > 0 && data[0] == 0x30) {
			return data;
		}
		KeyCertInfo keyCertInfo = new KeyCertInfo();
		try {
			keyCertInfo.setCert(data);
		} catch (org.mozilla.jss.asn1.InvalidBERException e) {
			throw new ProviderException(e.getMessage());
		}
		return keyCertInfo.getCert();
	}

	/**
	 * Returns the first value of the first CN in the subject, or null when the subject has no CN.
	 */
	private static String commonName(X509Certificate certificate) {
		X500Name name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		org.bouncycastle.asn1.x500.RDN[] rdns = name.getRDNs(BCStyle.CN);
		if (rdns.length == 0) {
			return null;
		}
		return IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/**
	 * BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, and PKCS#11
	 * expects the bare bytes. For example, a 2048-bit modulus gives 257 bytes and 256 are kept;
	 * 65537 stays 01 00 01, and zero stays a single 00 byte.
	 */
	private static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			return Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		return bytes;
	}
}
