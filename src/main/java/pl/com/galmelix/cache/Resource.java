/*
 * Holds one piece of content identified by a URI, kept either as an in-memory byte array or as a
 * file on disk, and hands it out through openStream. Each constructor picks where the content
 * lives: an existing file, a stream read into memory, or a byte array. Large input, and data
 * released by unload, can be spooled into a temporary file created through StreamUtils with the
 * affixes decoded in the static block. Timing's debug and production flags decide which path runs,
 * so the same input can end up in memory or on disk. The size field is the byte count, or -1 until
 * it is known.
 */
package pl.com.galmelix.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import pl.com.galmelix.xml.AbstractXmlNode;

public class Resource {

    /**
     * In-memory content; when null, openStream reads from file instead, so at least one of the two
     * must be set.
     */
    private byte[] data;
    private File file;
    /**
     * -1 marks "not yet measured", which spoolToFile checks before overwriting it.
     */
    private int size = -1;
    private URI uri;





    /**
     * Content stays on disk and data stays null; the size comes from available() on a fresh stream
     * over the file.
     */
    public Resource(URI uri, File file) throws IOException {
        setUri(uri);
        this.file = file;
        size = StreamUtils.availableBytes(this.file);
    }

    /**
     * In debug mode the array is first written to a new temporary file so openStream can still
     * serve the content; a second call returns early because data is already null.
     */
    public void unload() throws IOException
    {
        if (Timing.getDebugMode()) {
            if (data == null) {
                return;
            }
            spoolToFile(new ByteArrayInputStream(data));
        }
        data = null;
    }
    public Resource(URI uri, InputStream stream) throws IOException
    {
        boolean debugMode = Timing.getDebugMode();
        setUri(uri);
        if (debugMode) {
            // 10485760 is 10 × 1024 × 1024, which is 10 MiB; available() only estimates the bytes
            // readable without blocking, so a larger stream can still be read fully into memory.
            if (stream.available() > 10485760L) {
                spoolToFile(stream);
                // size is still -1 here, so spoolToFile measures it from the written file.
                return;
            }
        }
        this.data = StreamUtils.readAllBytes(stream);
        size = this.data.length;
    }
    public Resource(URI uri, byte[] bytes) throws IOException
    {
        boolean production = Timing.isProduction();
        setUri(uri);
        if (!production) {
            size = bytes.length;
            // content above 10 MiB is kept in a temporary file instead of memory
            if (bytes.length > 10485760L) {
                spoolToFile(new ByteArrayInputStream(bytes));
            } else {
                this.data = bytes;
            }
        } else {
            this.data = bytes;
        }
        // This changes the global debug flag that later unload, getLength and stream-constructor
        // calls read on every Resource.
        if (AbstractXmlNode.getState() != 0) {
            Timing.setDebugMode(!production);
        }

    }

    /**
     * Replaces any earlier file reference with the new temporary file. Outside production a size
     * already set is kept, e.g. the byte-array constructor sets bytes.length before spooling;
     * otherwise the size is read from the new file.
     */
    private void spoolToFile(InputStream stream) throws IOException
    {
        boolean production = Timing.isProduction();
        // affixes[1] is passed as the prefix and affixes[0] as the suffix; createTempFile also
        // marks the file for deletion when the JVM exits.
        file = StreamUtils.createTempFile( affixes[1],  affixes[0], stream );
        if (!production) {
            if (size >= 0) {
                return;
            }
        }
        size = StreamUtils.availableBytes(file);
    }
    public int getSize()
    {
        return size;
    }

    /**
     * Unlike getSize, in debug mode this reports 0 once the array has been dropped, even if the
     * content still exists in a file.
     */
    public int getLength() {
        if (Timing.getDebugMode()) {
            if (data == null) {
                return 0;
            }
        }
        return size;
    }

    /**
     * Each call returns a new, independent stream positioned at the start; the caller must close
     * it.
     */
    public InputStream openStream() {
        try {
            if (data != null) {
                return new ByteArrayInputStream(data);
            } else {
                return new BufferedInputStream(new FileInputStream(file));
            }

        } catch (FileNotFoundException e) {
            // If the file cannot be opened, the trace is printed and the caller receives null.
            e.printStackTrace();
        }
        return null;
    }
    public URI getUri() {
        return uri;
    }

    private void setUri(URI uri) {
        this.uri = uri;
    }

    // decodes the temporary file prefix and suffix; each chunk after the first
    // is preceded by a character holding its length
    static {
        String encoded = "";
        int encodedLength = encoded.length();
        String[] decoded = new String[2];
        int count = 0;
        int chunkLength = 3;
        int position = -1;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 66;
                        break;
                    case 4:
                        key = 73;
                        break;
                    case 5:
                        key = 90;
                        break;
                    default:
                        key = 6;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (23 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        affixes = decoded;
    }

    private static final String[] affixes;
}
