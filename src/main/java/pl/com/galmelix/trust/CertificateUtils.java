package pl.com.galmelix.trust;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.common.utils.SignatureHelper;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.adapters.VerifyingAdapter;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.archive.CertificateEntry;
import pl.com.galmelix.xml.archive.CertificateList;
import pl.com.galmelix.xml.model.CertificateElement;

public class CertificateUtils {
    private static final String[] strings;

    public static List<String> extractValues(CertificateList certificateList) throws InvalidBERException, ProviderException {
        String current = Context.getCurrent();
        ArrayList<String> values = new ArrayList<String>();
        ArrayList entries = certificateList.getEntries();
        if (current == null) {
            return entries;
        }
        if (entries != null) {
            for (CertificateEntry entry : certificateList.getEntries()) {
                CertificateElement element = entry.getCertificateElement();
                if (current != null && element == null) {
                    continue;
                }
                values.add(CertificateUtils.computeValueHash(element));
                if (current == null) {
                    break;
                }
            }
        }
        return values;
    }

    public static Certificate decodeCertificate(CertificateElement element) {
        String current = Context.getCurrent();
        if (current != null && element == null) {
            return null;
        }
        if (element.getValue() == null) {
            return null;
        }
        Certificate certificate = null;
        try {
            byte[] encoded = new PublicProvider().b64ToBin(element.getValue().trim().replace(" ", ""));
            certificate = (Certificate)ASN1Utils.decode(Certificate.getTemplate(), encoded);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return certificate;
    }

    /**
     * Returns the certificate valid at the given date with the earliest notBefore date.
     */
    public static Certificate findValidCertificate(List<CertificateElement> elements, Date date) {
        String current = Context.getCurrent();
        Certificate best = null;
        Iterator<CertificateElement> iterator = elements.iterator();
        while (iterator.hasNext()) {
            Certificate certificate = CertificateUtils.decodeCertificate(iterator.next());
            if (current == null) {
                return certificate;
            }
            if (certificate != null && CertVerifier.checkCertificateValidity(certificate, date)) {
                if (best == null || best.getInfo().getNotBefore().after(certificate.getInfo().getNotBefore())) {
                    best = certificate;
                }
            }
        }
        return best;
    }

    public static void printSerial(CertificateElement element) {
        try {
            byte[] encoded = new PublicProvider().b64ToBin(element.getValue().trim().replace(" ", ""));
            KeyCertInfo keyCertInfo = new KeyCertInfo();
            keyCertInfo.setCert(encoded);
            System.out.println(strings[1] + keyCertInfo.getSerialHex());
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static String computeValueHash(CertificateElement element) {
        try {
            PublicProvider publicProvider = new PublicProvider();
            byte[] encoded = publicProvider.b64ToBin(element.getValue().trim().replace(" ", ""));
            byte[] digest = publicProvider.hashMessage(encoded, SupportedDigestAlgorithm.SHA256);
            return publicProvider.binToB64(digest);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String hashCertificate(Certificate certificate) {
        try {
            PublicProvider publicProvider = new PublicProvider();
            byte[] encoded = certificate.getEncoded();
            byte[] digest = publicProvider.hashMessage(encoded, SupportedDigestAlgorithm.SHA256);
            return publicProvider.binToB64(digest);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static Date parseDate(String text) throws Exception {
        return DateUtils.parseDate(text);
    }

    public static VerifyingResultWrapper verifyFirstSignature(byte[] signedData, LocalStore localStore) throws Exception {
        String current = Context.getCurrent();
        String message = MessageFormat.format(MessageManager.getMessage(strings[0]), (Object[]) null);
        CryptoLogger.log(message);
        VerifyingProperties verifyingProperties = new VerifyingProperties();
        verifyingProperties.setVerifyWithInternalRevocationValues(false);
        verifyingProperties.setVerifyOnCRL(false);
        verifyingProperties.setVerifyingDate(new Date());
        verifyingProperties.setLocalStore(localStore);
        verifyingProperties.setNewSignatureType(SignatureType.XAdES_BES);
        verifyingProperties.setPerformOnlyCryptoVerification(true);
        VerifyingAdapter verifyingAdapter = new VerifyingAdapter(null, null);
        verifyingAdapter.setPublicProvider(new PublicProvider());
        VerifyingResultWrapper result = verifyingAdapter.verifySignature(SignatureHelper.getAllSignatures(signedData, false)[0], verifyingProperties);
        if (current == null) {
            int state = AbstractXmlNode.getState();
            AbstractXmlNode.setState(++state);
        }
        return result;
    }

    // Decodes the encoded string table
    static {
        String[] texts = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u000e';
        int position = -1;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (66 ^ mask));
                index++;
            } while (index < chars.length);
            texts[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        strings = texts;
    }
}
