/*
 * Builds the parts of an XML signature with XAdES signed properties, using the signingProperties,
 * passwordContainer and signingResult state inherited from SignerAdapter. The
 * createDocumentReference, createDataReference and createNodeReference methods digest inputs into
 * Reference objects through createReference. appendSignature and appendSignatureToNode attach a
 * SignatureElement, built by createSignatureObject and buildSignedProperties, and return a
 * Reference over its digested SignedProperties. That is the kind of reference buildSignedInfoPart
 * places last in SignedInfo, and signValue finally adds SignatureValue and KeyInfo to a Part. The
 * shared canonicalization field drives every digest and transform, and the detached flag
 * suppresses several generated Id attributes.
 */
package pl.com.galmelix.xml.signing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.common.utils.ResourceNameResolver;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.crypto.library.CommitmentType;
import pl.com.galmelix.crypto.library.SerializationProfile;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.library.adapters.SignerAdapter;
import pl.com.galmelix.crypto.library.properties.SignaturePolicyProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.settings.Settings;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.x509.TimeStampClient;
import pl.com.galmelix.xml.DetachedNodes;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.dom.AllSignedDataObjects;
import pl.com.galmelix.xml.dom.Base64Value;
import pl.com.galmelix.xml.dom.CertificateEntry;
import pl.com.galmelix.xml.dom.CommitmentTypeId;
import pl.com.galmelix.xml.dom.CommitmentTypeIndication;
import pl.com.galmelix.xml.dom.DataObjectFormat;
import pl.com.galmelix.xml.dom.Description;
import pl.com.galmelix.xml.dom.Encoding;
import pl.com.galmelix.xml.dom.Identifier;
import pl.com.galmelix.xml.dom.ObjectIdentifier;
import pl.com.galmelix.xml.dom.SecondaryItemList;
import pl.com.galmelix.xml.dom.SettingList;
import pl.com.galmelix.xml.dom.SigPolicyHash;
import pl.com.galmelix.xml.dom.SigPolicyId;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.dom.SignaturePolicyId;
import pl.com.galmelix.xml.dom.SignaturePolicyIdentifier;
import pl.com.galmelix.xml.dom.SignaturePolicyImplied;
import pl.com.galmelix.xml.dom.SignedDataObjectProperties;
import pl.com.galmelix.xml.dom.SignedProperties;
import pl.com.galmelix.xml.dom.SignedSignatureProperties;
import pl.com.galmelix.xml.dom.SignerRole;
import pl.com.galmelix.xml.dom.SigningTime;
import pl.com.galmelix.xml.dom.TimeStampElement;
import pl.com.galmelix.xml.dom.UriElement;
import pl.com.galmelix.xml.model.CanonicalizationMethod;
import pl.com.galmelix.xml.model.DigestEncoder;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.DigestValue;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.SignatureMethod;
import pl.com.galmelix.xml.model.SignatureValue;
import pl.com.galmelix.xml.model.SignatureWrapper;
import pl.com.galmelix.xml.model.SignedInfo;
import pl.com.galmelix.xml.model.TransformChain;
import pl.com.galmelix.xml.model.TransformElement;
import pl.com.galmelix.xml.node.Exporter;
import pl.com.galmelix.crypto.common.utils.CryptoException;

/**
 * Abstract XML signer.
 * 
 */
public abstract class AbstractXadesSigner extends SignerAdapter
{
    /**
     * Signing context.
     */
    protected XadesSigner context = null;

    /**
     * Sets signing context.
     * 
     * @param context
     *            signing context
     */
    public void setContext(XadesSigner context)
    {
        this.context = context;
    }

    /**
     * Detached signature flag.
     */
    protected boolean detached = false;

    /**
     * Sets detached flag.
     * 
     * @param detached
     *            detached flag
     */
    public void setDetached(boolean detached)
    {
        // When true, signValue, buildSignedInfoPart and createReference leave their generated Id
        // attributes unset. appendSignature still assigns the Part Id whatever the flag, and
        // createSignatureObject always gives SignedProperties an Id, because the later lookup of
        // that node depends on it.
        this.detached = detached;
    }

    /**
     * Certificate data holder.
     */
    CertificateInfoWrapperFactory certificateInfoFactory = null;

    /**
     * Sets certificate data holder.
     */
    @Override
    public void setCertificateInfoWrapperFactory(CertificateInfoWrapperFactory certificateInfoFactory)
    {
        this.certificateInfoFactory = certificateInfoFactory;
    }

    //----------------------------------------------------------------------------------------------------------------
    // Signing value
    //----------------------------------------------------------------------------------------------------------------

