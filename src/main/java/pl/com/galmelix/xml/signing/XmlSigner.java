/*
 * Builds XML signatures and writes them out, for data given as URIs or as InputData/OutputData
 * pairs, choosing among embedded-data, external-reference, ASiC, in-document, parallel and
 * counter-signature paths from the SigningProperties flags. Each public sign or counterSign call
 * first stores its properties in the signingProperties field, which every private helper then
 * reads, so a helper cannot run before one of those calls. Most paths share one sequence: generate
 * ids, create a Reference to the data, build a SignedInfo part with buildSignedInfoPart, digest
 * its node found by local name, sign that digest with signValue, apply the signature level through
 * context, then serialize. verifySignature checks every reference digest of an existing signature
 * before adding a further signature beside it. countersignDocument may switch the parallel flag on
 * in the caller's SigningProperties, and that change stays after the call.
 */
package pl.com.galmelix.xml.signing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.common.utils.AsicWriter;
import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.MemoryMonitor;
import pl.com.galmelix.crypto.common.utils.SignatureHelper;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.Canonicalization;
import pl.com.galmelix.crypto.library.SerializationProfile;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.logging.LogConfigurator;
import pl.com.galmelix.logging.LogMessage;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;
import pl.com.galmelix.xml.dom.AdditionalProperties;
import pl.com.galmelix.xml.dom.CounterSignatureElement;
import pl.com.galmelix.xml.dom.QualifyingPropertiesElement;
import pl.com.galmelix.xml.dom.SignatureElement;
import pl.com.galmelix.xml.dom.SignedPropertiesElement;
import pl.com.galmelix.xml.dom.UnsignedPropertiesElement;
import pl.com.galmelix.xml.dom.UnsignedSignaturePropertiesElement;
import pl.com.galmelix.xml.node.Exporter;
import pl.com.galmelix.xml.model.DigestEncoder;
import pl.com.galmelix.xml.model.Part;
import pl.com.galmelix.xml.model.Reference;
import pl.com.galmelix.xml.model.SignatureDocument;
import pl.com.galmelix.xml.model.SignatureWrapper;
import pl.com.galmelix.xml.model.TransformChain;
import pl.com.galmelix.xml.FileReference;
import pl.com.galmelix.xml.ParseContext;
import pl.com.galmelix.xml.XmlHelper;
import pl.com.galmelix.xml.XmlProcessingException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.vendor.xml.support.util.errors.XmlSupportException;

/**
 * Relies on members inherited from AbstractXadesSigner: the signingProperties, canonicalization,
 * context, signingResult and certificateInfoFactory fields, and the helpers that create
 * references, append signatures, sign values and build parts.
 */
public class XmlSigner extends AbstractXadesSigner
{
	/**
	 * Strings read by index below as message keys, exception texts, local names of nodes and
	 * reference types; filled once by the static initializer and never changed afterwards.
	 */
	private static final String[] TEXTS;

	// decodes the text table, stored in two blocks of length-prefixed segments
	static
	{
		// Holds 34 entries; the highest index read anywhere below is 33.
		String[] texts = new String[34];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// The first segment of each block takes its length from this starting value, and each
		// later segment takes its length from the single char just before it.
		char segmentLength = '\u0011';
		// Starts at -1 because the loop increments it before every read; later that increment
		// steps over the length char.
		int position = -1;
		int key = 54;
		boolean lastBlock = false;
		while(true)
		{
			position++;
			if (encoded.isEmpty()) {
				break;
			}
			// Trace with a segment length of 3: position becomes 0, chars 0 to 2 are decoded,
			// position moves to 3, the char at 3 gives the next length, and the next pass starts
			// reading at 4.
			texts[count++] = decode(encoded.substring(position, position + segmentLength), key);
			position += segmentLength;
			if(position < encodedLength)
			{
				segmentLength = encoded.charAt(position);
				continue;
			}
			// After the second block runs out the loop ends; after the first it resets the
			// position, length and key and starts reading the second block.
			if(lastBlock)
				break;
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u001d';
			position = -1;
			key = 114;
			lastBlock = true;
		}
		TEXTS = texts;
	}

