/*
 * Reads values out of signatures in two forms: PKCS#7 signer infos built from JSS ASN.1 types, and
 * XML signatures parsed from a Part by KeyInfoFactory. On the PKCS#7 side, findMatchingIndexes
 * lists the positions of unauthenticated attributes of one type as decimal strings,
 * getSignerContent takes such a position string and returns that attribute's first value, and
 * extractTimeStampInfo decodes a timestamp token carried as signed content. On the XML side,
 * getReferenceIds and getReferenceNames list the ids of timestamp nodes in the links or groups of
 * the unsigned signature properties, falling back to a Base64 SHA-1 hash of the node value when
 * there is no id. findBinaryData and findBinaryValue take such an id and return the matching
 * node's Base64-decoded value. Every identifier and message comes from the messages table built
 * once in the static initializer, and each method reads a CryptoException flag first that gates
 * its null checks and loops.
 */
package pl.com.galmelix.crypto.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.Attribute;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.TimeStampTokenInfo;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.wrappers.TimeStampInfo;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.x509.CodedException;
import pl.com.galmelix.x509.TimeStampClient;
import pl.com.galmelix.x509.X509Utils;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.dom.TimeStampNode;
import pl.com.galmelix.xml.dom.UnsignedSignature;
import pl.com.galmelix.xml.dom.UnsignedSignatureProperties;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.signing.KeyInfoFactory;

public class SignatureUtils {

    /**
     * Built once by the static initializer. Indices 0 and 1 serve as exception messages, and
     * indices 2 to 4 are passed to OBJECT_IDENTIFIER as identifier strings.
     */
    private static final String[] messages;

