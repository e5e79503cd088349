package pl.com.galmelix.x509.signing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.asn1.CertificateChoice;
import pl.com.galmelix.asn1.CertificateRevocationList;
import pl.com.galmelix.asn1.CommitmentTypeIndication;
import pl.com.galmelix.asn1.OctetStringWrapper;
import pl.com.galmelix.asn1.ResponseBytes;
import pl.com.galmelix.asn1.RevocationEntry;
import pl.com.galmelix.asn1.SigningCertificateV2;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.MemoryMonitor;
import pl.com.galmelix.crypto.common.utils.SignatureWriter;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.CommitmentType;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.adapters.SignerAdapter;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.TimeStampingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.localstore.CRLRevocationInfo;
import pl.com.galmelix.localstore.OCSPRevocationInfo;
import pl.com.galmelix.localstore.RevocationInformation;
import pl.com.galmelix.localstore.RevocationType;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.util.ByteArrayUtil;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.x509.CodedException;
import pl.com.galmelix.x509.TimeStampClient;

/**
 * Klasa @{link CmsSigner} realizuje funkcjonalność podpisu CMS.
 * Klasa zawiera metody które umożliwiają podpisanie dokumentu.
 * @see org.mozilla.jss.pkcs7.ContentInfo
 * @see org.mozilla.jss.pkcs7.SignedData
 * @see org.mozilla.jss.pkcs7.SignerInfo
 * @see org.mozilla.jss.pkix.cert.Certificate
 * @see org.mozilla.jss.pkcs7.IssuerAndSerialNumber
 * @see org.mozilla.jss.pkix.primitive.AlgorithmIdentifier
 * @see org.mozilla.jss.asn1.ASN1Value
 */
public class CmsSigner extends SignerAdapter
{
    protected CertificateInfoWrapperFactory wrapperFactory;

    @Override
    public void setCertificateInfoWrapperFactory(CertificateInfoWrapperFactory f)
    {
        wrapperFactory = f;
    }

    /**
     * Buduje dane podpisane
     * @param signerInfoSet zbiór informacji o podpisie
     * @param contentInfo inforamcja o podpisywanych danych
     * @return obiekt z danymi podpisanymi
     */
    protected SignedData buildSignedData(SET signerInfoSet, ContentInfo contentInfo)
    {
        //signedData
        Certificate cert = signingProperties.getKeyCertInfo().getCertDecoded();

        SET certificateChoiceSet = new SET();
        CertificateChoice certificateChoice = new CertificateChoice(0, cert);
        certificateChoiceSet.addElement(certificateChoice);

        // parametry algorytmu ustawione na NULL
        org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgorithmIdentifier = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(signingProperties.getDigestAlgorithm().getOID(), new NULL());

        SET algorithms = new SET();
        algorithms.addElement(digestAlgorithmIdentifier);

        return new SignedData(algorithms,	// digest algorithms
                contentInfo,
                certificateChoiceSet,
                null, // crls
                signerInfoSet);
    }

    /**
     * Podpisuje zawartość
     * @param attachedData podpisywane dane
     * @return podpis danych
     * @throws java.lang.Exception gdy wystąpi błąd
     */
    protected SignerInfo signContent(byte[] attachedData, String contentType)
            throws Exception
    {
        Certificate signingCertificate = signingProperties.getKeyCertInfo().getCertDecoded();

        org.mozilla.jss.pkcs7.IssuerAndSerialNumber ias = new org.mozilla.jss.pkcs7.IssuerAndSerialNumber(signingCertificate.getInfo().getIssuer(), signingCertificate.getInfo().getSerialNumber());
        org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgorithmIdentifier = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(signingProperties.getDigestAlgorithm().getOID(), new NULL());

        SET signedAttributes = buildSignedAttributes(attachedData, signingCertificate, contentType);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        signedAttributes.encode(baos);
        byte[] authDigest = signingProperties.getPublicProvider().hashMessage(baos.toByteArray(), signingProperties.getDigestAlgorithm());
        notifyBeginAction(1);
        CryptoLogger.log(MessageManager.getMessage(messageKeys[11]));
        byte[] signedContent = signingProperties.getKeyCertInfo().getPrivateProvider().signData(authDigest, signingProperties.getDigestAlgorithm(), signingProperties.getKeyCertInfo(), passwordContainer);
        SignerInfo signerInfo = buildSignerInfo(ias, digestAlgorithmIdentifier, buildDigestAlgorithmIdentifier(signingProperties), signedAttributes, signedContent);
        CryptoLogger.log(MessageManager.getMessage(messageKeys[39]));
        notifyEndAction(1);
        return signerInfo;
    }



