/*
 * Builds RFC 3161 time-stamp requests, sends them to a time-stamping service, checks the
 * responses, and reads or verifies time-stamp tokens. buildRequest is the shared first step. It
 * wraps a digest the caller already computed, attaches a fresh nonce kept in the instance field,
 * and can wrap the request in a PKCS#7 SignedData signed with the configured key. The request
 * methods send the bytes through DataReader, decode a TimeStampResponse, and turn a failing status
 * into a CodedException through describeStatus. They then call checkResponse, which needs the
 * nonce from the same instance's latest buildRequest. The verify methods decode a response or a
 * bare token and pass it to verifyTimeStampToken, while the static parse helpers read token
 * contents without verifying them.
 */
package pl.com.galmelix.x509;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.BIT_STRING;
import org.mozilla.jss.asn1.BOOLEAN;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.UTF8String;
import org.mozilla.jss.pkcs7.Attribute;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.IssuerAndSerialNumber;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.asn1.CertificateChoice;
import pl.com.galmelix.asn1.MessageImprint;
import pl.com.galmelix.asn1.RevocationEntry;
import pl.com.galmelix.asn1.StatusInfo;
import pl.com.galmelix.asn1.TimeStampRequest;
import pl.com.galmelix.asn1.TimeStampResponse;
import pl.com.galmelix.asn1.TstInfo;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.TimeStampInfo;
import pl.com.galmelix.crypto.library.wrappers.TimeStampingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.xml.dom.ValueNode;
import pl.com.galmelix.xml.XmlHelper;

public class TimeStampClient {

    /**
     * Supplies the provider, digest algorithm, policy, authorisation flag and signing key.
     * buildRequest dereferences it, so it must be set before any request method runs.
     */
    private TimeStampingProperties properties;
    /**
     * Handed to the private provider when the request is signed in authorisation mode.
     */
    private PasswordContainer passwordContainer = null;
    /**
     * Nonce of the most recent buildRequest on this instance, compared by checkResponse. It is
     * null until a request is built and is replaced by each new one, so a response to an earlier
     * request fails the check once a newer request exists.
     */
    private INTEGER nonce = null;

    /**
     * Leaves properties null, so setProperties must come before any request method. main uses this
     * constructor only to call describeStatus, which reads neither field.
     */
    public TimeStampClient(PasswordContainer passwordContainer) {
        this.passwordContainer = passwordContainer;
    }

    public TimeStampClient(TimeStampingProperties properties, PasswordContainer passwordContainer) {
        this.properties = properties;
        this.passwordContainer = passwordContainer;
    }

    public TimeStampingProperties getProperties() {
        return properties;
    }

    public void setProperties(TimeStampingProperties properties) {
        this.properties = properties;
    }

    /**
     * Hashes the raw data with the configured provider and algorithm, then hands the digest and
     * that same algorithm to buildRequest, so the imprint and the nonce share one algorithm.
     */
    public byte[] createRequest(byte[] data) throws PasswordException, Exception {
        return buildRequest(properties.getPublicProvider().hashMessage(data, properties.getDigestAlgorithm()), properties.getDigestAlgorithm());
    }

