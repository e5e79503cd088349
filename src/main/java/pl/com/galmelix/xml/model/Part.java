/*
 * Models one signature element and converts it in both directions. parse walks the element's
 * direct children by local name and hands each one to the parse method of the matching model
 * class. readForm then searches the whole subtree to set the signature form and the XAdES version.
 * write emits the children back in a fixed order under the shared prefix, with or without the
 * namespace declaration, and getSignatureType infers the form only when readForm has not set it.
 */
package pl.com.galmelix.xml.model;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.SerializationProfile;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlUtils;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.archive.TrustListData;

/**
 * A signature: its signed info, signature value, key info and objects.
 */
public class Part extends TrustListData {

	public static final String TAG = "Signature";
	public static final String KEY_INFO = "KeyInfo";
	public static final String ID = "Id";

	/**
	 * Namespaces of the two older XAdES versions. Any other namespace on the qualifying properties
	 * is taken as version 3.
	 */
	private static final String XADES_V111 = "http://uri.etsi.org/01903/v1.1.1#";
	private static final String XADES_V122 = "http://uri.etsi.org/01903/v1.2.2#";

	private String id = null;
	private SignedInfo signedInfo = null;
	private SignatureValue signatureValue = null;
	private Record keyInfo = null;
	private List<SignatureWrapper> objects = new ArrayList<SignatureWrapper>();
	/**
	 * Set only by readForm. It stays null for a signature built in memory, so getSignatureType has
	 * to infer the form.
	 */
	private SignatureType signatureType = null;
	private int formatVersion = 3;
	private String temporaryLocation = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SignedInfo getSignedInfo() {
		return signedInfo;
	}

	public void setSignedInfo(SignedInfo signedInfo) {
		this.signedInfo = signedInfo;
	}

	public SignatureValue getSignatureValue() {
		return signatureValue;
	}

	public void setSignatureValue(SignatureValue signatureValue) {
		this.signatureValue = signatureValue;
	}

	public Record getKeyInfo() {
		return keyInfo;
	}

	public void setKeyInfo(Record keyInfo) {
		this.keyInfo = keyInfo;
	}

	public List<SignatureWrapper> getObjects() {
		return objects;
	}

	public void setObjects(List<SignatureWrapper> objects) {
		this.objects = objects;
	}

	/** @return the objects of the signature, as elements */
	public SignatureObject[] getElements() {
		return objects.toArray(new SignatureObject[objects.size()]);
	}

	/** @return the element the signature was read from */
	public Node getElement() {
		return getNode();
	}

	/**
	 * @return the form of the signature: read from its unsigned properties, or, for a signature
	 *         being built, XAdES when it holds qualifying properties
	 */
	public SignatureType getSignatureType() {
		// A parsed signature always has a value here, because readForm sets one on every path. The
		// scan below therefore runs only for a signature built in memory, which counts as
		// XAdES_BES once any object holds qualifying properties.
		if (signatureType != null)
			return signatureType;
		for (SignatureWrapper object : objects) {
			if (object.getQualifyingProperties() != null)
				return SignatureType.XAdES_BES;
		}
		return SignatureType.XMLDSIG;
	}

	/** @return the XAdES version of the qualifying properties: 1, 2 or 3 */
	public int getFormatVersion() {
		return formatVersion;
	}

	/** @return the canonical form of the signed info's canonicalization method */
	public SerializationProfile getSerializationContext() {
		// Null when there is no signed info or no canonicalization method; otherwise the method's
		// algorithm URI is mapped by fromString.
		if (signedInfo == null || signedInfo.getCanonicalizationMethod() == null)
			return null;
		return SerializationProfile.fromString(signedInfo.getCanonicalizationMethod().getAlgorithm());
	}

	public String getTemporaryLocation() {
		return temporaryLocation;
	}

	/** @return whether the signature's document stands in a temporary file */
	public boolean isTemporary() {
		return temporaryLocation != null;
	}

	/** Writes the signature with the declaration of its namespace. */
	public byte[] toXml(String indent, String encoding) {
		return write(indent, encoding, true);
	}

	public byte[] serializeWithNamespace(String indent, String encoding) {
		return write(indent, encoding, true);
	}

	public byte[] serialize(String indent, String encoding) {
		return write(indent, encoding, true);
	}

	/** Writes the signature inside a document that declares its namespace. */
	public byte[] build(String indent, String encoding) {
		return write(indent, encoding, false);
	}