	/**
	 * XORs each char with key ^ mask, where the mask cycles through seven fixed values by index %
	 * 7. For example, index 8 gives 8 % 7 = 1, so that char is XORed with key ^ 21. The result is
	 * interned, so equal texts share one instance.
	 */
	private static String decode(String segment, int key)
	{
		char[] chars = segment.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch(index % 7)
			{
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 21;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 83;
					break;
				case 4:
					mask = 111;
					break;
				case 5:
					mask = 33;
					break;
				default:
					mask = 23;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Signs the whole data at dataLocation with the data embedded as an object:
	 * createDataReference points the reference at that object inside the signature, and the result
	 * is a standalone signature document.
	 */
	private byte[] signDocument(URI dataLocation) throws PasswordException, Exception
    {
    	MemoryMonitor.setEnabled(false);

    	String signatureID = XmlHelper.generateId();
    	SignatureWrapper objData = createDataObject(new InputData(dataLocation));
    	Part signature = new Part();
    	signature.setId(XmlHelper.generateId());
    	Reference reference = createDataReference(objData, signature);
    	// appendSignature has to run first, because its result is the second argument to
    	// buildSignedInfoPart; the null parent makes buildSignatureBytes produce a standalone
    	// signature instead of inserting it into a document.
    	byte[] signatureBytes = buildSignatureBytes(signature, buildSignedInfoPart(reference, appendSignature(signature, dataLocation, reference, signatureID), signatureID), null);
    	return signatureBytes;
    }
    
    /**
     * Same sequence as signDocument, except the reference is computed over the external document
     * and no data object is embedded.
     */
    private byte[] signDocumentDetached(URI dataLocation) throws PasswordException, Exception 
    {
    	String signatureID = XmlHelper.generateId();
    	Reference reference = createDocumentReference(new InputData(dataLocation));
    	Part signature = new Part();
    	signature.setId(XmlHelper.generateId());
    	Part newSignature = buildSignedInfoPart(reference, appendSignature(signature, dataLocation, reference, signatureID), signatureID);
    	return buildSignatureBytes(signature, newSignature, null);
    }
    
    private byte[] signToFile(URI dataLocation, URI toFile) throws PasswordException, Exception 
    {
    	return signDataWithFragment(new InputData(dataLocation), new OutputData(toFile));
    }
    
    /**
     * Embeds the data from fromData and places the signature inside the node that toData's
     * fragment selects, then returns the whole target document serialized with the signature in
     * it.
     */
    private byte[] signDataWithFragment(InputData fromData, OutputData toData) throws PasswordException, Exception 
    {
    	String signatureID = XmlHelper.generateId();
    	// In-memory bytes on toData take priority; only when there are none is the target read
    	// from its URI.
    	byte[] data = toData.getInputData() != null ? toData.getInputData() : DataReader.readData(toData.getURI());
    	Node nodeToSign = XmlHelper.parseAndFindNode(toData.getFragment(), data);
    	SignatureWrapper objData = createDataObject(fromData);
    	Part signature = new Part();
    	signature.setId(XmlHelper.generateId());
    	Reference reference = createNodeReference(objData, signature, nodeToSign);
    	Part newSignature = buildSignedInfoPart(reference, appendSignatureToNode(nodeToSign, signature, fromData.getInputURI(), reference, signatureID), signatureID);
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, nodeToSign);
    	return signatureBytes;
    }
    
    private byte[] signDetachedToFile(URI dataLocation, URI toFile) throws PasswordException, Exception
    {
    	return signDataDetached(new InputData(dataLocation), new OutputData(toFile));
    }
    
    /**
     * Places the signature inside the node that toData's fragment selects, while its reference
     * points at fromData as an external document.
     */
    private byte[] signDataDetached(InputData fromData, OutputData toData) throws PasswordException, Exception 
    {
    	CryptoLogger.log(MessageManager.getMessage(TEXTS[0]));
    	byte[] data = toData.getInputData() != null ? toData.getInputData() : DataReader.readData(toData.getURI());
    	String signatureID = XmlHelper.generateId();
    	Node signedNode = XmlHelper.parseAndFindNode(toData.getFragment(), data);
    	
    	Part signature = new Part();
    	signature.setId(XmlHelper.generateId());
    	Reference reference = createDocumentReference(fromData);
    	
    	// The reference's own URI, not fromData's input URI, is passed on as the data location.
    	Part newSignature = buildSignedInfoPart(reference, appendSignatureToNode(signedNode, signature, reference.getUri(), reference, signatureID), signatureID);
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, signedNode);
    	return signatureBytes;
    }
    
    /**
     * Chooses between the embedding and external-reference variants using the attach flag; a
     * PasswordException goes back through wrapException.
     */
    private byte[] signUriPair(URI fromURI, URI toURI) throws PasswordException, Exception 
    {
    	try 
		{
			if(signingProperties.isDataAttach())
				return signToFile(fromURI, toURI);
			else
				return signDetachedToFile(fromURI, toURI);
		} 
    	catch(PasswordException e) 
		{
			throw wrapException(e);
		}
    }
	
	/**
	 * ASiC output always takes the external-reference path. For example, attach=true with
	 * asic=true still calls signDocumentDetached, and only attach=true with asic=false embeds the
	 * data.
	 */
	private byte[] signUriOnly(URI toSignURI) throws PasswordException, Exception
	{
    	try 
		{
			if(signingProperties.isDataAttach() && !signingProperties.isAsic())
				return signDocument(toSignURI);
			else
				return signDocumentDetached(toSignURI);
		} 
    	catch(PasswordException e) 
		{
			throw wrapException(e);
		}
	}
	
