/*
 * Raises an existing XML signature, held in a Part, to a XAdES level by adding unsigned
 * properties: a signature time stamp, references to certificates and revocation data, and an
 * archive time stamp with its own validation data. applySignatureLevel is the entry point. For
 * time-stamped XAdES, ASiC-S XAdES or enveloped types it first calls createTimeStamp, then calls
 * addValidationData for the C types or createArchiveTimeStamp for the A types. One CertVerifier is
 * shared across these steps, so the certificates and revocation infos it gathers while verifying
 * the signer feed the later steps. Each step uses the first SignatureObject with qualifying
 * properties, updates the object model and, when that model is bound to DOM nodes, appends
 * serialized XML under those nodes.
 */
package pl.com.galmelix.xml.signing;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkix.cert.Certificate;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.com.galmelix.asn1.ASN1Utils;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.XmlCanonicalization;
import pl.com.galmelix.crypto.library.adapters.AdapterState;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.crypto.library.wrappers.TimeStampingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.ProviderFailure;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.timestamp.client.TimeStampException;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.localstore.RevocationInformation;
import pl.com.galmelix.x509.CertVerificationException;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.x509.CodedException;
import pl.com.galmelix.x509.TimeStampClient;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.model.CanonicalizationMethod;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.SignatureObject;
import pl.com.galmelix.xml.dom.Base64Value;
import pl.com.galmelix.xml.xades.CertificateRefs;
import pl.com.galmelix.xml.dom.CertificateValues;
import pl.com.galmelix.xml.dom.EncapsulatedTimeStamp;
import pl.com.galmelix.xml.xades.RevocationRefs;
import pl.com.galmelix.xml.dom.RevocationValues;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.dom.TimeStampNode;
import pl.com.galmelix.xml.dom.UnsignedSignature;
import pl.com.galmelix.xml.dom.UriElement;
import pl.com.galmelix.xml.dom.XmlTemplate;
import pl.com.galmelix.xml.xmldsig.ArchiveTimeStamp;
import pl.com.galmelix.xml.xmldsig.SignatureTimeStamp;
import pl.com.galmelix.xml.xmldsig.SigningTimeRef;
import pl.com.galmelix.xml.xmldsig.TimeStampIncludes;
import pl.com.galmelix.xml.xmldsig.XmlSignature;

/**
 * Rozszerza podpisy XML o znaczniki czasu, dane walidacyjne i znaczniki archiwalne.
 *
 */

public class XadesSigner extends AdapterState {

  // Tablica zakodowanych napisow
  private static final String[] STRINGS;

  static {
    // Fills the string table when the class loads. The input is read in chunks, and each character
    // of a chunk is XORed with key ^ mask, where the mask cycles through seven values by character
    // index. The result is interned into the next free slot of the table.
    String[] table = new String[24];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 16;
    int position = -1;
    int key = 66;
    boolean lastBlock = false;
    while (true) {
      position++;
      // An empty input stops the loop before any chunk is read, so the substring call below is
      // never reached for it.
      if (encoded.isEmpty()) {
          break;
      }
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int i = 0;
      do {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 105;
            break;
          case 1:
            mask = 56;
            break;
          case 2:
            mask = 29;
            break;
          case 3:
            mask = 61;
            break;
          case 4:
            mask = 78;
            break;
          case 5:
            mask = 79;
            break;
          default:
            mask = 6;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
        i++;
      } while (i < chars.length);
      // count only grows here, so the slots are filled in the order the chunks are read.
      table[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < encodedLength) {
        // The character right after a chunk holds the length of the next chunk, which is why
        // position advances past the chunk before this read.
        chunkLength = encoded.charAt(position);
        continue;
      }
      // When the first input runs out, a second input is processed once with its own chunk length
      // and key. Running out a second time ends the loop.
      if (lastBlock) {
        break;
      }
      lastBlock = true;
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 18;
      position = -1;
      key = 76;
    }
    STRINGS = table;
  }