    /**
     * Buduje informacje o podpisie
     * @param ias informacja o wydawcy certyfikatu
     * @param digestAlgorithmIdentifier identyfikator funkcji skrotu
     * @param digestEncryptionAlgorithmIdentifier algorytm podpisu
     * @param attrs @{link SET} dodatkowych parametrow podpisu
     * @param signedContent zaszyfrowana zawartosc
     * @return struktura zawierajaca informacje o podpisie
     */
    public static SignerInfo buildSignerInfo(org.mozilla.jss.pkcs7.IssuerAndSerialNumber ias
            , org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlgorithmIdentifier, org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestEncryptionAlgorithmIdentifier, SET attrs, byte[] signedContent)
    {
        SET unsignedAttrs = new SET();

        SignerInfo signerInfo = new SignerInfo();
        signerInfo.setVersion(new INTEGER(1));
        signerInfo.setSignerIdentifier(ias);
        signerInfo.setDigestAlgorithm(digestAlgorithmIdentifier);
        signerInfo.setDigestEncryptionAlgorithm(digestEncryptionAlgorithmIdentifier);
        signerInfo.setAuthenticatedAttributes(attrs);
        signerInfo.setUnauthenticatedAttributes(unsignedAttrs);
        signerInfo.setEncryptedDigest(new OCTET_STRING(signedContent));
        return signerInfo;
    }