    /**
     * dataDigest must already be a digest under digestAlgorithm, which is written into the
     * imprint. The nonce, the request digest and the signature use the algorithm from properties,
     * which can differ from the argument.
     */
    public byte[] buildRequest(byte[] dataDigest, SupportedDigestAlgorithm digestAlgorithm) throws PasswordException, ProviderException, ProviderFailure {
        // digest of the data together with its algorithm
        MessageImprint request = new MessageImprint(new AlgorithmIdentifier(digestAlgorithm.getOid()), new OCTET_STRING(dataDigest));
        // prepare request structure
        TimeStampRequest tspReq = new TimeStampRequest(request);
        // set the requested policy if any
        if (properties.getPolicy() != null) {
            // An empty policy string is treated like null, and the request then carries no policy
            // field.
            if (properties.getPolicy().length() > 0) tspReq.setPolicy(new OBJECT_IDENTIFIER(properties.getPolicy()));
        }
        // create nonce
        byte[] nonce = properties.getPublicProvider().hashMessage(XmlHelper.generateId().getBytes(), properties.getDigestAlgorithm());
        // The nonce is a digest of a freshly generated id, read by INTEGER as a two's-complement
        // big-endian number. A set top bit would make it negative, so such a first byte is
        // replaced. For example, a first byte of 0xA3 (-93) becomes 0x10 and the value stays
        // positive.
        if (nonce[0] < 0) nonce[0] = 0x10;
        // Kept in the field so checkResponse can compare it with the nonce echoed in the token.
        this.nonce = new INTEGER(nonce);
        tspReq.setNonce(this.nonce);
        // Asks the service to include its certificate in the token. verifyTimeStampToken and
        // parseTimeStampInfo look up the signer certificate among the token's certificates.
        tspReq.setCertReq(new BOOLEAN(true));

        // encode request
        byte[] request_der = ASN1Util.encode(tspReq);

        // Authorisation mode makes the DER request the content of a SignedData with one signer,
        // the configured certificate, so the service can tell who is asking.
        if (properties.isAuthorisation()) {
            // Carries the plain request bytes as content. It is replaced by the SignedData wrapper
            // once the signer info is built.
            ContentInfo ci = new ContentInfo(request_der);
            SET certSet = new SET();
            certSet.addElement(properties.getKeyCertInfo().getCertDecoded());
            // Digest identifier with explicit NULL parameters. It is used both in the
            // digestAlgorithms set and in the signer info.
            AlgorithmIdentifier digestAlgorithmName = new AlgorithmIdentifier(properties.getDigestAlgorithm().getOid(), new NULL());
            SET digestAlgorithDigest = new SET();
            digestAlgorithDigest.addElement(digestAlgorithmName);

            // Value of the message-digest attribute: the digest of the encoded request, which is
            // the content being signed.
            byte[] digestData = properties.getPublicProvider().hashMessage(request_der, properties.getDigestAlgorithm());

            // The signature covers these attributes, not the request itself. The request is bound
            // to the signature through the digest attribute.
            SET authenticatedAttributes = new SET();

            SET purposeData = new SET();
            // One attribute holds a single OID value taken from the message table.
            purposeData.addElement(new OBJECT_IDENTIFIER(messages[32]));

            authenticatedAttributes.addElement(new Attribute(new OBJECT_IDENTIFIER(messages[15]), purposeData));

            SET messageDigest = new SET();
            messageDigest.addElement(new OCTET_STRING(digestData));
            authenticatedAttributes.addElement(new Attribute(new OBJECT_IDENTIFIER(messages[46]), messageDigest));

            ByteArrayOutputStream toSignBaos = new ByteArrayOutputStream();

            try {
                // CMS signs signed attributes in their SET-tagged DER form. That form is what is
                // hashed next, while the signer info stores the same set under the implicit [0]
                // tag.
                authenticatedAttributes.encode(toSignBaos);
            }
            catch (IOException io) {
                io.printStackTrace();
            }

            // The provider's signData receives this digest of the attribute encoding, together
            // with the algorithm, key info and password.
            byte[] toSignDigest = properties.getPublicProvider().hashMessage(toSignBaos.toByteArray(), properties.getDigestAlgorithm());

            byte[] signature = properties.getKeyCertInfo().getPrivateProvider().signData(toSignDigest,
                    properties.getDigestAlgorithm(),
                    properties.getKeyCertInfo(), passwordContainer);

            Certificate signerCert = properties.getKeyCertInfo().getCertDecoded();

            // The signer info is assembled by hand in CMS field order: version 1, issuer and
            // serial of the signing certificate, digest algorithm, [0] attributes, signature
            // algorithm and signature. Version 1 matches identification by IssuerAndSerialNumber.
            SEQUENCE si = new SEQUENCE();
            si.addElement(new INTEGER(1L));
            si.addElement(new IssuerAndSerialNumber(signerCert.getInfo().getIssuer(), signerCert.getInfo().getSerialNumber()));
            si.addElement(digestAlgorithmName);
            si.addElement(new Tag(0L), authenticatedAttributes);
            // The signature algorithm OID comes from the message table and carries NULL
            // parameters.
            si.addElement(new AlgorithmIdentifier(new OBJECT_IDENTIFIER(messages[2]), new NULL()));
            si.addElement(new OCTET_STRING(signature));

            SET signedData_signerInfos = new SET();
            signedData_signerInfos.addElement(si);

            // One certificate, no CRLs and a single signer info.
            SignedData sd = new SignedData(digestAlgorithDigest, ci, certSet, null, signedData_signerInfos);
            // The outer ContentInfo now holds the SignedData, and its encoding replaces
            // request_der.
            ci = new ContentInfo(sd);

            ByteArrayOutputStream baos_signed = new ByteArrayOutputStream();
            try {
                ci.encode(baos_signed);
            }
            catch (IOException io) {
                io.printStackTrace();
            }

            request_der = baos_signed.toByteArray();
        }
        // The result is either the plain DER TimeStampReq or the encoded signed wrapper.
        return request_der;
    }

