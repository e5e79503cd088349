/*
 * Declares the contract for providers that hold private keys: a lifecycle through open and close,
 * a list of keys, and key operations that take a KeyCertInfo together with a PasswordContainer
 * that supplies the password or PIN. LibraryProvider implements the lifecycle and device checks
 * over a PKCS#11 library.
 */
package pl.com.galmelix.crypto.provider.interfaces;

import java.io.IOException;
import java.util.List;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.KeyOperationResult;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.crypto.provider.toolkit.DeviceStatus;

/**
 * Dostawca kluczy prywatnych (plik PKCS#12, token PKCS#11, magazyn certyfikatów systemu).
 */
public interface IPrivateProvider {

	/**
	 * In LibraryProvider, open returns at once when already open and loads each library path only
	 * once per process.
	 */
	void open() throws ProviderException, IOException;

	/**
	 * LibraryProvider closes the sessions of every thread here but keeps the library initialized.
	 */
	void close() throws ProviderException;

	List<KeyCertInfo> getKeyCertList() throws ProviderException;

	/**
	 * Podpisuje skrót danych kluczem opisanym przez keyCertInfo.
	 */
	byte[] signData(byte[] data, SupportedDigestAlgorithm algorithm, KeyCertInfo keyCertInfo,
			PasswordContainer passwordContainer) throws ProviderException, PasswordException, ProviderFailure;

	KeyOperationResult generateKey(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, ProviderFailure;

	KeyOperationResult createCertRequest(KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, ProviderFailure;

	byte[] decryptKey(byte[] encryptedSessionKey, KeyCertInfo keyCertInfo, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException;

	/**
	 * @return true dla urządzenia sprzętowego, false dla emulowanego
	 */
	boolean isHardware();

	/**
	 * LibraryProvider opens itself first and answers true when a selected slot holds an
	 * initialized token.
	 */
	boolean isCardInReader() throws ProviderException, IOException;

	/**
	 * LibraryProvider reports failure in the returned status instead of throwing, with the
	 * ProviderException code or a general PKCS#11 error code.
	 */
	DeviceStatus checkDevice();

	String getLibraryName();

	boolean isCloseSessionMode();

	/**
	 * In LibraryProvider, this mode makes releaseSession close the calling thread's session in a
	 * slot after use.
	 */
	void setCloseSessionMode(boolean closeSessionMode);

	boolean hasPrivateKey(KeyCertInfo keyCertInfo);
}
