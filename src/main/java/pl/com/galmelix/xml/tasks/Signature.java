package pl.com.galmelix.xml.tasks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class Signature extends AbstractXmlNode {
  private static final long serialVersionUID = -3115565775712450887L;
  public static final String rootElementName;
  // attributes
  private URI uri = null;
  private String id = null;
  // elements
  private Format format = null;
  private GMTTime signingTime = null;
  private SignedData signedData = null;
  private TimeStampList timeStampList = null;
  private VerificationProperties verificationProperties = null;
  private SignatureToCreate          signatureToCreate = null;
  private VerificationResult  verificationResult = null;
  private SignedDataExport   signedDataExport = null;
  private Attachments  attachments = null;
  private AttachmentMap attachmentMap = null;

  public Signature () {}

  public void setId (String value) {this.id = value;}

  public String getId () {return this.id;}

  public void setURI (URI value) {this.uri = value;}

  public URI getURI () {return this.uri;}

  public GMTTime getSigningTime () {return signingTime;}

  public void setSigningTime (GMTTime signingTime) {this.signingTime = signingTime;}

  public Format getFormat (){return format;}

  public void setFormat (Format value) {this.format = value;}

  public SignedData getSignedData () {return signedData;}

  public void setSignedData (SignedData value) {this.signedData = value;}

  public SignedDataExport getSignedDataExport() {
    return signedDataExport;
  }

  public void setSignedDataExport(SignedDataExport value) {
    this.signedDataExport = value;
  }

  public TimeStampList getTimeStampList () {return timeStampList;}

  public void setTimeStampList (TimeStampList value) {this.timeStampList = value;}

  public VerificationProperties getVerificationProperties () {return verificationProperties;}

  public void setVerificationProperties (VerificationProperties verificationProperties){
    this.verificationProperties = verificationProperties;}

  public AbstractResultType getVerificationResult() {
    return verificationResult;
  }

  public void setVerificationResult(VerificationResult value) {
    this.verificationResult = value;
  }
  
  public Attachments getAttachments(){
	  return this.attachments;
  }
  
  public void setAttachments(Attachments attachments){
	  this.attachments = attachments;
  }
  
  public List<ReferenceWrapper> getReferenceWrappers(){
	  ArrayList<ReferenceWrapper> referenceWrappers = new ArrayList<ReferenceWrapper>();
	  String sessionKey = DataObject.getSessionKey();
		if (sessionKey != null || attachmentMap != null) {
			Map<URI, URI> files = this.attachmentMap.getAttachments();
			for(URI key : files.keySet()) {
				URI value = files.get(key);
				ReferenceWrapper referenceWrapper = new ReferenceWrapper(value);
				referenceWrapper.setDataKey(key.toASCIIString());
				if( sessionKey != null )
					return referenceWrappers;
				referenceWrappers.add(referenceWrapper);
			}
		} else {
			if(attachments != null){
				for(int i = 0; i<attachments.getAttachments().size(); i++){
					URI uri = attachments.getAttachments().get(i);
					String fileName = "";
					try {
						fileName = CommonUtils.getURIFileNameFromURI(uri);
						// the file name has to form a valid URI as well
						new URI(CommonUtils.getURIFileNameFromURI(uri));
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					ReferenceWrapper referenceWrapper = new ReferenceWrapper(uri);
					referenceWrapper.setDataKey(fileName);
					referenceWrappers.add(referenceWrapper);
				}
				for(int i = 0; i<attachments.getAttachmentsBuffers().size(); i++){
					Base64Binary base64Binary = attachments.getAttachmentsBuffers().get(i);
					String fileName = CommonUtils.getURIFileNameFromURI(base64Binary.getURI());
					ReferenceWrapper referenceWrapper = new ReferenceWrapper(base64Binary.getBinValue());
					referenceWrapper.setDataKey(fileName);
					referenceWrappers.add(referenceWrapper);
				}
			}
		}
	return referenceWrappers;
  }
  
  /**
 * Sets the attachment map.
 * 
 * @param  value    The AttachmentMap object
 */
  public void setAttachmentMap(AttachmentMap value) {
	  this.attachmentMap = value;
  }
  
  public byte[] encodeXML (String charset, String prefix) {
    XmlWriter writer = new XmlWriter(charset, prefix);
    String sessionKey = DataObject.getSessionKey();
    writer.writeIndentedText(encodedStrings[10]);
    writer.writeAttribute(encodedStrings[15], id);
    writer.writeAttribute(encodedStrings[0], uri == null ? null : uri.toString());
    writer.writeEndTag(initialized);
    writer.writeRawBytes(format.encodeXML(charset+"", prefix));
	if( sessionKey == null ) {
		if (attachmentMap != null && attachmentMap.getAttachments() != null) {
			writer.writeRawBytes(attachmentMap.encodeXML(charset+"", prefix));
		}
		if(attachments != null){
			writer.writeRawBytes(attachments.encodeXML(charset+"", prefix));
		}
    }
	if( sessionKey == null ) { 
		if(signedData != null){
			writer.writeRawBytes(signedData.encodeXML(charset+"", prefix));
		}
	}
	if( sessionKey == null ) {
		if(timeStampList != null){
			writer.writeRawBytes(timeStampList.encodeXML(charset+"", prefix));
		}
		writer.writeRawBytes(verificationProperties.encodeXML(charset+"", prefix));
	}
	if( sessionKey == null ) {
		if(signatureToCreate != null){
			writer.writeRawBytes(signatureToCreate.encodeXML(charset+"", prefix));
		}
	}
	if( sessionKey == null ) {
		if(verificationResult != null){
			writer.writeRawBytes(verificationResult.encodeXML(charset+"", prefix));
		}
	}
	if(signedDataExport != null){
		writer.writeRawBytes(signedDataExport.encodeXML(charset+"", prefix));
	}
    writer.writeElement(encodedStrings[2]);
    byte[] b = writer.toByteArray();
    if (getState() != 0)
    	DataObject.setSessionKey("");
    return b;
  }

  public static Signature decode (Node node) throws XmlException{
    Signature r = new Signature();
    String sessionKey = DataObject.getSessionKey();
    r.setNode(node);
    NamedNodeMap attributes = node.getAttributes();
    Node n = null;
    n = attributes.getNamedItem(encodedStrings[14]);
    try {
      if(n != null)
      	r.setURI(new URI(attributes.getNamedItem(encodedStrings[14]).getNodeValue()));
    } catch (URISyntaxException e) {
      throw new XmlException(e.getMessage(), e);
    }
    n = attributes.getNamedItem(encodedStrings[7]);
	if( sessionKey == null ) {
		if(n != null)
			  r.setId(attributes.getNamedItem(encodedStrings[7]).getNodeValue());
		n = node;
    }
    NodeList nodes = n.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++){
    	if( sessionKey != null )
    		break;
    	String nodeName = nodes.item(i).getLocalName();
    	if(nodeName == null)
    		continue;
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[12]))
	    		r.setFormat(Format.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[6]))
		    	r.setSignedData(SignedData.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[3]))
	    		r.setAttachmentMap(AttachmentMap.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[9]))
				r.setAttachments(Attachments.decode(nodes.item(i)));    	
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[4]))
		    	r.setTimeStampList(TimeStampList.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[11]))
				r.setVerificationProperties(VerificationProperties.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[5]))
				r.setVerificationResult(VerificationResult.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[1]))
	    		r.setSignedDataExport(SignedDataExport.decode(nodes.item(i)));
	    	nodeName = nodes.item(i).getLocalName();
	    	if(nodeName.equals(encodedStrings[8]))
				r.setSignatureToCreate(SignatureToCreate.decode(nodes.item(i)));
	}
    if(nodes.getLength() == 0){
      throw new XmlException(encodedStrings[13]);
    }
    return r;
  }

	public SignatureToCreate getSignatureToCreate() {
		return signatureToCreate;
	}

	public void setSignatureToCreate(SignatureToCreate signatureToCreate) {
		this.signatureToCreate = signatureToCreate;
	}

	private static final String[] encodedStrings;

	// decodes the element and attribute names from length-prefixed, XOR-masked chunks
	static {
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0003';
		int offset = -1;
		int key = 77;
		boolean lastPart = false;
		while (true) {
			offset++;
			if (encoded.isEmpty()) {
				break;
			}
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 107;
						break;
					case 2:
						mask = 33;
						break;
					case 3:
						mask = 7;
						break;
					case 4:
						mask = 53;
						break;
					case 5:
						mask = 89;
						break;
					default:
						mask = 45;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0003';
			offset = -1;
			key = 101;
			lastPart = true;
		}
		encodedStrings = decoded;
		rootElementName = encodedStrings[2];
	}
}