	/**
	 * Adds the unsigned properties required by sp.getSignatureType() and returns the Part that
	 * callers must keep using, because it may be a reparsed copy of the argument. The last
	 * time-stamp result is stored into result when result is not null, and it is null for types
	 * without a time stamp.
	 */
	Part applySignatureLevel(Part part, SigningProperties sp,
							 SigningResultWrapper result) throws PasswordException, Exception{
		
		byte[] tempStream = null;
		// The verifying date is the current time, and the same date is given to the CertVerifier.
		// Verification therefore reflects certificate status at the moment of signing.
		VerifyingProperties vp = new VerifyingProperties();
		vp.setLocalStore(sp.getLocalStore());
		vp.setVerifyingDate(new GregorianCalendar().getTime());
		TimeStampingResultWrapper tsResult = null;
		
		CertVerifier certVerifier = new CertVerifier(vp, sp.getPublicProvider(), vp.getVerifyingDate(), null);
		SignatureType signatureType = sp.getSignatureType();
		// Records whether the signer certificate has already been verified, so the archive branch
		// does not verify it a second time.
		boolean certificateVerified = false;
		//Podpis XAdES_C zawiera dodatkowo referencje certyfikatow i informacji o uniewaznieniu
		//Podpis XAdES_A zawiera dodatkowo znacznik archiwalny
		
	  boolean hasTimeStampingSignature = (signatureType.isXAdES()
		    || signatureType.isASICSXAdES() || signatureType.isEnveloped())
				&& signatureType.hasTimestamp();
		// For any other signature type nothing is added, tsResult stays null and part is returned
		// unchanged.
		if(hasTimeStampingSignature){

		// A Part without a DOM node is serialized, parsed into a Document, serialized again and
		// parsed back. Later steps can then append XML to real nodes instead of only changing the
		// model.
		if (part.getNode() == null){
			Document documentOBJ = XmlUtils.parse(part.serialize("", sp.getEncoding()));
      tempStream = XmlHelper.serializeNode(part.getSerializationContext(), documentOBJ);
      part = Part.parse(tempStream);
		}
		// The signature time stamp is added first for every time-stamped type, because the archive
		// digest later canonicalizes the time stamps that already exist.
		tsResult = createTimeStamp(part, certVerifier,
        sp.getTimeStampingProperties(), vp.getLocalStore());

		// Verifying the signer certificate fills certVerifier's certificate values and revocation
		// infos. addValidationData then turns these into references digested with sp's digest
		// algorithm.
		if(signatureType == SignatureType.XAdES_C || 
		   signatureType == SignatureType.EPO_XAdES_C){
			//Dodanie referencji certyfikatu
      certVerifier.verifyCertificate(sp.getKeyCertInfo().getCertDecoded(), true, 
          CertVerifier.PURPOSE_SIGNING, null);
      certificateVerified = true;
			addValidationData(part, certVerifier.getCertificateValues(), 
                  certVerifier.getRevocationInfos(), sp.getDigestAlgorithm());
		}
		
		// The archive properties get a fresh verifying date together with the data location and
		// time-stamping properties, which createArchiveTimeStamp reads back from this object.
		if( signatureType == SignatureType.XAdES_A
				|| signatureType == SignatureType.EPO_XAdES_A ){
			VerifyingProperties archiveVP = new VerifyingProperties();
			
			archiveVP.setLocalStore(sp.getLocalStore());
			archiveVP.setVerifyingDate(new GregorianCalendar().getTime());
			archiveVP.setSignatureFileLocation(sp.getDataLocation());
			archiveVP.setTimeStampingProperties(sp.getTimeStampingProperties());
			
			// createArchiveTimeStamp builds certificate and revocation values from this verifier's
			// collected data, so the signer certificate must have been verified by this point.
			if (!certificateVerified){
			  certVerifier.verifyCertificate(sp.getKeyCertInfo().getCertDecoded(), true, 
                  CertVerifier.PURPOSE_SIGNING, null);
			}
			
			// Each reference wrapper that has a data location gets a data key taken from
			// getFileNameFromURI of that URI. This changes sp's own wrappers, and the null check
			// inside the condition skips the loop when there are no wrappers.
			for(int i = 0; sp.getReferenceWrappers() != null && i < sp.getReferenceWrappers().size(); i++){
				URI fileLocation = sp.getReferenceWrappers().get(i).getDataLocation();
				if (fileLocation != null){
					sp.getReferenceWrappers().get(i).
						setDataKey(CommonUtils.getFileNameFromURI(fileLocation));
				}
			}
			
			archiveVP.setReferenceWrappers(sp.getReferenceWrappers());
			// Replaces the earlier result, so result reports the archive time stamp rather than
			// the signature time stamp.
			tsResult = createArchiveTimeStamp(part, certVerifier, archiveVP);
		}
		
		}
		
    // A null result is allowed, in which case the time-stamp outcome is simply not reported.
    if (result != null) {
      result.setTimeStampingWrapper(tsResult);
    }
		
		return part;
	}

