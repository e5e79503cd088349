/*
 * Converts one signing task to XML bytes and rebuilds one from a DOM node, holding an id and a set
 * of optional child objects, each of which encodes and decodes itself. encodeXML opens the element
 * with its id attribute, appends each present child's encoded bytes in a fixed order, and then
 * closes the element. decode walks the node's direct children and passes each one, by its local
 * name, to the matching child type's decode. Both methods read DataObject.getSessionKey() first
 * and skip almost all of their work when it returns a non-null value. Every tag and attribute name
 * comes from a string table that the static initializer fills once, and that initializer also sets
 * ROOT_NAME.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.request.Request;

public class SigningTaskItem 
extends AbstractSigningItem
{
	private static final long serialVersionUID = -8665411621654089573L;
	/**
	 * Set only in the static initializer, from table entry 4, and passed to writeElement when
	 * encodeXML closes the element.
	 */
	public static final String ROOT_NAME;
	
	private String id;
	
	private DataToSign dataToSign;
	
	private SignatureToCreate signatureToCreate;
	
	private DataTimeStampToAttach dataTimeStampToAttach;

	private Request pdfDescription;

	private CommitmentTypeIndication commitmentTypeIndication;
	
	private Attachments attachments;
	
	private XMLDSigTransforms xmldsigTransforms;
	
	private SigningReason signingReason;
	
	private XAdESClaimedRole xAdESClaimedRole;
	
	private PadesStamp padesStamp;
	
	/**
	 * Name table that both encodeXML and decode read by index, so a given index must mean the same
	 * name in both methods.
	 */
	private static final String[] strings;
	
	public SigningTaskItem(){
		super();
		this.dataToSign = null;
		this.id = null;
		this.signatureToCreate = null;
		this.dataTimeStampToAttach = null;
		this.pdfDescription = null;
		this.commitmentTypeIndication = null;
		this.attachments = null;
		this. xmldsigTransforms = null;
		this.signingReason = null;
		this.xAdESClaimedRole = null;
		this.padesStamp = null;
	}
	
	public XMLDSigTransforms getXmldsigTransforms() {
		return xmldsigTransforms;
	}

	public void setXmldsigTransforms(XMLDSigTransforms xmldsigTransforms) {
		this. xmldsigTransforms = xmldsigTransforms;
	}
	
	public DataTimeStampToAttach getDataTimeStampToAttach() {
		return dataTimeStampToAttach;
	}

	public void setDataTimeStampToAttach(DataTimeStampToAttach value) {
		this.dataTimeStampToAttach = value;
	}

	public DataToSign getDataToSign() {
		return dataToSign;
	}

	public void setDataToSign(DataToSign dataToSign) {
		this.dataToSign = dataToSign;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SignatureToCreate getSignatureToCreate() {
		return signatureToCreate;
	}

	public void setSignatureToCreate(SignatureToCreate signatureToCreate) {
		this.signatureToCreate = signatureToCreate;
	}

	public Request getPDFDescription() {
		return pdfDescription;
	}

	public void setPDFDescription(Request pdfDescription) {
		this.pdfDescription = pdfDescription;
	}

	public CommitmentTypeIndication getCommitmentTypeIndication() {
		return commitmentTypeIndication;
	}

	public void setCommitmentTypeIndication(
			CommitmentTypeIndication commitmentTypeIndication) {
		this.commitmentTypeIndication = commitmentTypeIndication;
	}
	
	public Attachments getAttachments() {
		return attachments;
	}

	public void setAttachments(Attachments attachments) {
		this.attachments = attachments;
	}

	public SigningReason getSigningReason() {
		return signingReason;
	}

	public void setSigningReason(SigningReason signingReason) {
		this.signingReason = signingReason;
	}
	
	public XAdESClaimedRole getXAdESClaimedRole() {
		return xAdESClaimedRole;
	}

	public void setXAdESClaimedRole(XAdESClaimedRole xAdESClaimedRole) {
		this.xAdESClaimedRole = xAdESClaimedRole;
	}
	
	public PadesStamp getPadesStamp() {
		return padesStamp;
	}

	public void setPadesStamp(PadesStamp padesStamp) {
		this.padesStamp = padesStamp;
	}
	
	/**
	 * Builds the element in one XmlWriter and returns its bytes; each child writes its own bytes
	 * with the same indent and float settings, and those bytes are copied in unchanged.
	 */
	public byte[] encodeXML(String indentBlank, String floatChar) {
		XmlWriter xmlDocument = new XmlWriter(indentBlank, floatChar);
		// a non-null guard value suppresses writing of the optional children
		String sessionKey = DataObject.getSessionKey();
		// Writes the opening tag and the id attribute before any child, because attributes must
		// come before child content.
		xmlDocument.writeIndentedText(strings[13]);
		xmlDocument.writeAttribute(strings[2], this.id);
		xmlDocument.writeEndTag(initialized);
		
		if(sessionKey == null && this.dataToSign != null) {
			xmlDocument.writeRawBytes(dataToSign.encodeXML(indentBlank + "", floatChar));
		}
		if(sessionKey == null && this.attachments != null) {
			xmlDocument.writeRawBytes(attachments.encodeXML(indentBlank + "", floatChar));
		}
		if(sessionKey == null && this.commitmentTypeIndication != null) {
			xmlDocument.writeRawBytes(commitmentTypeIndication.encodeXML(indentBlank + "", floatChar));
		}
		if(sessionKey == null && this.xmldsigTransforms != null) {
			xmlDocument.writeRawBytes(xmldsigTransforms.encodeXML(indentBlank + "", floatChar));
		}
		// The signature child is written here without a null check whenever the guard is null, so
		// encodeXML depends on it having been set.
		if(sessionKey == null){
			if(this.dataTimeStampToAttach != null){
				xmlDocument.writeRawBytes(this.dataTimeStampToAttach.encodeXML(indentBlank + "", floatChar));
			}
			xmlDocument.writeRawBytes(signatureToCreate.encodeXML(indentBlank + "", floatChar));
		}
		
		// signingResult is declared in AbstractSigningItem; it is written after the signature
		// parameters, and decode restores it through setSigningResult.
		if(sessionKey == null && this.signingResult != null){
			xmlDocument.writeRawBytes(signingResult.encodeXML(indentBlank + "", floatChar));
		}
		if(sessionKey == null && this.pdfDescription != null){
			xmlDocument.writeRawBytes(pdfDescription.encode(indentBlank + "", floatChar));
		}
		if(sessionKey == null && this.signingReason != null){
			xmlDocument.writeRawBytes(signingReason.encodeXML(indentBlank + "", floatChar));
		}
		if(sessionKey == null && this.xAdESClaimedRole != null){
			xmlDocument.writeRawBytes(xAdESClaimedRole.encodeXML(indentBlank + "", floatChar));
		}
		// This is the only child written without the session-key guard, so it still appears when
		// every other child is left out.
		if(padesStamp != null){
			xmlDocument.writeRawBytes(padesStamp.encodeXML(indentBlank + "", floatChar));
		}
		xmlDocument.writeElement(ROOT_NAME);
		return xmlDocument.toByteArray();
	}
	
	/**
	 * Child order in the input does not matter, because each child is matched by name; if a name
	 * occurs twice, the later child replaces the earlier one, and names that match no entry are
	 * ignored.
	 */
	public static SigningTaskItem decode(Node task) throws XmlException{
		SigningTaskItem ret  = new SigningTaskItem();
		ret.setNode(task);
		String sessionKey = DataObject.getSessionKey();
		NamedNodeMap attributes = task.getAttributes();
		Node qualifier= attributes.getNamedItem(strings[14]);
		// The id is read only when the attribute at table entry 14 exists, so an element without
		// it decodes with a null id.
		if(sessionKey == null && qualifier != null){
			ret.setId(attributes.getNamedItem(strings[2]).getNodeValue());	
		}
		NodeList nodelist = sessionKey == null ? task.getChildNodes() : qualifier.getChildNodes();
		// The guard is part of the loop condition, so no children are decoded when a session key
		// is present.
		for (int k = 0; sessionKey == null && k < nodelist.getLength(); k++) {
			String tag = sessionKey == null ? nodelist.item(k).getLocalName() : null;
			// Text and comment nodes from DOM level 1 have a null local name, and this check skips
			// them.
			if(sessionKey == null && tag != null){
				if(sessionKey == null && tag.equals(strings[6])){
					ret.setDataToSign(DataToSign.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[10])){
					ret.setAttachments(Attachments.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[8])){
					ret.setCommitmentTypeIndication(CommitmentTypeIndication.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[15])){
					ret.setXmldsigTransforms(XMLDSigTransforms.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[0])){
					ret.setDataTimeStampToAttach(DataTimeStampToAttach.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[12])){
					ret.setSignatureToCreate(SignatureToCreate.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[7])){
					ret.setSigningResult(SigningResult.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[3])){
					ret.setPDFDescription(Request.parse(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[11])){
					ret.setSigningReason(SigningReason.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[1])){
					ret.setXAdESClaimedRole(XAdESClaimedRole.decode(nodelist.item(k)));
				}
				else if(sessionKey == null && nodelist.item(k).getLocalName().equals(strings[9])){
					ret.setPadesStamp(PadesStamp.decode(nodelist.item(k)));
				}
			}
		}
		// A node with no child nodes at all, including whitespace text, is rejected, even after
		// its id has been read.
		if(nodelist.getLength() == 0){
			throw new XmlException(strings[5]);
		}
		return ret;
	}
	
	// Decodes the string table: each block holds length-prefixed parts,
	// every character XORed with the block seed and a 7-value key cycle.
	static {
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Each part is a length-prefixed run: after a part is decoded, pos lands on the next
		// length character, and the loop's pre-increment steps over it to the start of that part.
		int partLength = 21;
		int pos = -1;
		int seed = 12;
		boolean secondBlock = false;
		while (true) {
			pos++;
			if (encoded.isEmpty()) {
				break;
			}
			String part = encoded.substring(pos, pos + partLength);
			char[] chars = part.toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 96;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 87;
					break;
				case 4:
					key = 53;
					break;
				case 5:
					key = 70;
					break;
				default:
					key = 113;
					break;
				}
				// The mask combines the block seed with a key that cycles every seven positions;
				// for example, in the first block index 8 gives 8 % 7 = 1, key 96, and a mask of
				// 12 ^ 96 = 108.
				chars[index] = (char) (chars[index] ^ (seed ^ key));
				index++;
			} while (index < chars.length);
			// Interning lets the table entries share identity with equal string literals
			// elsewhere.
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < encodedLength) {
				partLength = encoded.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// When the first block is used up, the state is reset for a second block with seed 57,
			// and the secondBlock flag stops the loop after that block.
			encoded = "";
			encodedLength = "".length();
			partLength = 2;
			pos = -1;
			seed = 57;
			secondBlock = true;
		}
		strings = decoded;
		ROOT_NAME = strings[4];
	}
	
	/**
	 * Returns the same exception object it was given, without wrapping it.
	 */
	private static XmlException asFault(XmlException e){
		return e;
	}
}