	/**
	 * Reads the document at locationToSign, finds the node selected by its fragment, and inserts
	 * into that node a signature whose reference points at the external document at dataLocation.
	 */
	private byte[] signEnvelopedFragment(URI dataLocation, URI locationToSign) throws PasswordException, Exception
	{
		String signatureID = XmlHelper.generateId();
		byte[] data = DataReader.readData(locationToSign);
    	Node toSignNode = XmlHelper.parseAndFindNode(locationToSign.getFragment(), data);
    	
    	Reference reference = createDocumentReference(new InputData(dataLocation));
    	Part signature = new Part();
    	
    	signature.setId(XmlHelper.generateId());
    	Part newSignature = buildSignedInfoPart(reference, appendSignatureToNode(toSignNode, signature, reference.getUri(), reference, signatureID), signatureID);
    	
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, toSignNode);
    	return signatureBytes;
	}
	
	/**
	 * Canonicalizes the node that parseDocument returns for targetDocLocation and embeds those
	 * bytes as the data object, then inserts the signature into the node selected in the document
	 * at dataLocation; the signature's data location is targetDocLocation.
	 */
	private byte[] signEnvelopingFragment(URI targetDocLocation, URI dataLocation) throws PasswordException, Exception
	{
		String signatureID = XmlHelper.generateId();
		byte[] targetDocData = DataReader.readData(targetDocLocation);
		byte[] data = DataReader.readData(dataLocation);
		Node toSignNode = XmlHelper.parseAndFindNode(dataLocation.getFragment(), data);
		Node encodeNode = parseDocument(targetDocLocation.getFragment(), targetDocData);
		// Serializing with the instance's canonicalization fixes the exact bytes that get embedded
		// and digested.
		byte[] encodedNodeBytes = XmlHelper.serializeNode(canonicalization, encodeNode);
    	SignatureWrapper objData = createDataObject(new InputData(encodedNodeBytes));
    	
    	Part signature = new Part();
    	signature.setId(XmlHelper.generateId());
    	Reference reference = createNodeReference(objData, signature, toSignNode);
    	Part newSignature = buildSignedInfoPart(reference, appendSignatureToNode(toSignNode, signature, targetDocLocation, reference, signatureID), signatureID);
    	
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, toSignNode);
    	return signatureBytes;
	}
	
	/**
	 * References the external document at dataLocation and returns a standalone signature document
	 * (null parent).
	 */
	private byte[] signEnveloped(URI dataLocation) throws PasswordException, Exception
	{
		String signatureID = XmlHelper.generateId();
    	Reference reference = createDocumentReference(new InputData(dataLocation));
    	Part signature = new Part();
    	
    	signature.setId(XmlHelper.generateId());
    	Part newSignature = buildSignedInfoPart(reference, appendSignature(signature, dataLocation, reference, signatureID), signatureID);
    	
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, null);
    	return signatureBytes;
	}
	
	/**
	 * Serializes the node that parseDocument returns for dataLocation's fragment with the
	 * instance's canonicalization, embeds those bytes as a data object, and returns a standalone
	 * signature document.
	 */
	private byte[] signEnveloping(URI dataLocation) throws PasswordException, Exception
	{
		String signatureID = XmlHelper.generateId();
		byte[] data = DataReader.readData(dataLocation);
    	Node nodeToSign = parseDocument(dataLocation.getFragment(), data);
    	byte[] nodeBytes = XmlHelper.serializeNode(canonicalization, nodeToSign);
    	SignatureWrapper objData = createDataObject(new InputData(nodeBytes));
    	Part signature = new Part();
    	signature.setId(XmlHelper.generateId());
    	Reference reference = createDataReference(objData, signature);
    	Part newSignature = buildSignedInfoPart(reference, appendSignature(signature, dataLocation, reference, signatureID), signatureID);
    	
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, null);
    	return signatureBytes;
	}
	
    private byte[] signWithFragmentCheck(URI fromURI, URI toURI) throws PasswordException, Exception 
    {
		// The fragment tested here comes from toURI. With a fragment, the parallel flag throws and
		// the attach flag chooses between the two fragment variants; without one, the parallel
		// flag goes to verifySignature and the attach flag chooses between enveloping and
		// enveloped.
		String fromURIFragment = toURI.getFragment();
		if(fromURIFragment != null && fromURIFragment.length() != 0)
		{
			boolean fragmentTest = signingProperties.isParallelSignature();
			if(fragmentTest) 
				throw new Exception(TEXTS[30]);
				
			fragmentTest = signingProperties.isDataAttach();
			if(fragmentTest)
				return signEnvelopingFragment(fromURI, toURI);
			else
				return signEnvelopedFragment(fromURI, toURI);
		}
		else
		{
			boolean counterSigning = signingProperties.isParallelSignature();
			if(counterSigning)
			{
				return verifySignature(fromURI, toURI, signingProperties);
			}
			
			counterSigning = signingProperties.isDataAttach();
			
			if(counterSigning)
				return signEnveloping(fromURI);
			else
				return signEnveloped(fromURI);
		}
	}
    
    /**
     * Signs in two passes inside one document. First the SignedInfo part is inserted under the
     * node from dataLocation's fragment, so the node with local name TEXTS[20] is canonicalized in
     * its place, and the part is removed again. Then the signed result goes into the node from
     * locationToSign's fragment, and the whole document is serialized.
     */
    private byte[] signFragmentReplace(URI dataLocation, URI locationToSign) throws PasswordException, Exception 
    {
    	String signatureID = XmlHelper.generateId();
		byte[] data = DataReader.readData(dataLocation);

		Node signedNode = XmlHelper.parseAndFindNode(dataLocation.getFragment(), data);

		Part signature = new Part();
		Reference oldSignReference = createDocumentReference(new InputData(dataLocation));
		
		Part tmpSignature = buildSignedInfoPart(oldSignReference, appendSignatureToNode(signedNode, signature, oldSignReference.getUri(), oldSignReference, signatureID), signatureID);
		
		CryptoLogger.log(MessageManager.getMessage(TEXTS[14]));
		// The temporary insertion makes the digest cover the node as it sits in the real document,
		// since canonical XML takes namespace declarations from ancestors; removing it afterwards
		// keeps the unsigned copy out of the output.
		Node singleSign = XmlHelper.appendXmlBytes(signedNode, tmpSignature.toXml("", signedNode.getOwnerDocument().getXmlEncoding()));
		Node signVal = XmlHelper.findNodeByLocalName(TEXTS[20], singleSign);
		byte[] signValBytes = XmlHelper.serializeNode(canonicalization, signVal);
		byte[] signValDigested = signingProperties.getPublicProvider().hashMessage(signValBytes, signingProperties.getDigestAlgorithm());
		XmlHelper.removeChildNode(signedNode, singleSign);
		
		CryptoLogger.log(MessageManager.getMessage(TEXTS[17]));
		tmpSignature = signValue(tmpSignature, signValDigested, signingProperties.getDigestAlgorithm());

		// The final signature takes signatureID, and the objects collected on signature by
		// appendSignatureToNode.
		tmpSignature.setId(signatureID);
		tmpSignature.setObjects(signature.getObjects());
		Node toReplace = XmlHelper.findNodeInDocument(locationToSign.getFragment(), signedNode.getOwnerDocument());
		// Both the node to sign and the node that receives the signature come from the same owner
		// document, so a fragment that names no node there stops the signing.
		if(toReplace == null) throw new Exception(MessageManager.getMessage(TEXTS[27]));
		XmlHelper.appendXmlBytes(toReplace, context.applySignatureLevel(tmpSignature, signingProperties, signingResult).toXml("", signedNode.getOwnerDocument().getXmlEncoding()));
		
    	byte[] signatureBytes = XmlTransformer.serialize(toReplace.getOwnerDocument());
    	return signatureBytes;
	}
    
    private byte[] signFragmentOrUri(URI fromURI, URI toURI) throws PasswordException, Exception 
    {
		String fromURIFragment = toURI.getFragment();
		// Without a fragment on toURI, only fromURI is used and toURI plays no part in building
		// the signature.
		if(fromURIFragment == null || fromURIFragment.length() == 0)
		{
			return signUriOnly(fromURI);		    
		}
		else
		{
			return signUriPair(fromURI, toURI);		    
		}		
	}
    
    /**
     * Handles sources that have a fragment, are null, or ask for a parallel signature. When
     * fromURI and toLocation share a path, it first looks for a reference in the existing
     * signature that points at fromURI's fragment; a match switches the request to a parallel
     * signature.
     */
    private byte[] countersignDocument(URI fromURI, URI toLocation) throws PasswordException, Exception 
    {
	    boolean sameFile = false;
	    if(fromURI != null)
	    	sameFile = fromURI.getPath().equals(toLocation.getPath());
	    
		if(sameFile)
		{
			try 
			{
				String signatureID = toLocation.getFragment();
				String sourceID = fromURI.getFragment();
				Node source = null;
				if(signatureID != null) 
					source = XmlHelper.findNodeInDocument(signatureID, XmlHelper.parseDocument(new FileInputStream(fromURI.getPath())));
				
				// existing signatures are searched only when no node was found or its name matches
				if(source == null || TEXTS[21].equalsIgnoreCase(source.getNodeName()))
				{
					Part[] signatures = SignatureHelper.getAllSignatures(toLocation, false);
				
					if(signatures != null)
					{
						// Only the first signature found in toLocation is checked.
						for(Reference ref : signatures[0].getSignedInfo().getReferences())
						{
							URI uri = ref.getUri();
							if(uri != null && sourceID.equals(ref.getUri().getFragment()))
							{
								// This changes the SigningProperties object that was passed to
								// sign, so the parallel flag stays set after this call returns.
								this.signingProperties.setParallelSignature(true);
								break;
							}
						}
					}
				}
			} 
			catch (Exception e) { /* lookup failures leave the parallel flag unchanged */ }

			if(this.signingProperties.isParallelSignature())
				return verifySignature(fromURI, toLocation, signingProperties);
			
			// Without counter-signing, toLocation's fragment is required, because
			// signFragmentReplace uses it to find the node that receives the signature.
			boolean counterSignature = this.signingProperties.isCounterSignature();
			if(!counterSignature) 
			{
				String signatureID = toLocation.getFragment();
				if(signatureID == null || signatureID.length() == 0) 
					throw new Exception(MessageManager.getMessage(TEXTS[27]));
			}
			
			counterSignature = this.signingProperties.isCounterSignature();
			if(counterSignature)
				return countersignWithFragment(fromURI, toLocation);
			else
				return signFragmentReplace(fromURI, toLocation);				
		}
		
		// For different files the fragment paths are chosen the same way as for a plain source.
		boolean counterSignature = this.signingProperties.isCounterSignature();
		if(counterSignature)
			return countersignWithFragment(fromURI, toLocation);
		else
			return signWithFragmentCheck(fromURI, toLocation);		
	}
	
	@Override
    public void sign(URI fromURI, URI toURI, SigningProperties properties) throws PasswordException, Exception 
	{
    	MemoryMonitor.setEnabled(false);

		signingProperties = properties;
		
		CryptoLogger.log(MessageManager.getMessage(TEXTS[26]));
		
		byte[] signatureBytes = null;
		if(fromURI != null && (fromURI.getFragment() == null || fromURI.getFragment().isEmpty())
				&& !this.signingProperties.isParallelSignature())
			signatureBytes = signFragmentOrUri(fromURI, toURI);
		else
			signatureBytes = countersignDocument(fromURI, toURI);
		
		CryptoLogger.log(MessageManager.getMessage(TEXTS[33]));
		// notifyBeginAction(2) and notifyEndAction(2) bracket the save stage; both run only if
		// signing returned without an exception.
		notifyBeginAction(2);
		CryptoLogger.log(MessageManager.getMessage(TEXTS[9]));
		LogConfigurator.logWithKey(Level.INFO, LogMessage.SAVE_DOCUMENT_START);
		
		// Passed to ParseContext.copyToFile. It starts true and is cleared when fromURI has no
		// scheme or its scheme equals TEXTS[8]; counter-signing sets it back to true in the branch
		// below.
		boolean isASiCE = true;
		if(fromURI != null && (fromURI.getScheme() == null || fromURI.getScheme().equals(TEXTS[8])))
			isASiCE = false;
		String protocol = toURI.getScheme();
	    
		// toURI without a scheme, or with scheme TEXTS[12], is written directly: by AsicWriter for
		// ASiC, by copyToFile at the URI's path for base64 encoding, or by DataWriter otherwise.
		if(protocol == null || toURI.getScheme().equals(TEXTS[12]))
		{
			if(this.signingProperties.isCounterSignature())
				isASiCE = true;
		    
			if(this.signingProperties.isAsic())
			{
				AsicWriter.write(signatureBytes, SignatureType.XAdES_BES, fromURI, toURI);
			}
			else if(this.signingProperties.isEncodeToBase64())
			{
				InputStream targetIs = new ByteArrayInputStream(signatureBytes);
				ParseContext.copyToFile(targetIs, new File(toURI.getPath()), isASiCE);						
			}
			else
			{
				DataWriter.writeData(toURI, signatureBytes);
			}
		}
		else
		{		
			// Any other scheme goes through a temporary file that is copied into a stream for
			// DataWriter.writeStream, closed, and then deleted.
			File result = FileReference.createTempFile(TEXTS[25]);
			InputStream source = new ByteArrayInputStream(signatureBytes);
			ParseContext.copyToFile(source, result, isASiCE);
			FileInputStream is = new FileInputStream(result);
			DataWriter.writeStream(toURI, is);
			is.close();
			result.delete();
		}
		LogConfigurator.logWithKey(Level.INFO, LogMessage.SAVE_DOCUMENT_END);
		CryptoLogger.log(MessageFormat.format(MessageManager.getMessage(TEXTS[15]), CommonUtils.uriToDisplay(toURI)));
		notifyEndAction(2);
    } 
	
	/**
	 * Embeds fromData in a standalone signature and copies it into toData's stream; when toData
	 * uses server storage, the collected bytes are also written to its URI.
	 */
	private void signDataStream(InputData fromData, OutputData toData) throws PasswordException, Exception 
	{
    	String signatureID = XmlHelper.generateId();
    	SignatureWrapper objData = createDataObject(fromData);
    	Part signature = new Part();
    	
    	signature.setId(XmlHelper.generateId());
    	Reference reference = createDataReference(objData, signature);
    	Part newSignature = buildSignedInfoPart(reference, appendSignature(signature, fromData.getInputURI(), reference, signatureID), signatureID);
    	
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, null);
    	notifyBeginAction(2);

    	OutputStream out = toData.toStream();
    	ParseContext.copyToStream(new ByteArrayInputStream(signatureBytes), out, true);
    	if(toData.isServerStorage()) DataWriter.writeData(toData.getURI(), toData.toBytes());
    	notifyEndAction(2);
	}
	
	/**
	 * Same as signDataStream except that the reference points at fromData as an external document
	 * and the result is handed to DataWriter as a whole.
	 */
	private void signDataBytes(InputData fromData, OutputData toData) throws PasswordException, Exception 
	{
    	String signatureID = XmlHelper.generateId();

    	Reference reference = createDocumentReference(fromData);
    	Part signature = new Part();
    	
    	signature.setId(XmlHelper.generateId());
    	Part newSignature = buildSignedInfoPart(reference, appendSignature(signature, fromData.getInputURI(), reference, signatureID), signatureID);
    	
    	byte[] signatureBytes = buildSignatureBytes(signature, newSignature, null);
    	notifyBeginAction(2);
    	DataWriter.writeData(toData, signatureBytes);
    	notifyEndAction(2);
	}	
	
	@Override
    public void sign(InputData fromData, OutputData toData, SigningProperties properties) throws PasswordException, Exception
	{
		signingProperties = properties;
		
	    signingProperties.setDataLocation(fromData.getInputURI());
	    
		try 
		{
			CryptoLogger.log(MessageManager.getMessage(TEXTS[26]));
			boolean signAttach = properties.isDataAttach();
			
			if(signAttach || fromData.getFileName() == null)
    		{
				if(toData.getInputData() != null)
				{
					byte[] signatureBytes = signDataWithFragment(fromData, toData);
					notifyBeginAction(2);
					OutputStream out = toData.toStream();
					ParseContext.copyToStream(new ByteArrayInputStream(signatureBytes), out, true);
					if(toData.isServerStorage()) DataWriter.writeData(toData.getURI(), toData.toBytes());
					notifyEndAction(2);
				}
				else
					signDataStream(fromData, toData);
    		}
    		else
    		{
				if(toData.getInputData() != null)
				{
					byte[] signatureBytes = signDataDetached(fromData, toData);
					notifyBeginAction(2);
					DataWriter.writeData(toData, signatureBytes);
					notifyEndAction(2);
				}
				else
					signDataBytes(fromData, toData);
    		}    			
		}
		catch (PasswordException e) 
		{
			throw wrapException(e);
		}
    	// Logged only when signing did not throw.
    	CryptoLogger.log(MessageManager.getMessage(TEXTS[33]));
	}	
	
    /**
     * Checks every reference of the first signature in signatureUri against a freshly computed
     * digest, then builds a new signature over one of those references and appends it next to the
     * existing ones. It returns the serialized signature set. It throws CryptoException when there
     * is no signature, when any digest differs, or when no usable reference is found.
     */
    public byte[] verifySignature(URI dataLocation, URI signatureUri, SigningProperties properties) throws Exception
	{
		Part[] signatures = SignatureHelper.getAllSignatures(signatureUri, false);
		
		try 
		{
			if(signatures != null && signatures.length != 0)
			{
				Part sign = signatures[0];
				VerifyingProperties props = new VerifyingProperties();
				ReferenceWrapper ref = new ReferenceWrapper(dataLocation);
				props.addReferenceWrapper(ref);
				VerifyingResultWrapper result = new VerifyingResultWrapper();
				if(signatureUri != null)
				{
					// The parent of signatureUri becomes the signature file location in the
					// verifying properties passed to the digest computation.
					URI signedLocation = CommonUtils.getURIParent(signatureUri, true, true);
					props.setSignatureFileLocation(signedLocation);
				}
				Reference newFileRef = null;
				Reference propertiesRef = null;
				
				for(Reference references : sign.getSignedInfo().getReferences())
				{					 
					try 
					{
						byte[] digested = ReferenceDigester.computeReferenceDigest(sign, references, null, result, props, false);
						 	
			            byte[] digestedFile = properties.getPublicProvider().b64ToBin(references.getDigestValue().getValue());
			            
			            // Only the first untyped reference is picked; a reference whose type
			            // equals TEXTS[10] is kept as a fallback and used only if no untyped one
			            // turns up.
			            if(newFileRef == null)
			            {
			            	String referenceType = references.getType();
			            	if(referenceType == null || references.getType().isEmpty())
			            	{
			            		referenceType = references.getUri().toString();
			            		// An untyped reference with an empty URI makes the whole signature
			            		// file get signed again by SignatureWriter, and that result is
			            		// returned before this reference's digest is compared.
			            		if(referenceType.equalsIgnoreCase(""))
			            		{
									InputData data = new InputData(signatureUri);
									OutputData dataFile = new OutputData();
									SignatureWriter signWriter = new SignatureWriter();
									signWriter.setCertificateInfoWrapperFactory(certificateInfoFactory);
									signWriter.setContext(context);
									signWriter.sign(data, dataFile, properties);
									
									return dataFile.toBytes();
			            		}
			            		newFileRef = references;
			            	}
			            	
			            	if(propertiesRef == null && TEXTS[10].equalsIgnoreCase(references.getType()))
			            		propertiesRef = references;
			            }
			            
						boolean good = CommonUtils.compareBuffers(digestedFile, digested);

						// A single mismatch aborts the whole call; no new signature is built.
						if(!good)
							throw new CryptoException(MessageManager.getMessage(TEXTS[32]));
					}
		            catch(FileNotFoundException ex) 
		            {
		            	throw new CryptoException(TEXTS[2] + references.getUri().toASCIIString() + TEXTS[1] + ex.getMessage());
		            }
				}
				
				newFileRef = newFileRef != null ? newFileRef : propertiesRef;
				if(newFileRef == null) throw new CryptoException(TEXTS[24]);
				String signatureID = XmlHelper.generateId();
		        Part signature = new Part();
		        List<SignatureWrapper> signatureList = new ArrayList<SignatureWrapper>();
		        SignatureElement signatureProps = null;
				
				// The chosen reference object is reused for the new signature, under a fresh Id.
				newFileRef.setId(XmlHelper.generateId());
				// For a signature that is not plain XMLDSIG, the existing signed properties are
				// copied into new qualifying properties with fresh ids, whose target is the new
				// signatureID.
				if(!sign.getSignatureType().isXMLDSIG())
				{
					SignatureElement existingProps = KeyInfoFactory.findObject(sign);
		            
		            CryptoLogger.log(MessageManager.getMessage(TEXTS[7]));
		            SignedPropertiesElement signedProperties = existingProps.getQualifyingProperties().getSignedProperties();
		            signedProperties.setItem(null);
			        addCommitments((pl.com.galmelix.xml.dom.SignedDataObjectProperties) signedProperties);
			        AdditionalProperties signedAndUnsignedProperties = buildSignedProperties();  
		            QualifyingPropertiesElement objectProperties = new QualifyingPropertiesElement();
		            objectProperties.setId(XmlHelper.generateId());
		            objectProperties.setSignedProperties(signedProperties);
		            objectProperties.setAdditionalProperties(signedAndUnsignedProperties);
		            
		            signatureProps = new SignatureElement();
		            signatureProps.setQualifyingProperties(objectProperties);
		            signatureProps.setId(XmlHelper.generateId());
		            signatureProps.setTarget("" + signatureID);
		            
		            CryptoLogger.log(MessageManager.getMessage(TEXTS[3]));
		            SignatureWrapper signatureWrapper = new SignatureWrapper();
		            signatureWrapper.setElement(signatureProps);
		            signatureList.add(signatureWrapper);
				}
				signature.setObjects(signatureList);
				
				Document signDoc = XmlHelper.parseDocument(signature.toXml("", properties.getEncoding()));
				String hash = null;
				URI signURI = null;
				
				if(!properties.getSignatureType().isXMLDSIG())
				{
					// Finds the new qualifying properties by their id in a standalone document
					// parsed from the signature XML, then hashes them in canonical form and
					// base64-encodes the digest for the properties reference.
					Node signedProps = XmlHelper.findNodeInDocument(signatureProps.getQualifyingProperties().getId(), signDoc);
 		   	    	byte[] xmlObjectBytes = XmlHelper.serializeNode(canonicalization, signedProps);
					hash = properties.getPublicProvider().binToB64(properties.getPublicProvider().hashMessage(xmlObjectBytes, properties.getDigestAlgorithm()));
	 		   	    signURI = new URI("" + signatureProps.getQualifyingProperties().getId());
				}				
	 			
	 		   	DigestEncoder transform = new DigestEncoder();
	 		   	transform.setAlgorithm(canonicalization.toString());
	 			Reference reference = createReference(signURI, hash);
	 			reference.setType(TEXTS[22]);	
	 			// A transform naming the instance's canonicalization is added only when that
	 			// canonicalization differs from C14N_OMMIT_COMMENTS.
	 			if(canonicalization != Canonicalization.C14N_OMMIT_COMMENTS)
	 			{
	 				TransformChain chain = new TransformChain();
	 				chain.addTransform(transform);
	 				reference.setTransforms(chain);
	 			}
	 			
	 			signature = buildSignedInfoPart(newFileRef, reference, signatureID);
	            CryptoLogger.log(MessageManager.getMessage(TEXTS[14]));
	 		   	signDoc = XmlHelper.parseDocument(signature.toXml("", properties.getEncoding()));
	 			// Same digest-then-sign step as in buildSignatureBytes: the node with local name
	 			// TEXTS[20] is parsed out on its own, canonicalized, hashed and passed to
	 			// signValue.
	 			Node signedPropsNode = XmlHelper.findNodeByLocalName(TEXTS[20], signDoc);
	 			byte[] xmlObjectBytes = XmlHelper.serializeNode(canonicalization, signedPropsNode);
	 			byte[] digested = properties.getPublicProvider().hashMessage(xmlObjectBytes, properties.getDigestAlgorithm());
	 			CryptoLogger.log(MessageManager.getMessage(TEXTS[17]));
	 		   	signature = signValue(signature, digested, properties.getDigestAlgorithm());
				
 		   	    signature.setObjects(signatureList);	
 		   	    signature.setId(signatureID);
				if(this.certificateInfoFactory != null) 
 		   	    {
 		   	    	if(this.certificateInfoFactory.getSignatureType().isXAdES())
 		   	    	{
				    	try 
						{
							certificateInfoFactory.setAttributes(KeyInfoFactory.createSignedAttributes(signatureProps.getQualifyingProperties(), properties.getDigestAlgorithm(), null));
						} 
				    	catch(FileNotFoundException ex) 
						{
				    		throw wrapException(ex);
						}
 		   	    	}	
 		   	    }
 		   	    signature = context.applySignatureLevel(signature, properties, signingResult);
			    SignatureDocument signatureDoc = new SignatureDocument();
			    signatureDoc.setId(XmlHelper.generateId());
			    
		   	    Document ownerDocument = sign.getNode().getOwnerDocument();
		   	    // When the existing document has no node named TEXTS[5], a new SignatureDocument
		   	    // is created and every existing signature is imported into it, so the new
		   	    // signature sits beside them; only the signature set node is serialized.
		   	    Node signatureSet = XmlHelper.findNodeByLocalName(TEXTS[5], ownerDocument);
			    if(signatureSet == null)
			    {
         			signatureDoc.toXml("", ownerDocument.getXmlEncoding());
        			signDoc = XmlHelper.parseDocument(signatureDoc.toXml("", properties.getEncoding()));
        			signatureSet = XmlHelper.findNodeByLocalName(TEXTS[5], signDoc);
        			for(int i=0; i< signatures.length; i++)
        			{
        				XmlHelper.importAndAppendNode(signatureSet, signatures[i].getNode());
        			}
			    }
			    XmlHelper.appendXmlBytes(signatureSet, signature.toXml("", ownerDocument.getXmlEncoding()));

				return XmlTransformer.serialize(signatureSet);				
			}
			else		
				throw new CryptoException(TEXTS[11]);
		}
		catch (FileNotFoundException e) 
		{
			throw wrapException(e);
		}
	}
	
	//============= COUNTERSIGNATURE =========
	
	private byte[] signBytesWithFragment(byte[] data, URI fromURI, String toURIFragment) throws Exception
	{
		String signatureID = XmlHelper.generateId();
		
		PublicProvider publicProvider = (PublicProvider) signingProperties.getPublicProvider();
		
		InputStream signIs = new ByteArrayInputStream(data);
		Node singleSign = XmlHelper.parseNodeFromStream(toURIFragment, signIs);
		Part sign = Part.fromNode(singleSign.getParentNode());
		SignatureElement props = KeyInfoFactory.findObject(sign);

		Node signedNode = parseDocument(toURIFragment, data);
		byte[] signatureValue = XmlHelper.serializeNode(canonicalization, signedNode);
    	byte[] signatureValueHash = publicProvider.hashMessage(signatureValue, signingProperties.getDigestAlgorithm());
    	String signatureValueB64 = publicProvider.binToB64(signatureValueHash);
		
    	Part signature = new Part();
    	// The reference URI is formed from the fragment text alone.
    	Reference reference = createReference(new URI("" + toURIFragment), signatureValueB64);

    	Part newSignature = buildSignedInfoPart(reference, appendSignatureToNode(singleSign, signature, fromURI, reference, signatureID), signatureID);

    	CryptoLogger.log(MessageManager.getMessage(TEXTS[16]));
				
    	byte[] newSignatureBytes = newSignature.toXml("", singleSign.getOwnerDocument().getXmlEncoding());
		// The insertion is temporary, so the value node is canonicalized in its real document
		// context; it is removed before signing.
		Node insertedSign = XmlHelper.appendXmlBytes(props.getNode(), newSignatureBytes);
		
		Node signValueNode = XmlHelper.findNodeByLocalName(TEXTS[28], insertedSign);
		signatureValue = XmlHelper.serializeNode(canonicalization, signValueNode);
    	byte[] digested = publicProvider.hashMessage(signatureValue, signingProperties.getDigestAlgorithm());
		XmlHelper.removeChildNode(props.getNode(), insertedSign);
		
		CryptoLogger.log(MessageManager.getMessage(TEXTS[29]));
    	newSignature = signValue(newSignature, digested, signingProperties.getDigestAlgorithm());
    	newSignature.setId(signatureID);
    	newSignature.setObjects(signature.getObjects());
    	
		Node toReplace = XmlHelper.findNodeInDocument(toURIFragment, singleSign.getOwnerDocument());
		if(toReplace == null) throw new Exception(MessageManager.getMessage(TEXTS[13]));
		NodeTarget signPlace = this.findSignatureNode(singleSign.getParentNode(), newSignature);
		XmlHelper.appendXmlBytes(signPlace.getNode(), signPlace.getContent());
		
		// Despite the name, isC is true for XAdES-C, XAdES-T and XAdES-A.
		boolean isC = signingProperties.getSignatureType().equals(SignatureType.XAdES_C);
		isC = isC || signingProperties.getSignatureType().equals(SignatureType.XAdES_T);
		isC = isC || signingProperties.getSignatureType().equals(SignatureType.XAdES_A);
		
		Document document = toReplace.getOwnerDocument();
		if(isC)
		{
			// The level is applied to a signature parsed again from the serialized document, found
			// by the new signature's id; when no id matches, the document from before is returned.
			Part[] signatures = SignatureHelper.getAllSignatures(XmlTransformer.serialize(toReplace.getOwnerDocument()), false);
			for(int i=0; i<signatures.length; i++)
			{
				if(newSignature.getId().equals(signatures[i].getId()))
				{
					context.applySignatureLevel(signatures[i], signingProperties, null);
					document = signatures[i].getNode().getOwnerDocument();					
				}
			}
		}
		
	    return XmlTransformer.serialize(document);
	}
	
	/**
	 * Reads the whole source at fromURI into memory and counter-signs the signature that fromURI's
	 * fragment selects.
	 */
	private byte[] countersignWithFragment(URI fromURI, URI toURI) throws PasswordException, Exception
	{
		String fromURIFragment = fromURI.getFragment();
		
		InputData signData = new InputData(fromURI);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		InputStream signIs = null;
		try 
		{
			signIs = DataReader.openStream(signData);
			ParseContext.copy(signIs, out);
		}
		finally 
		{
			// A failed open leaves signIs null, so close throws; swallowing that lets the original
			// open error propagate.
			try 
			{
				signIs.close();
			} 
			catch(Exception e) { /*ignore*/}
		}
		byte[] data = out.toByteArray();
		return signBytesWithFragment(data, fromURI, fromURIFragment);
	}	
	
	/**
	 * ns is used as the fragment that selects the signature to counter-sign; the source URI passed
	 * on is null.
	 */
	private void signDataNamed(InputData fromData, OutputData toData, String ns) throws PasswordException, Exception
	{
		byte[] data = DataReader.readInputData(fromData);
		byte[] signatureBytes = signBytesWithFragment(data, null, ns);
		notifyBeginAction(2);
		DataWriter.writeData(toData, signatureBytes);
		notifyEndAction(2);
	}	
	
    /**
     * Public entry for counter-signing in-memory data; stores properties before the helpers run,
     * since they read signingProperties.
     */
    public void counterSign(InputData fromData, OutputData toData, String ns, SigningProperties properties) throws PasswordException, Exception
	{
		signingProperties = properties;
		CryptoLogger.log(MessageManager.getMessage(TEXTS[23]));
		signDataNamed(fromData, toData, ns);
		CryptoLogger.log(MessageManager.getMessage(TEXTS[19]));
    } 
	
	/**
	 * Chooses where a counter signature goes under the signature node parentNode. It builds three
	 * nested wrappers (unsigned properties, unsigned signature properties, counter signature) and
	 * walks child names TEXTS[31], TEXTS[6], TEXTS[4], TEXTS[18], stopping at the first TEXTS[6].
	 * The deepest existing level gets only the wrappers it lacks. It returns null when no such
	 * path exists.
	 */
	private NodeTarget findSignatureNode(Node parentNode, Part sign) throws DOMException, XmlProcessingException, URISyntaxException, XmlSupportException, TransformerFactoryConfigurationError, TransformerException
	{
	    NodeTarget placement = new NodeTarget(this, null);
	    
	    UnsignedPropertiesElement parent = new UnsignedPropertiesElement();
	    parent.setId(XmlHelper.generateId());
	    
	    UnsignedSignaturePropertiesElement child = new UnsignedSignaturePropertiesElement();
	    CounterSignatureElement target = new CounterSignatureElement();
        target.setSignature(sign);
	    List<CounterSignatureElement> twoTargets = new ArrayList<CounterSignatureElement>();
	    twoTargets.add(target);
	    child.setCounterSignatures(twoTargets);
	    parent.setSignatureProperties(child);
	    
	    NodeList nodes = parentNode.getChildNodes();
		for(int i=0; i < nodes.getLength(); i++)
		{
			String nodeName = nodes.item(i).getLocalName();
			
			if(nodeName != null)
			{
				if(nodeName.equals(TEXTS[31]))
				{
					NodeList signatures = nodes.item(i).getChildNodes();
					for(int y=0; y < signatures.getLength(); y++)
					{
						nodeName = signatures.item(y).getLocalName();
						if(nodeName != null)
						{
							if(nodeName.equals(TEXTS[6]))
							{
								Node singleSignNode = signatures.item(y);
								SignatureElement props = SignatureElement.fromNode(singleSignNode);
								NodeList props2 = signatures.item(y).getChildNodes();
							
								for(int z=0; z < props2.getLength(); z++)
								{
									nodeName = props2.item(z).getLocalName();
									if(nodeName != null)
									{									
										if(nodeName.equals(TEXTS[4]))
										{
											Node objectNode = props2.item(z);
											NodeList children = objectNode.getChildNodes();
											for(int t=0; t < children.getLength(); t++)
											{
												Node child2 = children.item(t);
												if(child2 != null)
												{
													nodeName = child2.getLocalName();
													if(nodeName != null)
													{													
														// Container already present: only the counter
														// signature element is inserted there.
														if(nodeName.equals(TEXTS[18]))
														{
															placement.setNode(children.item(t));
															Document document = props.getNode().getOwnerDocument();
															placement.setContent(target.toXml(props.getPrefix(), "", document.getXmlEncoding()));
											                return placement;										               
														}
													}
												}
											}
										
								            // TEXTS[4] exists but has no TEXTS[18] child, so the
								            // middle wrapper that holds the counter signature is
								            // inserted.
								            placement.setNode(props2.item(z));
								            Document document = props.getNode().getOwnerDocument();
								            placement.setContent(child.toXml(props.getPrefix(), "", document.getXmlEncoding()));
								            return placement;
				        				}
									}
								}
							
								// No TEXTS[4] child, so the outermost wrapper with its fresh id is
								// inserted directly under TEXTS[6].
								placement.setNode(signatures.item(y));
						        Document document = props.getNode().getOwnerDocument();
				        		placement.setContent(parent.toXml(props.getPrefix(), "", document.getXmlEncoding()));
				        		return placement;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Turns a SignedInfo part into the final signature bytes. The value node with local name
	 * TEXTS[20] is digested either in place under parentNode with the instance's canonicalization,
	 * or in a standalone parse with the method named in SignedInfo. The digest is then signed, the
	 * objects and id are copied from signature, and the level is applied. The result is either the
	 * whole parent document, an ASiC export, the bare signature, or a SignatureDocument wrapper.
	 */
	private byte[] buildSignatureBytes(Part signature, Part newSignature, Node parentNode) throws PasswordException, Exception 
	{
		CryptoLogger.log(MessageManager.getMessage(TEXTS[14]));
		
    	byte[] newSignatureBytes = null;
    	
    	if(signingProperties.isAsic())
    	{
        	Exporter export = new Exporter();
        	List<Part> signatures = new ArrayList<Part>();
        	signatures.add(newSignature);
        	export.setParts(signatures);
        	newSignatureBytes = export.build("", signingProperties.getEncoding());
    	}
    	else
    	{
    		if(parentNode != null)
    			newSignatureBytes = newSignature.toXml("", parentNode.getOwnerDocument().getXmlEncoding());
    		else
    			newSignatureBytes = newSignature.toXml("", signingProperties.getEncoding());
    	}
    	
		byte[] signatureBytes = null;
		byte[] signValueDigest = null;
		if(parentNode != null)
		{
			Node insertedSign = XmlHelper.appendXmlBytes(parentNode, newSignatureBytes);
	    	Node signValue = XmlHelper.findNodeByLocalName(TEXTS[20], insertedSign);
	    	signatureBytes = XmlHelper.serializeNode(canonicalization, signValue);
	    	signValueDigest = signingProperties.getPublicProvider().hashMessage(signatureBytes, signingProperties.getDigestAlgorithm());
	    	XmlHelper.removeChildNode(parentNode, insertedSign);
		}
		else
		{
			Document doc = XmlHelper.parseDocument(newSignatureBytes);
			String codedElem = newSignature.getSignedInfo().getCanonicalizationMethod().getAlgorithm();
			Canonicalization method = Canonicalization.fromAlgorithm(codedElem);
			// Without a parent, the canonicalization comes from the algorithm written in
			// SignedInfo, not from the instance field.
			signValueDigest = XmlHelper.digestNode((SerializationProfile) method, XmlHelper.findNodeByLocalName(TEXTS[20], doc.getFirstChild()), signingProperties.getDigestAlgorithm());
		}
			
		CryptoLogger.log(MessageManager.getMessage(TEXTS[17]));
		newSignature = signValue(newSignature, signValueDigest, signingProperties.getDigestAlgorithm());
		
    	// The objects collected on signature by appendSignature and the id that callers set on it
    	// both move to the signed part.
    	newSignature.setObjects(signature.getObjects());
    	newSignature.setId(signature.getId());
    	
		newSignature = context.applySignatureLevel(newSignature, signingProperties, signingResult);
		// With a parent, the final signature is appended to it and the whole owner document is
		// returned.
		if(parentNode != null)
		{
	    	byte[] xadesObject = newSignature.toXml("", parentNode.getOwnerDocument().getXmlEncoding());
	    	XmlHelper.appendXmlBytes(parentNode, xadesObject);
	    	return XmlTransformer.serialize(parentNode.getOwnerDocument());
		}
		else 
		{
			if(signingProperties.isAsic())
			{
	        	Exporter export = new Exporter();
	        	export.getParts().add(newSignature);
	        	byte[] xadesObject = export.build("", signingProperties.getEncoding());
	        	return xadesObject;
			}
			else
			{
				byte[] xadesObject = null;
				// The eDeklaracja flag yields the bare signature; otherwise it is wrapped in a new
				// SignatureDocument with its own id.
				if(signingProperties.isEDeklaracja())
				{
					xadesObject = newSignature.build("", signingProperties.getEncoding());
				}
				else
				{
			        SignatureDocument signatureDocument = new SignatureDocument();
			        signatureDocument.setId(XmlHelper.generateId());
			        
			        signatureDocument.getSignatures().add(newSignature);
			        xadesObject = signatureDocument.toXml("", signingProperties.getEncoding());
				}
				return xadesObject;
			}  
		}
	}

	/**
	 * Returns the given exception itself, so callers rethrow it unchanged.
	 */
	private static Exception wrapException(Exception e)
	{
		return e;
	}
	
}
