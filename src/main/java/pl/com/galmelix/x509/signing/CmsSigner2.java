package pl.com.galmelix.x509.signing;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.Q;
import org.mozilla.jss.asn1.S;
import org.mozilla.jss.asn1.U;
import org.mozilla.jss.asn1.ab;
import org.mozilla.jss.asn1.ac;
import org.mozilla.jss.asn1.ah;
import org.mozilla.jss.asn1.an;
import org.mozilla.jss.asn1.ax;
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
    public byte[] signWith(Asn1Sequence asn1Sequence, SigningProperties signingProperties) throws PasswordException, Exception {
        this.signingProperties = signingProperties;

        CryptoLogger.log(MessageManager.getMessage(strings[6]));
        byte[] ret = createSignedData(asn1Sequence);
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
        Asn1Sequence asn1Sequence = Asn1Sequence.fromXml(xmlDecoder.parse(new String(data, strings[7])));

        byte[] ret = signWith(asn1Sequence, signingProperties);
        outputDataTarget.toStream().write(ret);
    }

    private ab buildAuthenticatedAttributes(byte[] contentHash, Certificate cert, Date signingTime, SupportedDigestAlgorithm digestAlgorithm)
            throws Exception {
        CryptoLogger.log(MessageManager.getMessage(strings[10]));

        ab aSeq = new ab();
        ab seq;

        seq = new ab();
        seq.a(new S(strings[9]));
        aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[1]), seq));
        String flag = CmsSigner.getPassword();

        // hash of the content
        seq = new ab();
        seq.a(new U(contentHash));
        aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[4]), seq));

        // issuer and serial number of the signer's certificate
        seq = new ab();
        seq.a(new org.mozilla.jss.pkcs7.j(cert.getInfo().getIssuer(), cert.getInfo().getSerialNumber()));
        aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[2]), seq));

        // current time; the signingTime argument is not used
        seq = new ab();
        seq.a(new an(new GregorianCalendar().getTime()));
        aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[5]), seq));

        seq = new ab();
        if (digestAlgorithm == SupportedDigestAlgorithm.SHA1) {
            // certificate id with a SHA-1 certificate hash and the issuer as a directory name
            GeneralNameEntry issuerName = new GeneralNameEntry(4, cert.getInfo().getIssuer());
            ac certIds = new ac();
            certIds.a(issuerName);
            CertIssuerSerial certIssuerSerial = new CertIssuerSerial(certIds, cert.getInfo().getSerialNumber());
            PublicProvider publicProvider = new PublicProvider();
            byte[] certDigest = publicProvider.hashMessage(ASN1Util.encode(cert), SupportedDigestAlgorithm.SHA1);
            EssCertId encCert = new EssCertId(new U(certDigest), certIssuerSerial);
            ac certIds2 = new ac();
            certIds2.a(encCert);
            OctetStringWrapper octetCertIds = new OctetStringWrapper(certIds2);
            seq.a(octetCertIds);

            aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[3]), seq));
        }

        if (digestAlgorithm != SupportedDigestAlgorithm.SHA1 || flag == null) {
            // certificate id built with the selected digest algorithm
            ac certIds = new ac();
            certIds.a(CertDigestHelper.createCertId(cert, digestAlgorithm));

            SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certIds);

            seq.a(signingCertificateV2);
            aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[13]), seq));
        }

        seq = new ab();
        S commitmentTypeId = new S(strings[11]);
        CommitmentTypeIndication commitmentTypeIndication = new CommitmentTypeIndication(commitmentTypeId);
        seq.a(commitmentTypeIndication);
        aSeq.a(new org.mozilla.jss.pkcs7.a(new S(strings[8]), seq));
        CryptoLogger.log(MessageManager.getMessage(strings[16]));
        return aSeq;
    }

    public byte[] createSignedData(Asn1Sequence rtn) throws PasswordException, Exception {
        Certificate cert = signingProperties.getKeyCertInfo().getCertDecoded();

        SupportedDigestAlgorithm digestAlgorithm = signingProperties.getDigestAlgorithm();

        ContentInfo encapContentInfo = new ContentInfo(new S(strings[15]), rtn);

        // digestAlgorithm for ASN.1 structure
        org.mozilla.jss.pkix.primitive.d digestAlgId
                = new org.mozilla.jss.pkix.primitive.d(
                digestAlgorithm.getOid(), new Q());

        ab digestAlgIds = new ab();
        digestAlgIds.a(digestAlgId);

        org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgorithmRTNOID = buildDigestAlgorithmIdentifier(signingProperties);

        // get digest value
        byte[] contentHash = signingProperties.getPublicProvider().hashMessage(ASN1Util.encode(rtn), digestAlgorithm);

        ab authenticatedAttributes = buildAuthenticatedAttributes(contentHash, cert, rtn.getTimestamp()
                .toDate(), digestAlgorithm);

        ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
        // encode the attrs

        authenticatedAttributes.encode(byte_out);

        byte[] aas = byte_out.toByteArray();

        // hash of the encoded attributes, which is what gets signed
        byte[] attr_hashMessage = signingProperties.getPublicProvider().hashMessage(aas, digestAlgorithm);

        ac signerInfo = new ac();
        String flag = CmsSigner.getPassword();
        signerInfo.a(new ax(1L));
        signerInfo.a(new org.mozilla.jss.pkcs7.j(cert.getInfo().getIssuer(),
                cert.getInfo().getSerialNumber()));
        signerInfo.a(digestAlgId);
        signerInfo.a(new ah(0L), authenticatedAttributes);
        signerInfo.a(digestAlgorithmRTNOID);
        notifyBeginAction(1);

        CryptoLogger.log(MessageManager.getMessage(strings[14]));

        byte signature[] = signingProperties.getKeyCertInfo().getPrivateProvider().signData(attr_hashMessage, digestAlgorithm, signingProperties.getKeyCertInfo(), passwordContainer);

        CryptoLogger.log(MessageManager.getMessage(strings[12]));

        notifyEndAction(1);
        signerInfo.a(new U(signature));

        ab signerInfos = new ab();
        signerInfos.a(signerInfo);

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
