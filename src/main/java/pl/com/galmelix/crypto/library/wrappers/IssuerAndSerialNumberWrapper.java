package pl.com.galmelix.crypto.library.wrappers;

/**
 * One recipient of encrypted data, as the encryption adapters list them. It holds nothing
 * the library sets yet.
 */
public class IssuerAndSerialNumberWrapper {
}
