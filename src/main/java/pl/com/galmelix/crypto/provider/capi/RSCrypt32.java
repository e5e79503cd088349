package pl.com.galmelix.crypto.provider.capi;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The functions of the Windows crypt32 library that open and walk the system certificate stores.
 */
public interface RSCrypt32 extends StdCallLibrary {

	/**
	 * The crypt32 library on Windows; elsewhere a stand-in whose stores are empty.
	 */
	RSCrypt32 INSTANCE = Platform.isWindows()
			? Native.load("crypt32", RSCrypt32.class, W32APIOptions.DEFAULT_OPTIONS)
			: new StandInCrypt32();

	/**
	 * Opens a system certificate store ("MY", "ROOT", "CA").
	 * 
	 * @param hProv - not used, null
	 * @param szSubsystemProtocol - the store's name
	 * @return the store's handle, or null if it can't be opened
	 */
	WinCrypt.HCERTSTORE CertOpenSystemStore(Pointer hProv, String szSubsystemProtocol);

	/**
	 * Gives the certificate after the one given, the first for null; frees the one given.
	 * 
	 * @param hCertStore - the store
	 * @param pPrevCertContext - the previous certificate, or null
	 * @return the next certificate, or null at the end of the store
	 */
	WinCrypt.CERT_CONTEXT.ByReference CertEnumCertificatesInStore(WinCrypt.HCERTSTORE hCertStore,
			WinCrypt.CERT_CONTEXT pPrevCertContext);

	/**
	 * Closes a store.
	 * 
	 * @param hCertStore - the store
	 * @param dwFlags - CERT_CLOSE_STORE_* flags, 0 for none
	 * @return true on success
	 */
	boolean CertCloseStore(WinCrypt.HCERTSTORE hCertStore, int dwFlags);
}