    /**
     * Statuses 0 and 1 (granted and granted with modifications) yield an empty string, and callers
     * treat any non-empty result as a failure. A higher status with no matching failInfo bit and
     * an empty statusString also yields an empty string.
     */
    public String describeStatus(StatusInfo status) {
        String result = "";
        if (status.getStatus().intValue() > 1) {
            BIT_STRING statusDescription = status.getFailInfo();
            if (statusDescription != null) {
                statusDescription = status.getFailInfo();

                // Only the lowest set bit picks a text. For example, with bits 2 and 5 set,
                // nextSetBit(0) returns 2 and only that case runs. With no bits set it returns -1,
                // which matches no case.
                BitSet bs = statusDescription.toBitSet();
                int bit = bs.nextSetBit(0);
                switch (bit) {
                    case 0:
                        result += MessageManager.getMessage(messages[23]);
                        break;
                    case 2:
                        result += MessageManager.getMessage(messages[38]);
                        break;
                    case 5:
                        result += MessageManager.getMessage(messages[48]);
                        break;
                    case 14:
                        result += MessageManager.getMessage(messages[12]);
                        break;
                    case 15:
                        result += MessageManager.getMessage(messages[8]);
                        break;
                    case 16:
                        result += MessageManager.getMessage(messages[41]);
                        break;
                    case 17:
                        result += MessageManager.getMessage(messages[5]);
                        break;
                    case 25:
                        result += MessageManager.getMessage(messages[18]);
                        break;
                }
            }
            // Joins the statusString entries with newlines. Empty entries add no text but still
            // get a separator, so ["a", "", "b"] becomes "a\n\nb".
            String sVal = "";
            for (int i = 0; i < status.getStatusString().size(); i++) {
                int jsi = ((UTF8String) status.getStatusString().elementAt(i)).toString().length();
                if (jsi > 0) {
                    sVal += ((UTF8String) status.getStatusString().elementAt(i)).toString();
                }
                if (i + 1 < status.getStatusString().size()) {
                    sVal += "\n";
                }
            }
            // The joined text is the single argument passed to MessageFormat on the looked-up
            // pattern.
            if (sVal.length() > 0)
                result += "" + MessageFormat.format(MessageManager.getMessage(messages[3]), new Object[]{(sVal)}) + "";
        }
        return result;
    }

