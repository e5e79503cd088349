package pl.com.galmelix.x509;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.J;
import org.mozilla.jss.asn1.K;
import org.mozilla.jss.asn1.S;
import org.mozilla.jss.asn1.U;
import org.mozilla.jss.asn1.Y;
import org.mozilla.jss.asn1.Z;
import org.mozilla.jss.asn1.ab;
import org.mozilla.jss.asn1.ac;
import org.mozilla.jss.asn1.ah;
import org.mozilla.jss.asn1.am;
import org.mozilla.jss.asn1.ax;
import org.mozilla.jss.asn1.p;
import org.mozilla.jss.asn1.q;
import org.mozilla.jss.asn1.v;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.a;
import org.mozilla.jss.pkix.primitive.Name;
import org.mozilla.jss.pkix.primitive.s;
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
    private static final String[] STRINGS;

    // Unpacks the string table: each entry is a length char followed by XOR-masked chars.
    static {
        String[] strings = new String[37];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char entryLength = '\b';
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
            lastTable = true;
            packed = "";
            packedLength = packed.length();
            entryLength = 'B';
            position = -1;
            mask = 87;
        }
        STRINGS = strings;
    }

    public static List<String> extractUris(a certificateExtension) {
        Z sequenceBuilder = new Z();
        sequenceBuilder.a(S.e());
        sequenceBuilder.a(GeneralNameEntry.getTemplate());
        List<String> result = new ArrayList();
        if (certificateExtension.a().b().equals(STRINGS[30]))
            try {
                Y decoder = new Y(sequenceBuilder);
                ac sequence = (ac)decoder.decode(new ByteArrayInputStream(certificateExtension.c().a()));
                for (int i = 0; i < sequence.a(); i++) {
                    ac values = (ac)sequence.a(i);

                    S id = (S)values.a(0);
                    if ((id != null) && (id.b().equalsIgnoreCase(STRINGS[32]))) {
                        GeneralNameEntry name = (GeneralNameEntry)values.a(1);
                        if (name.getType() == 6)
                            result.add(((v)name.getValue()).toString());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return result;
    }

    public static List<String> extractAccessUris(a certificateExtension) {
        List<String> uris = new ArrayList();
        Z sequenceBuilder = new Z();
        sequenceBuilder.a(S.e());
        sequenceBuilder.a(GeneralNameEntry.getTemplate());
        S oid = certificateExtension.a();
        if (oid.b().equals(STRINGS[1]))
            try {
                Y decoder = new Y(sequenceBuilder);
                ac sequences = (ac)decoder.decode(new ByteArrayInputStream(certificateExtension.c().a()));
                for (int i = 0; i < sequences.a(); i++) {
                    ac sequence = (ac)sequences.a(i);
                    S type = (S)sequence.a(0);
                    if ((type != null) && (type.b().equalsIgnoreCase(STRINGS[23]))) {
                        GeneralNameEntry uri = (GeneralNameEntry)sequence.a(1);
                        if (uri.getType() == 6) {
                            uris.add(((v)uri.getValue()).toString());
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        return uris;
    }

    public static List<String> extractCrlUris(a certificateExtension) {
        List<String> uris = new ArrayList();
        if (certificateExtension.a().b().equals(STRINGS[4]))
            try
            {
                Y generalNames = new Y(GeneralNameEntry.getTemplate());
                q relativeDistinguishedName = new q();
                relativeDistinguishedName.a(ah.a(0L), generalNames);
                relativeDistinguishedName.a(ah.a(1L), new org.mozilla.jss.pkix.primitive.q());

                Z sequenceBuilder = new Z();
                sequenceBuilder.b(new K(new ah(0L), relativeDistinguishedName));
                sequenceBuilder.b(new K(new ah(1L), org.mozilla.jss.asn1.e.d()));
                sequenceBuilder.b(new K(new ah(2L), org.mozilla.jss.asn1.e.d()));

                Y decoder = new Y(sequenceBuilder);
                ac securitySequences = (ac)decoder.decode(new ByteArrayInputStream(certificateExtension.c().a()));
                for (int i = 0; i < securitySequences.a(); i++) {
                    ac sequence = (ac)securitySequences.a(i);
                    J name = (J)sequence.a(new ah(0L));
                    p distributionPoint = (p)name.a();
                    if (distributionPoint.getTag().a() == 0L) {
                        ac crlUris = (ac)distributionPoint.a();
                        for (int j = 0; j < crlUris.a(); j++) {
                            GeneralNameEntry generalName = (GeneralNameEntry)crlUris.a(j);
                            if (generalName.getType() == 6)
                                uris.add(((v)generalName.getValue()).toString());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        if ((uris.size() > 1) && (uris.get(0).startsWith(STRINGS[12])))
            Collections.reverse(uris);
        return uris;
    }

    public static ac buildExtension(org.mozilla.jss.a.a extensionId, byte[] der, S oid)
    {
        org.mozilla.jss.asn1.j octetString = new org.mozilla.jss.asn1.j(der, 0);
        ac extension = new ac();
        extension.a(extensionId);
        extension.a(new org.mozilla.jss.pkix.primitive.d(oid, null));
        extension.a(octetString);
        return extension;
    }

    public static ac buildDefaultExtension(org.mozilla.jss.a.a extensionId, byte[] der)
    {
        org.mozilla.jss.asn1.j octetString = new org.mozilla.jss.asn1.j(der, 0);
        ac extension = new ac();
        extension.a(extensionId);
        extension.a(new org.mozilla.jss.pkix.primitive.d(new S(STRINGS[3]), null));
        extension.a(octetString);
        return extension;
    }

    public static org.mozilla.jss.a.a buildCertificate(s key, Name subject, ac extensions)
    {
        org.mozilla.jss.a.a cert = null;
        try {
            ax version = new ax(0L);

            ab extensionSet = new ab();

            if (extensions == null) {
                extensions = new ac();
            }
            extensionSet.a(extensions);

            ac extension = new ac();
            extension.a(new S(STRINGS[15]));
            extension.a(extensionSet);

            ac subjectExtensions = new ac();
            subjectExtensions.a(extension);

            cert = new org.mozilla.jss.a.a(version, subject, key, subjectExtensions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cert;
    }

    public static org.mozilla.jss.a.a buildEmptyCertificate(s key, Name subject) {
        org.mozilla.jss.a.a cert = null;
        try {
            ax version = new ax(0L);

            ac emptyExtensions = new ac();
            ab extensionSet = new ab();
            extensionSet.a(emptyExtensions);

            ac extension = new ac();
            extension.a(new S(STRINGS[15]));
            extension.a(extensionSet);

            ac resultingExtension = new ac();
            resultingExtension.a(extension);

            cert = new org.mozilla.jss.a.a(version, subject, key, new ac());
        }
        catch (Exception ex) {}
        return cert;
    }

    public static org.mozilla.jss.a.a buildCertificateWithAlgorithm(PublicKeyInfo signingAlgorithmId, Name subject, ac extensions)
    {
        org.mozilla.jss.a.a cert = null;
        try {
            ax version = new ax(0L);

            ab extensionSet = new ab();

            if (extensions == null) {
                extensions = new ac();
            }
            extensionSet.a(extensions);

            ac extension = new ac();
            extension.a(new S(STRINGS[9]));
            extension.a(extensionSet);

            ac subjectExtensions = new ac();
            subjectExtensions.a(extension);

            cert = new org.mozilla.jss.a.a(version, subject, signingAlgorithmId, subjectExtensions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cert;
    }

    public static Properties parsePkcs7Properties(org.mozilla.jss.pkcs7.p p) throws Exception
    {
        Properties certProperties = new Properties();
        ab signerInfos = p.h();
        for (int i = 0; i < signerInfos.a(); i++) {
            org.mozilla.jss.pkcs7.a signerInfo = (org.mozilla.jss.pkcs7.a)signerInfos.a(i);
            org.mozilla.jss.asn1.i propsOid = signerInfo.b().a(0);

            if (signerInfo.a().equals(new S(STRINGS[7]))) {
                U signature = (U)ASN1Util.decode(U.d(), ASN1Util.encode(propsOid));
                certProperties.setProperty(MessageManager.getMessage(STRINGS[19]), CommonUtils.binToHex(signature.a()));
            }
            else if (signerInfo.a().equals(new S(STRINGS[29]))) {
                am signingTime = (am)ASN1Util.decode(am.a_3(), ASN1Util.encode(propsOid));
                certProperties.setProperty(MessageManager.getMessage(STRINGS[24]), DateUtils.formatDate(signingTime.a()));
            }
            else if (signerInfo.a().equals(new S(STRINGS[25])))
            {
                org.mozilla.jss.pkcs7.j issuerSerial = (org.mozilla.jss.pkcs7.j)ASN1Util.decode(org.mozilla.jss.pkcs7.j.c(), ASN1Util.encode(propsOid));
                String issuerInfo = MessageFormat.format(MessageManager.getMessage(STRINGS[26]),
                    new Object[] { issuerSerial.a().getRFC2253(), issuerSerial.b().toString() });
                certProperties.setProperty(MessageManager.getMessage(STRINGS[34]), issuerInfo);
            }
            else {
                certProperties.setProperty(signerInfo.a().b(), CommonUtils.binToHex(ASN1Util.encode(propsOid)));
            }
        }
        return certProperties;
    }

    public static Certificate findCertificate(ab embeddedCertificates, org.mozilla.jss.pkcs7.j issuerSerial)
        throws CodedException
    {
        for (int i = 0; i < embeddedCertificates.a(); i++) {
            try {
                CertificateChoice embeddedCert = (CertificateChoice)embeddedCertificates.a(i);
                if (embeddedCert.getType() == 0) {
                    Certificate cert = embeddedCert.getCertificate();
                    boolean found = cert.getInfo().getIssuer().getRFC2253().equals(
                        issuerSerial.a().getRFC2253());
                    if (found) {
                        found = CommonUtils.compareBuffers(cert.getInfo().getSerialNumber().toByteArray(),
                            issuerSerial.b().toByteArray());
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
