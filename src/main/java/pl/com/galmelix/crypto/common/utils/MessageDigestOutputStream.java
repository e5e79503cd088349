/*
 * An OutputStream that writes nowhere and only feeds every byte it receives into a supplied
 * MessageDigest, so any code that writes to a stream can compute a hash; close and flush do
 * nothing, and getDigest returns the finished hash.
 */
package pl.com.galmelix.crypto.common.utils;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestOutputStream extends OutputStream {

    private MessageDigest digest;

    private byte[] cachedDigest = null;

    public MessageDigestOutputStream(final MessageDigest digest) throws NoSuchAlgorithmException {
        this.digest = digest;
    }

    @Override
    public void close() {

    }

    @Override
    public void flush() {

    }

    @Override
    public void write(byte[] bytes) {
        digest.update(bytes);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    @Override
    public void write(int index) {
        // Only the low 8 bits of the int are hashed, as OutputStream.write(int) defines.
        digest.update((byte) index);
    }

    /**
     * The first call finishes the digest, which also resets the MessageDigest; later calls return
     * that cached array, so bytes written afterwards never show up in the result.
     */
    public byte[] getDigest() {
        if (cachedDigest == null) {
            cachedDigest = digest.digest();
        }
        return cachedDigest;
    }
}