	/**
	 * Requests a time stamp over the canonicalized SignatureValue element and adds it to the
	 * unsigned properties of the first qualifying properties found. Returns the wrapper that the
	 * time-stamp client filled during the request. Throws NoSuchFieldException when no object of
	 * the part carries qualifying properties.
	 */
	public TimeStampingResultWrapper createTimeStamp(Part part,
                                                   CertVerifier verifier,
                                                   TimeStampingProperties tsp,
                                                   LocalStore localStore)
        throws NoSuchFieldException,
        TimeStampException,
        ProviderException,
        CodedException,
        PasswordException,
        IOException,
        URISyntaxException,
        XmlException,
        CertVerificationException,
        InvalidBERException,
        ProviderFailure {
    // Any Throwable is rethrown as it is, so the checked exceptions declared above reach the
    // caller unwrapped.
    try {

    TimeStampClient client = new TimeStampClient(tsp, this.passwordContainer);
    TimeStampingResultWrapper result = new TimeStampingResultWrapper();
    PublicProvider psw = new PublicProvider();
    SignatureElement xadesSignatureElement = null;

    // The loop stops at the first SignatureObject whose qualifying properties are not null. If
    // there is none, the variable ends up null.
    for (int i = 0; i < part.getObjects().size(); i++) {
      xadesSignatureElement = ((SignatureObject) part.getObjects().get(i)).getQualifyingProperties();
      if (xadesSignatureElement != null) {
        break;
      }
    }

    if (xadesSignatureElement == null) {
      throw new NoSuchFieldException(MessageManager.getMessage(STRINGS[8]));
    }

    // The begin and end notifications with id 0 bracket only the request to the time-stamping
    // service.
    notifyBeginAction(0);
    // The canonicalization algorithm of SignedInfo is reused for the time-stamped bytes, and it is
    // recorded in the time-stamp element whenever it differs from C14N_OMMIT_COMMENTS.
    final XmlCanonicalization canon = XmlCanonicalization.fromAlgorithm(
        part.getSignedInfo().getCanonicalizationMethod().getAlgorithm());
    final byte[] canonicalized = XmlUtils.canonicalize(canon, part.getSignatureValue().getElement());
    // The digest is computed with the time-stamping properties' algorithm, and the same algorithm
    // is passed to the request so the token's message imprint matches.
    final ContentInfo ci = client.requestTimeStamp(
        psw.hashMessage(canonicalized, tsp.getDigestAlgorithm()),
        tsp.getDigestAlgorithm(), result,
        localStore, certificateInfoWrapperFactory);
    notifyEndAction(0);
    // The returned date is not kept. An exception from this call aborts the method before the
    // signature is changed.
    client.getTimeStampDate(ci, canonicalized, verifier, null);

    // Formowanie elementu sygnatury podpisywanej
    final TimeStampNode tsElement;
		// Format version 1 uses a SigningTimeRef whose include points to the SignatureValue id.
		// Every other version uses an EncapsulatedTimeStamp with a single UriElement holding that
		// id.
		if(part.getFormatVersion() == 1){
			Base64Value sTSBase64Value = new Base64Value();
			sTSBase64Value.setId(XmlHelper.generateId());
			// The token is stored as Base64 of its ASN.1 encoding under a freshly generated id.
			sTSBase64Value.setValue(psw.binToB64(ASN1Utils.encode(ci)));
			
			TimeStampIncludes stsValue = new TimeStampIncludes();
			stsValue.setUri(part.getSignatureValue().getId() + "");
    
			SigningTimeRef signingTimeRef = new SigningTimeRef();
			signingTimeRef.setInclude(stsValue);
			signingTimeRef.setEncapsulatedValue(sTSBase64Value);
			// The CanonicalizationMethod child is written only for algorithms other than
			// C14N_OMMIT_COMMENTS, so that algorithm is treated as the default.
			if(canon != XmlCanonicalization.C14N_OMMIT_COMMENTS){
				CanonicalizationMethod canonicalizationMethod = new CanonicalizationMethod();
				canonicalizationMethod.setAlgorithm(canon.toString());
				signingTimeRef.setCanonicalizationMethod(canonicalizationMethod);
			}
			tsElement = signingTimeRef;
		}else{
			UriElement uriElement = new UriElement();

			// Unlike the version 1 branch, the id is parsed as a URI here, so an id that is not a
			// valid URI throws URISyntaxException.
			uriElement.setUri(new URI(part.getSignatureValue().getId() + ""));
			
			Base64Value tSBase64Value = new Base64Value();
			tSBase64Value.setId(XmlHelper.generateId());
			tSBase64Value.setValue(psw.binToB64(ASN1Utils.encode(ci)));

			EncapsulatedTimeStamp encapsulatedTimeStamp = new EncapsulatedTimeStamp();
			encapsulatedTimeStamp.setEncapsulatedValue(tSBase64Value);
			ArrayList uriList = new ArrayList();
			uriList.add(uriElement);
			encapsulatedTimeStamp.setUris(uriList);

			tsElement = encapsulatedTimeStamp;
		}
		
		// Wraps the single time stamp in a list, a template and an UnsignedSignature. Depending on
		// how much of the unsigned structure already exists, only the level that is missing gets
		// used.
		final XmlTemplate timeStampingForm = new XmlTemplate();
    ArrayList timeStamps = new ArrayList();
    timeStamps.add(tsElement);
    timeStampingForm.setTimeStamps(timeStamps);
    UnsignedSignature unsignature = new UnsignedSignature();
    unsignature.setProperties(timeStampingForm);

    // Formowanie elementu sygnatury niepodpisywanej
    if (xadesSignatureElement.getNode() == null) {
      // Element nie jest jeszcze osadzony w dokumencie - aktualizacja samego modelu
      if (xadesSignatureElement.getUnsignedProperties() == null) {
        // With no DOM node only the model changes. The deepest missing level is attached: first
        // the whole UnsignedSignature, then the template, then the list; otherwise the stamp is
        // appended to the existing list.
        xadesSignatureElement.setUnsignedProperties(unsignature);
      } else if (xadesSignatureElement.getUnsignedProperties().getProperties() == null) {
        xadesSignatureElement.getUnsignedProperties().setProperties(timeStampingForm);
      } else if (xadesSignatureElement.getUnsignedProperties().getProperties().getTimeStamps() == null) {
        xadesSignatureElement.getUnsignedProperties().getProperties().setTimeStamps(timeStamps);
      } else {
        xadesSignatureElement.getUnsignedProperties().getProperties().getTimeStamps().add(tsElement);
      }
      return result;
    }

    // With no unsigned properties, the whole UnsignedSignature is serialized with the element's
    // prefix and the owner document's encoding, then appended under the qualifying properties
    // node. The model is rebuilt from the new node so it becomes bound to the DOM.
    if (xadesSignatureElement.getUnsignedProperties() == null){
      unsignature = UnsignedSignature.fromNode(
          XmlHelper.appendXmlBytes(xadesSignatureElement.getNode(),
                      unsignature.serialize(
                          xadesSignatureElement.getPrefix(),
                          "",
                          xadesSignatureElement
                              .getNode()
                              .getOwnerDocument().getXmlEncoding())),
          xadesSignatureElement.getXadesVersion());
			
			xadesSignatureElement.setUnsignedProperties(unsignature);
      return result;
    }
    // With unsigned properties but no properties template, the template is rendered and appended,
    // and its model is bound to the node that was returned.
    if (xadesSignatureElement.getUnsignedProperties().getProperties() == null) {
      Node propertiesNode = XmlHelper.appendXmlBytes(xadesSignatureElement.getUnsignedProperties().getNode(),
                      timeStampingForm.render(
                          xadesSignatureElement.getPrefix(),
                          "", xadesSignatureElement.getUnsignedProperties().getNode()
                              .getOwnerDocument().getXmlEncoding()));

      xadesSignatureElement.getUnsignedProperties().setProperties(timeStampingForm);
      xadesSignatureElement.getUnsignedProperties().getProperties().setNode(propertiesNode);
      return result;
    }
    // Otherwise the stamp joins the model list, and only its own XML is appended under the
    // existing properties node.
    if (xadesSignatureElement.getUnsignedProperties().getProperties().getTimeStamps() == null) {
      xadesSignatureElement.getUnsignedProperties().getProperties().setTimeStamps(timeStamps);
    } else {
      xadesSignatureElement.getUnsignedProperties().getProperties().getTimeStamps().add(tsElement);
    }

    Node formsnode;
    // The instanceof check picks the serializer that matches the element type chosen by format
    // version above.
    if (tsElement instanceof EncapsulatedTimeStamp) {
      EncapsulatedTimeStamp encapsulatedElement = (EncapsulatedTimeStamp) tsElement;
      formsnode = XmlHelper.appendXmlBytes(xadesSignatureElement.getUnsignedProperties().getProperties().getNode(),
          encapsulatedElement.serialize(xadesSignatureElement.getPrefix(),
             "",
             xadesSignatureElement.getUnsignedProperties().getProperties().getNode().getOwnerDocument().getXmlEncoding()));
      // Binding the new node to the model element lets the archive step canonicalize this stamp
      // later.
      encapsulatedElement.setNode(formsnode);
    } else {
      SigningTimeRef tempElement = ((SigningTimeRef) tsElement);
      formsnode = XmlHelper.appendXmlBytes(xadesSignatureElement.getUnsignedProperties().getProperties()
                                    .getNode(),
                                tempElement.serialize(xadesSignatureElement.getPrefix(),
                                "",
                                xadesSignatureElement
                                    .getUnsignedProperties().getProperties().getNode().getOwnerDocument()
                                    .getXmlEncoding()));
      // Same binding for the version 1 element, so later canonicalization finds its node.
      tempElement.setNode(formsnode);
    }

    return result;
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }
	
  // Dodaje referencje certyfikatow i informacji o uniewaznieniu do wlasciwosci niepodpisanych

  protected void addValidationData(Part part,
                                   List<Certificate> lc,
                                   List<RevocationInformation> rivs,
      SupportedDigestAlgorithm mda) throws ProviderException,
                                           CRLException,
                                           UnsupportedEncodingException,
                                           XmlException {
    try {
		
		// Uses the first SignatureObject with qualifying properties, as createTimeStamp does.
		List objectArray = part.getObjects();
		SignatureElement signatureElement = null;
		for(int i = 0; i < objectArray.size(); i++){
			signatureElement = ((SignatureObject) objectArray.get(i)).getQualifyingProperties();
			if (signatureElement != null){
				break;
			}
		}
    // Certificate references are built from lc, and revocation references from rivs together with
    // data that KeyInfoFactory prepares from the same rivs. Both are digested with mda.
    CertificateRefs bv = KeyInfoFactory.createCertificateRefs(lc, mda);
    RevocationRefs eo = KeyInfoFactory.createRevocationRefs(rivs, KeyInfoFactory.prepareRevocationData(rivs), mda);

    // The model is updated whether or not DOM nodes exist. The unsigned properties and their
    // template must already exist, which the earlier createTimeStamp call in applySignatureLevel
    // provides.
    signatureElement.getUnsignedProperties().getProperties().setCertificateRefs(bv);
    signatureElement.getUnsignedProperties().getProperties().setRevocationRefs(eo);

    // Format version 1 appends with appendXmlString and other versions with appendXmlFragment. In
    // both cases the serialized bytes are decoded with the charset named by STRINGS[18].
    if (part.getFormatVersion() == 1) {
      Node node = signatureElement.getUnsignedProperties().getProperties().getNode();
      // Without a properties node only the model changes. With one, the certificate refs are
      // appended before the revocation refs, so that is their order in the XML.
      if (node != null) {
        XmlHelper.appendXmlString(node,
                    new String(bv.serialize(
                        signatureElement.getPrefix(), "" , node.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
				XmlHelper.appendXmlString(node,	new String(eo.serialize(signatureElement.getPrefix(), "" , node.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
			}
		}else{
			Node node = signatureElement.getUnsignedProperties().getProperties().getNode();
			if (node != null) {
				XmlHelper.appendXmlFragment(node,
				            new String(bv.serialize(
				                signatureElement.getPrefix(), "" , node.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
				XmlHelper.appendXmlFragment(node, new String(eo.serialize(signatureElement.getPrefix(), "" , node.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
			}
		}
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
	}
	
  /**
   * Computes one digest over the signature's canonicalized parts in the recorded element order and
   * requests an archive time stamp over it. It then appends the ArchiveTimeStamp, verifies the
   * time-stamping service's signing certificate and appends that certificate's certificate and
   * revocation values as validation data. For XAdES_C parts it first adds a separate signature
   * time stamp. The returned wrapper belongs to the archive request.
   */
  protected TimeStampingResultWrapper createArchiveTimeStamp(Part part,
                                                             CertVerifier verifier,
                                                             VerifyingProperties vp)
      throws TimeStampException,
             NoSuchFieldException,
             SAXException,
             IOException,
             URISyntaxException,
             ParserConfigurationException,
             TransformerFactoryConfigurationError,
             TransformerException,
             PasswordException,
             CRLException,
             NoSuchAlgorithmException,
             CryptoException,
             ProviderFailure {
    try {

    // The time-stamping properties come from vp, which applySignatureLevel fills before calling
    // this method.
    TimeStampingProperties tsp = vp.getTimeStampingProperties();
    TimeStampClient tsclient = new TimeStampClient(tsp, this.passwordContainer);
    TimeStampingResultWrapper result = new TimeStampingResultWrapper();
    PublicProvider psw = new PublicProvider();
    final XmlCanonicalization canon = XmlCanonicalization.fromAlgorithm(
        part.getSignedInfo().getCanonicalizationMethod().getAlgorithm());
    SignatureElement muSignature = null;

    // index is left at the first object with qualifying properties, and every later lookup through
    // part.getObjects().get(index) uses it.
    int index = 0;
    while (index < part.getObjects().size()) {
			muSignature = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties();
      if (muSignature != null) {
        break;
      }
      index++;
    }

    // Collects the text for the extra time stamp that is made only for XAdES_C parts.
    String inputSignatureValue = "";

    String signatureValue = KeyInfoFactory.getCanonicalSignatureValue(part, canon);

    String certificateValues = KeyInfoFactory.getCanonicalCertificateValues(part, canon);

    String certificateRefs = "";
    String revocationRefs = "";
    String attributeCertificateRefs = "";
    String attributeRevocationRefs = "";
    Node tempElement = null;

    // Each optional reference element is canonicalized only when it is present. An absent one
    // stays an empty string and adds nothing wherever it is concatenated.
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getCertificateRefs() != null){
      certificateRefs = XmlUtils.canonicalizeToString(canon,
        ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getCertificateRefs().getNode());
    }
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getRevocationRefs() != null) {
      revocationRefs = XmlUtils.canonicalizeToString(canon,
                               ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getRevocationRefs().getNode());
    }
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeCertificateRefs() != null) {
      attributeCertificateRefs = XmlUtils.canonicalizeToString(canon,
                       ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeCertificateRefs().getNode());
    }
    if(((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeRevocationRefs() != null){
      attributeRevocationRefs = XmlUtils.canonicalizeToString(canon,
                       ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeRevocationRefs().getNode());
    }

    // Znacznik czasu podpisu i referencji tylko dla XAdES_C
    if (part.getSignatureType() == SignatureType.XAdES_C) {
      // Only the part's own type is checked here. The signature value comes first, then the
      // canonical strings in the order of getElementOrder, and names that match nothing add
      // nothing. For example, an order listing the STRINGS[22] name and then the STRINGS[16] name
      // gives signatureValue + certificateValues + certificateRefs.
      inputSignatureValue += signatureValue;

      for (String elementName : ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getElementOrder()) {
        if (elementName.equalsIgnoreCase(STRINGS[22])) {
          inputSignatureValue += certificateValues;
        } else if (elementName.equalsIgnoreCase(STRINGS[16])) {
          inputSignatureValue += certificateRefs;
        } else if (elementName.equalsIgnoreCase(STRINGS[17])){
          inputSignatureValue += revocationRefs;
        } else if (elementName.equalsIgnoreCase(STRINGS[19])) {
          inputSignatureValue += attributeCertificateRefs;
        } else if (elementName.equalsIgnoreCase(STRINGS[20])) {
          inputSignatureValue += attributeRevocationRefs;
        }
      }

      // The collected text is turned into bytes with the charset named by STRINGS[18] and hashed
      // with the time-stamping digest algorithm.
      final byte[] hash = psw.hashMessage(
          inputSignatureValue.getBytes(STRINGS[18]), tsp.getDigestAlgorithm());

      notifyBeginAction(0);
      // A fresh wrapper is used for this request. It is replaced again before the archive request,
      // so the caller never sees this one.
      result = new TimeStampingResultWrapper();
      ContentInfo signatureCi = tsclient.requestTimeStamp(hash, tsp.getDigestAlgorithm(), result,
          vp.getLocalStore(), certificateInfoWrapperFactory);
      notifyEndAction(0);
    
      Base64Value signatureTimeStamp = new Base64Value();
      signatureTimeStamp.setId(XmlHelper.generateId());
		  signatureTimeStamp.setValue(psw.binToB64(ASN1Utils.encode(signatureCi)));
		
		  SignatureTimeStamp value = new SignatureTimeStamp();
		  value.setEncapsulatedValue(signatureTimeStamp);

		  // The same default rule applies as for the signature time stamp: the method is written
		  // only for algorithms other than C14N_OMMIT_COMMENTS.
		  if (canon != XmlCanonicalization.C14N_OMMIT_COMMENTS){
			  CanonicalizationMethod canonicalizationMethod = new CanonicalizationMethod();
			  canonicalizationMethod.setAlgorithm(canon.toString());
			  value.setCanonicalizationMethod(canonicalizationMethod);
		  }

      ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSignatureTimeStamps().add(value);
      // The stamp added to the model above has no node, so the appended node is kept in
      // tempElement. The loops below use it in place of any signature time stamp that has no node.
      Node propertiesNode = muSignature.getUnsignedProperties().getProperties().getNode();
      tempElement = XmlHelper.appendXmlString(propertiesNode, new String(value.serialize(muSignature.getPrefix(), "", propertiesNode.getOwnerDocument().getXmlEncoding()), STRINGS[14]));
    }

    // Looks up a JCA digest by the name of the time-stamping algorithm, and throws
    // NoSuchAlgorithmException when the name is unknown.
    MessageDigest digestCalc = MessageDigest.getInstance(tsp.getDigestAlgorithm().toString());

    // digestCalc is handed to KeyInfoFactory.digestReferences before this method feeds it anything
    // itself.
    KeyInfoFactory.digestReferences(part, vp, digestCalc);
    
    // Canonical strings of SignedInfo, SignatureValue and, when present, KeyInfo. Every element of
    // part.getElements() is concatenated in array order into object4.
    String object = XmlUtils.canonicalizeToString(canon, part.getSignedInfo().getNode());
    String object2 = XmlUtils.canonicalizeToString(canon, part.getSignatureValue().getElement());
    String object3 = "";
    if (part.getKeyInfo() != null) {
      object3 = XmlUtils.canonicalizeToString(canon, part.getKeyInfo().getNode());
    }
    String object4 = "";
    for (int i = 0; i < part.getElements().length; i++) {
      object4 += XmlUtils.canonicalizeToString(canon, part.getElements()[i].getNode());
    }
    
    // Wezel dopisany powyzej zastepuje znacznik bez przypisanego wezla
    String signatureTimeStampRef = "";
    // Each signature time stamp is canonicalized in list order. An entry without a node falls back
    // to tempElement, the one appended above.
    for (int i = 0; i < ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSignatureTimeStamps().size(); i++) {
      Node nodec = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSignatureTimeStamps().get(i).getNode();
      if (nodec == null && tempElement != null){
        signatureTimeStampRef += XmlUtils.canonicalizeToString(canon, tempElement);
      } else {
        signatureTimeStampRef += XmlUtils.canonicalizeToString(canon,
            ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSignatureTimeStamps().get(i).getNode());
      }
    }
    String timeStampRefs = "";
		// Uses the same fallback for SigAndRefs time stamps that have no node.
		for (int i = 0; i < ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSigAndRefsTimeStamps().size(); i++){
			Node nodec = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSigAndRefsTimeStamps().get(i).getNode();
			if (nodec == null && tempElement != null){
				timeStampRefs += XmlUtils.canonicalizeToString(canon, tempElement);
			} else {
				timeStampRefs += XmlUtils.canonicalizeToString(canon,
				    ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getSigAndRefsTimeStamps().get(i).getNode());
			}
    }
		
		String certificateValuesString = "";
		Node certificateValuesNode = null;
		String revocationValuesString = "";
		Node revocationValuesNode = null;
		
    // When no certificate values exist yet, they are built from the verifier's collected
    // certificates and appended. The returned node is kept because the new model object is not
    // bound to it.
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getCertificateValues() == null) {
      CertificateValues createdCertificateValues = KeyInfoFactory.createCertificateValues(verifier.getCertificateValues());
      muSignature.getUnsignedProperties().getProperties().setCertificateValues(createdCertificateValues);
      Node nodec = muSignature.getUnsignedProperties().getProperties().getNode();

			certificateValuesNode = XmlHelper.appendXmlString(nodec, new String(createdCertificateValues.serialize(muSignature.getPrefix(), "" , nodec.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
    }
    // Missing revocation values are built and appended the same way from the verifier's revocation
    // infos.
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getRevocationValues() == null) {
      RevocationValues createdRevocationValues = KeyInfoFactory.createRevocationValues((List) verifier.getRevocationInfos());
      muSignature.getUnsignedProperties().getProperties().setRevocationValues(createdRevocationValues);
      Node nodec = muSignature.getUnsignedProperties().getProperties().getNode();
      revocationValuesNode = XmlHelper.appendXmlString(nodec, new String(createdRevocationValues.serialize(muSignature.getPrefix(), "" , nodec.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
    }

    // Freshly created values have no node in the model, so the node kept from the append above is
    // canonicalized instead.
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getCertificateValues() != null) {
      Node nodec = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getCertificateValues().getNode();
      if (nodec == null && certificateValuesNode != null) {
        certificateValuesString += XmlUtils.canonicalizeToString(canon, certificateValuesNode);
      } else {
        certificateValuesString += XmlUtils.canonicalizeToString(canon,
                                          ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties()
                                          .getUnsignedProperties()
                                          .getProperties()
                                          .getCertificateValues()
                                          .getNode());
      }
    }
    if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getRevocationValues() != null) {
      Node nodec = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getRevocationValues().getNode();
      if (nodec == null && revocationValuesNode != null) {
        revocationValuesString += XmlUtils.canonicalizeToString(canon, revocationValuesNode);
      } else {
        revocationValuesString += XmlUtils.canonicalizeToString(canon,
            ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getRevocationValues().getNode());
      }
    }

		// Attribute certificate values and attribute revocation values are only read, never
		// created. An absent one contributes an empty string.
		String attributeCertificateValues = "";
		if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeCertificateValues() != null) {
			attributeCertificateValues += XmlUtils.canonicalizeToString(canon,
			    ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeCertificateValues().getNode());
    }

		String attributeRevocationValues = "";
		if (((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeRevocationValues() != null) {
			attributeRevocationValues += XmlUtils.canonicalizeToString(canon,
			    ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getAttributeRevocationValues().getNode());
    }

    // Walks the element order again and appends each recognized element's canonical string.
    // Archive time stamps and validation data are matched by prefix, then by STRINGS[3] plus the
    // encoded stamp value or STRINGS[4] plus the KeyInfo id. When several entries match, the last
    // one wins; when none match, an empty string is added.
    String objectTimeStamp = "";
		Iterator iter = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getElementOrder().iterator();
		while (iter.hasNext()) {
			String type = (String) iter.next();
			if (type.equalsIgnoreCase(STRINGS[11])){
				objectTimeStamp += certificateValues;
			}else if (type.equalsIgnoreCase(STRINGS[12])){
				objectTimeStamp += certificateRefs;
			}else if (type.equalsIgnoreCase(STRINGS[7])){
				objectTimeStamp += revocationRefs;
			}else if (type.equalsIgnoreCase(STRINGS[15])){
				objectTimeStamp += attributeCertificateRefs;
			}else if (type.equalsIgnoreCase(STRINGS[21])){
				objectTimeStamp += attributeRevocationRefs;
			}else if (type.startsWith(STRINGS[6])){
				objectTimeStamp += object4;
			}else if (type.equalsIgnoreCase(STRINGS[1])){
				objectTimeStamp += signatureTimeStampRef;
			}else if (type.equalsIgnoreCase(STRINGS[9])){
				objectTimeStamp += timeStampRefs;
			}else if (type.equalsIgnoreCase(STRINGS[5])){
				objectTimeStamp += certificateValuesString;
			}else if (type.equalsIgnoreCase(STRINGS[23])){
				objectTimeStamp += revocationValuesString;
			}else if (type.equalsIgnoreCase(STRINGS[2])){
				objectTimeStamp += attributeCertificateValues;
			}else if (type.equalsIgnoreCase(STRINGS[10])){
				objectTimeStamp += attributeRevocationValues;
			}else if (type.startsWith(STRINGS[0])){
				String ts = "";
				for(int i = 0; i < ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getArchiveTimeStamps().size(); i++){
					ArchiveTimeStamp inArchiveTimeStamp = ((SignatureObject) part.getObjects().get(index))
					    .getQualifyingProperties().getUnsignedProperties().getProperties().getArchiveTimeStamps().get(i);
					if(type.equals(STRINGS[3] + inArchiveTimeStamp.getEncapsulatedValue().getValue())){
						ts = XmlUtils.canonicalizeToString(canon, inArchiveTimeStamp.getNode());
          }
				}
				objectTimeStamp += ts;
      } else if (type.startsWith(STRINGS[13])) {
        String o = "";

        for (int i = 0;
             i < ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties().getUnsignedProperties().getProperties().getValidationData().size();
             i++) {

          XmlSignature validationData = ((SignatureObject) part.getObjects().get(index)).getQualifyingProperties()
              .getUnsignedProperties().getProperties().getValidationData().get(i);
          String sigid = validationData.getKeyInfo().getId();
          if(type.equals(STRINGS[4] + sigid)){
            o = XmlUtils.canonicalizeToString(canon, validationData.getNode());
          }
        }
        objectTimeStamp += o;          
      }
    }
		
    // The digest input order is SignedInfo, SignatureValue, KeyInfo and the ordered unsigned
    // content, all as bytes in the charset named by STRINGS[18]. object4 enters only through
    // element-order names that begin with STRINGS[6].
    digestCalc.update(object.getBytes(STRINGS[18]));
    digestCalc.update(object2.getBytes(STRINGS[18]));
    digestCalc.update(object3.getBytes(STRINGS[18]));
    digestCalc.update(objectTimeStamp.getBytes(STRINGS[18]));

    // Objects without qualifying properties are fed last, through DigestHelper with the same
    // canonicalization.
    for (int i = 0; i < part.getObjects().size(); i++) {
      SignatureObject ref = (SignatureObject) part.getObjects().get(i);
      if (ref.getQualifyingProperties() == null) {
        DigestHelper.update(
            digestCalc, canon, ref.getNode());
      }
    }

    // digest() finishes and resets digestCalc, so the hash covers every update made since the
    // getInstance call above.
    byte[] hash2 = digestCalc.digest();
    notifyBeginAction(0);
    result = new TimeStampingResultWrapper();
    ContentInfo archiveCi = tsclient.requestTimeStamp(hash2, tsp.getDigestAlgorithm(), result,
        vp.getLocalStore(), certificateInfoWrapperFactory);
    notifyEndAction(0);

    Base64Value archiveTimeStamp = new Base64Value();
    archiveTimeStamp.setId(XmlHelper.generateId());
		archiveTimeStamp.setValue(psw.binToB64(ASN1Utils.encode(archiveCi)));
		
    ArchiveTimeStamp archiveStamp = new ArchiveTimeStamp();
		// The stamp is marked archival and gets the CanonicalizationMethod only for algorithms
		// other than C14N_OMMIT_COMMENTS.
		archiveStamp.setArchival(true);
		archiveStamp.setEncapsulatedValue(archiveTimeStamp);

		if (canon != XmlCanonicalization.C14N_OMMIT_COMMENTS){
			CanonicalizationMethod canonicalizationMethod = new CanonicalizationMethod();
			canonicalizationMethod.setAlgorithm(canon.toString());
			archiveStamp.setCanonicalizationMethod(canonicalizationMethod);
		}
		
    // The archive stamp is added to the model and its XML is appended. The model object is not
    // bound to the appended node.
    muSignature.getUnsignedProperties().getProperties().getArchiveTimeStamps().add(archiveStamp);
		Node node = muSignature.getUnsignedProperties().getProperties().getNode();
		
		byte[] archiveXml = archiveStamp.serialize(muSignature.getPrefix(), "", node.getOwnerDocument().getXmlEncoding());
		
		XmlHelper.appendXmlString(node, new String(archiveXml, STRINGS[18]));
		
		XmlSignature signature = new XmlSignature();

    // This changes the caller's vp. The signing certificate that the time-stamping service
    // reported in result is then verified, and the verifier's collected certificates and
    // revocation infos become the new validation data.
    vp.setVerifyWithInternalRevocationValues(false);
    verifier.verifyCertificate(result.getSigningCertificate(), false, CertVerifier.PURPOSE_SIGNING, null);

    signature.setKeyInfo(KeyInfoFactory.createCertificateValues(verifier.getCertificateValues()));
    signature.setSignatureInfo(KeyInfoFactory.createRevocationValues((List) verifier.getRevocationInfos())); 
    muSignature.getUnsignedProperties().getProperties().getValidationData().add(signature);
		// The validation data is added to the model and the output of signature.sign is appended
		// after the archive stamp under the same properties node.
		XmlHelper.appendXmlString(node, new String(signature.sign(muSignature.getPrefix(), "" , node.getOwnerDocument().getXmlEncoding()), STRINGS[18]));
		
    return result;
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Przekazuje wyjatek dalej bez opakowywania, rowniez wyjatki sprawdzane
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
