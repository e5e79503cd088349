/*
 * Holds the outcome of a signing task and builds it from a DOM element. A static initializer fills
 * a table of element names. decode walks the element's children, hands each recognised one to the
 * matching type's decode and stores the result through setters. encodeXML writes the object back
 * using one name from the same table, so both rely on the static block having run, which class
 * initialization guarantees.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.tasks.details.CertificateReader;

/**
 * Signing task result.
 */
public class SigningResult extends AbstractResultType {

    /**
     * Set to the tenth entry of the table once the static block has filled it.
     */
    public static final String resultTag;
    /**
     * Ten entries whose positions are fixed by the indexes decode and encodeXML use, so reordering
     * them changes which child feeds which setter.
     */
    private static final String[] tagNames;

    static {
        // the string constants are stored encoded in two blocks of length-prefixed chunks
        String[] tags = new String[10];
        // Next free slot in tags, shared by both blocks so the second block's entries follow the
        // first's.
        int placeToPutKey = 0;
        String consts = "";
        int len = consts.length();
        // Only the first chunk's length is given here; each later length is the character that
        // follows the previous chunk.
        int chunkLength = 27;
        int pos = -1;
        while (true) {
            // pos starts at -1, so the first pass reads from 0; on later passes this skips the
            // length character that pos was left on.
            pos++;
            if (consts.isEmpty()) {
                break;
            }
            tags[placeToPutKey++] = decodeChunk(consts.substring(pos, pos + chunkLength), 56);
            if ((pos += chunkLength) >= len)
                break;
            // The length character's code point is used directly as an int.
            chunkLength = consts.charAt(pos);
        }
        consts = "";
        len = consts.length();
        // The second block has its own starting length and uses key 70 instead of 56.
        chunkLength = 42;
        pos = -1;
        while (true) {
            pos++;
            if (consts.isEmpty()) {
                break;
            }
            tags[placeToPutKey++] = decodeChunk(consts.substring(pos, pos + chunkLength), 70);
            if ((pos += chunkLength) >= len)
                break;
            chunkLength = consts.charAt(pos);
        }
        tagNames = tags;
        resultTag = tagNames[9];
    }

    /**
     * XORs every character with key ^ mask, where mask cycles through seven values by position;
     * applying it twice restores the input.
     */
    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int charPlace = 0;
        while (charPlace < chars.length) {
            int mask;
            switch (charPlace % 7) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 72;
                    break;
                case 4:
                    mask = 28;
                    break;
                case 5:
                    mask = 53;
                    break;
                default:
                    mask = 46;
                    break;
            }
            // Example: at position 8, 8 % 7 = 1 gives mask 100, and with key 56 the character is
            // XORed with 56 ^ 100 = 92.
            chars[charPlace] = (char) (chars[charPlace] ^ (key ^ mask));
            charPlace++;
        }
        // Interned so that equal names share one instance.
        return new String(chars).intern();
    }

    /**
     * Delegates to the inherited three-argument overload, supplying the second table entry as the
     * first argument.
     */
    public byte[] encodeXML(String repeatTotal, String filename) {
        return encodeXML(tagNames[1], repeatTotal, filename);
    }

    public static SigningResult decode(Node node) throws XmlException {
        SigningResult ret = new SigningResult();
        ret.setNode(node);
        String sessionKey = DataObject.getSessionKey();
        NodeList nl = node.getChildNodes();
        int pos;
        for (pos = 0; pos < nl.getLength(); pos++) {
            // With a session key present the loop breaks at the first child, leaving every field
            // unset.
            if (sessionKey == null)
                try {
                    // Children with no local name, such as text nodes, are skipped; unmatched
                    // names are ignored.
                    if (nl.item(pos).getLocalName() != null) {
                        if ((nl.item(pos).getLocalName().equals(tagNames[5]))) {
                            Result result = Result.decode(nl.item(pos));
                            ret.setResult(result);
                        } else if ((nl.item(pos).getLocalName().equals(tagNames[7]))) {
                            Description description = Description.decode(nl.item(pos));
                            ret.setDescription(description);
                        } else if ((nl.item(pos).getLocalName().equals(tagNames[6]))) {
                            SigningCertificate signingCertificate = SigningCertificate.decode(nl.item(pos));
                            ret.setSigningCertificate(signingCertificate);
                        } else if ((nl.item(pos).getLocalName().equals(tagNames[3]))) {
                            DigestAlgorithm digestAlgorithm = DigestAlgorithm.decode(nl.item(pos));
                            ret.setDigestAlgorithm(digestAlgorithm);
                        } else if ((nl.item(pos).getLocalName().equals(tagNames[2]))) {
                            SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.decode(nl.item(pos));
                            ret.setSignatureAlgorithm(signatureAlgorithm);
                        } else if ((nl.item(pos).getLocalName().equals(tagNames[4]))) {
                            TimeStampingCertificate timeStampingCertificate = TimeStampingCertificate.decode(nl.item(pos));
                            ret.setTimeStampingCertificate(timeStampingCertificate);
                        } else if ((nl.item(pos).getLocalName().equals(tagNames[0]))) {
                            // This child goes through CertificateReader rather than a type's own
                            // decode.
                            ret.setDataTimeStampingCertificate(CertificateReader.read(nl.item(pos)));
                        }
                    }
                } catch (XmlException e) {
                    throw unwrapException(e);
                }
            else break;
        }
        try {
            // Only a node with no children at all fails; one whose children all go unmatched still
            // returns ret.
            if (nl.getLength() == 0)
                throw new XmlException(tagNames[8]);
        } catch (XmlException e1) {
            throw unwrapException(e1);
        }
        return ret;
    }

    /**
     * Returns its argument unchanged, so each catch rethrows the same exception.
     */
    private static XmlException unwrapException(final XmlException xmlException) {
        return xmlException;
    }
}
