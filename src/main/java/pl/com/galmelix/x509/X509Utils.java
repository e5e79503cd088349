/*
 * Static helpers built on the JSS ASN.1 classes for certificate and PKCS work. Three methods
 * decode a certificate extension's value into a list of URI strings, and five assemble PKCS#10
 * request info or the outer signed request sequence. One method turns a PKCS#7 signer's
 * authenticated attributes into Properties, one finds an embedded certificate by issuer and serial
 * number, and two print digests of bytes or of XML canonical forms to standard output. The methods
 * share no mutable state and take every constant they compare or print from the STRINGS table,
 * which is built once when the class loads. The extract, build and print methods catch exceptions
 * and return a partial list, null or nothing, while parsePkcs7Properties and findCertificate
 * throw.
 */
package pl.com.galmelix.x509;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.ExplicitTemplate;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SequenceOfTemplate;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.CHOICE;
import org.mozilla.jss.asn1.ChoiceTemplate;
import org.mozilla.jss.asn1.CharacterString;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.Extension;
import org.mozilla.jss.pkix.primitive.Name;
import org.mozilla.jss.pkix.primitive.SubjectPublicKeyInfo;
import org.w3c.dom.Node;

import pl.com.galmelix.asn1.CertificateChoice;
import pl.com.galmelix.asn1.GeneralNameEntry;
import pl.com.galmelix.asn1.PublicKeyInfo;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.CanonicalizationMethod;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.util.ByteArrayUtil;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlTransformer;

public class X509Utils
{
    /**
     * Lookup table the methods index into for extension and attribute identifiers, message keys,
     * output labels, a URI prefix and charset names; it is filled by the static initializer and
     * only read afterwards.
     */
    private static final String[] STRINGS;

