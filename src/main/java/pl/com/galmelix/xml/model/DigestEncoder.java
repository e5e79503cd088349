/*
 * Turns an envelope into XML markup and digests or serializes DOM nodes. Element and attribute
 * names come from a string table that the static initializer fills once. Both builders make an
 * XmlWriter and branch on a flag from SignatureElement. For a node, the handler is picked from
 * this envelope's algorithm, and digest() and serialize() differ only in where that handler
 * writes: a digest stream or a byte buffer.
 */
package pl.com.galmelix.xml.model;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Node;

import pl.xml.signature.engine.core.canonical.HandlerException;
import pl.xml.signature.engine.core.canonical.handler.NodeHandler;
import pl.com.galmelix.crypto.common.utils.MessageDigestOutputStream;
import pl.com.galmelix.crypto.library.AlgorithmResolver;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlWriter;

public class DigestEncoder extends Envelope {
    /**
     * Filled only by the static initializer; the builders use indices 1 and 3 as attribute names
     * written beside id.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Holds the length of the chunk being read; each later length is the character stored just
        // before its chunk in encoded.
        char chunkLength = '\t';
        int offset = -1;
        outer: while (true) {
            int key = 104;
            offset++;
            if (encoded.isEmpty()) {
                strings = decoded;
                break;
            }
            // Throws StringIndexOutOfBoundsException if a stored length runs past the end of
            // encoded.
            String chunk = encoded.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int currentKey = key;
                int started;
                // The loop below alternates a length check (started != 0) with a single XOR step
                // (started == 0); a chunk longer than one character starts with the check, which
                // just hands control to the XOR step.
                if (charCount <= 1) {
                    started = 0;
                } else {
                    started = 1;
                }
                while (true) {
                    if (started != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int keyCopy = currentKey;
                        limit = limitCopy;
                        if (limitCopy <= charIndex) {
                            String value = new String(buffer).intern();
                            int limitAtEnd = limit;
                            // In the first stage (-1, the default branch), each decoded chunk is
                            // stored and the outer loop reads the next chunk with key reset to
                            // 104. When chunks run out, the reader resets and moves to stage 0
                            // under key 125, which stores chunks and publishes the table after the
                            // last one.
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\t';
                                    offset = -1;
                                    break;
                            }
                            key = 125;
                            offset++;
                            chunk = encoded.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        started = 0;
                        continue;
                    }
                    int mixKey = currentKey;
                    char[] target = buffer;
                    int position = charIndex;
                    while (true) {
                        char[] targetCopy = target;
                        int positionCopy = position;
                        int mixKeyCopy = mixKey;
                        char original = target[position];
                        int salt;
                        // The salt repeats every seven positions, so index 8 takes index 1's salt:
                        // 8 % 7 = 1.
                        switch (charIndex % 7) {
                            case 0:
                                salt = 118;
                                break;
                            case 1:
                                salt = 60;
                                break;
                            case 2:
                                salt = 120;
                                break;
                            case 3:
                                salt = 121;
                                break;
                            case 4:
                                salt = 125;
                                break;
                            case 5:
                                salt = 110;
                                break;
                            default:
                                salt = 63;
                                break;
                        }
                        // XOR is its own inverse, so the same char ^ (key ^ salt) step serves for
                        // both encoding and decoding.
                        targetCopy[positionCopy] = (char) (original ^ (mixKeyCopy ^ salt));
                        charIndex++;
                        // With a nonzero key, each pass changes exactly one character and then
                        // returns to the length check.
                        if (currentKey != 0) {
                            started = 1;
                            break;
                        }
                        mixKey = currentKey;
                        target = buffer;
                        position = currentKey;
                    }
                }
            }
        }
    }

    @Override
    public byte[] buildMessage(String namespaceName, String indent) {
        XmlWriter xmlWriter = new XmlWriter(namespaceName, indent);
        int a = SignatureElement.checkState();
        xmlWriter.writeIndentedText(NamespacePrefix.get() + strings[2]);
        if (a == 0) {
            if (id != null) {
                xmlWriter.writeAttribute(strings[1], id);
            }
            xmlWriter.writeEndTag(valid);
            xmlWriter.writeElement(NamespacePrefix.get() + strings[2]);
        }
        return xmlWriter.toByteArray();
    }

    @Override
    public byte[] buildMessageWithPrefix(String prefix, String namespaceName, String indent) {
        int state = SignatureElement.getState();
        XmlWriter xmlWriter = new XmlWriter(namespaceName, indent);
        xmlWriter.writeIndentedText(prefix + strings[0]);
        if (state != 0) {
            if (id != null) {
                xmlWriter.writeAttribute(strings[3], id);
            }
            xmlWriter.writeTrailerLine(valid);
        }
        return xmlWriter.toByteArray();
    }

    /**
     * MessageDigest.getInstance throws NoSuchAlgorithmException when no provider knows
     * da.toString(). If the handler or the element is null, nothing is written to the digest
     * stream, and the result is whatever mdos yields with no input.
     */
    public byte[] digest(Node element, SupportedDigestAlgorithm da) throws NoSuchAlgorithmException, HandlerException {
        MessageDigest sha = MessageDigest.getInstance(da.toString());
        MessageDigestOutputStream mdos = new MessageDigestOutputStream(sha);
        NodeHandler nh = XmlHelper.createHandlerFor(AlgorithmResolver.resolve(getAlgorithm()));
        if (nh != null && element != null) {
            nh.setOutput(mdos);
            nh.process(element);
            mdos.flush();
            mdos.close();
        }
        return mdos.getDigest();
    }

    /**
     * A null element returns null before any handler is resolved. When checkState() is 0 and a
     * handler exists, the handler's output goes to out. On the other branch the handler keeps
     * whatever output it already had, so out stays empty and an empty array is returned.
     */
    public byte[] serialize(Node element) throws NoSuchAlgorithmException, HandlerException {
        int a = SignatureElement.checkState();
        if (element == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NodeHandler nh = XmlHelper.createHandlerFor(AlgorithmResolver.resolve(getAlgorithm()));
        if (a != 0) {
            nh.process(element);
        } else if (nh != null) {
            nh.setOutput(out);
            nh.process(element);
        }
        return out.toByteArray();
    }
}
