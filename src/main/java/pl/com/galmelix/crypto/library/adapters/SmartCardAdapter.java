/*
 * Wraps a hardware token provider, built from a native library path, for token and certificate
 * work, and adds certificate verification, PKCS#10 request building and XAdES signing of such
 * requests. Token calls such as listing, opening, login, import and close go straight through to
 * the single HardwareProvider3 instance. The local store is shared by verification, signing and
 * certificate path building. buildRequest makes or reuses a key session and turns the key usage
 * choice into a critical request extension. signRequest makes the request from an existing signer
 * certificate and signs it as XML, giving a Base64 result only for some certificate types.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.pkix.cert.Extension;
import org.mozilla.jss.pkix.primitive.Name;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedCertificateType;
import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.RequestResultWrapper;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.hardware.HardwareProvider3;
import pl.com.galmelix.crypto.provider.toolkit.CertificateEntry;
import pl.com.galmelix.crypto.provider.toolkit.CertificateItem;
import pl.com.galmelix.crypto.provider.toolkit.DataItem;
import pl.com.galmelix.crypto.provider.toolkit.KeyUsage;
import pl.com.galmelix.crypto.provider.toolkit.SignRequest;
import pl.com.galmelix.crypto.provider.toolkit.SubjectDetails;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.crypto.provider.toolkit.TokenInfo;
import pl.com.galmelix.crypto.provider.toolkit.TokenSession;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.localstore.QualifyingCertificate;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.VerificationResult;
import pl.com.galmelix.x509.VerificationStatus;
import pl.com.galmelix.xml.signing.XmlSigner2;
import pl.com.galmelix.xml.tasks.CRL;

/**
 * Klasa SmartCardAdapter
 * Adapter, wykorzystywany do obsługi operacji weryfikacji certyfikatu
 * oraz operacji przy użyciu kluczy bezpieczeństwa (składanie podpisu, generowanie żądania certyfikatu)
 */
public class SmartCardAdapter extends BaseAdapter {

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    private boolean verbose = false;
    private PublicProvider publicProvider = null;
    private LocalStore localStore = null;
    private VerifyingProperties verifyingProperties = null;
    /**
     * Created once in the constructor and used by every token method, so all of them act on the
     * same loaded library.
     */
    private HardwareProvider3 hardwareProvider = null;

    /**
     * Konstruktor
     * @param localStore - Magazyn certyfikatów
     * @param lib - biblioteka narzędzia
     */
    public SmartCardAdapter(LocalStore localStore, File lib) {
        // The verifying properties point at the same local store and always ask for CRL checks, so
        // each verifyCertificate call consults revocation lists.
        this.publicProvider = new PublicProvider();
        this.localStore = localStore;
        verifyingProperties = new VerifyingProperties();
        verifyingProperties.setLocalStore(this.localStore);
        verifyingProperties.setVerifyOnCRL(true);
        // Only the file's path is passed on, so the library is found by path when the provider is
        // built.
        this.hardwareProvider = new HardwareProvider3(lib.getPath());
    }

    public List<TokenDescription> listTokens() throws ProviderException, IOException {
        return hardwareProvider.listTokens();
    }

    public TokenInfo getTokenInfo() throws ProviderException, IOException {
        return hardwareProvider.getTokenInfo();
    }

    public void openToken(TokenDescription tokenInfo) throws ProviderException {
        hardwareProvider.openToken(tokenInfo);
    }

    public void login(TokenDescription tokenInfo, PasswordContainer pin) throws PasswordException, ProviderException {
        hardwareProvider.login(tokenInfo, pin);
    }

    public void logout(TokenDescription tokenInfo) throws ProviderException {
        hardwareProvider.logout(tokenInfo);
    }

    public void close() throws ProviderException {
        hardwareProvider.close();
    }

    public void importCertificates(TokenDescription tokenInfo, List<CertificateEntry> certs) throws ProviderException {
        hardwareProvider.importCertificates(tokenInfo, certs);
    }

    /**
     * Wraps the raw certificate bytes in a KeyCertInfo before import; a BER decoding failure is
     * rethrown as a ProviderException whose message is stringTable[7].
     */
    public void importCertificate(TokenDescription tokenInfo, byte[] cert) throws ProviderException {
        try {
            KeyCertInfo keyCertInfo = new KeyCertInfo();
            keyCertInfo.setCert(cert);
            hardwareProvider.importCertificate(tokenInfo, keyCertInfo);
        } catch (InvalidBERException ex) {
            throw new ProviderException (stringTable[7]);
        }
    }

