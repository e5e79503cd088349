/*
 * Base class of the transforms of a reference. fromNode picks a concrete class from the trimmed
 * Algorithm attribute, then stores the algorithm, the optional Id and the source node on it.
 * setNode keeps the node both in the base class and in the element field, and the enveloped
 * signature transform walks up from that field to find its signature.
 */
package pl.com.galmelix.xml.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.com.galmelix.crypto.library.SerializationProfile;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlNodeBase;

/**
 * One transform of a reference: its algorithm, its id and the element it was read from.
 */
public abstract class Transform extends XmlNodeBase implements TransformElement {

	public static final String TAG = "Transform";
	public static final String ALGORITHM = "Algorithm";
	public static final String ID = "Id";

	public static final String ENVELOPED_SIGNATURE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	public static final String BASE64 = "http://www.w3.org/2000/09/xmldsig#base64";
	public static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

	protected String id = null;
	protected String algorithm = null;
	protected Node element = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public Node getElement() {
		return element;
	}

	@Override
	public void setNode(Node node) {
		super.setNode(node);
		element = node;
	}

	/** Writes the transform under the current signature prefix. */
	public abstract byte[] buildMessage(String indent, String encoding);

	/**
	 * Reads a transform element, choosing the transform by its algorithm.
	 */
	public static Transform fromNode(Node node) throws XmlException {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
			throw new XmlException(TAG);
		Element el = (Element) node;
		// Trimmed so that surrounding whitespace in the attribute cannot defeat the exact string
		// comparisons below. A missing attribute gives null, which matches none of the three fixed
		// constants.
		String alg = el.hasAttribute(ALGORITHM) ? el.getAttribute(ALGORITHM).trim() : null;
		Transform transform;
		// Checked in order: the three fixed URIs first, then any URI that SerializationProfile
		// recognises, and finally the generic envelope for everything else.
		if (ENVELOPED_SIGNATURE.equals(alg)) {
			transform = new EnvelopedSignatureTransform();
		} else if (BASE64.equals(alg)) {
			transform = new Base64Transform();
		} else if (XPATH.equals(alg)) {
			transform = XPathTransform.read(el);
		} else if (SerializationProfile.fromURI(alg) != null) {
			transform = new CanonicalizationTransform();
		} else {
			transform = (Transform) XmlEnvelope.fromNode(node);
		}
		// A null from either factory call fails with the algorithm as its message.
		if (transform == null)
			throw new XmlException(alg);
		// Set after construction, so this replaces any algorithm a constructor assigned with the
		// trimmed attribute value.
		transform.setAlgorithm(alg);
		if (el.hasAttribute(ID))
			transform.setId(el.getAttribute(ID));
		transform.setNode(node);
		return transform;
	}
}