    /**
     * Runs the full round trip: build, send, decode, status check, then checkResponse, and returns
     * the token. Every failure becomes a CodedException. Provider errors keep their own codes,
     * send errors use 1025, an undecodable response uses 1024, a failing status 1026, a digest or
     * nonce mismatch 1028 and an unreadable TSTInfo 1030.
     */
    public ContentInfo requestToken(byte[] dataDigest, SupportedDigestAlgorithm digestAlgorithm) throws CodedException {
        byte[] req = null;
        byte[] response = null;
        CryptoLogger.log(MessageManager.getMessage(messages[47]));
        try {
            req = buildRequest(dataDigest, digestAlgorithm);
        } catch (PasswordException pe) {
            throw new CodedException(pe.getMessage(), pe.getCode());
        } catch (ProviderFailure merr) {
            throw new CodedException(merr.getMessage(), merr.getCode());
        } catch (ProviderException merr) {
            throw new CodedException(merr.getMessage(), merr.getCode());
        }

        try {
            // Any exception from sending, whatever its kind, is reported as 1025.
            response = DataReader.sendRequest(properties, req);
        } catch (Exception e) {
            throw new CodedException(MessageManager.getMessage(messages[26]) + " " + e.getMessage(),
                    1025);
        }
        TimeStampResponse response_decoded = null;
        try {
            response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), response);
        } catch (Exception e) {
            // Before the decode failure is thrown, both request and response are logged in Base64
            // for diagnosis.
            logRequestAndResponse(req, response);
            throw new CodedException(MessageManager.getMessage(messages[0]),
                    1024);
        }

        String status = describeStatus(response_decoded.getStatus());
        // describeStatus is called again to build the message and gives the same text as the first
        // call.
        if (status.length() > 0)
            throw new CodedException(MessageManager.getMessage(messages[27]) + " " + describeStatus(response_decoded.getStatus()),
                    1026);
        // Runs only after the status passed. It ties the token to this request through the digest
        // and the stored nonce.
        checkResponse(response_decoded, dataDigest);
        CryptoLogger.log(MessageManager.getMessage(messages[45]));
        return response_decoded.getTimeStampToken();
    }

    /**
     * Same round trip as requestToken, but provider exceptions propagate unchanged and a malformed
     * URL maps to 1027. When a wrapper is given, it is filled from the first signer: generation
     * time, result 0, certificate path, attributes and signing certificate. Any failure while
     * filling it becomes code 2999.
     */
    public ContentInfo requestTimeStamp(byte[] dataDigest, SupportedDigestAlgorithm digestAlgorithm, TimeStampingResultWrapper wrapper, LocalStore ls, CertificateInfoWrapperFactory wf) throws PasswordException, ProviderException, CodedException, ProviderFailure {
        byte[] req = null;
        byte[] response = null;
        CryptoLogger.log(MessageManager.getMessage(messages[47]));
        req = buildRequest(dataDigest, digestAlgorithm);
        try {
            response = DataReader.sendRequest(properties, req);
        } catch (TransportException e) {
            throw new CodedException(MessageManager.getMessage(messages[26]) + " " + e.getMessage(), 1025);
        } catch (MalformedURLException mue) {
            throw new CodedException(MessageManager.getMessage(messages[42]) + " " + mue.getMessage(), 1027);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TimeStampResponse response_decoded = null;
        try {
            response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), response);
        } catch (Exception e) {
            logRequestAndResponse(req, response);
            throw new CodedException(MessageManager.getMessage(messages[0]),
                    1024);
        }

        String status = describeStatus(response_decoded.getStatus());
        if (status.length() > 0)
            throw new CodedException(MessageManager.getMessage(messages[27]) + " " + describeStatus(response_decoded.getStatus()), 1026);
        checkResponse(response_decoded, dataDigest);

        try {
            if (wrapper != null) {
                SignedData sd = response_decoded.getSignedData();
                // genTime is read from the TSTInfo inside the response's SignedData.
                wrapper.setTime(TimeStampResponse.readTstInfo(sd).getGenTime().toDate());
                wrapper.setResult(0);
                SignerInfo cert = (SignerInfo) sd.getSignerInfos().elementAt(0);
                // The path is built from the signer's certificate with the help of the local store
                // and the wrapper factory.
                wrapper.setCertPath(ASN1Utils.getCertPath(ASN1Utils.getSigningCertificate(cert), ls, wf));
                wrapper.setAttributes(ASN1Utils.getAttributes(cert.getAuthenticatedAttributes(), cert));
                wrapper.setSigningCertificate(ASN1Utils.getSigningCertificate(cert));
            }
        } catch (Exception nse) {
            nse.printStackTrace();
            throw new CodedException(nse.getMessage(), 2999);
        }

        CryptoLogger.log(MessageManager.getMessage(messages[45]));
        return response_decoded.getTimeStampToken();
    }

    /**
     * Performs the same checks as requestTimeStamp but returns the undecoded response bytes rather
     * than the token, with its own log and error texts. Transport and malformed-URL failures map
     * to 1025 and 1027.
     */
    public byte[] requestRawResponse(byte[] dataDigest, SupportedDigestAlgorithm digestAlgorithm, LocalStore ls) throws PasswordException, ProviderException, CodedException, ProviderFailure {
        byte[] req = null;
        byte[] response = null;
        CryptoLogger.log(MessageManager.getMessage(messages[33]));
        req = buildRequest(dataDigest, digestAlgorithm);
        try {
            response = DataReader.sendRequest(properties, req);
        } catch (TransportException e) {
            throw new CodedException(MessageManager.getMessage(messages[9]) + " " + e.getMessage(),
                    1025);
        } catch (MalformedURLException mue) {
            throw new CodedException(MessageManager.getMessage(messages[10]) + " " + mue.getMessage(),
                    1027);
        }
        TimeStampResponse response_decoded = null;
        try {
            response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), response);
        } catch (Exception e) {
            logRequestAndResponse(req, response);
            throw new CodedException(MessageManager.getMessage(messages[14]),
                    1024);
        }

        String status = describeStatus(response_decoded.getStatus());
        if (status.length() > 0)
            throw new CodedException(MessageManager.getMessage(messages[27]) + " " + describeStatus(response_decoded.getStatus()),
                    1026);
        checkResponse(response_decoded, dataDigest);
        CryptoLogger.log(MessageManager.getMessage(messages[31]));
        return response;
    }

    /**
     * Also writes the token's genTime, formatted as UTC, into the given node. This happens during
     * decoding, before the status and checkResponse checks, so the node can be set even when those
     * checks then throw. Send failures here use code 1026 rather than 1025.
     */
    public ContentInfo requestWithValue(byte[] dataDigest, SupportedDigestAlgorithm digestAlgorithm, ValueNode value) throws CodedException, ProviderFailure {
        byte[] req = null;
        byte[] response = null;
        CryptoLogger.log(MessageManager.getMessage(messages[47]));
        try {
            req = buildRequest(dataDigest, digestAlgorithm);
        } catch (PasswordException pe) {
            throw new CodedException(pe.getMessage(), pe.getCode());
        } catch (ProviderException merr) {
            throw new CodedException(merr.getMessage(), merr.getCode());
        }
        try {
            response = DataReader.sendRequest(properties, req);
        } catch (Exception e) {
            throw new CodedException(MessageManager.getMessage(messages[27]) + " " + e.getMessage(),
                    1026);
        }
        TimeStampResponse response_decoded = null;
        try {
            response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), response);
            // The token's content is a SignedData whose encapsulated content is an OCTET STRING
            // holding DER TSTInfo. The same unwrapping recurs in the verify and parse methods and
            // in main.
            SignedData sd = (SignedData) response_decoded.getTimeStampToken()
                    .getInterpretedContent();
            byte[] tres = ((OCTET_STRING) sd.getContentInfo().getInterpretedContent())
                    .toByteArray();
            TstInfo tres2 = (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), tres);
            value.setValue(DateUtils.formatDateUtc(tres2.getGenTime().toDate()));
        } catch (Exception e) {
            logRequestAndResponse(req, response);
            throw new CodedException(MessageManager.getMessage(messages[0]),
                    1024);
        }

        String status = describeStatus(response_decoded.getStatus());
        if (status.length() > 0)
            throw new CodedException(MessageManager.getMessage(messages[27]) + " " + describeStatus(response_decoded.getStatus()),
                    1026);
        checkResponse(response_decoded, dataDigest);
        CryptoLogger.log(MessageManager.getMessage(messages[45]));
        return response_decoded.getTimeStampToken();
    }

    // the token must be the answer to this request: the digest asked for and the request's nonce
    private void checkResponse(TimeStampResponse response, byte[] dataDigest) throws CodedException {
        // An unreadable TSTInfo gives 1030. Either a different imprint digest or a different nonce
        // gives 1028, and the nonce is compared through INTEGER equality.
        TstInfo tstInfo;
        try {
            tstInfo = response.getTstInfo();
        } catch (Exception e) {
            throw new CodedException(MessageManager.getMessage(messages[34]), 1030);
        }
        if (!CommonUtils.compareBuffers(tstInfo.getMessageImprint().getHashedMessage().toByteArray(), dataDigest)
                || !nonce.equals(tstInfo.getNonce()))
            throw new CodedException(MessageManager.getMessage(messages[13]), 1028);
    }

    /**
     * Checks in order. It decodes the TSTInfo and compares the imprint with the caller's data,
     * then checks the signed message-digest attribute against a hash of the TSTInfo bytes. It adds
     * the token's other certificates and CRLs to ls, verifies the signature over the attributes,
     * and validates the TSA certificate at genTime. It returns the decoded TSTInfo.
     */
    private TstInfo verifyTimeStampToken(SignedData sd, CertVerifier cv, byte[] dataDigest, LocalStore ls, boolean passedDigest) throws CertVerificationException, CodedException, InvalidBERException, ProviderException {
        CryptoLogger.log(MessageManager.getMessage(messages[22]));
        SET sinfos = sd.getSignerInfos();
        SignerInfo sinfo = (SignerInfo) sinfos.elementAt(0);
        // The signer's digest algorithm, with its encryption algorithm, selects the signature
        // algorithm used for the signature check. This can differ from the imprint's algorithm
        // read below.
        SupportedDigestAlgorithm signerInfoDigestAlgorithm = SupportedDigestAlgorithm.fromOid(sinfo
                .getDigestAlgorithmIdentifier().getOID());
        SupportedSignatureAlgorithm signerInfoSignatureAlgorithm = SupportedSignatureAlgorithm.forAlgorithm(sinfo.getDigestEncryptionAlgorithm(), signerInfoDigestAlgorithm);
        byte[] tres = ((OCTET_STRING) sd.getContentInfo().getInterpretedContent())
                .toByteArray();
        TstInfo tres2 = null;

        try {
            tres2 = (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), tres);
        } catch (Exception e) {
            throw new CodedException(MessageManager.getMessage(messages[34]), 1030);
        }

        byte[] messageDigest = tres2.getMessageImprint().getHashedMessage().toByteArray();
        SupportedDigestAlgorithm tstInfoDigestAlgorithm = SupportedDigestAlgorithm.fromOid(tres2.getMessageImprint().getHashAlgorithm().getOID());

        // the digest is hashed here unless the caller already passed a digest
        if (!passedDigest) dataDigest = cv.getPublicProvider().hashMessage(dataDigest, tstInfoDigestAlgorithm);

        if (!CommonUtils.compareBuffers(messageDigest, dataDigest)) throw new CodedException(MessageManager.getMessage(messages[13]), 1028);
        SET attributes = sinfo.getAuthenticatedAttributes();

        if (attributes != null) {
            // Only the first attribute of the matching type is checked. If none matches, no
            // attribute digest check is made.
            OBJECT_IDENTIFIER digestAttributeType = new OBJECT_IDENTIFIER(messages[37]);
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attribute = (Attribute) attributes.elementAt(i);
                if (attribute.getType().equals(digestAttributeType)) {
                    OCTET_STRING value = null;
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The first attribute value is re-encoded and decoded as an OCTET STRING
                        // to get its raw digest bytes.
                        attribute.getValues().elementAt(0).encode(baos);
                        baos.close();
                        value = (OCTET_STRING) ASN1Util.decode(OCTET_STRING.getTemplate(), baos.toByteArray());
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }

                    // The attribute must equal the digest of the encapsulated TSTInfo bytes under
                    // the signer's algorithm. A mismatch is code 1028 with its own text.
                    byte[] special_digest_hashed = cv.getPublicProvider().hashMessage(tres, signerInfoDigestAlgorithm);
                    if (!CommonUtils.compareBuffers(special_digest_hashed, value.toByteArray()))
                        throw new CodedException(MessageManager.getMessage(messages[25]), 1028);
                    break;
                }
            }
        }

        SET certs = sd.getCertificates();

        List tmpCerts = new ArrayList<>();
        ArrayList tmpEntries = new ArrayList<>();
        List tmpCrl = new ArrayList<>();

        // Only certificate choices of type 0 are collected.
        for (int i = 0; i < certs.size(); i++) {
            CertificateChoice choice = (CertificateChoice) certs.elementAt(i);
            if (choice.getType() == 0) {
                tmpCerts.add(choice.getCertificate());
            }
        }

        SET crl = sd.getCrls();

        if (crl != null) {
            for (int i = 0; i < crl.size(); i++) {
                RevocationEntry crlEntry = (RevocationEntry) crl.elementAt(i);
                if (crlEntry.getCrl() != null) {
                    tmpCrl.add(crlEntry.getCrl());
                }
            }
        }

        // The signer certificate is found by issuer and serial among the token's certificates and
        // taken out of the list. The store therefore receives the other certificates and the CRLs.
        Certificate tsaCert = X509Utils.findCertificate(sd.getCertificates(), sinfo.getIssuerAndSerialNumber());
        tmpCerts.remove(tsaCert);
        // A failure to extend the local store is ignored and verification goes on.
        try {
            ls.add(LocalStore.prepareCertLocalStore(tmpCerts, tmpEntries, tmpCrl, new PublicProvider()));
        } catch (Exception ignored) {
        }
        byte[] signature = sinfo.getEncryptedDigest();
        // The signature is first checked over the attributes as ASN1Util encodes them. If that
        // fails, a second encoding through encode(getTag(), ...) is tried before giving up with
        // 1029.
        byte[] pureAttributesBytes = ASN1Util.encode(attributes);
        boolean verifyPure = cv.getPublicProvider().verifySignature(pureAttributesBytes, signature, signerInfoSignatureAlgorithm, tsaCert);

        if (!verifyPure) {
            if (attributes != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    attributes.encode(attributes.getTag(), baos);
                } catch (Exception e) {
                }
                byte[] attrib = baos.toByteArray();
                verifyPure = cv.getPublicProvider().verifySignature(attrib, signature, signerInfoSignatureAlgorithm, tsaCert);

            }
            if (!verifyPure) {
                throw new CodedException(MessageManager.getMessage(messages[36]), 1029);
            }
        }
        // The verifying date is genTime, so the TSA certificate is judged as of the stamp time,
        // for the time-stamping purpose, against the store just extended.
        Date dateToVerify = tres2.getGenTime().toDate();
        cv.setVerifyingDate(dateToVerify);
        cv.verifyCertificate(tsaCert, false, CertVerifier.PURPOSE_TIME_STAMPING, ls);
        CryptoLogger.log(MessageManager.getMessage(messages[44]));
        return tres2;
    }

    /**
     * content must hold a SignedData, otherwise 1024. dataDigest here is raw data, hashed inside
     * verifyTimeStampToken. genTime is returned only after every check passes.
     */
    public Date getTimeStampDate(ContentInfo content, byte[] dataDigest, CertVerifier cv, LocalStore ls) throws ProviderException, CodedException, CertVerificationException, InvalidBERException {
        SignedData sd = null;
        try {
            CryptoLogger.log(MessageManager.getMessage(messages[11]));
            sd = (SignedData) content.getInterpretedContent();
            CryptoLogger.log(MessageManager.getMessage(messages[1]));
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[19]) + " " + ex.getMessage(), 1024);
        }
        TstInfo tstInfo = verifyTimeStampToken(sd, cv, dataDigest, ls, false);
        return tstInfo.getGenTime().toDate();
    }

    /**
     * Reads genTime without checking the digest, signature or certificate. Any failure, including
     * a wrong content type, becomes 1030.
     */
    public static Date extractDate(ContentInfo content) throws CodedException {
        try {
            SignedData sd = (SignedData) content.getInterpretedContent();
            byte[] tres = ((OCTET_STRING) sd.getContentInfo().getInterpretedContent()).toByteArray();
            TstInfo tstInfo = (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), tres);
            return tstInfo.getGenTime().toDate();
        } catch (Exception e) {
            throw new CodedException(MessageManager.getMessage(messages[34]),
                    1030);
        }
    }

    /**
     * Same as getTimeStampDate, except that dataDigest is already a digest and is compared as
     * given.
     */
    public Date getTimeStampDateForDigest(ContentInfo content, byte[] dataDigest, CertVerifier cv, LocalStore ls) throws ProviderException, CodedException, CertVerificationException, InvalidBERException {
        SignedData sd = null;
        try {
            CryptoLogger.log(MessageManager.getMessage(messages[50]));
            sd = (SignedData) content.getInterpretedContent();
            CryptoLogger.log(MessageManager.getMessage(messages[50]));
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[19]) + " " + ex.getMessage(), 1024);
        }
        TstInfo tstInfo = verifyTimeStampToken(sd, cv, dataDigest, ls, true);
        return tstInfo.getGenTime().toDate();
    }

    /**
     * Accepts either a full TimeStampResp or a bare token. If decoding as a response throws
     * InvalidBERException, the bytes are decoded as a ContentInfo. Other decoding failures give
     * 1024.
     */
    public Date verifyResponse(byte[] tsr, byte[] dataDigest, CertVerifier cv, LocalStore ls) throws ProviderException, CodedException, CertVerificationException, InvalidBERException {
        ContentInfo content = null;
        try {
            CryptoLogger.log(MessageManager.getMessage(messages[35]));
            try {
                TimeStampResponse response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), tsr);
                content = response_decoded.getTimeStampToken();
            } catch (InvalidBERException ibe) {
                content = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), tsr);
            }
            CryptoLogger.log(MessageManager.getMessage(messages[24]));
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[19]) + " " + ex.getMessage(), 1024);
        }
        return getTimeStampDate(content, dataDigest, cv, ls);
    }

    /**
     * Same as verifyResponse, but dataDigest is already a digest, and failures use different
     * texts.
     */
    public Date verifyResponseForDigest(byte[] tsr, byte[] dataDigest, CertVerifier cv, LocalStore ls) throws ProviderException, CodedException, CertVerificationException, InvalidBERException {
        ContentInfo content = null;
        try {
            CryptoLogger.log(MessageManager.getMessage(messages[6]));
            try {
                TimeStampResponse response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), tsr);
                content = response_decoded.getTimeStampToken();
            } catch (InvalidBERException ibe) {
                content = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), tsr);
            }
            CryptoLogger.log(MessageManager.getMessage(messages[49]));
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[43]) + " " + ex.getMessage(), 1024);
        }
        return getTimeStampDateForDigest(content, dataDigest, cv, ls);
    }

    /**
     * Returns the imprint's digest algorithm from a response or bare token, with the same fallback
     * as verifyResponse, so callers can hash data to match before verifyResponseForDigest. The
     * inner 1030 exception is caught by the outer handler and rethrown as 1024.
     */
    public static SupportedDigestAlgorithm getDigestAlgorithm(byte[] tsr) throws CodedException {
        ContentInfo content = null;
        try {
            CryptoLogger.log(MessageManager.getMessage(messages[35]));
            try {
                TimeStampResponse response_decoded = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), tsr);
                content = response_decoded.getTimeStampToken();
            } catch (InvalidBERException ibe) {
                content = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), tsr);
            }
            SignedData sd = (SignedData) content.getInterpretedContent();
            byte[] tres = ((OCTET_STRING) sd.getContentInfo()
                    .getInterpretedContent()).toByteArray();
            TstInfo tstInfo = null;

            try {
                tstInfo = (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), tres);
            } catch (Exception e) {
                throw new CodedException(MessageManager.getMessage(messages[21]),
                        1030);
            }
            CryptoLogger.log(MessageManager.getMessage(messages[24]));

            return SupportedDigestAlgorithm.fromOid(tstInfo.getMessageImprint().getHashAlgorithm().getOID());
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[19]) + " " + ex.getMessage(), 1024);
        }
    }

    /**
     * Unwraps the token of an already decoded response and parses it without verification. Any
     * failure becomes 1024.
     */
    public static TimeStampInfo parseResponseInfo(TimeStampResponse response) throws CodedException {
        try {
            SignedData sd = (SignedData) response.getTimeStampToken().getInterpretedContent();
            return parseTimeStampInfo(sd);
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[19]) + " " + ex.getMessage(), 1024);
        }
    }

    /**
     * Uses the first signer info and finds its certificate by issuer and serial. It fills the
     * result with that certificate, genTime, issuer and subject in RFC 2253 form, and the serial
     * as a decimal string. Exceptions propagate to the caller.
     */
    public static TimeStampInfo parseTimeStampInfo(SignedData sd) throws Exception {
        SignerInfo cert = (SignerInfo) sd.getSignerInfos().elementAt(0);
        Certificate crt = X509Utils.findCertificate(sd.getCertificates(), cert.getIssuerAndSerialNumber());
        OCTET_STRING value = (OCTET_STRING) sd.getContentInfo().getInterpretedContent();
        TstInfo tstInfo = (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), value.toByteArray());
        TimeStampInfo info = new TimeStampInfo();
        info.setAsn1Certificate(crt);
        info.setDate(tstInfo.getGenTime().toDate());
        info.setIssuer(crt.getInfo().getIssuer().getRFC2253());
        info.setSubject(crt.getInfo().getSubject().getRFC2253());
        info.setSerial(crt.getInfo().getSerialNumber().toString());
        return info;
    }

    /**
     * Tries a bare token first and falls back to a full response on any exception, the reverse
     * order of verifyResponse. If both fail, the 1024 message carries the second error.
     */
    public static TimeStampInfo parseTimeStampBytes(byte[] timeStampResponse) throws CodedException {
        try {
            try {
                ContentInfo content = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), timeStampResponse);
                SignedData sd = (SignedData) content.getInterpretedContent();
                return parseTimeStampInfo(sd);
            } catch (Exception ex) {
                TimeStampResponse response = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), timeStampResponse);
                return parseResponseInfo(response);
            }
        } catch (Exception ex) {
            throw new CodedException(MessageManager.getMessage(messages[19]) + " " + ex.getMessage(), 1024);
        }
    }

    /**
     * Reads the input and checks only that the imprint digest equals dataDigest. The status, nonce
     * and signature are not examined, and a mismatch throws a plain Exception.
     */
    public static TimeStampResponse readResponse(byte[] dataDigest, InputData input) throws Exception {
        byte[] response = DataReader.readInput(input);
        TimeStampResponse stamp = null;
        stamp = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), response);
        byte[] digest = (stamp.getTstInfo().getMessageImprint().getHashedMessage().toByteArray());
        if (!CommonUtils.compareBuffers(dataDigest, digest)) {
            throw new Exception(MessageManager.getMessage(messages[16]));
        }
        return stamp;
    }

    /**
     * The only check is the imprint digest comparison. On a match the raw bytes read from the
     * input are returned unchanged.
     */
    public static byte[] readVerifiedData(byte[] dataDigest, InputData input) throws Exception {
        byte[] response = DataReader.readInput(input);
        byte[] retVal = null;
        TimeStampResponse stamp = null;
        stamp = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), response);
        byte[] digest = stamp.getTstInfo().getMessageImprint().getHashedMessage().toByteArray();
        if (CommonUtils.compareBuffers(dataDigest, digest)) {
            retVal = response;
        } else {
            throw new Exception(MessageManager.getMessage(messages[40]));
        }
        return retVal;
    }

    /**
     * Writes Base64 copies to standard output, with thread and current time, and to CryptoLogger.
     * A null side is skipped, for example a response that was never received.
     */
    private void logRequestAndResponse(byte[] request, byte[] response) {
        if (request != null) {
            String ls = Base64.getEncoder().encodeToString(request);
            System.out.println(messages[39] + Thread.currentThread()
                    + " " + new Date() + messages[28] + ls);
            CryptoLogger.log(messages[17] + ls);
        }
        if (response != null) {
            String lsResponse = Base64.getEncoder().encodeToString(response);
            System.out.println(messages[4] + Thread.currentThread()
                    + " " + new Date() + messages[20] + lsResponse);
            CryptoLogger.log(messages[29] + lsResponse);
        }
    }

    /**
     * Decodes a response file whose path comes from the message table and checks its status. It
     * then fills a wrapper with no certificate path. Results are discarded and errors are printed.
     */
    public static void main(String[] args) {
        TimeStampClient test = new TimeStampClient(null);

        try {
            String tspresponse = messages[30];
            byte[] data = DataReader.readData(new File(tspresponse));
            TimeStampResponse tspreplies = null;
            tspreplies = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), data);

            TimeStampResponse responseNow = (TimeStampResponse) ASN1Util.decode(TimeStampResponse.getTemplate(), data);
            SignedData sd = (SignedData) responseNow.getTimeStampToken()
                    .getInterpretedContent();
            byte[] tres = ((OCTET_STRING) sd.getContentInfo()
                    .getInterpretedContent()).toByteArray();
            TstInfo now = (TstInfo) ASN1Util.decode(TstInfo.getTemplate(), tres);

            String status = test.describeStatus(responseNow.getStatus());
            if (status.length() > 0)
                throw new CodedException(MessageManager.getMessage(messages[7])
                        + " " + test.describeStatus(responseNow.getStatus()),
                        1026);

            TimeStampingResultWrapper wrapper = new TimeStampingResultWrapper();
            wrapper.setTime(now.getGenTime().toDate());
            wrapper.setResult(0);
            SignerInfo cert = (SignerInfo) sd.getSignerInfos().elementAt(0);
            wrapper.setCertPath(null);
            wrapper.setAttributes(ASN1Utils.getAttributes(cert.getAuthenticatedAttributes(), cert));
            wrapper.setSigningCertificate(ASN1Utils.getSigningCertificate(cert));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text table filled once by the static initializer. Every message lookup and OID in the class
     * reads it by fixed index.
     */
    private static final String[] messages;

    static {
        // the texts are kept encoded in two blocks and decoded once when the class is loaded
        String[] decoded = new String[51];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first segment's length is fixed. Each later length is the character that follows the
        // previous segment.
        char segmentLength = 37;
        // Starting at -1 and incrementing at the loop top skips each length character. For
        // example, -1 becomes 0 for substring(0, 37). Then position moves to 37, the length is
        // read at 37, and the next segment starts at 38.
        int position = -1;
        int mask = 63;
        boolean lastPart = false;
        while (true) {
            position++;
            // A block with no characters ends decoding before any substring is taken.
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key cycles with period 7 over positions within a segment and restarts for
                // each segment. Each character is XORed with mask ^ key. For example, position 8
                // gives 8 % 7 = 1, so key 45, and with mask 63 the character is XORed with 18.
                switch (index % 7) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 45;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 80;
                        break;
                    case 4:
                        key = 103;
                        break;
                    case 5:
                        key = 43;
                        break;
                    default:
                        key = 21;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (mask ^ key));
                index++;
            } while (index < chars.length);
            // Interning lets equal texts share one instance.
            decoded[count++] = new String(chars).intern();
            // While characters remain, the next segment length is read and the loop continues.
            // Otherwise the loop switches once to the second block with segment length 23 and mask
            // 64, and stops after that block.
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = 23;
            position = -1;
            mask = 64;
            lastPart = true;
        }
        // Assigned only after every segment is decoded, so the final field never holds a partly
        // filled array.
        messages = decoded;
    }
}