    /**
     * Same flow as importCertificate, but the bytes come from the DataItem and a BER failure uses
     * stringTable[4] as the message.
     */
    public void importCertificateFromSource(TokenDescription tokenInfo, DataItem dataSrc) throws ProviderException {
        try {
            KeyCertInfo keyCertInfo = new KeyCertInfo();
            keyCertInfo.setCert(dataSrc.getData());
            hardwareProvider.importCertificate(tokenInfo, keyCertInfo);
        } catch (InvalidBERException ex) {
            throw new ProviderException (stringTable[4]);
        }
    }

    public void storeCertificate(TokenDescription tokenDescription, byte[] requestData) throws ProviderException {
        hardwareProvider.storeCertificate(tokenDescription, requestData);
    }

    public void importKeyFromFile(TokenDescription tokenInfo, File keyP12, PasswordContainer pin) throws ProviderException, PasswordException {
        hardwareProvider.importKey(tokenInfo, keyP12, pin);
    }

    /**
     * Weryfikuj certyfikat.
     * @param certificate - Obiekt certyfikatu
     * @return - Informcja o wyniku weryfikacji certyfikatu
     * @throws ProviderException - Błąd weryfikacji certyfikatu
     */
    public VerificationResult verifyCertificate(CertificateItem certificate) throws ProviderException {

        // Starts with no status; the steps below set OK, BAD or NOT_COMPLETED, so every return
        // carries a status.
        VerificationResult result = new VerificationResult();

        PublicProvider publicProvider = new PublicProvider();

        VerifyingResultWrapper verifyRes = new VerifyingResultWrapper();
        // Checks at the current time against the CRL-enabled properties; verifyRes collects
        // revocation details that are read only when the check fails.
        CertVerifier certVerifier = new CertVerifier(verifyingProperties, publicProvider, Calendar.getInstance().getTime(), verifyRes);
        try {
            // Reaching the next line means no CertVerificationException was thrown for the signing
            // purpose, so the certificate counts as OK.
            certVerifier.verifyCertificate(certificate.getKeyCertInfo().getCertDecoded(), true, CertVerifier.PURPOSE_SIGNING, localStore);
            result.setStatus(VerificationStatus.OK);
        } catch (CertVerificationException ex) {
            result.setMessage(ex.getMessage());
            // A failure counts as BAD only when a CRL came back in the revocation info; then its
            // issuer, thisUpdate and serial number are copied into the result. Any other failure,
            // such as a missing CRL, ends as NOT_COMPLETED, and both paths keep the exception
            // message.
            if (verifyRes.getRevocationInfo() != null) {
                CRL crl = null;
                if(verifyRes.getRevocationInfo().getCrl() != null)
                    crl = verifyRes.getRevocationInfo().getCrl();
                if (crl!=null){
                    result.setCrlIssuer(
                            crl.getIssuer().getValue());
                    result.setCrlThisUpdate(crl.getCrlThisUpdate().getValue());

                    result.setCrlSerialNumber(crl.getCrlSerialNumber().getValue());
                    result.setStatus(VerificationStatus.BAD);
                    return result;
                }
            }
            result.setStatus(VerificationStatus.NOT_COMPLETED);
        }
        return result;
    }

    public String buildRequest(TokenDescription tokenDescription, SubjectDetails subjectDetails, boolean critical) throws ProviderException, PasswordException {

        // Attributes are added only for the non-null fields of subjectDetails.
        Name subjectName = buildSubjectName(subjectDetails);

        String subjectDer = "";
        TokenSession tokenSession = subjectDetails.getTokenSession();
        BIT_STRING extensions;

        // Budowanie extensions

        BitSet usage = new BitSet(8);
        // Maps the key usage choice onto an 8-bit string: DIGITAL_SIGNATURE sets bit 0,
        // ENCIPHERMENT sets bits 2 and 3, and any other value, for example BOTH, sets bits 0, 2
        // and 3. With a new key, the bits are passed to key pair generation and the returned
        // session replaces the caller's.
        if (subjectDetails.isNewKey()) {
            if (subjectDetails.getKeyUsage() == KeyUsage.DIGITAL_SIGNATURE) usage.flip(0);
            else if (subjectDetails.getKeyUsage() == KeyUsage.ENCIPHERMENT) {
                usage.flip(2);
                usage.flip(3);
            } else {
                usage.flip(0); usage.flip(2); usage.flip(3);
            }
            extensions = new BIT_STRING(usage, 8);
            tokenSession = hardwareProvider.generateKeyPair(tokenDescription, subjectDetails.getKeyLength(), subjectName, critical, extensions);
        } else {
            // With an existing key, the caller's session is kept but its key usage is overwritten
            // with the requested one before the same bit mapping is applied.
            tokenSession.setKeyUsage(subjectDetails.getKeyUsage());
            if (tokenSession.getKeyUsage() == KeyUsage.DIGITAL_SIGNATURE) usage.flip(0);
            else if (tokenSession.getKeyUsage() == KeyUsage.ENCIPHERMENT) {
                usage.flip(2);
                usage.flip(3);
            } else {
                usage.flip(0); usage.flip(2); usage.flip(3);
            }
            extensions = new BIT_STRING(usage, 8);
        }

        SEQUENCE extFromCert = new SEQUENCE();

        try {
            ByteArrayOutputStream keyUsageDer = new ByteArrayOutputStream();
            extensions.encode(keyUsageDer);
            OCTET_STRING keyUsageValue = new OCTET_STRING(keyUsageDer.toByteArray());
            // The encoded bit string is wrapped as an extension under the identifier in
            // stringTable[3] and always marked critical; the critical argument only reaches
            // generateKeyPair.
            extFromCert.addElement(new Extension(new OBJECT_IDENTIFIER(stringTable[3]), true, keyUsageValue));
        } catch (Exception ex) {
            // the request is then built without this extension
        }

        byte[] pkcs10;
        // The request is signed inside the token with the chosen session's key and carries the
        // single extension built above.
        pkcs10 = hardwareProvider.createRequest(tokenDescription, subjectName, tokenSession, extFromCert);

        PublicProvider prov = new PublicProvider();

        String pkcs10b64 = prov.binToB64(pkcs10);

        StringBuilder sb=new StringBuilder();
        // The Base64 request is placed between stringTable[9] and stringTable[2], and the joined
        // text is the return value.
        sb.append(stringTable[9]).append(pkcs10b64).append(stringTable[2]);


        return sb.toString();
    }

