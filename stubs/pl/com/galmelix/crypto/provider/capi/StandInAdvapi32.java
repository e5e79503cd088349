// Stands for the Windows CryptoAPI library advapi32, which these machines lack (they are not Windows).
// Written for this project: it has no key containers, so no provider context is ever acquired
// and every call on a context or hash fails with the error Windows gives for a bad handle.
package pl.com.galmelix.crypto.provider.capi;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class StandInAdvapi32 implements RSAdvapi32 {

	/** NTE_BAD_KEYSET: the key container does not exist */
	private static final int BAD_KEYSET = 0x80090016;
	/** ERROR_INVALID_HANDLE */
	private static final int INVALID_HANDLE = 6;

	/**
	 * Fails whatever the flags, unlike Windows, where CRYPT_VERIFYCONTEXT or CRYPT_NEWKEYSET
	 * acquires a context without an existing container.
	 */
	@Override
	public boolean CryptAcquireContextA(PointerByReference phProv, String pszContainer, String pszProvider,
			int dwProvType, int dwFlags) {
		Native.setLastError(BAD_KEYSET);
		return false;
	}

	@Override
	public boolean CryptGetProvParam(Pointer hProv, int dwParam, byte[] pbData, IntByReference pdwDataLen, int dwFlags) {
		return invalidHandle();
	}

	@Override
	public boolean CryptSetProvParam(Pointer hProv, int dwParam, Pointer pbData, int dwFlags) {
		return invalidHandle();
	}

	@Override
	public boolean CryptReleaseContext(Pointer hProv, int dwFlags) {
		return invalidHandle();
	}

	@Override
	public boolean CryptCreateHash(Pointer hProv, WinDef.DWORD algid, int hKey, int dwFlags, PointerByReference phHash) {
		return invalidHandle();
	}

	@Override
	public boolean CryptSetHashParam(Pointer hHash, WinDef.DWORD dwParam, byte[] pbData, int dwFlags) {
		return invalidHandle();
	}

	@Override
	public boolean CryptSignHashA(Pointer hHash, int dwKeySpec, String szDescription, int dwFlags, byte[] pbSignature,
			IntByReference pdwSigLen) {
		return invalidHandle();
	}

	private static boolean invalidHandle() {
		Native.setLastError(INVALID_HANDLE);
		return false;
	}
}