    /**
     * Signs signature part object.
     * 
     * @param gg
     *            signature part object
     * @param digest
     *            digest value
     * @param digestAlgo
     *            digest algorithm
     * @return signature part object
     */
    Part signValue(Part gg, byte[] digest, SupportedDigestAlgorithm digestAlgo) throws PasswordException, Exception
    {

        // The private provider of the key/cert info signs the supplied digest with the digest
        // algorithm from signingProperties and the password container. The raw signature bytes are
        // then Base64 encoded into a new SignatureValue, and KeyInfo is derived from the same
        // key/cert info, so both children of the Part describe one key.
        byte[] signature;

        // Progress action 1 brackets only the provider call and the optional conversion. An
        // exception from signData propagates before notifyEndAction(1) is reached.
        notifyBeginAction(1);

        CryptoLogger.log(MessageManager.getMessage(TEXTS[25]));

        signature = signingProperties.getKeyCertInfo().getPrivateProvider()
                .signData(digest, signingProperties.getDigestAlgorithm(), signingProperties.getKeyCertInfo(),
                        passwordContainer);

        // For keys whose upper-cased algorithm name contains TEXTS[17], the provider output is
        // rewritten by KeyInfoFactory.convertSignature using the certificate before it is encoded.
        // A null key algorithm skips the conversion.
        if (signingProperties.getKeyCertInfo().getKeyAlgorithm() != null
                && signingProperties.getKeyCertInfo().getKeyAlgorithm().toUpperCase().contains(TEXTS[17]))
        {
            signature = KeyInfoFactory.convertSignature(signature, signingProperties.getKeyCertInfo().getCert());
        }
        CryptoLogger.log(MessageManager.getMessage(TEXTS[26]));

        notifyEndAction(1);

        //
        // SET SIGNATURE VALUE IN PART OBJECT
        SignatureValue x = new SignatureValue();
        x.setValue(signingProperties.getPublicProvider().binToB64(signature));

        // The SignatureValue gets an Id only for non-detached signatures. The Base64 value is set
        // in either case.
        if (!detached) {
            x.setId(XmlHelper.generateId());
        }
        gg.setSignatureValue(x);

        gg.setKeyInfo(KeyInfoFactory.createKeyInfo(signingProperties.getPublicProvider(),
                signingProperties.getKeyCertInfo()));
        return gg;
    }

    /**
     * Xml document default canonicalization.
     */
    protected SerializationProfile canonicalization = (SerializationProfile) Settings.getInstance().getAlgorithms()
            .getCanonicalization();

    /**
     * Encoded text table.
     */
    private static final String[] TEXTS;

