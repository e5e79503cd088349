/*
 * Wraps an ASN.1 sequence in a CMS SignedData structure with a single signer and returns its DER
 * bytes. sign reads the request as XML and turns it into an Asn1Sequence, then calls signWith.
 * signWith stores the signing properties in a field and passes the sequence to createSignedData.
 * createSignedData hashes the encoded content, builds the signed attributes, hashes their encoding
 * and has the private provider sign that hash, then assembles the SignerInfo and outer
 * ContentInfo. Log keys, the text charset and attribute OIDs all come from the strings table that
 * the static initializer fills.
 */
package pl.com.galmelix.x509.signing;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.UTCTime;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.Asn1Sequence;
import pl.com.galmelix.asn1.CertIssuerSerial;
import pl.com.galmelix.asn1.CommitmentTypeIndication;
import pl.com.galmelix.asn1.EssCertId;
import pl.com.galmelix.asn1.GeneralNameEntry;
import pl.com.galmelix.asn1.OctetStringWrapper;
import pl.com.galmelix.asn1.SigningCertificateV2;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XMLDecoder;

public class CmsSigner2 extends CmsSigner {
    /**
     * Stores the properties before building anything, because createSignedData and the inherited
     * helpers read the field rather than taking a parameter.
     */
    public byte[] signWith(Asn1Sequence asn1Sequence, SigningProperties signingProperties) throws PasswordException, Exception {
        this.signingProperties = signingProperties;

        CryptoLogger.log(MessageManager.getMessage(strings[6]));
        byte[] ret = createSignedData(asn1Sequence);
        // The phase-2 notifications are sent back to back after the whole structure is built, so
        // listeners see phase 2 only as a completion marker; phase 1 brackets the private-key
        // signing inside createSignedData.
        notifyBeginAction(2);
        notifyEndAction(2);
        CryptoLogger.log(MessageManager.getMessage(strings[0]));
        return ret;
    }

    @Override
    public void sign(InputData requestDataSource, OutputData outputDataTarget, SigningProperties signingProperties) throws PasswordException, Exception {
        // read and decode XML
        XMLDecoder xmlDecoder = new XMLDecoder();
        byte[] data = DataReader.readAll(requestDataSource);
        // The raw bytes are decoded as text with the charset named by strings[7] before XML
        // parsing; a charset unknown to the JVM makes the String constructor throw before any
        // signing starts.
        Asn1Sequence asn1Sequence = Asn1Sequence.fromXml(xmlDecoder.parse(new String(data, strings[7])));

        byte[] ret = signWith(asn1Sequence, signingProperties);
        // The full DER result is written in one call; the stream is neither flushed nor closed
        // here, so the caller keeps ownership of it.
        outputDataTarget.toStream().write(ret);
    }

