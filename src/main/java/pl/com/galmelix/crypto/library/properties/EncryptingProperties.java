package pl.com.galmelix.crypto.library.properties;

/**
 * Settings of an encryption job; the encryption adapters keep one. It holds nothing the
 * library reads yet.
 */
public class EncryptingProperties {
}
