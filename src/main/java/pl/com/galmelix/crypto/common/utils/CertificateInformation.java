/*
 * Holds one labelled row of certificate details (a display value, a longer extra value and a type
 * code) and builds the full list of rows for an encoded certificate. The static builder decodes
 * the bytes with JSS and then appends rows in a fixed order: version, serial number in hex and
 * decimal, signature algorithm, issuer, validity dates, subject, public key, up to four optional
 * rows looked up through ASN1Utils, and a SHA-1 thumbprint. Row labels come from MessageManager
 * using keys in the static STRINGS table, which is filled once when the class loads. Any exception
 * replaces the whole result with a single error row that carries the exception message and stack
 * trace.
 */
package pl.com.galmelix.crypto.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.provider.PublicProvider;

public class CertificateInformation {

    private String key;
    private String value;
    private String extraValue;
    /**
     * Starts as TYPE_DEFAULT, and the constructor sets it again; in this class only the thumbprint
     * row is given another type.
     */
    private int type = 0;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SECONDARY = TYPE_DEFAULT + 1;
    public static final int TYPE_TERTIARY = TYPE_DEFAULT + 2;
    public static final int TYPE_QUATERNARY = TYPE_DEFAULT + 3;

    public CertificateInformation(String key, String value, String extraValue) {
        this.key = key;
        this.value = value;
        this.extraValue = extraValue;
        this.type = TYPE_DEFAULT + 0;
    }

