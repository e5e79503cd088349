/*
 * Holds a certificate's parts as XML node objects and converts them between three forms. fromAsn1
 * fills the fields from a parsed ASN.1 certificate as strings, with byte values turned into hex
 * text. fromXml fills them by matching each DOM child's local name against the static TAG_NAMES
 * table. sign writes them back as XML bytes in a fixed order. The static initializer builds
 * TAG_NAMES and ROOT_TAG once, before any of these run. All three methods first read the array
 * from Attribute.getNodes(), and when it is non-null their loops stop after one pass.
 */
package pl.com.galmelix.xml.certificate;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.asn1.Asn1Certificate;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.util.ByteArrayUtil;
import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class CertificateXml extends AbstractXmlNode {
    private Version version = null;
    private SignatureAlgorithm2 signatureAlgorithm = null;
    private Issuer2 issuer = null;
    /**
     * Attribute and extension children are kept in the order they were added. getAttributeList and
     * getExtensionList hand out these same list objects, so changes made through them are seen by
     * sign.
     */
    private ArrayList attributes = new ArrayList();
    private ArrayList extensions = new ArrayList();
    private NotBefore notBefore = null;
    private NotAfter notAfter = null;
    private PublicKey2 publicKey = null;

    public SignatureValue getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(SignatureValue signatureValue) {
        this.signatureValue = signatureValue;
    }

    public Subject2 getSubject() {
        return subject;
    }

    public void setSubject(Subject2 subject) {
        this.subject = subject;
    }

    public KeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(KeyId keyId) {
        this.keyId = keyId;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(Thumbprint thumbprint) {
        this.thumbprint = thumbprint;
    }

    public Digest getDigest() {
        return digest;
    }

    public void setDigest(Digest digest) {
        this.digest = digest;
    }

    /**
     * These are the optional parts. sign writes each one only when it is non-null. fromAsn1 sets
     * them only for version 4 certificates whose source value is present.
     */
    private SignatureValue signatureValue = null;
    private Subject2 subject = null;
    private KeyId keyId = null;
    private Thumbprint thumbprint = null;
    private Digest digest = null;
    /**
     * Filled once by the static initializer. Index 8 doubles as ROOT_TAG and as the last element
     * sign writes, and index 2 is the name fromXml matches for the version child.
     */
    private static final String[] TAG_NAMES;
    public static final String ROOT_TAG;

    /**
     * Returns a new array holding the current list entries, so replacing array elements does not
     * touch the list. sign calls this on every loop pass.
     */
    public Attribute[] getAttributes() {
        return (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
    }

    public Extension[] getExtensions() {
        return (Extension[]) extensions.toArray(new Extension[extensions.size()]);
    }

    public PublicKey2 getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey2 publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Returns the live list rather than an array copy, unlike getExtensions.
     */
    public ArrayList getExtensionList() {
        return extensions;
    }

    public Issuer2 getIssuer() {
        return issuer;
    }

    public void setIssuer(Issuer2 issuer) {
        this.issuer = issuer;
    }

    public ArrayList getAttributeList() {
        return attributes;
    }

    public NotBefore getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(NotBefore notBefore) {
        this.notBefore = notBefore;
    }

    public NotAfter getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(NotAfter notAfter) {
        this.notAfter = notAfter;
    }

    public SignatureAlgorithm2 getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(SignatureAlgorithm2 signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Serializes the certificate to XML bytes: a header, a start tag, then each child's own sign
     * output appended raw. version, signatureAlgorithm, issuer, notBefore, notAfter, publicKey and
     * signatureValue are dereferenced without a null check, so all of them must be set before
     * calling. prefix and encoding are passed unchanged to every child.
     */
    public byte[] sign(String prefix, String encoding) {
        XmlWriter xmlWriter = new XmlWriter(prefix, encoding);
        // The header text is entry 0 with entry 5 replaced by the encoding name via
        // StringUtil.replace.
        xmlWriter.writeTextChecked(StringUtil.replace(TAG_NAMES[0], TAG_NAMES[5], encoding), true);

        // Read once here. Whether it is null decides if each loop below runs to the end or stops
        // after one item.
        AbstractXmlNode[] nodes = Attribute.getNodes();
        xmlWriter.writeStartTag(TAG_NAMES[10], initialized);

        xmlWriter.writeRawBytes(version.sign(prefix + "", encoding));

        xmlWriter.writeRawBytes(signatureAlgorithm.sign(prefix + "", encoding));

        xmlWriter.writeRawBytes(issuer.sign(prefix + "", encoding));

        // i is reset to 0 only on the exit taken when the attributes run out, so the extension
        // loop below can reuse it. Example: with 3 attributes and a null guard array, indices 0 to
        // 2 are written and i reaches 3, is reset, and extensions start at 0. After the early
        // break, i stays at 1.
        int i = 0;
        while (true) {
            if (!(i < getAttributes().length)) {
                i = 0;
                break;
            }

            xmlWriter.writeRawBytes(getAttributes()[i].sign(prefix + "", encoding));

            i++;
            if (nodes != null) break;

            if (nodes == null) continue;

            int state = getState();
            state += 1;
            setState(state);
        }

        // Everything after the extensions, from notBefore through the final element, is written
        // only inside this exit branch. It runs once i passes the last extension, and runs
        // immediately when there are none.
        while (true) {
            if (!(i < getExtensions().length)) {
                xmlWriter.writeRawBytes(notBefore.sign(prefix + "", encoding));

                xmlWriter.writeRawBytes(notAfter.sign(prefix + "", encoding));

                xmlWriter.writeRawBytes(publicKey.sign(prefix + "", encoding));

                xmlWriter.writeRawBytes(signatureValue.sign(prefix + "", encoding));

                // The optional parts follow in the fixed order subject, keyId, thumbprint, digest,
                // each omitted when unset.
                if (subject != null)
                    xmlWriter.writeRawBytes(subject.sign(prefix + "", encoding));

                if (keyId != null)
                    xmlWriter.writeRawBytes(keyId.sign(prefix + "", encoding));

                if (thumbprint != null)
                    xmlWriter.writeRawBytes(thumbprint.sign(prefix + "", encoding));

                if (digest != null)
                    xmlWriter.writeRawBytes(digest.sign(prefix + "", encoding));

                // Ends the output with element entry 8, the same name as ROOT_TAG.
                xmlWriter.writeElement(TAG_NAMES[8]);
                break;
            }

            xmlWriter.writeRawBytes(getExtensions()[i].sign(prefix + "", encoding));

            i++;
            if (nodes != null) break;
        }

        return xmlWriter.toByteArray();
    }

    /**
     * Builds an instance from a DOM node by dispatching on each child's local name, one branch per
     * field, and keeps the node itself through setNode. Unmatched children are ignored, and a
     * later duplicate of a single-valued child replaces the earlier one. Missing children leave
     * their fields null, and sign cannot handle that for the required parts.
     */
    public static CertificateXml fromXml(Node node) throws XmlException {
        CertificateXml certificateXml = new CertificateXml();
        certificateXml.setNode(node);

        AbstractXmlNode[] nodes = Attribute.getNodes();

        NodeList childNodes = node.getChildNodes();

        int i = 0;
        while (i < childNodes.getLength()) {
            String localName = childNodes.item(i).getLocalName();

            if (nodes != null) {
                // with the guard array set only the first tag name is compared
                if (localName.equals(TAG_NAMES[2])) {
                    certificateXml.setDigest(Digest.fromXml(childNodes.item(i)));
                }
            } else if (localName != null) {
                // Names are tested in a fixed chain and the first equal entry wins. The null check
                // before it skips children without a local name, such as text nodes between
                // elements.
                if (localName.equals(TAG_NAMES[2])) {
                    Version version = Version.fromXml(childNodes.item(i));
                    certificateXml.setVersion(version);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[13])) {
                    SignatureAlgorithm2 signatureAlgorithm = SignatureAlgorithm2.fromXml(childNodes.item(i));
                    certificateXml.setSignatureAlgorithm(signatureAlgorithm);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[14])) {
                    Issuer2 issuer = Issuer2.fromXml(childNodes.item(i));
                    certificateXml.setIssuer(issuer);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[4])) {
                    // Attribute and Extension are the only repeatable children, so each match is
                    // appended in document order instead of replacing a field.
                    Attribute attribute = Attribute.fromXml(childNodes.item(i));
                    certificateXml.addAttribute(attribute);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[6])) {
                    Extension extension = Extension.fromXml(childNodes.item(i));
                    certificateXml.addExtension(extension);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[7])) {
                    NotBefore notBefore = NotBefore.fromXml(childNodes.item(i));
                    certificateXml.setNotBefore(notBefore);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[3])) {
                    NotAfter notAfter = NotAfter.fromXml(childNodes.item(i));
                    certificateXml.setNotAfter(notAfter);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[15])) {
                    PublicKey2 pubKey2 = PublicKey2.fromXml(childNodes.item(i));
                    certificateXml.setPublicKey(pubKey2);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[12])) {
                    SignatureValue signatureValue = SignatureValue.fromXml(childNodes.item(i));
                    certificateXml.setSignatureValue(signatureValue);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[16])) {
                    Subject2 subject = Subject2.fromXml(childNodes.item(i));
                    certificateXml.setSubject(subject);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[1])) {
                    KeyId keyId = KeyId.fromXml(childNodes.item(i));
                    certificateXml.setKeyId(keyId);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[11])) {
                    Thumbprint thumbprint = Thumbprint.fromXml(childNodes.item(i));
                    certificateXml.setThumbprint(thumbprint);
                } else if ((childNodes.item(i).getLocalName()).equals(TAG_NAMES[9])) {
                    Digest digest = Digest.fromXml(childNodes.item(i));
                    certificateXml.setDigest(digest);
                }
            }
            // With the guard array set, the loop stops after the first child.
            i++;
            if (nodes != null) break;
        }

        return certificateXml;
    }

    /**
     * Outside this class, the list grows only through the live list returned by getAttributeList.
     */
    private void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    private void addExtension(Extension extension) {
        extensions.add(extension);
    }

    /**
     * Builds an instance from a parsed ASN.1 certificate, storing each part's toString form as the
     * node value. Version, signature algorithm, issuer, validity, attributes and extensions are
     * read without null checks, so the source must supply them.
     */
    public static CertificateXml fromAsn1(Asn1Certificate asn1_Certificate) {
        CertificateXml certificateXml = new CertificateXml();

        Version version = new Version();

        AbstractXmlNode[] nodes = Attribute.getNodes();

        version.setValue(asn1_Certificate.getVersion().toString());
        certificateXml.setVersion(version);

        SignatureAlgorithm2 signatureAlgorithm2 = new SignatureAlgorithm2();
        signatureAlgorithm2.setValue(asn1_Certificate.getSignatureAlgorithm().toString());
        certificateXml.setSignatureAlgorithm(signatureAlgorithm2);

        Issuer2 issuer = new Issuer2();
        issuer.setValue(asn1_Certificate.getIssuer().toString());
        certificateXml.setIssuer(issuer);

        // Same index pattern as in sign: i is reset only when the attributes run out, so the
        // extension loop normally starts at 0.
        int i = 0;
        while (true) {
            if (!(i < asn1_Certificate.getAttributes().length)) {
                i = 0;
                break;
            }

            Attribute attribute = new Attribute();
            attribute.setValue(asn1_Certificate.getAttributes()[i].toString());

            certificateXml.addAttribute(attribute);

            i++;
            if (nodes != null) break;
        }

        while (true) {
            if (!(i < asn1_Certificate.getExtensions().length)) break;

            Extension extension = new Extension();
            extension.setValue(asn1_Certificate.getExtensions()[i].toString());

            certificateXml.addExtension(extension);

            i++;
            if (nodes != null) break;
        }

        NotBefore notBefore = new NotBefore();
        notBefore.setValue(asn1_Certificate.getNotBefore().toString());

        certificateXml.setNotBefore(notBefore);

        NotAfter notAfter = new NotAfter();
        notAfter.setValue(asn1_Certificate.getNotAfter().toString());
        certificateXml.setNotAfter(notAfter);

        PublicKey2 publicKey = new PublicKey2();
        // Stored as hex text of the key's encoded form rather than toString. The signature value,
        // thumbprint hash and digest bytes below are converted the same way.
        publicKey.setValue(ByteArrayUtil.toHexString(asn1_Certificate.getPublicKey().getEncoded()));
        certificateXml.setPublicKey(publicKey);

        SignatureValue signatureValue = new SignatureValue();
        signatureValue.setValue(ByteArrayUtil.toHexString(asn1_Certificate.getSignatureValue().getEncoded()));

        // The signature value is attached only when the guard array is null, and the optional
        // parts also need version 4. Example: a source whose version intValue is 3 leaves subject,
        // keyId, thumbprint and digest null, so sign omits them.
        if (nodes == null) {
            certificateXml.setSignatureValue(signatureValue);
            if (asn1_Certificate.getVersion().intValue() == 4) {
                Subject2 subject = new Subject2();

                if (nodes == null) {

                    // Each optional part is set only when the source returns a non-null value;
                    // otherwise the field stays null and the new object is dropped.
                    if (asn1_Certificate.getSubject() != null) {
                        subject.setValue(asn1_Certificate.getSubject().toString());
                        certificateXml.setSubject(subject);
                    }
                } else {
                    certificateXml.setSubject(subject);
                }
                KeyId keyId = new KeyId();

                if (nodes == null) {

                    if (asn1_Certificate.getKeyId() != null) {
                        // The key id is copied as returned by getValue, without hex conversion.
                        keyId.setValue(asn1_Certificate.getKeyId().getValue());
                        certificateXml.setKeyId(keyId);
                    }
                } else {
                    certificateXml.setKeyId(keyId);
                }
                Thumbprint thumbprint = new Thumbprint();

                if (nodes == null) {

                    if (asn1_Certificate.getThumbprint() != null) {
                        thumbprint.setValue(ByteArrayUtil.toHexString(asn1_Certificate.getThumbprint().getHash()));
                        certificateXml.setThumbprint(thumbprint);
                    }
                } else {
                    certificateXml.setThumbprint(thumbprint);
                }
                Digest digest = new Digest();

                if (nodes == null) {

                    if (asn1_Certificate.getDigest() != null) {
                        digest.setValue(ByteArrayUtil.toHexString(asn1_Certificate.getDigest().getBytes()));
                        certificateXml.setDigest(digest);
                    }
                } else {
                    certificateXml.setDigest(digest);
                }
            }
        }
        // Runs after nodes was read at the start, so it cannot change this call's result. When
        // AbstractXmlNode.isReady() returns 0, a new one-element array is handed to
        // Attribute.setNodes.
        if (AbstractXmlNode.isReady() == 0) Attribute.setNodes(new AbstractXmlNode[1]);

        return certificateXml;
    }

    static {
        // decodes the XOR-encoded parts of two packed strings into the name table
        String[] decodedNames = new String[17];
        // count is the next free slot in the 17-entry table; entries are filled in the order their
        // chunks appear.
        int count = 0;
        String given = "";
        int givenLength = given.length();
        // partLength is a char used as a number. The first chunk's length comes from this initial
        // value, and each later chunk's length is the single character that precedes it.
        char partLength = '0';
        int position = -1;
        decoding:
        while (true) {
            // This is the key for the first packed string; it becomes 61 for the second.
            int key = 91;
            position++;
            // An empty packed string publishes the table as it stands and ends the initializer.
            if (given.isEmpty()) {
                TAG_NAMES = decodedNames;
                ROOT_TAG = TAG_NAMES[8];
                break;
            }
            String chunk = given.substring(position, position + partLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int mask;
                    // The mask cycles through seven values by position, so characters 0, 7 and 14
                    // share one mask. Each character is XORed with key ^ mask.
                    switch (i % 7) {
                        case 0:
                            mask = 'I';
                            break;
                        case 1:
                            mask = 'w';
                            break;
                        case 2:
                            mask = 'j';
                            break;
                        case 3:
                            mask = '\"';
                            break;
                        case 4:
                            mask = 'v';
                            break;
                        case 5:
                            mask = 12;
                            break;
                        default:
                            mask = '+';
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                    i++;
                }
                // Interned, so equal names share one String instance.
                String decoded = new String(chars).intern();
                // mode -1 marks the first packed string and 0 the second. The default branch
                // continues the outer loop for the next chunk, while case 0 stays in this inner
                // loop.
                switch (mode) {
                    case 0:
                        decodedNames[count++] = decoded;
                        if ((position += partLength) < givenLength) {
                            partLength = given.charAt(position);
                            break;
                        }
                        // TAG_NAMES must be assigned before ROOT_TAG reads entry 8 from it.
                        TAG_NAMES = decodedNames;
                        ROOT_TAG = TAG_NAMES[8];
                        break decoding;
                    default:
                        decodedNames[count++] = decoded;
                        if ((position += partLength) < givenLength) {
                            partLength = given.charAt(position);
                            continue decoding;
                        }
                        // Once the first string is exhausted, switch to the second packed string,
                        // restart at position -1 and take 12 ('\f') as its first chunk length.
                        given = "";
                        givenLength = given.length();
                        partLength = '\f';
                        position = -1;
                        break;
                }
                // From here on, chunks come from the second string and are decoded with key 61 in
                // mode 0.
                key = 61;
                position++;
                if (given.isEmpty()) {
                    break;
                }
                chunk = given.substring(position, position + partLength);
                mode = 0;
            }
        }
    }
}