    // Decodes the string table: two packed blocks, each XOR-ed with its own key
    static {
        // Holds exactly five results. count grows by one per decoded segment, so both blocks
        // together must yield no more than five segments.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first segment only. Each later length is read from the single char stored
        // right after the previous segment, so a block is a chain of segments, each followed by
        // the length of the next one.
        char segmentLength = '\u0014';
        // Starts at -1 because the loop increments it before use. After a segment, position moves
        // onto the length char, and the next iteration's increment steps past that char to the
        // start of the next segment.
        int position = -1;
        int key = 60;
        boolean lastBlock = false;
        while (true) {
            position++;
            // An empty block ends all decoding at once, before any substring is taken.
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(position, position + segmentLength)
                    .toCharArray();
            int index = 0;
            // The do-while touches at least one char, so every segment is assumed to be non-empty.
            do {
                int mask;
                // The mask repeats with period 7 over the char's offset within the segment, so
                // offsets 0, 7 and 14 share a mask.
                switch (index % 7) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                // Each char is XOR-ed with key ^ mask. For key 60 at offset 0 this is 60 ^ 59 = 7,
                // so the char's three low bits are flipped.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            // More chars remain in the current block, so the char at the new position gives the
            // next segment's length.
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // Stops once the second block is used up.
            if (lastBlock) {
                break;
            }
            // Switches to the second block with its own first segment length (26) and key (54),
            // and rewinds position to -1 to match the first block's start.
            packed = "";
            packedLength = "".length();
            segmentLength = '\u001a';
            position = -1;
            key = 54;
            lastBlock = true;
        }
        messages = decoded;
    }

    /**
     * Hands the raw bytes straight to TimeStampClient; a CodedException from parsing reaches the
     * caller unchanged.
     */
    public static TimeStampInfo parseTimeStampInfo(byte[] bytes)
            throws CodedException {
        return TimeStampClient.parseTimeStampBytes(bytes);
    }

    /**
     * Receives beginning signer content from pkcs7 selected by index
     *
     * @param p7
     *            pkcs7 package
     * @param index
     *            index of signature
     * @return returns binary signer content, or null when none matches
     * @throws CryptoException
     *             thrown when the content cannot be read
     */
    public static byte[] getSignerContent(SignerInfo p7, String index)
            throws CryptoException, InvalidBERException {
        // When this flag is false, the loop body never runs and the method returns null.
        boolean active = CryptoException.getActive();
        try {
            // Built before the attribute set is read, so a failure here is also reported as the
            // CryptoException below.
            OBJECT_IDENTIFIER expectedType = new OBJECT_IDENTIFIER(SignatureUtils.messages[4]);
            SET entries = p7
                    .getUnauthenticatedAttributes();
            // index is parsed on each pass, and only the position equal to it is examined. For
            // example, "2" skips positions 0 and 1. An index at or past the set size ends the loop
            // and yields null. A non-numeric index throws NumberFormatException, which becomes
            // CryptoException code 1033.
            for (int position = 0; position < entries.size() && active; position++) {
                if (position != Integer.parseInt(index)) {
                    continue;
                }
                Attribute entry = (Attribute) entries
                        .elementAt(position);
                // A type mismatch at the chosen position leads to null, because no later position
                // can equal index.
                if (!entry.getType().equals(
                        expectedType)) {
                    continue;
                }
                // Only the first value of the attribute is read; any others are ignored.
                ANY value = entry
                        .getValues().encodedElementAt(0);
                try {
                    // The value is re-encoded and decoded as an OCTET_STRING, so the result is the
                    // inner bytes without tag and length.
                    return ((OCTET_STRING) ASN1Util
                            .decode(
                                    OCTET_STRING
                                            .getTemplate(),
                                    ASN1Util
                                            .encode(value)))
                            .toByteArray();
                } catch (Exception e) {
                    // not an octet string: return the raw encoding
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Fallback: the value's full encoding is returned, tag and length included.
                    value
                            .encode(stream);
                    return stream
                            .toByteArray();
                }
            }
            return null;
        } catch (Exception e) {
            // Every failure inside the try, including a null attribute set, is reported as this
            // one exception with code 1033.
            throw new CryptoException(
                    messages[0],
                    1033);
        }
    }

    /**
     * Returns timestamp info from selected signature
     *
     * @param p7
     *            pkcs7 package
     * @return timestamp info
     */
    public static TimeStampInfo extractTimeStampInfo(SignerInfo p7) {
        // Remains null unless the content type matches and the token decodes; the method never
        // throws.
        TimeStampInfo info = null;
        try {
            ContentInfo contentInfo = p7.getSignedData()
                    .getContentInfo();
            // Only content whose type equals the identifier from messages[2] is handled; any other
            // type yields null.
            if (contentInfo.getContentType().equals(new OBJECT_IDENTIFIER(
                    messages[2]))) {
                // The signer's certificate is located among the signed data's certificates by
                // issuer and serial number.
                Certificate certificate = X509Utils
                        .findCertificate(p7.getSignedData()
                                .getCertificates(), p7.getIssuerAndSerialNumber());
                OCTET_STRING content = (OCTET_STRING) contentInfo
                        .getInterpretedContent();
                // The octets of the interpreted content are decoded with the TimeStampTokenInfo
                // template.
                TimeStampTokenInfo tokenInfo = (TimeStampTokenInfo) TimeStampTokenInfo
                        .getTemplate().decode(
                                new ByteArrayInputStream(content
                                        .toByteArray()));
                if (tokenInfo != null) {
                    info = new TimeStampInfo();
                    info
                            .setAsn1Certificate(certificate);
                    // The date comes from the token, while issuer, subject (as RFC 2253 strings)
                    // and serial come from the signer certificate.
                    info.setDate(tokenInfo.getTime()
                            .toDate());
                    info.setIssuer(certificate
                            .getInfo().getIssuer().getRFC2253());
                    info.setSubject(certificate
                            .getInfo().getSubject().getRFC2253());
                    info.setSerial(certificate.getInfo()
                            .getSerialNumber().toString());
                }
            }
        } catch (Exception e) {
            // Errors are printed to standard error and swallowed.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reads reference value from timestamp given unique id
     *
     * @param part
     *            signed part
     * @param uniqueId
     *            reference unique id
     * @return reference value
     * @throws NoSuchFieldException
     *             thrown when no entry matches
     * @throws ProviderException
     */
    public static byte[] findBinaryData(Part part,
            String uniqueId) throws NoSuchFieldException,
            ProviderException {
        // When this flag is set, the null checks on the unsigned signature and its properties are
        // skipped, and the loop stops after its first node.
        boolean inactive = CryptoException.isInactive();
        // Parsing happens before any flag test, so parse failures propagate whatever the flag.
        SignatureElement signature = KeyInfoFactory.parseSignature(part);
        PublicProvider provider = new PublicProvider();
        UnsignedSignature unsignedSignature = signature
                .getUnsignedSignature();
        if (!inactive) {
            // A signature without unsigned parts is reported as no match, with messages[1].
            if (unsignedSignature == null) {
                throw new NoSuchFieldException(
                        messages[1]);
            }
            unsignedSignature = signature.getUnsignedSignature();
        }
        UnsignedSignatureProperties properties = unsignedSignature
                .getProperties();
        if (!inactive) {
            if (properties == null) {
                throw new NoSuchFieldException(
                        messages[1]);
            }
            properties = signature.getUnsignedSignature().getProperties();
        }
        // A null links list falls through to the final NoSuchFieldException.
        if (properties.getLinks() != null) {
            // The list is fetched again from the signature on each pass rather than from
            // properties.
            for (int index = 0; index < signature
                    .getUnsignedSignature()
                    .getProperties()
                    .getLinks()
                    .size(); index++) {
                TimeStampNode node = (TimeStampNode) signature
                        .getUnsignedSignature()
                        .getProperties()
                        .getLinks()
                        .get(index);
                // With the flag clear, a null uniqueId returns the first node's value. Otherwise a
                // node matches when its content id equals uniqueId.
                if (!inactive
                        && (uniqueId == null
                                || uniqueId.equals(node.getContent()
                                        .getId()))) {
                    return provider
                            .b64ToBin(node.getContent()
                                    .getValue());
                }
                // Second way to match: the Base64 SHA-1 digest of the value string's bytes, the
                // same form getReferenceIds produces for nodes without an id.
                String hash = provider
                        .binToB64(provider
                                .hashMessage(node
                                        .getContent()
                                        .getValue()
                                        .getBytes(),
                                        SupportedDigestAlgorithm.SHA1));
                if (inactive) {
                    break;
                }
                // uniqueId is non-null here, since a null one already returned at the first node.
                if (uniqueId.equals(hash)) {
                    return provider
                            .b64ToBin(node.getContent()
                                    .getValue());
                }
            }
        }
        // Reached when no node matched by id or hash, or when the links list is null.
        throw new NoSuchFieldException(
                messages[1]);
    }

    /**
     * Reads reference value from timestamp given unique id
     *
     * @param part
     *            signed part
     * @param uniqueId
     *            reference unique id
     * @return reference value
     * @throws NoSuchFieldException
     *             thrown when no entry matches
     * @throws ProviderException
     */
    public static byte[] findBinaryValue(Part part,
            String uniqueId) throws NoSuchFieldException,
            ProviderException {
        // Same lookup as findBinaryData, but over the groups list, with messages[0] in the
        // exceptions and the opposite flag from CryptoException.getActive.
        SignatureElement signature = KeyInfoFactory.parseSignature(part);
        boolean active = CryptoException.getActive();
        PublicProvider provider = new PublicProvider();
        UnsignedSignature unsignedSignature = signature
                .getUnsignedSignature();
        // Only when the flag is true do a missing unsigned signature or missing properties raise
        // NoSuchFieldException instead of being dereferenced.
        if (active) {
            if (unsignedSignature == null) {
                throw new NoSuchFieldException(
                        messages[0]);
            }
            unsignedSignature = signature.getUnsignedSignature();
        }
        UnsignedSignatureProperties properties = unsignedSignature
                .getProperties();
        if (active) {
            if (properties == null) {
                throw new NoSuchFieldException(
                        messages[0]);
            }
            properties = signature.getUnsignedSignature().getProperties();
        }
        // A null groups list falls through to the final exception.
        if (properties.getGroups() != null) {
            for (int index = 0; index < signature
                    .getUnsignedSignature()
                    .getProperties()
                    .getGroups()
                    .size(); index++) {
                TimeStampNode node = (TimeStampNode) signature
                        .getUnsignedSignature()
                        .getProperties()
                        .getGroups()
                        .get(index);
                // With the flag true, a null uniqueId selects the first group node. Otherwise the
                // node's id must equal uniqueId.
                if (active
                        && (uniqueId == null
                                || uniqueId.equals(node.getContent()
                                        .getId()))) {
                    return provider
                            .b64ToBin(node.getContent()
                                    .getValue());
                }
                // Fallback identity is the Base64 SHA-1 digest of the value string's bytes,
                // matching what getReferenceNames reports for nodes without an id.
                String hash = provider
                        .binToB64(provider
                                .hashMessage(node
                                        .getContent()
                                        .getValue()
                                        .getBytes(),
                                        SupportedDigestAlgorithm.SHA1));
                // With the flag false, only the first node's hash is computed, and the method ends
                // in the exception below.
                if (!active) {
                    break;
                }
                if (uniqueId.equals(hash)) {
                    return provider
                            .b64ToBin(node.getContent()
                                    .getValue());
                }
            }
        }
        // Thrown when no group node matched, or when the groups list is null.
        throw new NoSuchFieldException(
                SignatureUtils.messages[0]);
    }

    /**
     * Reads all ids from signature
     *
     * @return list of unique ids
     * @throws ProviderException
     */
    public static String[] getReferenceIds(Part part)
            throws NoSuchFieldException, ProviderException {
        // When this flag is clear, a missing unsigned signature or missing properties yields an
        // empty array instead of an exception.
        boolean inactive = CryptoException.isInactive();
        ArrayList<String> ids = new ArrayList<String>();
        PublicProvider provider = null;
        SignatureElement signature = KeyInfoFactory.parseSignature(part);
        UnsignedSignature unsignedSignature = signature
                .getUnsignedSignature();
        if (!inactive) {
            if (unsignedSignature == null) {
                return ids.toArray(new String[ids.size()]);
            }
            unsignedSignature = signature.getUnsignedSignature();
        }
        UnsignedSignatureProperties properties = unsignedSignature
                .getProperties();
        if (!inactive) {
            if (properties == null) {
                return ids.toArray(new String[ids.size()]);
            }
            properties = signature.getUnsignedSignature().getProperties();
        }
        // A null links list also yields an empty array.
        if (properties.getLinks() != null) {
            for (int index = 0; index < signature
                    .getUnsignedSignature()
                    .getProperties()
                    .getLinks()
                    .size(); index++) {
                ArrayList<?> links = signature
                        .getUnsignedSignature()
                        .getProperties()
                        .getLinks();
                // When the flag is set, the method returns on the first pass without reading any
                // node.
                if (inactive) {
                    return ids.toArray(new String[links.size()]);
                }
                TimeStampNode node = (TimeStampNode) links
                        .get(index);
                String id = node.getContent()
                        .getId();
                // entries without an id are identified by the hash of their value
                if (id == null) {
                    // The provider is created lazily, only once a node lacks an id, and is reused
                    // for later nodes.
                    if (provider == null) {
                        provider = new PublicProvider();
                    }
                    // The Base64 SHA-1 of the value string's bytes, the form findBinaryData
                    // accepts as a hash match.
                    id = provider
                            .binToB64(provider
                                    .hashMessage(
                                            node
                                                    .getContent()
                                                    .getValue()
                                                    .getBytes(),
                                            SupportedDigestAlgorithm.SHA1));
                }
                // Ids are kept in list order, and duplicates are not removed.
                ids
                        .add(id);
            }
        }
        return ids
                .toArray(new String[ids
                        .size()]);
    }

    /**
     * Returns array of indexes of the entries whose type matches the
     * expected identifier
     *
     * @param p7
     *            pkcs7 package
     * @return array of indexes
     */
    public static String[] findMatchingIndexes(SignerInfo p7) {
        // When this flag is false, the loop breaks before checking any attribute, so the result is
        // empty.
        boolean active = CryptoException.getActive();
        ArrayList<String> indexes = new ArrayList<String>();
        // Compared against every unauthenticated attribute type.
        OBJECT_IDENTIFIER matchedType = new OBJECT_IDENTIFIER(messages[3]);
        SET entries = p7.getUnauthenticatedAttributes();
        // A null attribute set gives an empty array.
        if (entries != null) {
            for (int position = 0; position < entries.size(); position++) {
                Attribute entry = (Attribute) entries.elementAt(position);
                if (!active) {
                    break;
                }
                if (entry.getType().equals(
                        matchedType)) {
                    // Positions are recorded as decimal strings. For example, attribute types [A,
                    // T, T] with T matching give {"1", "2"}.
                    indexes.add(String.valueOf(position));
                }
            }
        }
        return indexes
                .toArray(new String[indexes.size()]);
    }

    /**
     * Reads all ids from signature
     *
     * @return list of unique ids
     * @throws ProviderException
     */
    public static String[] getReferenceNames(Part part)
            throws NoSuchFieldException, ProviderException {
        // When this flag is true, a missing unsigned signature or missing properties gives an
        // empty array. When it is false, those checks are skipped.
        boolean active = CryptoException.getActive();
        ArrayList<String> names = new ArrayList<String>();
        PublicProvider publicProvider = null;
        SignatureElement signature = KeyInfoFactory.parseSignature(part);
        UnsignedSignature unsignedSignature = signature
                .getUnsignedSignature();
        if (active) {
            if (unsignedSignature == null) {
                return names.toArray(new String[names.size()]);
            }
            unsignedSignature = signature.getUnsignedSignature();
        }
        UnsignedSignatureProperties properties = unsignedSignature
                .getProperties();
        if (active) {
            if (properties == null) {
                return names.toArray(new String[names.size()]);
            }
            properties = signature.getUnsignedSignature().getProperties();
        }
        // Mirrors getReferenceIds, but over the groups list, producing the names that
        // findBinaryValue looks up.
        if (properties.getGroups() != null) {
            for (int index = 0; index < signature
                    .getUnsignedSignature()
                    .getProperties()
                    .getGroups()
                    .size(); index++) {
                ArrayList<?> groups = signature
                        .getUnsignedSignature()
                        .getProperties()
                        .getGroups();
                // With the flag false, the method returns on the first pass without reading a
                // node.
                if (!active) {
                    return names.toArray(new String[groups.size()]);
                }
                TimeStampNode node = (TimeStampNode) groups
                        .get(index);
                String name = node.getContent()
                        .getId();
                // entries without an id are identified by the hash of their value
                if (name == null) {
                    // The provider is created only when the first node without an id is met.
                    if (publicProvider == null) {
                        publicProvider = new PublicProvider();
                    }
                    // The hash fallback uses the same digest and encoding as the hash match in
                    // findBinaryValue.
                    name = publicProvider
                            .binToB64(publicProvider
                                    .hashMessage(
                                            node
                                                    .getContent()
                                                    .getValue()
                                                    .getBytes(),
                                            SupportedDigestAlgorithm.SHA1));
                }
                // Names are kept in group order, duplicates included.
                names
                        .add(name);
            }
        }
        return names
                .toArray(new String[names
                        .size()]);
    }
}