    public String getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns an array rather than throwing: on success its length depends on how many optional
     * lookups succeed, and on any failure it has exactly one error row.
     */
    public static CertificateInformation[] getFullCertificateInformation(byte[] certificate) {

        java.util.List<CertificateInformation> list = null;
        try {
            list = new ArrayList<CertificateInformation>();
            // A malformed or non-certificate input makes decoding throw, and the catch block below
            // turns that into the error row.
            Certificate cc = (Certificate) ASN1Util.decode(Certificate.getTemplate(), certificate);
            int version = cc.getInfo().getVersion().getNumber();
            // X.509 stores the version zero-based, so a v3 certificate holds 2 and is shown as
            // "3".
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[0]), "" + (version + 1), "" + (version + 1)));
            // BigInteger.toByteArray gives the two's-complement form, so a serial with its high
            // bit set gets a leading zero byte, e.g. 128 becomes "00 80 ".
            byte[] serial = cc.getInfo().getSerialNumber().toByteArray();
            String serialNumber = "";
            for (int i = 0; i < serial.length; i++) {
                // Maps the signed byte to 0..255 and pads to two hex digits, e.g. -1 gives 255 and
                // "ff", 10 gives "a" and then "0a"; every byte is followed by a space, including
                // the last.
                int d = serial[i] < 0 ? 256 + serial[i] : serial[i];
                String tmpStr = Integer.toHexString(d);
                if (tmpStr.length() < 2) {
                    tmpStr = "0" + tmpStr;
                }
                serialNumber += tmpStr + " ";
            }
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[11]), serialNumber, serialNumber));

            // Same serial number in decimal.
            String m = cc.getInfo().getSerialNumber().toString();
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[15]), m, m));

            String sigAlg = SupportedSignatureAlgorithm.fromAlgorithmIdentifier(cc.getAlgId()).name();
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[16]), sigAlg, sigAlg));

            String issuer = cc.getInfo().getIssuer().getRFC2253();
            String issuerFull = cc.getInfo().getIssuer().getFullRFC2253();
            // The short RFC 2253 form is the display value, and the full form goes into the extra
            // value.
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[3]), issuer, issuerFull));

            String notBefore = DateUtils.formatDate(cc.getInfo().getNotBefore());
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[2]), notBefore, notBefore));

            String notAfter = DateUtils.formatDate(cc.getInfo().getNotAfter());
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[1]), notAfter, notAfter));

            String subject = cc.getInfo().getSubject().getRFC2253();
            String subFull = cc.getInfo().getSubject().getFullRFC2253();
            CertificateInformation subjectDetail = new CertificateInformation(MessageManager.getMessage(STRINGS[9]), subject, subFull);
            list.add(subjectDetail);
            String keyEncoded = cc.getInfo().getSubjectPublicKeyInfo().getAlgorithm();
            // This is the whole SubjectPublicKeyInfo DER, which is the input X509EncodedKeySpec
            // expects for rebuilding the key below.
            byte[] keyBytes = cc.getInfo().getSubjectPublicKeyInfo().getEncoded();
            if (keyEncoded.equalsIgnoreCase(STRINGS[6])) {
                // append the RSA modulus size to the algorithm name
                X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance(STRINGS[19]).generatePublic(spec);
                keyEncoded += STRINGS[5] + key.getModulus().bitLength() + "";
            }

            // The display value shows the algorithm name, while the extra value gets a spaced hex
            // dump of the full encoded key info built the same way as the serial.
            String dKeyCert = "";
            for (int i = 0; i < keyBytes.length; i++) {
                int d = keyBytes[i] < 0 ? 256 + keyBytes[i] : keyBytes[i];
                String tmpStr = Integer.toHexString(d);
                if (tmpStr.length() < 2) {
                    tmpStr = "0" + tmpStr;
                }
                dKeyCert += tmpStr + " ";
            }
            subjectDetail = new CertificateInformation(MessageManager.getMessage(STRINGS[13]), keyEncoded, dKeyCert);
            list.add(subjectDetail);
            // Each lookup may return null, and that row is then left out, so callers cannot rely
            // on a fixed number of rows.
            CertificateInformation asN1detailSurName = ASN1Utils.findCertificateInformation(cc.getInfo(), STRINGS[7]);
            if (asN1detailSurName != null) {
                list.add(asN1detailSurName);
            }

            CertificateInformation asN1detailAuthorityKeyIdentifier = ASN1Utils.findCertificateInformation(cc.getInfo(), STRINGS[20]);
            if (asN1detailAuthorityKeyIdentifier != null) {
                list.add(asN1detailAuthorityKeyIdentifier);
            }

            CertificateInformation asN1detailSubjectKeyIdentifier = ASN1Utils.findCertificateInformation(cc.getInfo(), STRINGS[14]);
            if (asN1detailSubjectKeyIdentifier != null) {
                list.add(asN1detailSubjectKeyIdentifier);
            }

            CertificateInformation eFlags = ASN1Utils.findCertificateInformation(cc.getInfo(), STRINGS[18]);
            if (eFlags != null) {
                list.add(eFlags);
            }

            String algorithm = SupportedDigestAlgorithm.SHA1.name();
            list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[17]), algorithm, algorithm));

            PublicProvider pListener = new PublicProvider();
            // The digest covers the input bytes exactly as passed in, so a SHA-1 thumbprint of 20
            // bytes becomes a 60-character spaced hex string.
            byte h[] = pListener.hashMessage(certificate, SupportedDigestAlgorithm.SHA1);
            String dDigest = "";
            for (int i = 0; i < h.length; i++) {
                int d = h[i] < 0 ? 256 + h[i] : h[i];
                String tmpStr = Integer.toHexString(d);
                if (tmpStr.length() < 2) {
                    tmpStr = "0" + tmpStr;
                }
                dDigest += tmpStr + " ";
            }

            CertificateInformation thumbPrint = new CertificateInformation(MessageManager.getMessage(STRINGS[4]), dDigest, dDigest);
            // Marks the thumbprint row with TYPE_QUATERNARY, the only non-default type this
            // builder sets.
            thumbPrint.setType(CertificateInformation.TYPE_QUATERNARY);
            list.add(thumbPrint);

            return list.toArray(new CertificateInformation[list.size()]);

        } catch (Exception ex) {
            // The stack trace is captured in a byte buffer so it can be stored as text in the
            // error row's extra value.
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            ex.printStackTrace(new PrintStream(ostr));
            list = new ArrayList<CertificateInformation>();
            try {
                // If the named charset is not supported, the fallback decodes the trace with the
                // platform default charset and uses a different label.
                list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[10]), ex.getMessage(),
                        new String(ostr.toByteArray(), STRINGS[8])));
            } catch (UnsupportedEncodingException e) {
                list.add(new CertificateInformation(MessageManager.getMessage(STRINGS[12]), ex.getMessage(), new String(ostr.toByteArray())));
            }
            return list.toArray(new CertificateInformation[list.size()]);
        }
    }

    /**
     * Static initialisation fills this before any call to getFullCertificateInformation can read
     * it.
     */
    private static final String STRINGS[] = CertificateInformation.decodeStrings();

    // Decodes the string table: each part is prefixed by its length and XOR-ed with a key and a rotating pattern.
    private static String[] decodeStrings() {

        // Sized for indexes 0 to 20, the highest being the STRINGS[20] lookup above.
        String[] t = new String[21];
        int index = 0;
        String source = "";
        int length = source.length();
        int key = 126;
        int partLength = 7;
        int i = -1;
        boolean secondSource = false;
        while (true) {
            i = i + 1;
            if (source.isEmpty()) {
                break;
            }
            String right = source.substring(i, i + partLength);
            char[] a = right.toCharArray();
            for (int j = 0; j < a.length; j++) {
                a[j] = (char) (a[j] ^ (key ^ s(j % 7)));
            }
            t[index++] = new String(a).intern();
            i = i + partLength;
            if (i < length) {
                partLength = source.charAt(i);
            } else if (!secondSource) {
                source = "";
                length = source.length();
                key = 54;
                partLength = 3;
                i = -1;
                secondSource = true;
            } else {
                break;
            }
        }
        return t;
    }

    private static char s(int i) {
        switch (i) {
            case 0:
                return 51;
            case 1:
                return 124;
            case 2:
                return 50;
            case 3:
                return 54;
            case 4:
                return 93;
            case 5:
                return 40;
            default:
                return 19;
        }

    }
}
