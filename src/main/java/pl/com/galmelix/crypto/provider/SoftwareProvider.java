/*
 * Serves private keys from PKCS#12 stores held as files or in-memory buffers. open() loads each
 * source with its remembered password, or an empty one. It lists one entry per key, or a single
 * locked entry when the source will not load. A source's list index is its entries' slot ID and
 * its key in the password map. Signing, requests and decryption recover the key through
 * getPrivateKey, which can unlock an entry and remember the password that worked.
 */
package pl.com.galmelix.crypto.provider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.interfaces.ILockedPrivateProvider;
import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;
import pl.com.galmelix.crypto.provider.toolkit.DeviceStatus;

/**
 * Dostawca kluczy programowych: klucze i certyfikaty z plików PKCS#12 oraz z buforów
 * z zawartością takich plików, wskazanych w ustawieniach.
 * Źródło, którego nie da się otworzyć bez hasła, daje pozycję zablokowaną
 * (nazwa źródła w nazwie slotu); odblokowanie hasłem wczytuje jego klucze.
 * Pozycja klucza ma w numerze slotu numer źródła, a w identyfikatorze certyfikatu alias klucza.
 */
public class SoftwareProvider implements IPrivateProvider, ILockedPrivateProvider {

	/**
	 * The alias is stored as bytes in cert ID; alias() and certificateOf() must decode with this
	 * same charset or non-ASCII aliases stop matching.
	 */
	private static final String ALIAS_ENCODING = "UTF-8";
	/**
	 * The number of passwords getPrivateKey takes from the container; only the first may be a
	 * cached one.
	 */
	private static final int MAX_PASSWORD_ATTEMPTS = 3;
	/**
	 * Evaluates to 3360, the code of the PasswordException thrown once every attempt has failed.
	 */
	private static final int WRONG_PASSWORD_CODE = 3200 + 0xa0;

	private final String name;
	/**
	 * List position is the slot ID of every entry read from a source; sources are only ever
	 * appended, so the indexes stay stable.
	 */
	private final List<KeyStoreSource> sources = new ArrayList<KeyStoreSource>();
	/**
	 * Holds the password that opened each source, keyed by source index. These arrays belong to
	 * the provider, since copies are stored, and close() zeroes them.
	 */
	private final Map<Integer, char[]> passwords = new HashMap<Integer, char[]>();
	private final List<KeyCertInfo> keyCertList = new ArrayList<KeyCertInfo>();
	private boolean closeSessionMode = false;
	private boolean opened = false;

	public SoftwareProvider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Dodaje plik PKCS#12 wskazany adresem.
	 */
	public void addKeyFile(URI uri) {
		sources.add(new KeyStoreSource(new File(uri)));
	}

	/**
	 * Dodaje zawartość pliku PKCS#12.
	 */
	public void addKeyBuffer(byte[] buffer) {
		sources.add(new KeyStoreSource(buffer));
	}

	@Override
	public synchronized void open() throws ProviderException, IOException {
		// The list is rebuilt on each open. A source opens again only if its password is still in
		// the map, or if it accepts an empty password.
		keyCertList.clear();
		for (int i = 0; i < sources.size(); i++) {
			KeyStoreSource source = sources.get(i);
			// Only file sources are checked. An unreadable file aborts the whole open with an
			// IOException, leaving the list partly filled and opened still false.
			if (source.getFile() != null && !source.getFile().canRead()) {
				throw new IOException("Cannot read the key file " + source.getFile().getAbsolutePath());
			}
			KeyStore keyStore = null;
			char[] password = passwords.get(i);
			if (password == null) {
				// a file without a password opens with an empty one
				password = new char[0];
			}
			try {
				keyStore = load(source, password);
				passwords.put(i, password);
			} catch (ProviderException e) {
				keyStore = null;
			}
			if (keyStore == null) {
				// A ProviderException while loading leaves one locked entry for the whole source
				// in place of its keys.
				keyCertList.add(lockedEntry(i));
			} else {
				keyCertList.addAll(readEntries(i, keyStore));
			}
		}
		opened = true;
	}

	@Override
	public synchronized void close() throws ProviderException {
		// The stored arrays are zeroed in place. After this, sources that need a non-empty
		// password come back locked on the next open.
		keyCertList.clear();
		for (char[] password : passwords.values()) {
			java.util.Arrays.fill(password, '\0');
		}
		passwords.clear();
		opened = false;
	}

