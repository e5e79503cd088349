package pl.com.galmelix.crypto.provider.capi;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The CryptoAPI (CSP) functions of the Windows advapi32 library: provider contexts, hashes and signatures.
 * The names ending in A take ANSI strings, so the library is mapped with ASCII options.
 */
public interface RSAdvapi32 extends StdCallLibrary {

	/**
	 * The advapi32 library on Windows; elsewhere a stand-in that has no key containers.
	 */
	RSAdvapi32 INSTANCE = Platform.isWindows()
			? Native.load("advapi32", RSAdvapi32.class, W32APIOptions.ASCII_OPTIONS)
			: new StandInAdvapi32();

	/**
	 * Fills phProv with the new context handle and returns false on failure.
	 */
	boolean CryptAcquireContextA(PointerByReference phProv, String pszContainer, String pszProvider,
			int dwProvType, int dwFlags);

	/**
	 * Called with a null pbData, it writes only the needed length to pdwDataLen.
	 */
	boolean CryptGetProvParam(Pointer hProv, int dwParam, byte[] pbData, IntByReference pdwDataLen, int dwFlags);

	boolean CryptSetProvParam(Pointer hProv, int dwParam, Pointer pbData, int dwFlags);

	boolean CryptReleaseContext(Pointer hProv, int dwFlags);

	/**
	 * hKey is 0 for a hash without a key; the new hash handle comes back through phHash.
	 */
	boolean CryptCreateHash(Pointer hProv, WinDef.DWORD algid, int hKey, int dwFlags, PointerByReference phHash);

	boolean CryptSetHashParam(Pointer hHash, WinDef.DWORD dwParam, byte[] pbData, int dwFlags);

	/**
	 * Called with a null pbSignature, it writes only the signature length to pdwSigLen, so the
	 * buffer can be sized before a second call.
	 */
	boolean CryptSignHashA(Pointer hHash, int dwKeySpec, String szDescription, int dwFlags, byte[] pbSignature,
			IntByReference pdwSigLen);
}
