package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;

/**
 * The signed properties seen as the parts a new signature is made of: the signed data object part
 * and the additional (signed signature) part. The same element as {@link SignedProperties}.
 */
public class QualifyingPropertiesElement extends SignedProperties {

	public QualifyingPropertiesElement() {
	}

	// takes over the state of the given signed properties
	public QualifyingPropertiesElement(SignedProperties properties) {
		// The node and the child objects are shared, not copied, so changes through either object
		// reach the same children.
		setNode(properties.getNode());
		setIndex(properties.getIndex());
		this.id = properties.id;
		this.signedSignatureProperties = properties.signedSignatureProperties;
		this.signedDataObjectProperties = properties.signedDataObjectProperties;
	}

	/**
	 * Here the signed properties are the data object part; the additional properties are the
	 * signed signature part.
	 */
	public SignedPropertiesElement getSignedProperties() {
		return signedDataObjectProperties;
	}

	public void setSignedProperties(SignedPropertiesElement signedProperties) {
		this.signedDataObjectProperties = signedProperties;
	}

	public void setAdditionalProperties(AdditionalProperties additionalProperties) {
		this.signedSignatureProperties = additionalProperties;
	}

	public static QualifyingPropertiesElement parse(Node node, int index) throws XmlException {
		return read(new QualifyingPropertiesElement(), node, index);
	}
}