	@Override
	public synchronized List<KeyCertInfo> getKeyCertList() throws ProviderException {
		if (!opened) {
			try {
				// An IOException, such as an unreadable file, is rethrown as a ProviderException
				// that carries only its message.
				open();
			} catch (IOException e) {
				throw new ProviderException(e.getMessage());
			}
		}
		return new ArrayList<KeyCertInfo>(keyCertList);
	}

	/**
	 * Odblokowuje źródło pozycji zablokowanej: wczytuje plik hasłem i zastępuje pozycję
	 * pierwszym kluczem źródła, pozostałe klucze dopisuje do listy.
	 */
	@Override
	public synchronized boolean unlock(char[] password, KeyCertInfo keyCertInfo) {
		int index = (int) keyCertInfo.getSlotID();
		if (index < 0 || index >= sources.size() || password == null) {
			return false;
		}
		KeyStore keyStore;
		try {
			keyStore = load(sources.get(index), password);
		} catch (ProviderException e) {
			return false;
		}
		List<KeyCertInfo> entries = readEntries(index, keyStore);
		// A store with no key entry that has an X509 certificate counts as a failed unlock, and
		// its password is not kept.
		if (entries.isEmpty()) {
			return false;
		}
		passwords.put(index, password.clone());
		KeyCertInfo first = entries.get(0);
		// The locked object itself takes the first key's alias and certificate. The certificate is
		// re-read from the store because entries keep only encoded bytes. fill also clears the
		// locked flag, so references callers already hold stay usable.
		fill(keyCertInfo, index, first.getCertID(), certificateOf(keyStore, first.getCertID()));
		// Removing and then adding puts the updated entry at the end of the list, followed by the
		// source's other keys.
		keyCertList.remove(keyCertInfo);
		keyCertList.add(keyCertInfo);
		for (int i = 1; i < entries.size(); i++) {
			keyCertList.add(entries.get(i));
		}
		return true;
	}