    // decodes the text table
    static
    {
        // Fills a table with 34 slots by walking chunks of an encoded string. Each chunk's length
        // is read from the character that follows the previous chunk. Every character is XORed
        // with key ^ mask, and the resulting string is interned into the next free slot.
        String[] texts = new String[34];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u001f';
        int position = -1;
        boolean lastBlock = false;
        while (true)
        {
            // The key differs between the first block and the second block, the one flagged by
            // lastBlock, so the same mask sequence gives different output in each block.
            int key = lastBlock ? 85 : 65;
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do
            {
                int mask;
                // The mask cycles through seven values by character index within a chunk, so index
                // 7 reuses the mask of index 0 and index 8 that of index 1.
                switch (i % 7)
                {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            }
            while (i < chars.length);
            texts[count++] = new String(chars).intern();
            position += chunkLength;
            // While characters remain in the current block, the character right after the chunk
            // gives the next chunk's length, and the position moves past it through the increment
            // at the top of the loop.
            if (position < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // When the first block is exhausted, the state is reset for the second block, starting
            // with a first chunk length of '\n'. Exhausting the second block ends the loop.
            if (lastBlock)
            {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\n';
            position = -1;
            lastBlock = true;
        }
        TEXTS = texts;
    }

    //----------------------------------------------------------------------------------------------------------------
    // Xades specific code
    //----------------------------------------------------------------------------------------------------------------

    /**
     * builds xades:SignedSignatureProperties
     * 
     * @return SignedSignatureProperties object
     */
    public SignedSignatureProperties buildSignedProperties() throws Exception
    {
        // Builds SignedSignatureProperties from signingProperties. It always sets the signing time
        // and a single signing certificate, and adds the policy identifier, signer role and
        // production place only when those properties are non-null.
        SignedSignatureProperties x;

        SigningTime signedSigningTime;
        String serializedTime;
        // The signing time is the current clock instant formatted as UTC. The same Date is stored
        // into signingResult when present, so the recorded time matches the serialized
        // SigningTime.
        GregorianCalendar calxml = new GregorianCalendar();
        Date dateNow = calxml.getTime();
        signedSigningTime = new SigningTime();
        serializedTime = DateUtils.formatDateUtc(dateNow);
        signedSigningTime.setValue(serializedTime);

        if (signingResult != null)
        {
            signingResult.setTime(dateNow);
        }

        // SigningCertificate is a one-entry list built from the signer's key/cert info. The entry
        // is digested with the signature's digest algorithm, not with the policy's algorithm.
        CertificateEntry cert = KeyInfoFactory.createCertificateEntry(
                signingProperties.getKeyCertInfo(),
                signingProperties.getPublicProvider(),
                signingProperties.getDigestAlgorithm());

        ArrayList<CertificateEntry> certificates = new ArrayList<CertificateEntry>();
        certificates.add(cert);

        SettingList ll = new SettingList();
        ll.setItems(certificates);

        x = new SignedSignatureProperties();
        x.setSigningTime(signedSigningTime);
        x.setSigningCertificate(ll);

        //
        // SIGNATURE POLICY IDENTIFIER
        if (signingProperties.getSignaturePolicyProperties() != null)
        {
            SignaturePolicyProperties sp = signingProperties.getSignaturePolicyProperties();

            SignaturePolicyIdentifier signPolicy = new SignaturePolicyIdentifier();
            // An implied policy is written as an empty SignaturePolicyImplied element, and no
            // identifier or hash is built.
            if (sp.isImplied())
            {
                SignaturePolicyImplied implied = new SignaturePolicyImplied();
                implied.setValue("");
                signPolicy.setSignaturePolicyImplied(implied);
            }
            else
            {
                SignaturePolicyId policy = new SignaturePolicyId();
                SigPolicyId policyID = new SigPolicyId();

                Identifier id = new Identifier();
                // The trimmed identifier is only test-parsed as an ASN.1 object identifier by JSS
                // and the parsed object is discarded. Success selects TEXTS[31] as qualifier,
                // while a NumberFormatException selects TEXTS[12]. Other exceptions from the
                // constructor propagate out of this method.
                try {
                    // the qualifier depends on whether the identifier parses
                    new OBJECT_IDENTIFIER(sp.getIdentifier().trim());
                    id.setQualifier(TEXTS[31]);
                }
                catch (NumberFormatException ex) {
                    id.setQualifier(TEXTS[12]);
                }

                id.setText(sp.getIdentifier().trim());
                policyID.setIdentifier(id);

                // The Description element is added only for a non-empty description. An empty
                // string leaves SigPolicyId with just its Identifier.
                if (sp.getDescription().length() > 0)
                {
                    Description descr = new Description();
                    descr.setValue(sp.getDescription());
                    policyID.setDescription(descr);
                }

                policy.setSigPolicyId(policyID);

                SigPolicyHash spHash = new SigPolicyHash();

                // The policy hash is copied as configured: the algorithm URI and the digest value
                // come from the policy properties, and nothing is hashed here.
                String digestAlgoName = sp.getDigestAlgo().getUri();
                String digestValue = sp.getDigestValue();
                DigestMethod hashMethod = new DigestMethod();
                hashMethod.setAlgorithm(digestAlgoName);

                DigestValue value = new DigestValue();
                value.setValue(digestValue);

                spHash.setDigestMethod(hashMethod);
                spHash.setDigestValue(value);
                policy.setSigPolicyHash(spHash);
                signPolicy.setSignaturePolicyId(policy);
            }

            x.setSignaturePolicyIdentifier(signPolicy);
        }

        //
        // SIGNER ROLE
        if (signingProperties.getClaimedRole() != null)
        {
            // Exactly one claimed role is written, taken from signingProperties.getClaimedRole().
            SecondaryItemList rolesList = null;
            ArrayList<String> roles = new ArrayList<String>();
            roles.add(signingProperties.getClaimedRole());

            rolesList = new SecondaryItemList();
            rolesList.setItems(roles);

            SignerRole fRole = new SignerRole();
            fRole.setClaimedRoles(rolesList);

            x.setSignerRole(fRole);
        }

        //
        // SIGNATURE PRODUCTION PLACE
        if (signingProperties.getSignatureProductionPlace() != null)
        {
            // The production place object from signingProperties is attached unchanged.
            x.setSignatureProductionPlace(signingProperties.getSignatureProductionPlace());
        }

        return x;
    }

    /**
     * Builds xades:SignedProperties/xades:SignedDataObjectProperties/xades:CommitmentTypeIndication
     * chunk.
     * 
     * @param m
     *            Xades:SignedObject node
     */
    void addCommitments(SignedDataObjectProperties m)
    {
        //
        // COMMITMENTS
        if (signingProperties.getCommitmentType() != CommitmentType.NOT_SET)
        {
            // When a commitment type is set, any existing indications are replaced by a list with
            // one CommitmentTypeIndication. Its identifier text is the type's URI, and it carries
            // AllSignedDataObjects, so it applies to every signed data object rather than to
            // chosen references.
            Identifier qualifier;
            CommitmentTypeId rootNode;
            CommitmentTypeIndication ctype;

            qualifier = new Identifier();
            qualifier.setText(signingProperties.getCommitmentType().getURI());

            rootNode = new CommitmentTypeId();
            rootNode.setIdentifier(qualifier);

            ctype = new CommitmentTypeIndication();
            ctype.setCommitmentTypeId(rootNode);

            ctype.setAllSignedDataObjects(new AllSignedDataObjects());

            ArrayList<Object> types = new ArrayList<Object>();
            types.add(ctype);
            m.setCommitmentTypeIndications(types);
        }
        else if (m.getCommitmentTypeIndications().size() > 0)
        {
            m.setCommitmentTypeIndications(null);
        }
    }

    /**
     * Builds the DataObjectFormat chunk.
     * 
     * @param s
     *            Xades:SignedObject node
     * @param data
     *            signature part object
     * @param fileLocation
     *            file location
     * @throws URISyntaxException
     *             XML error
     */
    void addDataObjectFormat(SignedDataObjectProperties s, Reference data, URI fileLocation) throws URISyntaxException
    {
        // Fills DataObjectFormat for one reference. ObjectReference is the reference Id text,
        // Description is the resolved file name or TEXTS[10], and Encoding with an optional
        // ObjectIdentifier depends on the signature type.
        URI URIReference;
        Description fileDescription = null;

        Encoding encoding;
        ObjectIdentifier objectIdentifier;

        // Reference URI ***************************************************************************************************
        URIReference = new URI("" + data.getIdReference());

        // Description *****************************************************************************************************
        fileDescription = new Description();

        // A null file location (in-memory data) gets the fixed TEXTS[10] description instead of a
        // resolved name.
        if (fileLocation != null)
        {
            String fileName = ResourceNameResolver.resolveResourceName(fileLocation);
            fileDescription.setValue(fileName);
        }
        else
        {
            fileDescription.setValue(TEXTS[10]);
        }

        encoding = new Encoding();
        objectIdentifier = null;

        // There are three cases. Attached but not enveloped data gets encoding TEXTS[32] with
        // object identifier TEXTS[28], the same pair createDataObject uses for its Base64 fallback
        // object. Enveloped data gets TEXTS[5] and no object identifier. All other cases get
        // TEXTS[1].
        if (signingProperties.isDataAttach() && !signingProperties.getSignatureType().isEnveloped())
        {
            encoding.setValue(TEXTS[32]);
            objectIdentifier = new ObjectIdentifier();
            objectIdentifier.setValue(TEXTS[28]);
        }
        else if (signingProperties.getSignatureType().isEnveloped())
        {
            encoding.setValue(TEXTS[5]);
        }
        else
        {
            encoding.setValue(TEXTS[1]);
        }

        DataObjectFormat m = new DataObjectFormat();

        m.setObjectReference(URIReference);
        m.setDescription(fileDescription);
        m.setObjectIdentifier(objectIdentifier);
        m.setEncoding(encoding);
        s.setDataObjectFormat(m);

    }

    /**
     * Creates signature object.
     * 
     * @param documentLocation
     *            file location
     * @param data
     *            signature part object
     * @param signedData
     *            signed data
     * @return signature object
     * @throws Exception
     *             signing error
     */
    protected SignatureElement createSignatureObject(URI documentLocation, Reference data, String signedData) throws Exception
    {
        // Builds SignedDataObjectProperties in a fixed order: DataObjectFormat, then commitments,
        // then the optional content timestamp. After that, buildSignedProperties reads the clock.
        // Both are wrapped in SignedProperties and in a SignatureElement whose target is the
        // signedData string.
        SignedProperties q;
        SignedDataObjectProperties s;// SignedObject

        CryptoLogger.log(MessageManager.getMessage(TEXTS[27]));

        PublicProvider provider = new PublicProvider();

        // SignedObject ********************************************************************************************************
        s = new SignedDataObjectProperties();

        addDataObjectFormat(s, data, documentLocation);
        addCommitments(s);
        addContentTimestamp(data, s);

        SignedSignatureProperties x = buildSignedProperties();

        // SignedProperties ****************************************************************************************************
        q = new SignedProperties();
        // SignedProperties always gets a fresh Id, even for detached signatures, because
        // appendSignature and appendSignatureToNode locate the node by this Id to digest it.
        q.setId(XmlHelper.generateId());
        q.setSignedDataObjectProperties(s);
        q.setSignedSignatureProperties(x);

        // Signature ***********************************************************************************************************
        SignatureElement o = new SignatureElement();
        o.setSignedProperties(q);
        // The SignatureElement gets its own fresh Id, separate from the SignedProperties Id.
        o.setId(XmlHelper.generateId());
        o.setTarget("" + signedData);

        CryptoLogger.log(MessageManager.getMessage(TEXTS[21]));

        return o;
    }

    /**
     * Adds timestamp to Xades signedProperties object
     * 
     * @param data
     *            signature part object
     * @param signedObject
     *            Xades:SignedObject node
     * @throws Exception
     *             timestamp or XML error
     */
    private void addContentTimestamp(Reference data, SignedDataObjectProperties signedObject) throws Exception
    {
        // Without a content timestamp configuration, no timestamp element is added and progress
        // action 8 is never signalled.
        if (signingProperties.getContentTimeStamp() == null)
        {
            return;
        }

        notifyBeginAction(8);

        // The Include URI is the reference Id text, and the token is requested over that
        // reference's Base64-decoded digest value with the signing digest algorithm. The timestamp
        // therefore covers the digest already computed for the reference, not freshly read data.
        URI contentURI = new URI("" + data.getIdReference());
        byte[] tst = ASN1Utils.encode(new TimeStampClient(signingProperties.getContentTimeStamp(), passwordContainer).requestToken(
                new PublicProvider().b64ToBin(data.getDigestValue().getValue()),
                signingProperties.getDigestAlgorithm()));

        // build node
        UriElement reference = new UriElement();
        reference.setUri(contentURI);

        // The ASN.1-encoded token is Base64 encoded into an EncapsulatedTimeStamp with its own
        // fresh Id.
        Base64Value value = new Base64Value();
        value.setId(XmlHelper.generateId());
        value.setValue(signingProperties.getPublicProvider().binToB64(tst));

        TimeStampElement childNode = new TimeStampElement();
        ArrayList<UriElement> c = new ArrayList<UriElement>();
        c.add(reference);

        childNode.setIncludes(c);
        childNode.setEncapsulatedTimeStamp(value);

        // attach node
        ArrayList<TimeStampElement> tsChildren = new ArrayList<TimeStampElement>();
        tsChildren.add(childNode);
        // The setter replaces the timestamp list with a single element.
        signedObject.setContentTimeStamps(tsChildren);

        notifyEndAction(8);
    }

    /**
     * Builds the signature part with its SignedInfo.
     * 
     * @param documentRef
     *            reference of the document
     * @param objectRef
     *            reference of the signed properties, may be null
     * @param signedPropertiesDigest
     *            identifier of the signature part
     * @return signature part object
     * @throws Exception
     *             XML error
     */
    protected Part buildSignedInfoPart(Reference documentRef, Reference objectRef, String signedPropertiesDigest) throws Exception
    {

        // Creates a new Part whose SignedInfo lists the document reference, then one reference per
        // configured ReferenceWrapper, then the optional objectRef. The configured
        // canonicalization serves as CanonicalizationMethod and as the transform algorithm, and
        // the signature method is chosen from the certificate's public key algorithm.
        URI dataLocation;
        String dataB64;

        PublicProvider provider = new PublicProvider();

        CryptoLogger.log(MessageManager.getMessage(TEXTS[29]));

        Part gg = new Part();

        // The Part Id comes from the signedPropertiesDigest argument and is set only when the
        // signature is not detached.
        if (!detached)
        {
            gg.setId(signedPropertiesDigest);
        }
        DigestEncoder transform;

        // This single DigestEncoder, carrying the configured canonicalization algorithm, is shared
        // by every transform chain that this method creates.
        transform = new DigestEncoder();
        transform.setAlgorithm(canonicalization.toString());

        ArrayList<Reference> refs = null;

        SupportedDigestAlgorithm digestAlgo = signingProperties.getDigestAlgorithm();
        List<ReferenceWrapper> dataReferences = signingProperties.getReferenceWrappers();

        if (dataReferences != null && dataReferences.size() > 0)
        {
            refs = new ArrayList<Reference>();

            for (int i = 0; i < dataReferences.size(); i++)
            {
                Reference nref;
                URI key;

                // A wrapper with a location is read through InputData, digested with
                // canonicalization, and referenced by its file name only. The multi-argument URI
                // constructor quotes illegal characters in that name. A wrapper without a location
                // digests its in-memory value, and its data key must already be a valid URI or a
                // URISyntaxException is thrown.
                dataLocation = dataReferences.get(i).getDataLocation();
                if (dataLocation != null)
                {
                    InputData nobar = new InputData(dataLocation);
                    dataB64 = provider.binToB64(DataReader.digest(nobar,
                            digestAlgo, canonicalization));
                    key = new URI(null, null, nobar.getFileName(), null);
                }
                else
                {
                    dataB64 = provider.binToB64(DataReader.digest(new InputData(dataReferences.get(i).getDataValue()),
                            digestAlgo, canonicalization));
                    key = new URI(dataReferences.get(i).getDataKey());
                }

                nref = createReference(key, dataB64);

                // An extra reference gets an explicit canonicalization transform only when its
                // location has a fragment and the configured algorithm is not C14N_OMMIT_COMMENTS.
                if (dataLocation != null && dataLocation.getFragment() != null
                        && canonicalization != CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS)
                {

                    TransformChain signingCanonicalization = new TransformChain();
                    signingCanonicalization.setTransform(transform);
                    nref.setTransforms(signingCanonicalization);
                }

                refs.add(nref);
            }
        }

        // For counter-signatures, the document reference is typed with TEXTS[18] before it is
        // added to SignedInfo.
        if (signingProperties.isCounterSignature())
        {
            documentRef.setType(TEXTS[18]);
        }

        DigestMethod digestMethod = new DigestMethod();

        digestMethod.setAlgorithm(signingProperties.getDigestAlgorithm().getUri());

        // A fragment document reference needs a canonicalization transform unless the configured
        // algorithm is C14N_OMMIT_COMMENTS. The loop keeps only the algorithm of the last existing
        // transform. A chain that is absent or empty, or whose last algorithm maps to null, leaves
        // currentCanonicalization null, and the whole chain is then replaced by the shared
        // transform.
        if (documentRef.getUri().getFragment() != null
                && canonicalization != CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS)
        {

            CanonicalizationAlgorithm currentCanonicalization = null;

            TransformChain signingCanonicalization = documentRef.getTransforms();
            if (signingCanonicalization != null)
            {
                // the last transform decides
                for (int i = 0; i < signingCanonicalization.getTransforms().size(); i++)
                {
                    currentCanonicalization = CanonicalizationAlgorithm.fromAlgorithm(
                            ((TransformElement) signingCanonicalization.getTransforms().get(i)).getAlgorithm());
                }
            }

            if (currentCanonicalization == null)
            {
                TransformChain ref1Canonicalization = new TransformChain();
                ref1Canonicalization.setTransform(transform);
                documentRef.setTransforms(ref1Canonicalization);
            }
        }

        SignatureMethod method;
        method = new SignatureMethod();

        // The certificate's SubjectPublicKeyInfo algorithm is compared case-insensitively, first
        // with TEXTS[14] and then with TEXTS[22], and each match picks its own signature algorithm
        // for the digest. Any other key type falls back to SupportedSignatureAlgorithm.forDigest.
        boolean keyAlgorithmMatches;
        keyAlgorithmMatches = signingProperties.getKeyCertInfo()
                .getCertDecoded().getInfo().getSubjectPublicKeyInfo().getAlgorithm()
                .equalsIgnoreCase(TEXTS[14]);

        if (keyAlgorithmMatches)
        {
            method.setAlgorithm(SupportedSignatureAlgorithm.forDigestFirstKeyType(signingProperties.getDigestAlgorithm()));
        }
        else
        {
            keyAlgorithmMatches = signingProperties.getKeyCertInfo()
                    .getCertDecoded().getInfo().getSubjectPublicKeyInfo().getAlgorithm()
                    .equalsIgnoreCase(TEXTS[22]);

            if (keyAlgorithmMatches)
            {
                method.setAlgorithm(SupportedSignatureAlgorithm.forDigestSecondKeyType(signingProperties.getDigestAlgorithm()));
            }
            else
            {
                method.setAlgorithm(SupportedSignatureAlgorithm.forDigest(signingProperties.getDigestAlgorithm()));
            }
        }

        SignedInfo signedInfo = new SignedInfo();

        if (!detached)
        {
            signedInfo.setId(XmlHelper.generateId());
        }
        // Reference order is fixed: the document first, the wrapper references in list order, and
        // objectRef last. For example, two wrappers plus a signed-properties reference give four
        // references, with the SignedProperties one at index 3.
        signedInfo.getReferences().add(documentRef); // dokument

        if (refs != null)
        {
            for (int i = 0; i < refs.size(); i++)
            {
                signedInfo.getReferences().add(refs.get(i));
            }
        }

        if (objectRef != null)
        {
            signedInfo.getReferences().add(objectRef); // signedProperties
        }

        CanonicalizationMethod method1;
        method1 = new CanonicalizationMethod();
        // CanonicalizationMethod uses the same configured algorithm as the transforms and the
        // digests, so SignedInfo is canonicalized the way its inputs were.
        method1.setAlgorithm(canonicalization.toString());

        signedInfo.setCanonicalizationMethod(method1);
        signedInfo.setSignatureMethod(method);

        gg.setSignedInfo(signedInfo); // signedinfo

        CryptoLogger.log(MessageManager.getMessage(TEXTS[0]));

        return gg; // part, digest
    }

    /**
     * Creates the data object.
     * 
     * @param nobar
     *            input data
     * @return object representing XML data object
     * @throws Exception
     *             XML error
     */
    protected SignatureWrapper createDataObject(InputData nobar) throws Exception
    {
        // Wraps input data as a signature object with a fresh Id. With Base64 encoding requested,
        // the content is read as is and marked with TEXTS[33] and TEXTS[15]. Otherwise the method
        // tries to embed canonicalized XML and falls back to Base64 when that fails.
        SignatureWrapper reference;

        if (signingProperties.isEncodeToBase64())
        {
            CryptoLogger.log(MessageManager.getMessage(TEXTS[30]));

            reference = new SignatureWrapper();
            reference.setMimeType(TEXTS[33]);
            reference.setId(XmlHelper.generateId());
            reference.setEncoding(TEXTS[15]);

            CryptoLogger.log(MessageManager.getMessage(TEXTS[8]));
            reference.setContent(DataReader.readContent(nobar));
            CryptoLogger.log(MessageManager.getMessage(TEXTS[4]));
            CryptoLogger.log(MessageManager.getMessage(TEXTS[3]));

            return reference;
        }

        // Any exception while canonicalizing, for example non-XML input, discards the partly built
        // wrapper and falls back to a Base64 object typed TEXTS[28] with encoding TEXTS[32]. The
        // data is then read again from a new stream.
        try
        {
            reference = new SignatureWrapper();
            reference.setId(XmlHelper.generateId());
            reference.setEncoding(TEXTS[19]);

            reference.setContent(DataReader.readCanonicalized(nobar, canonicalization));
        }
        catch (Exception ex)
        {
            CryptoLogger.log(TEXTS[13] + ex.getMessage());

            System.err.println(TEXTS[2] + ex.getMessage());
            CryptoLogger.log(MessageManager.getMessage(TEXTS[6]));

            reference = new SignatureWrapper();
            reference.setMimeType(TEXTS[28]);
            reference.setId(XmlHelper.generateId());
            reference.setEncoding(TEXTS[32]);

            CryptoLogger.log(MessageManager.getMessage(TEXTS[7]));

            PublicProvider provider = new PublicProvider();
            InputStream dataStream = null;
            // The fallback stream is closed in finally whether or not encoding succeeds, and an
            // exception from close is swallowed so that it cannot replace the encoded content or
            // the original exception.
            try
            {
                dataStream = DataReader.openStream(nobar);
                reference.setContent(provider.binToB64Bytes(dataStream));
            }
            finally
            {
                try
                {
                    if (dataStream != null)
                    {
                        dataStream.close();
                    }
                }
                catch (Exception ex2)
                {
                }
            }

            CryptoLogger.log(MessageManager.getMessage(TEXTS[20]));
            CryptoLogger.log(MessageManager.getMessage(TEXTS[23]));

        }

        return reference;
    }

    /**
     * parses document data
     * 
     * @param documentName
     *            name of document
     * @param documentData
     *            document data
     * @return document node object
     */
    protected Node parseDocument(String documentName, byte[] documentData)
    {
        // Parses the document bytes, passing documentName to XmlHelper, and optionally detaches
        // existing signature elements. Every exception is only printed, so callers receive null,
        // or the root as far as processing got, instead of an exception.
        Node rootNode = null;

        try
        {

            rootNode = XmlHelper.parseNodeFromStream(documentName, new ByteArrayInputStream(documentData));

            // When removal is requested and XmlHelper.hasChildElementNamed holds for the root,
            // every element in the owner document with namespace TEXTS[11] and local name TEXTS[9]
            // is detached through DetachedNodes before the node is returned and digested.
            if (signingProperties.isRemoveExistedSignature())
            {
                if (XmlHelper.hasChildElementNamed(rootNode))
                {
                    Document document = rootNode.getOwnerDocument();
                    NodeList signatures = document.getElementsByTagNameNS(TEXTS[11], TEXTS[9]);
                    DetachedNodes detachedSignatures = new DetachedNodes();
                    detachedSignatures.detach(signatures);
                }

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return rootNode;
    }

    /**
     * reference instance
     * 
     * @param documentLocation
     *            location of document
     * @param digestValue
     *            value of reference
     * @return object representing XML reference node
     */
    protected Reference createReference(URI documentLocation, String digestValue)
    {

        // Builds a Reference over a digest that is already Base64 encoded. The digest method
        // always comes from the signing digest algorithm, so a caller's digest must use that same
        // algorithm to match.
        Reference reference = new Reference();

        reference.setUri(documentLocation);

        // The Id is generated only for non-detached signatures.
        if (!detached)
        {
            reference.setId(XmlHelper.generateId());
        }

        DigestMethod digestMethod = new DigestMethod();
        digestMethod.setAlgorithm(signingProperties.getDigestAlgorithm().getUri());

        DigestValue value = new DigestValue();
        value.setValue(digestValue);

        reference.setDigestMethod(digestMethod);
        reference.setDigestValue(value);

        return reference;
    }

    /**
     * Creates the reference of the input document.
     * 
     * @param data
     *            input data
     * @return object representing XML reference node
     * @throws TransportException
     *             reading error
     * @throws ProviderException
     *             crypto error
     * @throws CryptoException
     *             crypto error
     */
    protected Reference createDocumentReference(InputData data) throws TransportException, ProviderException, CryptoException
    {
        // Digests the input document and references it by its input name. A URI with a fragment is
        // parsed and the fragment node is canonicalized before hashing, while any other input is
        // digested as raw data without canonicalization.
        PublicProvider provider = new PublicProvider();
        CryptoLogger.log(MessageManager.getMessage(TEXTS[7]));

        byte[] digest;
        // With a fragment, the whole resource is read and the fragment text selects the node that
        // parseDocument returns, so only the canonical form of that node is hashed, not the file
        // bytes.
        if (data.getInputURI() != null && data.getInputURI().getFragment() != null)
        {
            // only the referenced fragment of the document is digested
            byte[] documentData = DataReader.readData(data.getInputURI());
            Node node = parseDocument(data.getInputURI().getFragment(), documentData);
            digest = provider.hashMessage(XmlUtils.canonicalize(canonicalization, node), signingProperties.getDigestAlgorithm());
            CryptoLogger.log(MessageManager.getMessage(TEXTS[20]));
            String digestB64 = provider.binToB64(digest);
            return createReference(data.getInputNameAsURI(), digestB64);
        }

        // Passing null as the canonicalization makes DataReader digest the data without any XML
        // processing.
        digest = DataReader.digest(data, signingProperties.getDigestAlgorithm(), null);
        CryptoLogger.log(MessageManager.getMessage(TEXTS[20]));
        String digestB64 = provider.binToB64(digest);
        return createReference(data.getInputNameAsURI(), digestB64);
    }

    /**
     * Creates the reference of the data object included in the signature part.
     * 
     * @param nobar
     *            data object
     * @param signedPart
     *            signature part object
     * @return object representing XML reference node
     * @throws CryptoException
     *             crypto error
     * @throws URISyntaxException
     *             XML error
     * @throws ParserConfigurationException
     *             parser configuration
     * @throws SAXException
     *             SAX error
     * @throws ProviderException
     *             crypto error
     * @throws NoSuchAlgorithmException
     *             unsupported algorithm
     */
    protected Reference createDataReference(SignatureWrapper nobar, Part signedPart)
            throws CryptoException, URISyntaxException, ParserConfigurationException, SAXException, ProviderException,
            NoSuchAlgorithmException, NoSuchFieldException, java.io.IOException
    {
        // adding the object as part of second document
        List<SignatureWrapper> allObjects = new ArrayList<SignatureWrapper>();
        // The Part's object list is replaced by a list holding only this object, so any objects
        // added earlier are dropped before serialization.
        allObjects.add(nobar);
        signedPart.setObjects(allObjects);

        String signatureNodelXmlEncoding = signingProperties.getEncoding();

        // The Part is serialized with the configured encoding and parsed again, so the object is
        // digested in the canonical form of the serialized Part. The node is found by the object's
        // Id, which also becomes the reference URI text.
        Document signaturePartNode = XmlHelper.parseDocument(signedPart.toXml("", signatureNodelXmlEncoding));
        byte[] dataInclHash = XmlUtils.digest(canonicalization,
                XmlHelper.findNodeInDocument(nobar.getId(), signaturePartNode), signingProperties.getDigestAlgorithm());

        String dataInclB64 = signingProperties.getPublicProvider().binToB64(dataInclHash);
        return createReference(new URI("" + nobar.getId()), dataInclB64);
    }

    /**
     * Creates the reference of the data object included in the given document node.
     * 
     * @param ss
     *            data object
     * @param g1
     *            signature part object
     * @param n1
     *            document node
     * @return object representing XML reference node
     * @throws Exception
     *             XML or crypto error
     */
    protected Reference createNodeReference(SignatureWrapper ss, Part g1, Node n1)
            throws Exception
    {

        // Like createDataReference, except the Part is serialized in the encoding of the target
        // node's owner document and appended under n1. The object is therefore canonicalized in
        // the context of the document it will join, since inclusive canonicalization picks up
        // namespaces in scope from ancestors.
        ArrayList<SignatureWrapper> rootNodes = new ArrayList<SignatureWrapper>();
        rootNodes.add(ss);

        g1.setObjects(rootNodes);

        String encoding = n1.getOwnerDocument().getXmlEncoding();
        byte[] s1Data = g1.toXml("", encoding);

        Node s1 = XmlHelper.appendXmlBytes(n1, s1Data);

        byte[] c1Data = XmlUtils.canonicalize(canonicalization, XmlHelper.findNodeInDocument(ss.getId(), s1.getOwnerDocument()));
        byte[] c1DataHash = signingProperties.getPublicProvider().hashMessage(c1Data, signingProperties.getDigestAlgorithm());
        String c1DataB64 = signingProperties.getPublicProvider().binToB64(c1DataHash);

        // The temporary copy is removed again, so n1 is unchanged on return. An exception between
        // appending and removing leaves the copy attached.
        XmlHelper.removeChildNode(n1, s1);
        URI dobarName = new URI("" + ss.getId());

        return createReference(dobarName, c1DataB64);
    }

    /**
     * adds signature object to the <tt>signature</tt> object
     * 
     * @param signaturePart
     *            signature part object
     * @param documentLocation
     *            location of document
     * @param signedProperties
     *            SignedProperties reference
     * @param signedDataDigest
     *            value of signed data
     * @return reference of the signed properties, or null for XMLDSIG
     * @throws Exception
     *             XML or crypto error
     */
    protected Reference appendSignature(Part signaturePart, URI documentLocation, Reference signedProperties,
            String signedDataDigest) throws Exception
    {

        // Adds the XAdES SignatureElement to the Part's existing objects, serializes the Part, and
        // digests the canonical SignedProperties into a Reference typed TEXTS[24]. For XMLDSIG
        // signatures it only sets the Part Id and returns null.
        PublicProvider provider = new PublicProvider();

        // The Part Id is set from signedDataDigest before the XMLDSIG check, so it is assigned in
        // both branches and whatever the detached flag is.
        signaturePart.setId(signedDataDigest);

        if (signingProperties.getSignatureType().isXMLDSIG())
        {
            return null;
        }

        SignatureElement m = createSignatureObject(documentLocation, signedProperties, signedDataDigest);

        SignatureWrapper signature = new SignatureWrapper();
        signature.setSignatureElement(m);
        // The wrapper is appended to the objects already present, unlike createDataReference,
        // which replaces the list.
        signaturePart.getObjects().add(signature);

        byte[] signaturePartData;

        // For ASiC output, the Part is serialized through an Exporter holding just this Part, so
        // SignedProperties is canonicalized inside that exported structure. Otherwise the Part is
        // serialized on its own.
        if (signingProperties.isAsic())
        {
            Exporter exportedFiles = new Exporter();
            ArrayList<Part> al = new ArrayList<Part>();
            al.add(signaturePart);
            exportedFiles.setParts(al);

            signaturePartData = exportedFiles.build("", signingProperties.getEncoding());
        }
        else {
            signaturePartData = signaturePart.toXml("", signingProperties.getEncoding());
        }

        Document nodeToConvert = XmlHelper.parseDocument(signaturePartData);

        // The serialized bytes are parsed again, and SignedProperties is found by the Id that
        // createSignatureObject assigned, then canonicalized and hashed with the signing digest
        // algorithm.
        byte[] c1Data = XmlUtils.canonicalize(canonicalization,
                XmlHelper.findNodeInDocument(m.getSignedProperties().getId(), nodeToConvert));
        byte[] c1DataHash = signingProperties.getPublicProvider().hashMessage(c1Data, signingProperties.getDigestAlgorithm());
        String c1DataB64 = provider.binToB64(c1DataHash);

        URI uri = new URI("" + m.getSignedProperties().getId());
        Reference reference = createReference(uri, c1DataB64);

        reference.setType(TEXTS[24]);
        DigestEncoder transform;

        transform = new DigestEncoder();
        transform.setAlgorithm(canonicalization.toString());
        // The explicit transform is added only when the configured algorithm is not
        // C14N_OMMIT_COMMENTS, the same rule buildSignedInfoPart applies to fragment references.
        if (canonicalization != CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS)
        {
            TransformChain signingCanonicalization = new TransformChain();
            signingCanonicalization.setTransform(transform);
            reference.setTransforms(signingCanonicalization);
        }
        // signingResult receives the signed attributes derived from the same SignedProperties
        // object whose digest the returned reference carries.
        if (signingResult != null)
        {
            signingResult.setAttributes(KeyInfoFactory.createSignedAttributes(m.getSignedProperties(),
                    signingProperties.getDigestAlgorithm(), null));
        }
        return reference;
    }

    /**
     * adds signature object to the <tt>signature</tt> object to certain node in XML document
     * 
     * @param documentNode
     *            node of document
     * @param signaturePart
     *            signature part object
     * @param documentLocation
     *            location of document
     * @param signedProperties
     *            SignedProperties reference
     * @param signedDataDigest
     *            value of signed data
     * @return reference of the signed properties, or null for XMLDSIG
     * @throws Exception
     *             XML or crypto error
     */
    protected Reference appendSignatureToNode(Node documentNode, Part signaturePart, URI documentLocation, Reference signedProperties,
            String signedDataDigest) throws Exception
    {

        // Works like appendSignature, except SignedProperties is digested while the serialized
        // Part is temporarily appended under documentNode, and the Part Id is not changed. The
        // returned reference is typed TEXTS[16] rather than TEXTS[24], and XMLDSIG signatures get
        // null.
        Reference reference = null;
        PublicProvider provider = new PublicProvider();

        if (signingProperties.getSignatureType().isXMLDSIG())
        {
            return reference;
        }

        SignatureElement m = createSignatureObject(documentLocation, signedProperties, signedDataDigest);

        SignatureWrapper signature = new SignatureWrapper();
        signature.setSignatureElement(m);
        signaturePart.getObjects().add(signature);

        String signatureNodeXmlEncoding = null;
        // In DOM, a Document node has no owner document, so passing a Document falls back to the
        // configured encoding. Any other node is serialized in its own document's declared
        // encoding.
        if (documentNode.getOwnerDocument() != null)
        {
            signatureNodeXmlEncoding = documentNode.getOwnerDocument().getXmlEncoding();
        }
        else
            signatureNodeXmlEncoding = signingProperties.getEncoding();

        byte[] signaturePartEncoded = signaturePart.toXml("", signatureNodeXmlEncoding);

        // The appended copy supplies the namespace context of the target document for
        // canonicalization. The lookup by Id runs on the owner document of the appended node.
        Node updatedDocumentNode = XmlHelper.appendXmlBytes(documentNode, signaturePartEncoded);
        byte[] canonicalizedObject = XmlUtils.canonicalize(canonicalization,
                XmlHelper.findNodeInDocument(m.getSignedProperties().getId(), updatedDocumentNode.getOwnerDocument()));

        byte[] objectDigest = provider.hashMessage(canonicalizedObject, signingProperties.getDigestAlgorithm());
        String objectDigestB64 = provider.binToB64(objectDigest);
        URI uri;

        uri = new URI("" + m.getSignedProperties().getId());

        // The temporary copy is removed after hashing, leaving documentNode as it was. An
        // exception thrown between appending and removing leaves the copy attached.
        XmlHelper.removeChildNode(documentNode, updatedDocumentNode);

        reference = createReference(uri, objectDigestB64);

        reference.setType(TEXTS[16]);

        DigestEncoder transform;

        transform = new DigestEncoder();
        transform.setAlgorithm(canonicalization.toString());
        // The explicit canonicalization transform is attached only when the configured algorithm
        // is not C14N_OMMIT_COMMENTS.
        if (canonicalization != CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS)
        {
            TransformChain signingCanonicalization = new TransformChain();
            signingCanonicalization.setTransform(transform);
            reference.setTransforms(signingCanonicalization);
        }
        if (signingResult != null)
        {
            signingResult.setAttributes(KeyInfoFactory.createSignedAttributes(m.getSignedProperties(),
                    signingProperties.getDigestAlgorithm(), null));
        }
        return reference;
    }

}
