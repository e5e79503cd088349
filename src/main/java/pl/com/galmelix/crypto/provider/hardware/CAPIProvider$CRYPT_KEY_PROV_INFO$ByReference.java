/*
 * Declares the by-pointer form of the CRYPT_KEY_PROV_INFO structure, so JNA passes it by address
 * and can read it from a given native pointer.
 */
package pl.com.galmelix.crypto.provider.hardware;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * CRYPT_KEY_PROV_INFO read from native memory, passed by pointer.
 */
public class CAPIProvider$CRYPT_KEY_PROV_INFO$ByReference extends CAPIProvider$CRYPT_KEY_PROV_INFO implements Structure.ByReference {

	public CAPIProvider$CRYPT_KEY_PROV_INFO$ByReference() {
		super();
	}

	public CAPIProvider$CRYPT_KEY_PROV_INFO$ByReference(Pointer pointer) {
		super(pointer);
	}
}