    /**
     * Buduje parametry podpisu
     * @return buduje atrybuty podpisu
     */
    public SET buildSignedAttributes(byte[] attachedData, Certificate signingCertificate, String contentType)
            throws Exception
    {
        CryptoLogger.log(MessageManager.getMessage(messageKeys[3]));

        SET signedAttrs = new SET();

        if (!signingProperties.isCounterSignature())
        {
            SET contentTypeValues = new SET();
            contentTypeValues.addElement(new OBJECT_IDENTIFIER(messageKeys[18]));
            signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[21]), contentTypeValues));

        }

        SET digestValues = new SET();
        digestValues.addElement(new OCTET_STRING(attachedData));
        signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[36]), digestValues));


        SET signingCertificateValues = new SET();
        SEQUENCE certDigests = new SEQUENCE();
        if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA1)
        {
            certDigests.addElement(CertDigestHelper.buildCertificateEntry(signingCertificate));
            signingCertificateValues.addElement(new OctetStringWrapper(certDigests));

            signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[31]), signingCertificateValues));
        }
        else
        {
            //SHA2
            certDigests.addElement(CertDigestHelper.buildCertificateEntryV2(signingCertificate, signingProperties.getDigestAlgorithm()));
            signingCertificateValues.addElement(new SigningCertificateV2(certDigests));
            signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[7]), signingCertificateValues));
        }

        Date signingDate = new GregorianCalendar().getTime();
        if(signingResult != null)
            signingResult.setTime(signingDate);
        if(!signingProperties.getSignatureType().isPADES())
        {
            SET signingTimeValues = new SET();
            signingTimeValues.addElement(new org.mozilla.jss.asn1.UTCTime(signingDate));
            signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[22]), signingTimeValues));

            if(contentType != null) {
                SET contentIdentifierValues = new SET();
                contentIdentifierValues.addElement(new OCTET_STRING(contentType.getBytes()));
                signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[28]), contentIdentifierValues));
            }
        }

        if (signingProperties.getContentTimeStamp() != null)
        {
            notifyBeginAction(8);

            ContentInfo contentTimestampInfo = new TimeStampClient(signingProperties.getContentTimeStamp(), passwordContainer).requestToken(attachedData, signingProperties.getDigestAlgorithm());
            SET contentTimeStampValues = new SET();

            contentTimeStampValues.addElement(contentTimestampInfo);
            signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[20]), contentTimeStampValues));
            notifyEndAction(8);
        }

        CommitmentType commitmentType = signingProperties.getCommitmentType();
        if (commitmentType != null)
        {
            OBJECT_IDENTIFIER commitmentTypeOID = signingProperties.getCommitmentType().getOID();
            if (commitmentTypeOID != null)
            {
                SET commitmentTypeIndicationValues = new SET();

                commitmentTypeIndicationValues.addElement(new CommitmentTypeIndication(commitmentTypeOID));
                signedAttrs.addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[23]), commitmentTypeIndicationValues));
            }
        }

        CryptoLogger.log(MessageManager.getMessage(messageKeys[12]));

        return signedAttrs;
    }

    /**
     * Dodaje pieczątkę czasową dla computeSignature timestamp (TS)
     * @param signerInfo struktura informacji o podpisie
     * @param cv weryfikator certyfikatów
     */
    protected void addTimeStamp(SignerInfo signerInfo, CertVerifier cv) throws PasswordException, CodedException, CertVerificationException, ProviderFailure
    {
        TimeStampingResultWrapper tswr = new TimeStampingResultWrapper();
        if(signingResult != null)
            signingResult.setTimeStampingWrapper(tswr);
        notifyBeginAction(0);
        try
        {
            TimeStampClient tsClient = new TimeStampClient(signingProperties.getTimeStampingProperties(), passwordContainer);
            byte[] signatureDigest = signingProperties.getPublicProvider().hashMessage(signerInfo.getEncryptedDigest(), signingProperties.getTimeStampingProperties().getDigestAlgorithm());

            ContentInfo timestampInfo = tsClient.requestTimeStamp(signatureDigest, signingProperties.getTimeStampingProperties().getDigestAlgorithm(), tswr, signingProperties.getLocalStore(), wrapperFactory);

            // Sprawdzenie pieczątki czasowej
            try
            {
                tsClient.getTimeStampDate(timestampInfo, signerInfo.getEncryptedDigest(), cv, signingProperties.getLocalStore());
            } catch(InvalidBERException e) {
                throw new CodedException(messageKeys[17], 1029);
            }
            notifyEndAction(0);

            SET sstsValues = new SET();
            sstsValues.addElement(timestampInfo);
            signerInfo.getUnauthenticatedAttributes().addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[37]), sstsValues));
        } catch(ProviderException e) {
            throw new CodedException(e.getMessage(), 2999);
        }
    }

    /**
     * Dodaje dane ValidationData po weryfikacji podpisu.
     * @param signerInfo informacje o podpisie, do których bedą dodane atrybuty revocationValuesAttr i certValuesAttr
     * @param cv zweryfikowane wartosci certyfikatów
     */
    private void addValidationData(SignerInfo signerInfo, CertVerifier cv)
    {

        /*
         RevocationValues ::= SEQUENCE {
         crlVals		[0] SEQUENCE OF CertificateList OPTIONAL,
         ocspVals	[1] SEQUENCE OF BasicOCSPResponse OPTIONAL,
         otherRevVals	[2] OtherRevVals OPTIONAL
        }

        CertificateValues ::= SEQUENCE OF Certificate
         */

        //
        // ValidationData
        //
        
        //certyfikaty
        ArrayList<Certificate> certificates = cv.getCertificateValues();
        SEQUENCE certificateList = new SEQUENCE();
        for(int i=0; i<certificates.size(); i++) {			
            certificateList.addElement(CertDigestHelper.buildCertificateEntry(certificates.get(i)));
        }
        pl.com.galmelix.asn1.validation.CertificateValues certificateValues = new pl.com.galmelix.asn1.validation.CertificateValues(certificateList);

        SET certValuesAttr = new SET();
        certValuesAttr.addElement(certificateValues);
        signerInfo.getUnauthenticatedAttributes().addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[14]), certValuesAttr));
        
        //listy
        SEQUENCE revocationValueList = new SEQUENCE();
        ArrayList<RevocationInformation> revocationValues = cv.getRevocationInfos();
        for(int i=0; i<revocationValues.size(); i++) {
            RevocationInformation ri = revocationValues.get(i);
            // tylko CRL
            if(ri.getRevocationType() == RevocationType.CRL)
            {
                pl.com.galmelix.asn1.validation.CrlValue crlValue = CertDigestHelper.buildCrlValue(((CRLRevocationInfo)ri).getCrlUsedToVerify());
                SEQUENCE crlValueList = new SEQUENCE();
                crlValueList.addElement(crlValue);
                pl.com.galmelix.asn1.validation.CrlList crlList = new pl.com.galmelix.asn1.validation.CrlList(crlValueList);
                pl.com.galmelix.asn1.validation.RevocationValues revocationValue = new pl.com.galmelix.asn1.validation.RevocationValues(crlList, null, null);
                revocationValueList.addElement(revocationValue);
            }
        }

        SET revocationValuesAttr = new SET();
        revocationValuesAttr.addElement(revocationValueList);
        signerInfo.getUnauthenticatedAttributes().addElement(new org.mozilla.jss.pkcs7.Attribute(new OBJECT_IDENTIFIER(messageKeys[15]), revocationValuesAttr));
    }

    /**
     * Dodaje certyfikaty i listy certinfikatów odrzuconych.
     * @param pkcs7 dane podpisane, do których bedą dodane certyfikaty i listy
     * @param signerInfo informacje o podpisie
     * @param cv zweryfikowane wartosci certyfikatów
     */
    private void addCertificatesAndCrls(SignedData pkcs7, SignerInfo signerInfo, CertVerifier cv) throws CodedException
    {
        ArrayList<Certificate> certificates = cv.getCertificateValues();
        try {

            SET certChoiceSet = pkcs7.getCertificates();
            if(certChoiceSet == null) certChoiceSet = new SET();

            for(int i=0; i<certificates.size(); i++)
            {
                Certificate c = certificates.get(i);
                boolean found = false;
                for(int j=0; j<certChoiceSet.size(); j++)
                {
                    // sprawdzenie czy tego certyfikatu jeszcze nie umieszczono

                    CertificateChoice cc = (CertificateChoice)certChoiceSet.elementAt(j);
                    if(cc.getType() == 0)
                    {
                        Certificate cert = cc.getCertificate();
                        if(ByteArrayUtil.equals(c.getSignature(), cert.getSignature())) found = true;
                    }
                }
                if(!found) certChoiceSet.addElement(new CertificateChoice(0, c));
            }

            SET crls = pkcs7.getCrls();
            if(crls == null) {
                crls = new SET();
                pkcs7.setCrls(crls);
            }

            ArrayList<RevocationInformation> revocationInfos = cv.getRevocationInfos();
            for(int i=0; i<revocationInfos.size(); i++) {
                RevocationInformation ri = revocationInfos.get(i);
                RevocationEntry re = null;

                if(ri.getRevocationType() == RevocationType.CRL)
                {
                    CertificateRevocationList crl = ((CRLRevocationInfo)ri).getCrlUsedToVerify();
                    re = new RevocationEntry(crl);
                } else if(ri.getRevocationType() == RevocationType.OCSP) {
                    OCSPRevocationInfo ori = (OCSPRevocationInfo)ri;
                    ResponseBytes responseBytes = new ResponseBytes(new OBJECT_IDENTIFIER(messageKeys[4]), new org.mozilla.jss.asn1.ANY(ori.getOcspResponse().getEncoded()));
                    re = new RevocationEntry(responseBytes);
                }

                //
                // CRL-e nie są sprawdzane pod kątem duplikatów,
                // jesli doda sie 2 razy, bedzie tam 2 razy
                //

                crls.addElement(re);
            }
        } catch(Exception e) {
            throw new CodedException(e.getMessage(), 2999);
        }
    }

    /**
     * Metoda znajduje informacje o podpisie dla danego odcisku certyfikatu. Metoda uzywana dla countersigningu.
     * @param pkcs7 dane podpisane
     * @param signerCertThumb odcisk certyfikatu szukanego podpisu
     * @return informacje o podpisie
     */
    protected SignerInfo findSignerInfo(SignedData pkcs7, String signerCertThumb)
    {
        SET signerInfoSet = pkcs7.getSignerInfos();


        for(int i=0; i<signerInfoSet.size(); i++)
        {
            SignerInfo signerInfo = (SignerInfo)signerInfoSet.elementAt(i);

            SignerInfo csr = findMatchingSignerInfo(signerInfo, signerCertThumb);
            if(csr != null) return csr;
        }
        return null;
    }

    /**
     * Inspects signer info and all of its counter signer infos.
     * Method used for finding counter signature
     */
    protected SignerInfo findMatchingSignerInfo(SignerInfo signerInfo, String signerCertThumb) {

        String thumb = CertDigestHelper.getThumbprint(signerInfo);
        if(thumb.equals(signerCertThumb)) return signerInfo;

        SET unsignedAttrs = signerInfo.getUnauthenticatedAttributes();
        if(unsignedAttrs == null) return null;

        unsignedAttrs = signerInfo.getUnauthenticatedAttributes();
        for(int i=0; i<unsignedAttrs.size(); i++)
        {
            org.mozilla.jss.pkcs7.Attribute attr = (org.mozilla.jss.pkcs7.Attribute)unsignedAttrs.elementAt(i);
            if(attr.getType().equals(new OBJECT_IDENTIFIER(messageKeys[38])))
            {
                SET counterSignerInfoSet = attr.getValues();
                for(int j=0; j<counterSignerInfoSet.size(); j++)
                {
                    SignerInfo counterSignerInfo = (SignerInfo)counterSignerInfoSet.elementAt(j);
                    // kontrasygnaty sa porownywane z odciskiem szukanego podpisu
                    SignerInfo csr = findMatchingSignerInfo(counterSignerInfo, signerCertThumb);

                    if(csr != null) return csr;
                }
            }
        }

        return null;
    }

    /**
     * Podpisuje plik
     * @param inputFileURI ścieżka do pliku wejściowego
     * @param outputFileURI ścieżka do pliku wyjściowego
     * @throws PasswordException klasa wyjątku @{link PasswordException} zgłaszana gdy wystąpi błąd hasła
     * @throws Exception klasa wyjątku @{link java.lang.Exception} zgłaszana gdy wystąpi błąd podpisu
     */
    public void signFile(URI inputFileURI, URI outputFileURI)
            throws PasswordException, Exception
    {
        InputData inData = new InputData(inputFileURI);
        OutputData outData = new OutputData(outputFileURI);
        signInputData(inData, CommonUtils.getFileNameFromURI(inputFileURI), outData);
    }

    public void signInputData(InputData idp, String inputFileName, OutputData od)
            throws PasswordException, Exception {

        MemoryMonitor.setEnabled(false);

        byte[] attachedData = null;
        ContentInfo contentInfo;
        byte[] authDigest;
        URI bigDataURI = null;

        CryptoLogger.log(MessageManager.getMessage(messageKeys[34]));

        if(signingProperties.isDataAttach() && !signingProperties.isAsic()) {
            //
            // datahash
            //
            if(idp.isBigFile())
            {
                bigDataURI = idp.getInputURI();
            } else {
                attachedData = DataReader.readBytes(idp);
            }
            if(bigDataURI != null)
            {
                authDigest = signingProperties.getPublicProvider().hashMessage(new FileInputStream(new File(bigDataURI)), signingProperties.getDigestAlgorithm());
                contentInfo = new ContentInfo(new File(bigDataURI));
            } else {
                authDigest = signingProperties.getPublicProvider().hashMessage(attachedData, signingProperties.getDigestAlgorithm());
                contentInfo = new ContentInfo(attachedData);
            }
        } else {
            //
            // detachhash
            //
            contentInfo = new ContentInfo(new OBJECT_IDENTIFIER(messageKeys[10]), null);
            authDigest = DataReader.hashData(idp, signingProperties.getDigestAlgorithm(), null);
        }

        CryptoLogger.log(MessageManager.getMessage(messageKeys[5]));

        SignerInfo signerInfo = signContent(authDigest, inputFileName);
        SET signerInfoSet = new SET();
        signerInfoSet.addElement(signerInfo);

        SignedData signedData = buildSignedData(signerInfoSet, contentInfo);
        signerInfo.setSignedData(signedData);
        verifySignature(signedData, signerInfo);


        MemoryMonitor.printMemoryStats();
        contentInfo = new ContentInfo(signedData);

        MemoryMonitor.printMemoryStats();

        notifyBeginAction(2);

        if(od.isURI()) {
            CryptoLogger.log(MessageManager.getMessage(messageKeys[35]));
            MemoryMonitor.printMemoryStats();

            if(signingProperties.isAsic()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                contentInfo.encode(baos);
                SignatureWriter.writeAsic(baos.toByteArray(), SignatureType.PKCS7, idp.getInputURI(), od.getURI());
            } else {
                OutputStream os = od.toStream();
                contentInfo.encode(os);
                os.close();
            }


            if(od.isServerStorage())
                DataWriter.writeData(od.getURI(), od.toBytes());

            MemoryMonitor.printMemoryStats();
            CryptoLogger.log(MessageFormat.format(MessageManager.getMessage(messageKeys[27]), CommonUtils.uriToDisplay(od.getURI())));
        } else {
            contentInfo.encode(od.toStream());
        }

        MemoryMonitor.printMemoryStats();

        notifyEndAction(2);

        if(signingResult != null){
            signingResult.setAttributes(ASN1Utils.toAttributeList(signerInfo.getAuthenticatedAttributes(), signerInfo));
        }
    }

    public void sign(URI inputFileURI, URI outputFileURI, SigningProperties signingProperties)
            throws PasswordException, Exception
    {
        this.signingProperties = signingProperties;
        CryptoLogger.log(MessageManager.getMessage(messageKeys[33]));
        signFile(inputFileURI, outputFileURI);
        CryptoLogger.log(MessageManager.getMessage(messageKeys[30]));
    }

    public void sign(InputData idp, OutputData od, SigningProperties signingProperties)
            throws PasswordException, Exception
    {
        this.signingProperties = signingProperties;
        CryptoLogger.log(MessageManager.getMessage(messageKeys[29]));
        String fileName = idp.getFileName();

        if(fileName == null) fileName = messageKeys[0];
        signInputData(idp, fileName, od);

        CryptoLogger.log(MessageManager.getMessage(messageKeys[24]));
    }

    /**
     * Tworzy identyfikator algorytmu podpisu.
     * @param signingProperties Wlasciwosci podpisu
     * @return identyfikator algorytmu podpisu lub null
     */
    org.mozilla.jss.pkix.primitive.AlgorithmIdentifier buildDigestAlgorithmIdentifier(SigningProperties signingProperties)
    {
        String findDigestAlgorithmOID = null;
        String pubKeyAlgorithmOID = signingProperties.getKeyCertInfo().getCertDecoded().getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier().getOID().toDottedString();
        if(pubKeyAlgorithmOID.equalsIgnoreCase(messageKeys[1]))
        {
            if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA1)
            {
                findDigestAlgorithmOID = messageKeys[13];
            } else if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA256) {
                findDigestAlgorithmOID = messageKeys[19];
            } else if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA384) {
                findDigestAlgorithmOID = messageKeys[16];
            } else if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA512) {
                findDigestAlgorithmOID = messageKeys[9];
            }

            if(findDigestAlgorithmOID!=null) {
                OBJECT_IDENTIFIER id = new OBJECT_IDENTIFIER(findDigestAlgorithmOID);
                org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlg = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(id, new NULL());
                return digestAlg;
            } else
                return null;
        } else
        {
            if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA1)
            {
                findDigestAlgorithmOID = messageKeys[8];
            } else if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA256) {
                findDigestAlgorithmOID = messageKeys[26];
            } else if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA384) {
                findDigestAlgorithmOID = messageKeys[6];
            } else if(signingProperties.getDigestAlgorithm() == SupportedDigestAlgorithm.SHA512) {
                findDigestAlgorithmOID = messageKeys[2];
            }

            if(findDigestAlgorithmOID!=null) {
                OBJECT_IDENTIFIER id = new OBJECT_IDENTIFIER(findDigestAlgorithmOID);
                org.mozilla.jss.pkix.primitive.AlgorithmIdentifier digestAlg = new org.mozilla.jss.pkix.primitive.AlgorithmIdentifier(id, new NULL());
                return digestAlg;
            } else
                return null;
        }
    }

    /**
     * Weryfikuje podpis i dodaje atrybuty zależne od typu podpisu.
     * @param pkcs7 dane podpisane
     * @param signerInfo lista informacji o podpisach
     * @throws CertVerificationException jesli nie udala sie weryfikacja certyfikatu
     * @throws CodedException jesli nie udalo sie dodac pieczatki czasowej
     * @throws PasswordException jesli wprowadzono bledne haslo
     * @throws InvalidBERException jesli dane ASN.1 sa niepoprawne
     * @throws ProviderFailure jesli wystapi blad w krypto providerze
     */
    public void verifySignature(SignedData pkcs7, SignerInfo signerInfo)
            throws CertVerificationException, CodedException, PasswordException, InvalidBERException, ProviderFailure
    {
        CryptoLogger.log(MessageManager.getMessage(messageKeys[32]));

        SignatureType st = signingProperties.getSignatureType();

        if(st.isParentThan(SignatureType.PKCS7))
        {
            VerifyingProperties vp = new VerifyingProperties();
            vp.setLocalStore(signingProperties.getLocalStore());
            vp.setVerifyingDate((new GregorianCalendar()).getTime());

            CertVerifier cv = new CertVerifier(vp, signingProperties.getPublicProvider(), vp.getVerifyingDate(), null);
            addTimeStamp(signerInfo, cv);

            if(st.isParentThan(SignatureType.PKCS7_T))
            {
                if(!st.isPADES())
                {
                    cv.verifyCertificate(signingProperties.getKeyCertInfo().getCertDecoded(), true, CertVerifier.PURPOSE_SIGNING, null);

                    if(st == SignatureType.PKCS7_C) addValidationData(signerInfo, cv);

                    if(st.isParentThan(SignatureType.PKCS7_C)) addCertificatesAndCrls(pkcs7, signerInfo, cv);
                }

            }

        }

        CryptoLogger.log(MessageManager.getMessage(messageKeys[25]));
    }

    private static String password;

    public static void setPassword(String mPassword) {
        password=mPassword;
    }

    public static String getPassword() {
        return password;
    }

    private static final String[] messageKeys;

    // odkodowanie tablicy napisow
    static {
        String[] keys = new String[40];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        setPassword("");
        char chunkLength = '\u000b';
        int pos = -1;
        outer:
        while (true) {
            int key = 77;
            pos++;
            if (data.isEmpty()) {
                messageKeys = keys;
                break;
            }
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (index < chars.length) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 102;
                            break;
                        case 1:
                            mask = 110;
                            break;
                        case 2:
                            mask = 104;
                            break;
                        case 3:
                            mask = 22;
                            break;
                        case 4:
                            mask = 91;
                            break;
                        case 5:
                            mask = 4;
                            break;
                        default:
                            mask = 62;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
                String decoded = new String(chars).intern();
                switch (mode) {
                    case 0:
                        keys[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        messageKeys = keys;
                        break outer;
                    default:
                        keys[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0014';
                        pos = -1;
                        break;
                }
                key = 106;
                pos++;
                if (data.isEmpty()) {
                    break;
                }
                chunk = data.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }
}
