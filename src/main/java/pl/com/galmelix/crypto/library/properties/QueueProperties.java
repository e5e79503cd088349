package pl.com.galmelix.crypto.library.properties;

/**
 * Settings of a document queue; the queue adapter keeps one. It holds nothing the library
 * reads yet.
 */
public class QueueProperties {
}
