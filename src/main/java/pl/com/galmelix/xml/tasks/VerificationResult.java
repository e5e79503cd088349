/*
 * Holds one signature verification outcome and converts it to and from XML. encodeXML writes the
 * result and description first, then the optional parts in a fixed order, and decode rebuilds an
 * instance from the child elements of a DOM node. Both methods read DataObject.getSessionKey()
 * first: when it is non-null, encodeXML leaves out every optional part except the data
 * time-stamping certificate and bumps the AbstractXmlNode state counter, while decode reads no
 * children. Element names come from the tags table, which the static initializer fills once at
 * class load.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.details.CertificateReader;

public class VerificationResult extends AbstractResultType {
    /**
     * Set to tags[11] in the static initializer, the same entry encodeXML writes as its closing
     * element.
     */
    public static final String xmlNamespace;
    private SigningTime signingTime;
    private VerificationTime verificationTime;
    private SignatureID signatureId;
    private TimeStampTime timeStampTime;
    private CommitmentTypeIndication commitmentTypeIndication;
    private RevocationInfo revocationInfo;
    private TrustAnchor trustAnchor;

    /**
     * Element names and messages, looked up by fixed index in encodeXML and decode; the order of
     * entries is set by the packed data and must not change.
     */
    private final static String[] tags;

    // Decodes the packed string table.
    static {
        // The table has room for twelve entries, indices 0 to 11; a thirteenth decoded chunk would
        // overflow it.
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk; each later chunk length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u001b';
        int offset = -1;
        // XOR key for the first packed string; the second string uses 72.
        int key = 123;
        boolean secondPart = false;
        while (true) {
            offset++;
            // The loop stops here, before any substring, when the current packed string is empty.
            if (packed.isEmpty()) {
                break;
            }
            // offset already points past the length character (it starts at -1 and the loop
            // increments it), so this takes exactly chunkLength characters; for the first chunk
            // that is indices 0 to 26.
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by character position, so position 9 uses
                // mask 11, the same as position 2.
                switch (index % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                // Each character is XORed with key ^ mask; at position 9 of the first string that
                // is 123 ^ 11 = 112.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so decoded names compare by identity with equal literals elsewhere.
            decoded[count++] = new String(chars).intern();
            // Moves offset onto the next length character; the loop top then steps over it before
            // the next substring.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // The first string being used up switches to the second; the second being used up ends
            // the loop.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            // Resets length, offset and key for the second packed string, which continues filling
            // the same table at count.
            chunkLength = '\u0012';
            offset = -1;
            key = 72;
            secondPart = true;
        }
        tags = decoded;
        xmlNamespace = tags[11];
    }

    public RevocationInfo getRevocationInfo() {
        return revocationInfo;
    }

    public void setRevocationInfo(RevocationInfo revocationInfo) {
        this.revocationInfo = revocationInfo;
    }

    public CommitmentTypeIndication getCommitmentTypeIndication() {
        return commitmentTypeIndication;
    }

    public void setCommitmentTypeIndication(CommitmentTypeIndication commitmentTypeIndication) {
        this.commitmentTypeIndication = commitmentTypeIndication;
    }

    public TimeStampTime getTimeStampTime() {
        return timeStampTime;
    }

    public void setTimeStampTime(TimeStampTime timeStampTime) {
        this.timeStampTime = timeStampTime;
    }

    public SigningTime getSigningTime() {
        return signingTime;
    }

    public VerificationTime getVertificationTime() {
        return verificationTime;
    }

    public SignatureID getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(SignatureID signatureId) {
        this.signatureId = signatureId;
    }

    public void setSigningTime(SigningTime signingTime) {
        this.signingTime = signingTime;
    }

    public void setVertificationTime(VerificationTime verificationTime) {
        this.verificationTime = verificationTime;
    }

    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    public void setTrustAnchor(TrustAnchor trustAnchor) {
        this.trustAnchor = trustAnchor;
    }

    /**
     * Builds the element bytes by writing each child's own encodeXML output raw into the writer,
     * so every child is encoded with the same namespace and prefix. The child order below is
     * fixed.
     */
    public byte[] encodeXML(String xmlns, String prefix) {
        XmlWriter xmlw = new XmlWriter(xmlns, prefix);
        // Read once so every branch below sees the same value.
        String sessionKey = DataObject.getSessionKey();
        // The initialized flag passed here is inherited from AbstractResultType.
        xmlw.writeStartTag(tags[8], initialized);
        // result and description are written without null checks, so both must be set before
        // encoding.
        xmlw.writeRawBytes(result.encodeXML(xmlns + "", prefix));
        xmlw.writeRawBytes(description.encodeXML(xmlns + "", prefix));
        // Each optional part is written only when no session key is set and the part is non-null;
        // a null part is left out, not written empty.
        if (sessionKey == null) {
            if (signatureId != null) {
                xmlw.writeRawBytes(signatureId.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (warningsList != null) {
                xmlw.writeRawBytes(warningsList.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (commitmentTypeIndication != null) {
                xmlw.writeRawBytes(commitmentTypeIndication.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (signingReason != null) {
                xmlw.writeRawBytes(signingReason.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (xadesClaimedRole != null) {
                xmlw.writeRawBytes(xadesClaimedRole.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (signingTime != null) {
                xmlw.writeRawBytes(signingTime.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (timeStampTime != null) {
                xmlw.writeRawBytes(timeStampTime.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (verificationTime != null) {
                xmlw.writeRawBytes(verificationTime.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (digestAlgorithm != null) {
                xmlw.writeRawBytes(digestAlgorithm.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (signatureAlgorithm != null) {
                xmlw.writeRawBytes(signatureAlgorithm.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (signingCertificate != null) {
                xmlw.writeRawBytes(signingCertificate.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (revocationInfo != null) {
                xmlw.writeRawBytes(revocationInfo.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (trustAnchor != null) {
                xmlw.writeRawBytes(trustAnchor.encodeXML(xmlns + "", prefix));
            }
        }
        if (sessionKey == null) {
            if (timeStampingCertificate != null) {
                xmlw.writeRawBytes(timeStampingCertificate.encodeXML(xmlns + "", prefix));
            }
        }
        // This is the only optional part written whatever the session key is.
        if(dataTimeStampingCertificate != null){
            xmlw.writeRawBytes(dataTimeStampingCertificate.encodeXML(xmlns+"", prefix));
        }
        // Closes the element with tags[11].
        xmlw.writeElement(tags[11]);
        byte[] inXml = xmlw.toByteArray();
        // Only encodes made with a session key advance the shared AbstractXmlNode state, by one
        // per call, after the bytes are complete.
        if (sessionKey != null) {
            int stateAccess = AbstractXmlNode.getState();
            AbstractXmlNode.setState(++stateAccess);
        }
        return inXml;
    }

    /**
     * Creates a fresh instance bound to the node and fills it by matching each child's local name
     * against tags entries. Only the nine names below are dispatched; children with other names
     * are ignored. A node with no children at all throws XmlException with tags[6].
     */
    public static VerificationResult decode(Node node) throws XmlException {
        String sessionKey = DataObject.getSessionKey();
        VerificationResult verificationResult = new VerificationResult();
        verificationResult.setNode(node);
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // With a session key set, this breaks at the first child, so nothing is decoded, but
            // the empty-node check below still applies.
            if (sessionKey != null) {
                break;
            }
            String name = nodeList.item(i).getLocalName();
            // Text, comment and other non-element children, and elements created without namespace
            // support, have a null local name and are skipped.
            if (name == null) {
                continue;
            }
            // When the same name appears twice, the later child replaces the earlier value through
            // the setter.
            if (name.equals(tags[5])) {
                Result result1 = Result.decode(nodeList.item(i));
                verificationResult.setResult(result1);
            } else {
                if (name.equals(tags[4])) {
                    SigningReason result1 = SigningReason.decode(nodeList.item(i));
                    verificationResult.setSigningReason(result1);
                } else {
                    if (name.equals(tags[1])) {
                        XAdESClaimedRole result1 = XAdESClaimedRole.decode(nodeList.item(i));
                        verificationResult.setXAdESClaimedRole(result1);
                    } else {
                        if (name.equals(tags[3])) {
                            Description result1 = Description.decode(nodeList.item(i));
                            verificationResult.setDescription(result1);
                        } else {
                            if (name.equals(tags[7])) {
                                DigestAlgorithm result1 = DigestAlgorithm.decode(nodeList.item(i));
                                verificationResult.setDigestAlgorithm(result1);
                            } else {
                                if (name.equals(tags[10])) {
                                    SignatureAlgorithm result1 = SignatureAlgorithm.decode(nodeList.item(i));
                                    verificationResult.setSignatureAlgorithm(result1);
                                } else {
                                    if (name.equals(tags[9])) {
                                        SigningCertificate result1 = SigningCertificate.decode(nodeList.item(i));
                                        verificationResult.setSigningCertificate(result1);
                                    } else {
                                        if (name.equals(tags[2])) {
                                            TimeStampingCertificate result1 = TimeStampingCertificate.decode(nodeList.item(i));
                                            verificationResult.setTimeStampingCertificate(result1);
                                        } else {
                                            // This child goes through CertificateReader.read
                                            // rather than a decode method on its own type.
                                            if (name.equals(tags[0])) {
                                                verificationResult.setDataTimeStampingCertificate(CertificateReader.read(nodeList.item(i)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Tests the raw child count, so a node that holds only whitespace text passes this check
        // and yields an instance with nothing set.
        if (nodeList.getLength() == 0) {
            throw new XmlException(tags[6]);
        }

        return verificationResult;
    }
}