	/**
	 * Podpisuje skrót: RSA - podpis PKCS#1 v1.5 struktury DigestInfo, EC - podpis ECDSA skrótu (DER).
	 */
	@Override
	public byte[] signData(byte[] data, SupportedDigestAlgorithm algorithm, KeyCertInfo keyCertInfo,
			PasswordContainer passwordContainer) throws ProviderException, PasswordException, ProviderFailure {
		PrivateKey key = getPrivateKey(keyCertInfo, passwordContainer);
		try {
			if ("RSA".equals(key.getAlgorithm())) {
				// NONEwithRSA pads the bytes exactly as given, so the DigestInfo must be built
				// here for a standard PKCS#1 v1.5 signature.
				Signature signature = Signature.getInstance("NONEwithRSA");
				signature.initSign(key);
				signature.update(digestInfo(data, algorithm));
				return signature.sign();
			}
			// Any key that is not RSA signs the digest directly. EC maps to NONEwithECDSA; any
			// other algorithm name is used as is, e.g. DSA gives NONEwithDSA.
			Signature signature = Signature.getInstance("NONEwith" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm()));
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			throw new ProviderFailure(e.getMessage(), e);
		}
	}

	/**
	 * Klucza w pliku PKCS#12 nie generuje się: plik wydaje wystawca certyfikatu.
	 */
	@Override
	public KeyOperationResult generateKey(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, ProviderFailure {
		throw new ProviderException("Key generation is not supported by the software provider");
	}

	/**
	 * Tworzy żądanie certyfikatu PKCS#10 (DER) dla klucza, z nazwą podmiotu z jego certyfikatu.
	 */
	@Override
	public KeyOperationResult createCertRequest(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, ProviderFailure {
		PrivateKey key = getPrivateKey(keyCertInfo, passwordContainer);
		// This must run after getPrivateKey, which may unlock the entry and store the password
		// that getCertificate needs.
		X509Certificate certificate = getCertificate(keyCertInfo);
		try {
			PublicKey publicKey = certificate.getPublicKey();
			X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
			// RSA keys sign the request with SHA256withRSA; every other key type gets
			// SHA256withECDSA.
			String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
			ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(key);
			PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(subject, publicKey).build(signer);
			KeyOperationResult result = new KeyOperationResult();
			result.setData(request.getEncoded());
			result.setStatus(0);
			return result;
		} catch (Exception e) {
			throw new ProviderFailure(e.getMessage(), e);
		}
	}

	/**
	 * Odszyfrowuje klucz sesyjny zaszyfrowany kluczem publicznym certyfikatu (RSA PKCS#1 v1.5).
	 */
	@Override
	public byte[] decryptKey(byte[] encryptedSessionKey, KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException {
		PrivateKey key = getPrivateKey(keyCertInfo, passwordContainer);
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(encryptedSessionKey);
		} catch (Exception e) {
			// Unlike signing, a decryption error is reported as a ProviderException that carries
			// only the message.
			throw new ProviderException(e.getMessage());
		}
	}

	@Override
	public boolean isHardware() {
		return false;
	}

	/**
	 * @return true, gdy wszystkie pliki kluczy są dostępne
	 */
	@Override
	public boolean isCardInReader() throws ProviderException, IOException {
		// Buffer sources always count as present, and a provider with no sources reports true.
		for (KeyStoreSource source : sources) {
			if (source.getFile() != null && !source.getFile().isFile()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public DeviceStatus checkDevice() {
		return new DeviceStatus();
	}

	@Override
	public String getLibraryName() {
		return name;
	}

	@Override
	public boolean isCloseSessionMode() {
		return closeSessionMode;
	}

	@Override
	public void setCloseSessionMode(boolean closeSessionMode) {
		this.closeSessionMode = closeSessionMode;
	}

	@Override
	public boolean hasPrivateKey(KeyCertInfo keyCertInfo) {
		int index = (int) keyCertInfo.getSlotID();
		char[] password = passwords.get(index);
		// A missing password (a locked source or an index outside the map) or a missing alias
		// gives false without loading anything.
		if (keyCertInfo.getCertID() == null || password == null) {
			return false;
		}
		try {
			return load(sources.get(index), password).isKeyEntry(alias(keyCertInfo));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Wczytuje źródło przez {@link KeyStoreSource#loadKeyStore(char[])}; plik, którego już nie ma, to błąd dostawcy.
	 */
	private static KeyStore load(KeyStoreSource source, char[] password) throws ProviderException {
		try {
			return source.loadKeyStore(password);
		} catch (java.io.FileNotFoundException e) {
			throw new ProviderException(e.getMessage());
		}
	}

	private List<KeyCertInfo> readEntries(int index, KeyStore keyStore) {
		List<KeyCertInfo> result = new ArrayList<KeyCertInfo>();
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (!keyStore.isKeyEntry(alias)) {
					continue;
				}
				java.security.cert.Certificate certificate = keyStore.getCertificate(alias);
				if (!(certificate instanceof X509Certificate)) {
					continue;
				}
				KeyCertInfo kci = new KeyCertInfo();
				fill(kci, index, alias.getBytes(ALIAS_ENCODING), (X509Certificate) certificate);
				result.add(kci);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A locked entry has no cert ID. Until it is unlocked, getPrivateKey skips its stored-password
	 * step and hasPrivateKey returns false.
	 */
	private KeyCertInfo lockedEntry(int index) {
		KeyCertInfo kci = new KeyCertInfo();
		kci.setSlotID(index);
		kci.setSlotName(sources.get(index).getName());
		kci.setPrivateProvider(this);
		kci.setLockedPrivateProvider(this);
		kci.setLocked(true);
		return kci;
	}

	private void fill(KeyCertInfo kci, int index, byte[] alias, X509Certificate certificate) {
		kci.setSlotID(index);
		kci.setSlotName(sources.get(index).getName());
		kci.setCertID(alias);
		kci.setPrivateProvider(this);
		kci.setLocked(false);
		kci.setCertOrigin(sources.get(index).getName());
		if (certificate == null) {
			return;
		}
		try {
			kci.setCert(certificate.getEncoded());
		} catch (Exception ex) {
			// certificate details unavailable, the key stays usable
			ex.printStackTrace();
		}
	}

	private X509Certificate certificateOf(KeyStore keyStore, byte[] alias) {
		try {
			// A missing alias, a null alias or a certificate that is not X509 all end in null
			// here.
			return (X509Certificate) keyStore.getCertificate(new String(alias, ALIAS_ENCODING));
		} catch (Exception e) {
			return null;
		}
	}

	private X509Certificate getCertificate(KeyCertInfo keyCertInfo) throws ProviderException {
		int index = (int) keyCertInfo.getSlotID();
		char[] password = passwords.get(index);
		if (password == null) {
			throw new ProviderException("The key file is locked");
		}
		X509Certificate certificate = certificateOf(load(source(keyCertInfo), password), keyCertInfo.getCertID());
		if (certificate == null) {
			throw new ProviderException("No certificate for the key");
		}
		return certificate;
	}

	/**
	 * Wczytuje klucz prywatny: hasłem, którym otwarto plik, a gdy nie pasuje do klucza -
	 * hasłem z kontenera haseł (przy ponownej próbie kontener pyta obiekt obsługi haseł).
	 */
	private PrivateKey getPrivateKey(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException {
		KeyStoreSource source = source(keyCertInfo);
		int index = (int) keyCertInfo.getSlotID();
		char[] password = passwords.get(index);
		// The stored password opened the store but may not fit the key. If it does not, recoverKey
		// returns null and the container is asked instead.
		if (password != null && keyCertInfo.getCertID() != null) {
			Key key = recoverKey(load(source, password), alias(keyCertInfo), password);
			if (key instanceof PrivateKey) {
				return (PrivateKey) key;
			}
		}
		boolean isRetry = false;
		// Trace: a password that fails is cleared and the next one is asked for as a retry, so the
		// handler prompts again. After three failures a PasswordException is thrown. A container
		// that gets no password throws NO_PASSWORD_CODE and ends the loop early.
		for (int attempt = 0; attempt < MAX_PASSWORD_ATTEMPTS; attempt++) {
			password = passwordContainer.getPassword(keyCertInfo, isRetry);
			KeyStore keyStore;
			try {
				keyStore = load(source, password);
			} catch (ProviderException e) {
				passwordContainer.clearPassword(keyCertInfo);
				isRetry = true;
				continue;
			}
			// Unlocking with the same password also sets the alias that recoverKey needs on the
			// next line.
			if (keyCertInfo.isLocked() && !unlock(password, keyCertInfo)) {
				throw new ProviderException("The key file holds no key");
			}
			Key key = recoverKey(keyStore, alias(keyCertInfo), password);
			if (key instanceof PrivateKey) {
				// The password is kept so later operations on this source skip the container.
				passwords.put(index, password.clone());
				return (PrivateKey) key;
			}
			passwordContainer.clearPassword(keyCertInfo);
			isRetry = true;
		}
		throw new PasswordException("Incorrect password", WRONG_PASSWORD_CODE);
	}

	private Key recoverKey(KeyStore keyStore, String alias, char[] password) throws ProviderException {
		try {
			// A wrong key password arrives as UnrecoverableKeyException and becomes null, so the
			// caller can retry. Any other failure is a provider error.
			return keyStore.getKey(alias, password);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (Exception e) {
			throw new ProviderException(e.getMessage());
		}
	}

	private KeyStoreSource source(KeyCertInfo keyCertInfo) throws ProviderException {
		int index = (int) keyCertInfo.getSlotID();
		// Rejects entries from other providers, and slot IDs outside the source list, before any
		// index lookup.
		if (keyCertInfo.getPrivateProvider() != this || index < 0 || index >= sources.size()) {
			throw new ProviderException("The key does not belong to this provider");
		}
		return sources.get(index);
	}

	private static String alias(KeyCertInfo keyCertInfo) {
		try {
			return keyCertInfo.getCertID() == null ? null : new String(keyCertInfo.getCertID(), ALIAS_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] digestInfo(byte[] digest, SupportedDigestAlgorithm algorithm) throws IOException {
		// The argument must already be the digest. It is wrapped with the algorithm's OID and NULL
		// parameters; a 32-byte SHA-256 digest gives a 51-byte DER result.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(
				new ASN1ObjectIdentifier(algorithm.getOid().toDottedString()), DERNull.INSTANCE);
		return new DigestInfo(algId, digest).getEncoded(ASN1Encoding.DER);
	}
}