    // Unpacks the string table: each entry is a length char followed by XOR-masked chars.
    static {
        String[] strings = new String[37];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char entryLength = '\b';
        // Starting at -1 makes the first increment land on 0; on later passes the same increment
        // steps past the length char read at the end of the previous entry.
        int position = -1;
        int mask = 72;
        boolean lastTable = false;
        while (true) {
            position++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(position, position + entryLength).toCharArray();
            int index = 0;
            do {
                int shift;
                switch (index % 7) {
                    case 0:
                        shift = 44;
                        break;
                    case 1:
                        shift = 44;
                        break;
                    case 2:
                        shift = 3;
                        break;
                    case 3:
                        shift = 92;
                        break;
                    case 4:
                        shift = 123;
                        break;
                    case 5:
                        shift = 83;
                        break;
                    default:
                        shift = 56;
                        break;
                }
                // The key for each char is mask XOR a shift picked by index mod 7, so the shift
                // pattern repeats every seven chars and restarts at index 0 for each entry.
                chars[index] = (char) (chars[index] ^ (mask ^ shift));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            position += entryLength;
            if (position < packedLength) {
                entryLength = packed.charAt(position);
                continue;
            }
            if (lastTable) {
                break;
            }
            // When the first source runs out, the loop switches once to a second source with its
            // own starting length and mask; running out of that one ends the loop.
            lastTable = true;
            packed = "";
            packedLength = packed.length();
            entryLength = 'B';
            position = -1;
            mask = 87;
        }
        STRINGS = strings;
    }

    /**
     * Decodes the extension value as a SEQUENCE OF {OID, GeneralNameEntry} pairs and collects the
     * string values of pairs whose OID matches STRINGS[32] and whose name type is 6. An extension
     * with any other identifier yields an empty list, and the returned list is never null.
     */
    public static List<String> extractUris(Extension certificateExtension) {
        SequenceTemplate sequenceBuilder = new SequenceTemplate();
        sequenceBuilder.addElement(OBJECT_IDENTIFIER.getTemplate());
        sequenceBuilder.addElement(GeneralNameEntry.getTemplate());
        List<String> result = new ArrayList();
        if (certificateExtension.getExtnId().toDottedString().equals(STRINGS[30]))
            try {
                SequenceOfTemplate decoder = new SequenceOfTemplate(sequenceBuilder);
                SEQUENCE sequence = (SEQUENCE)decoder.decode(new ByteArrayInputStream(certificateExtension.getValueBits().getBits()));
                // Pairs with another OID or name type are skipped, so a matching extension with no
                // matching pairs also gives an empty list.
                for (int i = 0; i < sequence.size(); i++) {
                    SEQUENCE values = (SEQUENCE)sequence.elementAt(i);

                    OBJECT_IDENTIFIER id = (OBJECT_IDENTIFIER)values.elementAt(0);
                    if ((id != null) && (id.toDottedString().equalsIgnoreCase(STRINGS[32]))) {
                        GeneralNameEntry name = (GeneralNameEntry)values.elementAt(1);
                        if (name.getType() == 6)
                            result.add(((CharacterString)name.getValue()).toString());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return result;
    }

    /**
     * Same decoding as extractUris, but it accepts extensions identified by STRINGS[1] and keeps
     * pairs whose OID matches STRINGS[23]; failure handling and the empty-list result are the
     * same.
     */
    public static List<String> extractAccessUris(Extension certificateExtension) {
        List<String> uris = new ArrayList();
        SequenceTemplate sequenceBuilder = new SequenceTemplate();
        sequenceBuilder.addElement(OBJECT_IDENTIFIER.getTemplate());
        sequenceBuilder.addElement(GeneralNameEntry.getTemplate());
        OBJECT_IDENTIFIER oid = certificateExtension.getExtnId();
        if (oid.toDottedString().equals(STRINGS[1]))
            try {
                SequenceOfTemplate decoder = new SequenceOfTemplate(sequenceBuilder);
                SEQUENCE sequences = (SEQUENCE)decoder.decode(new ByteArrayInputStream(certificateExtension.getValueBits().getBits()));
                for (int i = 0; i < sequences.size(); i++) {
                    SEQUENCE sequence = (SEQUENCE)sequences.elementAt(i);
                    OBJECT_IDENTIFIER type = (OBJECT_IDENTIFIER)sequence.elementAt(0);
                    if ((type != null) && (type.toDottedString().equalsIgnoreCase(STRINGS[23]))) {
                        GeneralNameEntry uri = (GeneralNameEntry)sequence.elementAt(1);
                        if (uri.getType() == 6) {
                            uris.add(((CharacterString)uri.getValue()).toString());
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        return uris;
    }

    /**
     * Decodes the value in the DistributionPoint layout: an optional [0] name that is either a [0]
     * list of general names or a [1] relative name, plus optional [1] and [2] fields read as ANY
     * and ignored. Type-6 names from each full-name list are gathered in order.
     */
    public static List<String> extractCrlUris(Extension certificateExtension) {
        List<String> uris = new ArrayList();
        if (certificateExtension.getExtnId().toDottedString().equals(STRINGS[4]))
            try
            {
                SequenceOfTemplate generalNames = new SequenceOfTemplate(GeneralNameEntry.getTemplate());
                ChoiceTemplate relativeDistinguishedName = new ChoiceTemplate();
                relativeDistinguishedName.addElement(Tag.get(0L), generalNames);
                relativeDistinguishedName.addElement(Tag.get(1L), new org.mozilla.jss.pkix.primitive.RdnTemplate());

                SequenceTemplate sequenceBuilder = new SequenceTemplate();
                sequenceBuilder.addOptionalElement(new ExplicitTemplate(new Tag(0L), relativeDistinguishedName));
                sequenceBuilder.addOptionalElement(new ExplicitTemplate(new Tag(1L), org.mozilla.jss.asn1.ANY.getTemplate()));
                sequenceBuilder.addOptionalElement(new ExplicitTemplate(new Tag(2L), org.mozilla.jss.asn1.ANY.getTemplate()));

                SequenceOfTemplate decoder = new SequenceOfTemplate(sequenceBuilder);
                SEQUENCE securitySequences = (SEQUENCE)decoder.decode(new ByteArrayInputStream(certificateExtension.getValueBits().getBits()));
                for (int i = 0; i < securitySequences.size(); i++) {
                    SEQUENCE sequence = (SEQUENCE)securitySequences.elementAt(i);
                    // An entry without the [0] field leaves name null; the resulting exception
                    // ends the loop in the catch below, and URIs from earlier entries are kept.
                    EXPLICIT name = (EXPLICIT)sequence.forTag(new Tag(0L));
                    CHOICE distributionPoint = (CHOICE)name.getContent();
                    // Only the full-name choice, tag 0, carries URIs; an entry holding a relative
                    // name, tag 1, adds nothing.
                    if (distributionPoint.getTag().getNum() == 0L) {
                        SEQUENCE crlUris = (SEQUENCE)distributionPoint.getValue();
                        for (int j = 0; j < crlUris.size(); j++) {
                            GeneralNameEntry generalName = (GeneralNameEntry)crlUris.elementAt(j);
                            if (generalName.getType() == 6)
                                uris.add(((CharacterString)generalName.getValue()).toString());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        // With at least two URIs and a first one starting with STRINGS[12], the whole list is
        // reversed, e.g. [a, b, c] becomes [c, b, a], so that URI ends up last; a single URI is
        // left as is.
        if ((uris.size() > 1) && (uris.get(0).startsWith(STRINGS[12])))
            Collections.reverse(uris);
        return uris;
    }

    /**
     * Puts the request info, an AlgorithmIdentifier for oid with null parameters and der as a
     * BIT_STRING with zero unused bits into one SEQUENCE, in the order PKCS#10 uses for info,
     * signature algorithm and signature.
     */
    public static SEQUENCE buildExtension(org.mozilla.jss.pkcs10.CertificationRequestInfo extensionId, byte[] der, OBJECT_IDENTIFIER oid)
    {
        org.mozilla.jss.asn1.BIT_STRING octetString = new org.mozilla.jss.asn1.BIT_STRING(der, 0);
        SEQUENCE extension = new SEQUENCE();
        extension.addElement(extensionId);
        extension.addElement(new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(oid, null));
        extension.addElement(octetString);
        return extension;
    }

    /**
     * Same layout as buildExtension, with the algorithm fixed to the identifier in STRINGS[3].
     */
    public static SEQUENCE buildDefaultExtension(org.mozilla.jss.pkcs10.CertificationRequestInfo extensionId, byte[] der)
    {
        org.mozilla.jss.asn1.BIT_STRING octetString = new org.mozilla.jss.asn1.BIT_STRING(der, 0);
        SEQUENCE extension = new SEQUENCE();
        extension.addElement(extensionId);
        extension.addElement(new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(new OBJECT_IDENTIFIER(STRINGS[3]), null));
        extension.addElement(octetString);
        return extension;
    }

    /**
     * Builds version-0 request info whose attributes hold a single attribute: type STRINGS[15]
     * with a SET containing the given extensions SEQUENCE. A null extensions argument becomes an
     * empty SEQUENCE, so the attribute is still written. On any exception the trace is printed and
     * null is returned, so callers must check the result.
     */
    public static org.mozilla.jss.pkcs10.CertificationRequestInfo buildCertificate(SubjectPublicKeyInfo key, Name subject, SEQUENCE extensions)
    {
        org.mozilla.jss.pkcs10.CertificationRequestInfo cert = null;
        try {
            INTEGER version = new INTEGER(0L);

            SET extensionSet = new SET();

            if (extensions == null) {
                extensions = new SEQUENCE();
            }
            extensionSet.addElement(extensions);

            SEQUENCE extension = new SEQUENCE();
            extension.addElement(new OBJECT_IDENTIFIER(STRINGS[15]));
            extension.addElement(extensionSet);

            SEQUENCE subjectExtensions = new SEQUENCE();
            subjectExtensions.addElement(extension);

            // Version 0 is the only request version PKCS#10 defines; the attribute SEQUENCE fills
            // the request's attributes field.
            cert = new org.mozilla.jss.pkcs10.CertificationRequestInfo(version, subject, key, subjectExtensions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cert;
    }

    /**
     * Produces version-0 request info for key and subject with an empty attribute SEQUENCE; errors
     * are caught without output and give null.
     */
    public static org.mozilla.jss.pkcs10.CertificationRequestInfo buildEmptyCertificate(SubjectPublicKeyInfo key, Name subject) {
        org.mozilla.jss.pkcs10.CertificationRequestInfo cert = null;
        try {
            INTEGER version = new INTEGER(0L);

            SEQUENCE emptyExtensions = new SEQUENCE();
            SET extensionSet = new SET();
            extensionSet.addElement(emptyExtensions);

            SEQUENCE extension = new SEQUENCE();
            extension.addElement(new OBJECT_IDENTIFIER(STRINGS[15]));
            extension.addElement(extensionSet);

            SEQUENCE resultingExtension = new SEQUENCE();
            resultingExtension.addElement(extension);

            cert = new org.mozilla.jss.pkcs10.CertificationRequestInfo(version, subject, key, new SEQUENCE());
        }
        catch (Exception ex) {}
        return cert;
    }

    /**
     * Same construction as buildCertificate, but the key is given as a PublicKeyInfo and the
     * single attribute's type is STRINGS[9].
     */
    public static org.mozilla.jss.pkcs10.CertificationRequestInfo buildCertificateWithAlgorithm(PublicKeyInfo signingAlgorithmId, Name subject, SEQUENCE extensions)
    {
        org.mozilla.jss.pkcs10.CertificationRequestInfo cert = null;
        try {
            INTEGER version = new INTEGER(0L);

            SET extensionSet = new SET();

            if (extensions == null) {
                extensions = new SEQUENCE();
            }
            extensionSet.addElement(extensions);

            SEQUENCE extension = new SEQUENCE();
            extension.addElement(new OBJECT_IDENTIFIER(STRINGS[9]));
            extension.addElement(extensionSet);

            SEQUENCE subjectExtensions = new SEQUENCE();
            subjectExtensions.addElement(extension);

            cert = new org.mozilla.jss.pkcs10.CertificationRequestInfo(version, subject, signingAlgorithmId, subjectExtensions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cert;
    }

    /**
     * Maps each authenticated attribute of the signer to one property, reading only the first
     * value of each attribute. Three known types get a MessageManager key and a readable value: an
     * OCTET STRING as hex, a GeneralizedTime formatted by DateUtils, and an IssuerAndSerialNumber
     * rendered through a message pattern. Any other type is keyed by its dotted OID. A later
     * attribute with the same key replaces an earlier one, and decode errors reach the caller.
     */
    public static Properties parsePkcs7Properties(org.mozilla.jss.pkcs7.SignerInfo p) throws Exception
    {
        Properties certProperties = new Properties();
        SET signerInfos = p.getAuthenticatedAttributes();
        // An empty attribute set gives empty Properties.
        for (int i = 0; i < signerInfos.size(); i++) {
            org.mozilla.jss.pkcs7.Attribute signerInfo = (org.mozilla.jss.pkcs7.Attribute)signerInfos.elementAt(i);
            org.mozilla.jss.asn1.ANY propsOid = signerInfo.getValues().encodedElementAt(0);

            if (signerInfo.getType().equals(new OBJECT_IDENTIFIER(STRINGS[7]))) {
                // The value arrives as ANY, so it is re-encoded to DER and decoded again with the
                // template of the expected type; a value of another type throws here.
                OCTET_STRING signature = (OCTET_STRING)ASN1Util.decode(OCTET_STRING.getTemplate(), ASN1Util.encode(propsOid));
                certProperties.setProperty(MessageManager.getMessage(STRINGS[19]), CommonUtils.binToHex(signature.toByteArray()));
            }
            else if (signerInfo.getType().equals(new OBJECT_IDENTIFIER(STRINGS[29]))) {
                GeneralizedTime signingTime = (GeneralizedTime)ASN1Util.decode(GeneralizedTime.getTemplate(), ASN1Util.encode(propsOid));
                certProperties.setProperty(MessageManager.getMessage(STRINGS[24]), DateUtils.formatDate(signingTime.toDate()));
            }
            else if (signerInfo.getType().equals(new OBJECT_IDENTIFIER(STRINGS[25])))
            {
                org.mozilla.jss.pkcs7.IssuerAndSerialNumber issuerSerial = (org.mozilla.jss.pkcs7.IssuerAndSerialNumber)ASN1Util.decode(org.mozilla.jss.pkcs7.IssuerAndSerialNumber.getTemplate(), ASN1Util.encode(propsOid));
                // The pattern receives the issuer in RFC 2253 form as argument 0 and the serial
                // number's toString as argument 1.
                String issuerInfo = MessageFormat.format(MessageManager.getMessage(STRINGS[26]),
                    new Object[] { issuerSerial.getIssuer().getRFC2253(), issuerSerial.getSerialNumber().toString() });
                certProperties.setProperty(MessageManager.getMessage(STRINGS[34]), issuerInfo);
            }
            else {
                // The value's full DER is hex-encoded, tag and length included; e.g. an INTEGER 5
                // becomes the bytes 02 01 05 before conversion.
                certProperties.setProperty(signerInfo.getType().toDottedString(), CommonUtils.binToHex(ASN1Util.encode(propsOid)));
            }
        }
        return certProperties;
    }

    /**
     * Scans the embedded certificates in order and returns the first certificate of choice type 0
     * whose issuer and serial number both match issuerSerial; other choice types are skipped. A
     * BER error in any element ends the search with code 1031, and reaching the end without a
     * match, including on an empty set, throws code 1032.
     */
    public static Certificate findCertificate(SET embeddedCertificates, org.mozilla.jss.pkcs7.IssuerAndSerialNumber issuerSerial)
        throws CodedException
    {
        for (int i = 0; i < embeddedCertificates.size(); i++) {
            try {
                CertificateChoice embeddedCert = (CertificateChoice)embeddedCertificates.elementAt(i);
                if (embeddedCert.getType() == 0) {
                    Certificate cert = embeddedCert.getCertificate();
                    // Issuers are matched by their RFC 2253 text, so two encodings that render to
                    // the same string count as equal.
                    boolean found = cert.getInfo().getIssuer().getRFC2253().equals(
                        issuerSerial.getIssuer().getRFC2253());
                    if (found) {
                        // Serial numbers are compared on their toByteArray encodings through
                        // CommonUtils.compareBuffers, checked only once the issuer matches.
                        found = CommonUtils.compareBuffers(cert.getInfo().getSerialNumber().toByteArray(),
                            issuerSerial.getSerialNumber().toByteArray());
                    }
                    if (found) {
                        return cert;
                    }
                }
            } catch (InvalidBERException ex) {
                throw new CodedException(MessageManager.getMessage(STRINGS[18]),
                    1031);
            }
        }
        throw new CodedException(MessageManager.getMessage(STRINGS[14]), 1032);
    }

    /**
     * Hashes source with SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512 in that order and prints one
     * labelled line per digest, Base64 when printB64 is true and hex otherwise; each algorithm has
     * its own label for each format.
     */
    public static void printHashes(byte[] source, boolean printB64) {
        try {
            PublicProvider provider = new PublicProvider();

            byte[] sha1 = provider.hashMessage(source, SupportedDigestAlgorithm.SHA1);
            if (printB64) {
                System.out.println(STRINGS[11] + provider.binToB64(sha1));
            }
            else {
                System.out.println(STRINGS[8] + ByteArrayUtil.toHexString(sha1));
            }

            byte[] sha224 = provider.hashMessage(source, SupportedDigestAlgorithm.SHA224);
            if (printB64) {
                System.out.println(STRINGS[27] + provider.binToB64(sha224));
            }
            else {
                System.out.println(STRINGS[22] +
                    ByteArrayUtil.toHexString(sha224));
            }

            byte[] sha256 = provider.hashMessage(source, SupportedDigestAlgorithm.SHA256);
            if (printB64) {
                System.out.println(STRINGS[16] + provider.binToB64(sha256));
            }
            else {
                System.out.println(STRINGS[5] +
                    ByteArrayUtil.toHexString(sha256));
            }

            byte[] sha384 = provider.hashMessage(source, SupportedDigestAlgorithm.SHA384);
            if (printB64) {
                System.out.println(STRINGS[0] + provider.binToB64(sha384));
            }
            else {
                System.out.println(STRINGS[2] +
                    ByteArrayUtil.toHexString(sha384));
            }

            byte[] sha512 = provider.hashMessage(source, SupportedDigestAlgorithm.SHA512);
            if (printB64) {
                System.out.println(STRINGS[17] + provider.binToB64(sha512));
            }
            else {
                System.out.println(STRINGS[13] +
                    ByteArrayUtil.toHexString(sha512));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints a heading and then the five digests for each of seven forms of the node: its plain
     * serialization, then inclusive C14N, exclusive C14N and C14N 1.1, each without and then with
     * comments.
     */
    public static void printCanonicalForms(Node source, boolean printB64)
    {
        String sourceToBeHashedAsString = null;
        byte[] sourceToBeHashed = null;
        try {
            System.out.println(STRINGS[6]);
            sourceToBeHashed = XmlTransformer.serialize(source);
            printHashes(sourceToBeHashed, printB64);

            sourceToBeHashedAsString = XmlHelper.serializeNodeToString(CanonicalizationMethod.C14N_OMMIT_COMMENTS, source);

            System.out.println(STRINGS[21]);
            // The first canonical form is encoded with charset STRINGS[20]; the later forms all
            // use STRINGS[31]. An unknown charset name throws and ends the output at that point.
            sourceToBeHashed = sourceToBeHashedAsString.getBytes(STRINGS[20]);
            printHashes(sourceToBeHashed, printB64);

            sourceToBeHashedAsString = XmlHelper.serializeNodeToString(CanonicalizationMethod.C14N_WITH_COMMENTS, source);

            System.out.println(STRINGS[33]);
            sourceToBeHashed = sourceToBeHashedAsString.getBytes(STRINGS[31]);
            printHashes(sourceToBeHashed, printB64);

            sourceToBeHashedAsString = XmlHelper.serializeNodeToString(CanonicalizationMethod.C14N_EXC_OMMIT_COMMENTS, source);

            System.out.println(STRINGS[35]);
            sourceToBeHashed = sourceToBeHashedAsString.getBytes(STRINGS[31]);
            printHashes(sourceToBeHashed, printB64);

            sourceToBeHashedAsString = XmlHelper.serializeNodeToString(CanonicalizationMethod.C14N_EXC_WITH_COMMENTS, source);

            System.out.println(STRINGS[10]);
            sourceToBeHashed = sourceToBeHashedAsString.getBytes(STRINGS[31]);
            printHashes(sourceToBeHashed, printB64);

            sourceToBeHashedAsString = XmlHelper.serializeNodeToString(CanonicalizationMethod.C14N11_OMMIT_COMMENTS, source);

            System.out.println(STRINGS[36]);
            sourceToBeHashed = sourceToBeHashedAsString.getBytes(STRINGS[31]);
            printHashes(sourceToBeHashed, printB64);

            sourceToBeHashedAsString = XmlHelper.serializeNodeToString(CanonicalizationMethod.C14N11_WITH_COMMENTS, source);

            System.out.println(STRINGS[28]);
            sourceToBeHashed = sourceToBeHashedAsString.getBytes(STRINGS[31]);
            printHashes(sourceToBeHashed, printB64);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