    public RequestResultWrapper signRequest(TokenDescription tokenDescription, SignRequest signData, boolean critical) throws ProviderException, PasswordException {
        RequestResultWrapper reqResWrapper = new RequestResultWrapper();
        SigningProperties signProperties = new SigningProperties();
        SigningResultWrapper signingResult = new SigningResultWrapper();

        // The signature embeds the signed data, uses the XAdES-BES type and shares this adapter's
        // local store and public provider.
        signProperties.setDataAttach(true);
        signProperties.setLocalStore(localStore);
        signProperties.setSignatureType(SignatureType.XAdES_BES);
        signProperties.setPublicProvider(publicProvider);

        QualifyingCertificate qualifyCertForTest = new QualifyingCertificate(localStore);

        KeyCertInfo signerCert = signData.getCertificate().getKeyCertInfo();
        Name subjectName = signerCert.getSubjectName();
        TokenSession session = signData.getTokenSession();

        BIT_STRING extensions = null;
        SEQUENCE extFromCert = null;
        try {
            // Reads from the signer certificate the extension named by stringTable[6] and decodes
            // it as a bit string. That bit string is used only if a new key is generated, while
            // all of the certificate's extensions go into the new request. If either read throws,
            // the trace is printed and the value not yet read stays null.
            Extension alternate =
                    signerCert.getCertDecoded().getInfo().getExtension(new OBJECT_IDENTIFIER(stringTable[6]));

            if (alternate != null) {
                extensions = (BIT_STRING) ASN1Util.decode(BIT_STRING.getTemplate(), alternate.getValue()
                        .toByteArray());
            }

            extFromCert = signerCert.getCertDecoded().getInfo().getExtensions();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The session is marked for both uses before a possible new 2048-bit key pair replaces it.
        session.setKeyUsage(KeyUsage.BOTH);
        if (signData.isNewKey()) {
            session = hardwareProvider.generateKeyPair(tokenDescription, 2048, subjectName, critical, extensions);
        }

        // The request keeps the signer certificate's subject name, so a renewal keeps the old
        // subject.
        byte[] pkcs10Data = hardwareProvider.createRequest(tokenDescription, subjectName, session, extFromCert);

        System.out.println(stringTable[8]);
        InputData inputData = new InputData(pkcs10Data);

        OutputData outputData = new OutputData();

        // The signer reports progress through the listener inherited from the base adapter, which
        // setActionListener2 sets.
        XmlSigner2 xmlSigner = new XmlSigner2(tokenDescription);
        xmlSigner.setActionListener(actionListener);
        xmlSigner.setResultWrapper(signingResult);
        try {
            // Qualified and Polish personal flags are computed from the local store before
            // signing, because the certificate type read after signing depends on them.
            signerCert.setQualified(new Boolean(qualifyCertForTest.isQualifyingCertificicate(signerCert)));
            signerCert.setPolishPersonal(qualifyCertForTest.isPolishPersonalCertificicate(signerCert));

            signProperties.setKeyCertInfo(signerCert);

            xmlSigner.sign(inputData, outputData, signProperties);
            // Result codes: QUALIFIED gives 0, NONQUALIFIED_OSOBISTY gives 2, anything else gives
            // 1, and the catch blocks use 3 for failures.
            if (signProperties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.QUALIFIED) {
                signingResult.setResult(0);
            } else if (signProperties.getKeyCertInfo().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY) {
                signingResult.setResult(2);
            } else {
                signingResult.setResult(1);
            }

            signingResult.setCertPath(ASN1Utils
                        .buildCertPath(signProperties.getKeyCertInfo().getCertDecoded(), signProperties.getLocalStore(), new CertificateInfoWrapperFactory()));

            // Only codes 0 and 1 yield a signed request; code 2 is rejected with the message in
            // stringTable[1]. For example, a qualified certificate gives 0, so the XML output is
            // Base64 encoded and decoded into a String with the charset named by stringTable[5].
            if (signingResult.getResult() == 1
                    || signingResult.getResult() == 0) {
                System.out.println(stringTable[0]);
                ByteArrayInputStream is = new ByteArrayInputStream(outputData.toBytes());
                byte[] rawSigData = publicProvider.binToB64(is, 16);
                reqResWrapper.setSignedRequest(new String(rawSigData, stringTable[5]));
                reqResWrapper.setResult(true);
            } else {
                reqResWrapper.setResult(false);
                System.out.println(stringTable[10]);
                reqResWrapper.setMessage(stringTable[1]);
            }

        } catch (PasswordException pwEx) {
            // A wrong PIN or password is kept apart from other errors, and its own error code goes
            // into the signing result.
            signingResult.setResult(3);
            signingResult.setFailMessage(pwEx.getMessage(), pwEx.getCode());
            reqResWrapper.setMessage(pwEx.getMessage());
        } catch (Exception ex) {
            // Other failures use the fixed code 2999, and a fail message is set only when the
            // exception message is non-null.
            ex.printStackTrace();
            reqResWrapper.setMessage(ex.getMessage());
            if (ex.getMessage() != null) {
                signingResult.setFailMessage(ex.getMessage(), 2999);
            }
            signingResult.setResult(3);
            String errMsg = ex.getMessage();
            if (errMsg != null) {
                if (errMsg.length() > 0) {
                    signingResult.setFailMessage(ex.getMessage(), 2999);
                }
            }
        }
        return reqResWrapper;
    }

    /**
     * Delegates to the inherited setter, so signRequest passes this listener to the XML signer.
     */
    public void setActionListener2(IAdapterActionListener actionListener) {
        this.setActionListener(actionListener);
    }

    /**
     * Adds attributes in a fixed order: country, state, locality, organization, two organizational
     * units, common name, organization identifier and email, and skips null fields. Any
     * CharConversionException makes the whole method return null and not a partial name. For
     * example, only country and common name set gives a two-attribute name.
     */
    private Name buildSubjectName(SubjectDetails data) {

        Name subjectName = new Name();

        try {
            if (data.getCountry() != null)
                subjectName.addCountryName(data.getCountry());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getStateOrProvince() != null)
                subjectName.addStateOrProvinceName(data.getStateOrProvince());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getLocality() != null)
                subjectName.addLocalityName(data.getLocality());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getOrganization() != null)
                subjectName.addOrganizationName(data.getOrganization());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getOrganizationalUnit() != null)
                subjectName.addOrganizationalUnitName(data.getOrganizationalUnit());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getSecondOrganizationalUnit() != null)
                subjectName.addOrganizationalUnitName(data.getSecondOrganizationalUnit());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getCommonName() != null)
                subjectName.addCommonName(data.getCommonName());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getOrganizationIdentifier() != null)
                subjectName.addOrganizationalIdentifier(data.getOrganizationIdentifier());
        } catch (CharConversionException e) {
            return null;
        }

        try {
            if (data.getEmail() != null)
                subjectName.addEmailAddress(data.getEmail());
        } catch (CharConversionException e) {
            return null;
        }

        return subjectName;
    }

    /**
     * Filled once in the static initializer and read by index across the class for messages,
     * identifiers, a charset name and request wrapping text.
     */
    private static final String[] stringTable;

    static {
        // encrypted parts, each preceded by its length, decoded with a per-block key
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0011';
        int position = -1;
        int key = 41;
        boolean lastBlock = false;
        // Each pass reads one length-prefixed part: position is first advanced past the length
        // character, then partLength characters are taken.
        while (true) {
            position++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 73;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                // Each character is XORed with key ^ mask, where the mask cycles through seven
                // values by index mod 7. For example, in the first block index 8 gives 8 % 7 = 1,
                // mask 122, so the character is XORed with 41 ^ 122 = 83.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += partLength;
            // While characters remain, the next character is read as the following part's length
            // and the loop continues.
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block is used up, a second block is set up with its own starting
            // length, key 114 and reset position; the flag ends the loop after that block.
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            partLength = '$';
            position = -1;
            key = 114;
        }
        stringTable = decoded;
    }

}
