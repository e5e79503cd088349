// Stands for the Windows certificate store library crypt32, which these machines lack (they are not Windows).
// Written for this project: every system store it opens is empty, so a walk over it lists nothing.
package pl.com.galmelix.crypto.provider.capi;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;

public class StandInCrypt32 implements RSCrypt32 {

	/** ERROR_INVALID_HANDLE */
	private static final int INVALID_HANDLE = 6;

	private final Set<Pointer> openStores = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Pointer, Boolean>()));

	@Override
	public WinCrypt.HCERTSTORE CertOpenSystemStore(Pointer hProv, String szSubsystemProtocol) {
		Pointer handle = new Memory(Native.POINTER_SIZE);
		openStores.add(handle);
		return new WinCrypt.HCERTSTORE(handle);
	}

	/**
	 * Leaves the last error unset, unlike Windows, which sets CRYPT_E_NOT_FOUND at the end.
	 */
	@Override
	public WinCrypt.CERT_CONTEXT.ByReference CertEnumCertificatesInStore(WinCrypt.HCERTSTORE hCertStore,
			WinCrypt.CERT_CONTEXT pPrevCertContext) {
		// an empty store: there is no first certificate and none after any
		return null;
	}

	@Override
	public boolean CertCloseStore(WinCrypt.HCERTSTORE hCertStore, int dwFlags) {
		if (hCertStore != null && openStores.remove(hCertStore.getPointer())) {
			return true;
		}
		Native.setLastError(INVALID_HANDLE);
		return false;
	}
}
