/*
 * Models the signed info element. parse reads the optional Id and then, by local name, the
 * canonicalization method, the signature method and every reference. serialize writes them back
 * under the shared prefix in that fixed order. The reference list is final and returned directly,
 * so callers add references through getReferences, and its order is the order in which references
 * are written.
 */
package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlNodeBase;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The signed info of a signature: its canonicalization and signature methods and its references.
 */
public class SignedInfo extends XmlNodeBase {

	public static final String TAG = "SignedInfo";
	public static final String ID = "Id";

	private String id = null;
	private CanonicalizationMethod canonicalizationMethod = null;
	private SignatureMethod signatureMethod = null;
	private final List<Reference> references = new ArrayList<Reference>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CanonicalizationMethod getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	public void setCanonicalizationMethod(CanonicalizationMethod canonicalizationMethod) {
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public SignatureMethod getSignatureMethod() {
		return signatureMethod;
	}

	public void setSignatureMethod(SignatureMethod signatureMethod) {
		this.signatureMethod = signatureMethod;
	}

	public List<Reference> getReferences() {
		return references;
	}

	public byte[] serialize(String indent, String encoding) {
		String name = Environment.getPrefix() + TAG;
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeIndentedText(name);
		if (id != null)
			writer.writeAttribute(ID, id);
		writer.writeEndTag(valid);
		// The two methods are always written before the references, whatever order they stood in
		// when read, and a null method is left out.
		if (canonicalizationMethod != null)
			writer.writeRawBytes(canonicalizationMethod.serialize(indent + "", encoding));
		if (signatureMethod != null)
			writer.writeRawBytes(signatureMethod.serialize(indent + "", encoding));
		// References keep list order; an empty list yields a signed info with no reference
		// children.
		for (Reference reference : references)
			writer.writeRawBytes(reference.serialize(indent + "", encoding));
		writer.writeElement(name);
		return writer.toByteArray();
	}

	public static SignedInfo parse(Node node) throws XmlException {
		// Only the local name is checked, not the namespace; a null or other node fails with the
		// tag name as its message.
		if (node == null || !TAG.equals(node.getLocalName()))
			throw new XmlException(TAG);
		SignedInfo signedInfo = new SignedInfo();
		signedInfo.setNode(node);
		if (((Element) node).hasAttribute(ID))
			signedInfo.setId(((Element) node).getAttribute(ID));
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			// Nodes without a local name, such as text and comments, are skipped. A second method
			// element replaces the first, while each reference is appended.
			if (localName == null)
				continue;
			if (localName.equals(CanonicalizationMethod.TAG))
				signedInfo.setCanonicalizationMethod(CanonicalizationMethod.parse(child));
			else if (localName.equals(SignatureMethod.TAG))
				signedInfo.setSignatureMethod(SignatureMethod.parse(child));
			else if (localName.equals(Reference.TAG))
				signedInfo.references.add(Reference.parse(child));
		}
		return signedInfo;
	}
}