	/**
	 * The prefix is read from the shared Environment on each call, so changing it between calls
	 * renames every element. Children always come out in the order signed info, signature value,
	 * key info, objects, whatever order they were read in, and null parts are omitted.
	 */
	private byte[] write(String indent, String encoding, boolean declareNamespace) {
		String name = Environment.getPrefix() + TAG;
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeIndentedText(name);
		// Only the outer element carries the declaration; the children shown here use the same
		// prefix without declaring it.
		if (declareNamespace)
			writer.writeAttribute(Environment.getNamespaceAttribute(), Environment.NAMESPACE);
		if (id != null)
			writer.writeAttribute(ID, id);
		writer.writeEndTag(initialized);
		if (signedInfo != null)
			writer.writeRawBytes(signedInfo.serialize(indent + "", encoding));
		if (signatureValue != null)
			writer.writeRawBytes(signatureValue.serialize(indent + "", encoding));
		if (keyInfo != null)
			writer.writeRawBytes(keyInfo.toBytes(indent + "", encoding));
		if (objects != null) {
			for (SignatureWrapper object : objects)
				writer.writeRawBytes(object.serialize(indent + "", encoding));
		}
		writer.writeElement(name);
		return writer.toByteArray();
	}

	/** Reads the first signature of a document. */
	public static Part parse(byte[] xml) throws XmlException {
		Document document;
		try {
			document = XmlUtils.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception ex) {
			throw new XmlException(ex.getMessage(), ex);
		}
		// Matches on namespace and local name, and the first match in document order is used. A
		// document with no match fails with the tag name as its message.
		NodeList signatures = document.getElementsByTagNameNS(Environment.NAMESPACE, TAG);
		if (signatures.getLength() == 0)
			throw new XmlException(TAG);
		return parse(signatures.item(0));
	}

	public static Part fromNode(Node node) throws XmlException {
		return parse(node);
	}

	public static Part parse(Node node) throws XmlException {
		// Unlike the document lookup, this check looks only at the local name, not the namespace.
		if (node == null || !TAG.equals(node.getLocalName()))
			throw new XmlException(TAG);
		Part part = new Part();
		part.setNode(node);
		Element el = (Element) node;
		if (el.hasAttribute(ID))
			part.setId(el.getAttribute(ID));
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String localName = child.getLocalName();
			if (localName == null)
				continue;
			// Nodes without a local name are skipped earlier. A repeated signed info, value or key
			// info replaces the earlier one, objects accumulate in order, and unknown children are
			// ignored.
			if (localName.equals(SignedInfo.TAG))
				part.setSignedInfo(SignedInfo.parse(child));
			else if (localName.equals(SignatureValue.TAG))
				part.setSignatureValue(SignatureValue.parse(child));
			else if (localName.equals(KEY_INFO))
				part.setKeyInfo(Record.fromNode(child));
			else if (localName.equals(SignatureWrapper.TAG))
				part.objects.add(SignatureWrapper.parse(child));
		}
		part.readForm(el);
		return part;
	}

	// the form and XAdES version follow from the qualifying properties and the unsigned properties they hold
	private void readForm(Element el) {
		// Searches every descendant in any namespace. The first qualifying properties in document
		// order decide the version, even if they stand outside an object.
		NodeList qualifying = el.getElementsByTagNameNS("*", SignatureObject.QUALIFYING_PROPERTIES);
		if (qualifying.getLength() == 0) {
			signatureType = SignatureType.XMLDSIG;
			return;
		}
		String ns = qualifying.item(0).getNamespaceURI();
		// For example, the v1.2.2 namespace gives 2, and any namespace other than the two
		// constants gives 3.
		formatVersion = XADES_V111.equals(ns) ? 1 : XADES_V122.equals(ns) ? 2 : 3;
		// Checked from the most complete form down. An archive time stamp anywhere wins over
		// complete certificate references, which win over a signature time stamp, so a signature
		// holding all three is XAdES_A.
		if (el.getElementsByTagNameNS("*", "ArchiveTimeStamp").getLength() > 0)
			signatureType = SignatureType.XAdES_A;
		else if (el.getElementsByTagNameNS("*", "CompleteCertificateRefs").getLength() > 0)
			signatureType = SignatureType.XAdES_C;
		else if (el.getElementsByTagNameNS("*", "SignatureTimeStamp").getLength() > 0)
			signatureType = SignatureType.XAdES_T;
		else
			signatureType = SignatureType.XAdES_BES;
	}
}