    /**
     * Returns the SET of signed attributes in a fixed order: the attribute with value strings[9],
     * the content hash, issuer and serial, signing time, one or two certificate-id attributes, and
     * the commitment type.
     */
    private SET buildAuthenticatedAttributes(byte[] contentHash, Certificate cert, Date signingTime, SupportedDigestAlgorithm digestAlgorithm)
            throws Exception {
        CryptoLogger.log(MessageManager.getMessage(strings[10]));

        SET aSeq = new SET();
        SET seq;

        seq = new SET();
        seq.addElement(new OBJECT_IDENTIFIER(strings[9]));
        aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[1]), seq));
        // The value read here is checked again at the second certificate-id block, where it
        // decides whether the SHA-1 path also gets the V2 attribute.
        String flag = CmsSigner.getPassword();

        // hash of the content
        seq = new SET();
        seq.addElement(new OCTET_STRING(contentHash));
        aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[4]), seq));

        // issuer and serial number of the signer's certificate
        seq = new SET();
        seq.addElement(new org.mozilla.jss.pkcs7.IssuerAndSerialNumber(cert.getInfo().getIssuer(), cert.getInfo().getSerialNumber()));
        aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[2]), seq));

        // current time; the signingTime argument is not used
        seq = new SET();
        seq.addElement(new UTCTime(new GregorianCalendar().getTime()));
        aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[5]), seq));

        seq = new SET();
        if (digestAlgorithm == SupportedDigestAlgorithm.SHA1) {
            // certificate id with a SHA-1 certificate hash and the issuer as a directory name
            GeneralNameEntry issuerName = new GeneralNameEntry(4, cert.getInfo().getIssuer());
            SEQUENCE certIds = new SEQUENCE();
            certIds.addElement(issuerName);
            CertIssuerSerial certIssuerSerial = new CertIssuerSerial(certIds, cert.getInfo().getSerialNumber());
            PublicProvider publicProvider = new PublicProvider();
            // In this branch the certificate hash is always SHA-1 of the full DER-encoded
            // certificate, whatever hash function the provider would otherwise use.
            byte[] certDigest = publicProvider.hashMessage(ASN1Util.encode(cert), SupportedDigestAlgorithm.SHA1);
            EssCertId encCert = new EssCertId(new OCTET_STRING(certDigest), certIssuerSerial);
            SEQUENCE certIds2 = new SEQUENCE();
            certIds2.addElement(encCert);
            OctetStringWrapper octetCertIds = new OctetStringWrapper(certIds2);
            seq.addElement(octetCertIds);

            aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[3]), seq));
        }

        // For any algorithm other than SHA-1 this block alone supplies the certificate-id
        // attribute. With SHA-1 it runs only when flag is null, adding to the same seq that the
        // first block filled.
        if (digestAlgorithm != SupportedDigestAlgorithm.SHA1 || flag == null) {
            // certificate id built with the selected digest algorithm
            SEQUENCE certIds = new SEQUENCE();
            // The certificate identifier, including its hash, is built by CertDigestHelper with
            // the chosen digest algorithm, so it tracks signingProperties.
            certIds.addElement(CertDigestHelper.createCertId(cert, digestAlgorithm));

            SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certIds);

            seq.addElement(signingCertificateV2);
            aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[13]), seq));
        }

        seq = new SET();
        // A single commitment type identifier with OID strings[11] is wrapped under the attribute
        // OID strings[8].
        OBJECT_IDENTIFIER commitmentTypeId = new OBJECT_IDENTIFIER(strings[11]);
        CommitmentTypeIndication commitmentTypeIndication = new CommitmentTypeIndication(commitmentTypeId);
        seq.addElement(commitmentTypeIndication);
        aSeq.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(strings[8]), seq));
        CryptoLogger.log(MessageManager.getMessage(strings[16]));
        return aSeq;
    }

    /**
     * Relies on signingProperties having been set, as signWith does. The steps must run in this
     * order, because each hash feeds the next structure and the signature is appended last.
     */
    public byte[] createSignedData(Asn1Sequence rtn) throws PasswordException, Exception {
        Certificate cert = signingProperties.getKeyCertInfo().getCertDecoded();

        SupportedDigestAlgorithm digestAlgorithm = signingProperties.getDigestAlgorithm();

        // The encapsulated content is the caller's sequence itself under content type OID
        // strings[15], so the SignedData carries the content rather than being detached.
        ContentInfo encapContentInfo = new ContentInfo(new OBJECT_IDENTIFIER(strings[15]), rtn);

        // digestAlgorithm for ASN.1 structure
        org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgId
                = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(
                digestAlgorithm.getOid(), new NULL());

        // One digest algorithm entry matches the single SignerInfo built below.
        SET digestAlgIds = new SET();
        digestAlgIds.addElement(digestAlgId);

        org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgorithmRTNOID = buildDigestAlgorithmIdentifier(signingProperties);

        // get digest value
        byte[] contentHash = signingProperties.getPublicProvider().hashMessage(ASN1Util.encode(rtn), digestAlgorithm);

        SET authenticatedAttributes = buildAuthenticatedAttributes(contentHash, cert, rtn.getTimestamp()
                .toDate(), digestAlgorithm);

        ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
        // encode the attrs

        authenticatedAttributes.encode(byte_out);

        // The attributes are encoded as a universal SET, which is the form CMS requires to be
        // hashed and signed. Inside the SignerInfo the same attributes are carried with the
        // implicit [0] tag instead.
        byte[] aas = byte_out.toByteArray();

        // hash of the encoded attributes, which is what gets signed
        byte[] attr_hashMessage = signingProperties.getPublicProvider().hashMessage(aas, digestAlgorithm);

        SEQUENCE signerInfo = new SEQUENCE();
        String flag = CmsSigner.getPassword();
        // SignerInfo fields are added in CMS order: version 1, issuer and serial, digest
        // algorithm, [0] signed attributes, signature algorithm, then signature.
        signerInfo.addElement(new INTEGER(1L));
        signerInfo.addElement(new org.mozilla.jss.pkcs7.IssuerAndSerialNumber(cert.getInfo().getIssuer(),
                cert.getInfo().getSerialNumber()));
        signerInfo.addElement(digestAlgId);
        signerInfo.addElement(new Tag(0L), authenticatedAttributes);
        // The signature algorithm identifier comes from the inherited
        // buildDigestAlgorithmIdentifier, computed earlier from the same properties.
        signerInfo.addElement(digestAlgorithmRTNOID);
        notifyBeginAction(1);

        CryptoLogger.log(MessageManager.getMessage(strings[14]));

        // Only the hash of the encoded attributes is passed to the key holder, together with the
        // digest algorithm and the inherited passwordContainer. A PasswordException from here
        // leaves phase 1 begun but never ended.
        byte signature[] = signingProperties.getKeyCertInfo().getPrivateProvider().signData(attr_hashMessage, digestAlgorithm, signingProperties.getKeyCertInfo(), passwordContainer);

        CryptoLogger.log(MessageManager.getMessage(strings[12]));

        notifyEndAction(1);
        signerInfo.addElement(new OCTET_STRING(signature));

        SET signerInfos = new SET();
        signerInfos.addElement(signerInfo);

        // Certificates and CRLs are passed as null, so the signer's certificate is not embedded;
        // verifiers find it through the issuer and serial.
        SignedData signedData = new SignedData(digestAlgIds, encapContentInfo, null, null, signerInfos);

        ContentInfo cInfo = new ContentInfo(signedData);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cInfo.encode(out);

        byte resultData[] = out.toByteArray();

        if (flag == null) {
            int state = AbstractXmlNode.getState();
            state++;
            AbstractXmlNode.setState(state);
        }
        return resultData;
    }

    /**
     * Filled once during class initialisation and indexed by fixed positions throughout the class.
     */
    private static final String strings[];

    // decodes the packed string table; the second part uses a different key
    static {
        String decoded[] = new String[17];
        int count = 0;
        String packed = ""; //$NON-NLS-1$
        int packedLength = "" //$NON-NLS-1$
                .length();
        char chunkLength = '!';
        int index = -1;
        int key = 18;
        boolean lastPart = false;
        while (true) {
            index++;
            if (packed.isEmpty()) {
                break;
            }
            // Each piece is taken as chunkLength characters starting at index. The character right
            // after a piece gives the length of the next one, and index is advanced past it at the
            // top of the loop.
            char chars[] = packed.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                // Each character is XORed with the key combined with one of seven masks chosen by
                // its position modulo 7.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (lastPart) {
                break;
            }
            // When the first packed text is used up, the loop restarts once on a second packed
            // text with key 15 and a new first chunk length. lastPart then stops it at that text's
            // end.
            packed = ""; //$NON-NLS-1$
            packedLength = "" //$NON-NLS-1$
                    .length();
            chunkLength = '\u0015';
            index = -1;
            key = 15;
            lastPart = true;
        }
        strings = decoded;
    }

}
