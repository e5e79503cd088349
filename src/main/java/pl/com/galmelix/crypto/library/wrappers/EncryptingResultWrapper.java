package pl.com.galmelix.crypto.library.wrappers;

/**
 * The result of an encryption job, returned by the encryption adapters. It holds nothing
 * the library sets yet.
 */
public class EncryptingResultWrapper {
}
