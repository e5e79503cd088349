package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.CanonicalizationAlgorithm;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlUtils;

/**
 * The enveloped signature transform: the signature that holds the transform is taken out of the
 * data it signs.
 */
public class EnvelopedSignatureTransform extends Envelope {

	public static final String SIGNATURE = "Signature";

	public EnvelopedSignatureTransform() {
		algorithm = ENVELOPED_SIGNATURE;
	}

	/**
	 * Removes the enclosing signature from the node; when the transform was not read from a
	 * signature, or that signature has no id, every signature in the node is removed.
	 */
	public Node transform(Node data) {
		// Anything other than a Document must be an Element, or the cast fails. The given tree is
		// changed in place.
		Element root = data instanceof Document ? ((Document) data).getDocumentElement() : (Element) data;
		String signatureId = enclosingSignatureId();
		List<Element> found = new ArrayList<Element>();
		if (isSignature(root)) {
			found.add(root);
		}
		// The matches are copied into a list first, because this NodeList is live and removing
		// nodes while looping over it would skip entries.
		NodeList signatures = root.getElementsByTagNameNS(Environment.NAMESPACE, SIGNATURE);
		for (int i = 0; i < signatures.getLength(); i++)
			found.add((Element) signatures.item(i));
		for (Element signature : found) {
			if (signatureId != null && !signatureId.equals(signature.getAttribute(ID)))
				continue;
			if (signature.getParentNode() != null && signature != root)
				signature.getParentNode().removeChild(signature);
		}
		return root;
	}

	/** @return the canonical form of the transformed node */
	public byte[] transformToBytes(Node data) throws XmlException {
		return XmlUtils.canonicalize(CanonicalizationAlgorithm.C14N_OMMIT_COMMENTS, transform(data));
	}

	private String enclosingSignatureId() {
		// Walks up from element to the nearest enclosing signature. A null element, or no
		// signature above it, gives null.
		for (Node n = element; n != null; n = n.getParentNode()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && isSignature(n)) {
				String value = ((Element) n).getAttribute(ID);
				return value.length() > 0 ? value : null;
			}
		}
		return null;
	}

	private static boolean isSignature(Node n) {
		// Both the name and the namespace must match, so a Signature element in another namespace
		// stays in place.
		return SIGNATURE.equals(n.getLocalName()) && Environment.NAMESPACE.equals(n.getNamespaceURI());
	}

	@Override
	public byte[] buildMessage(String indent, String encoding) {
		return buildMessageWithPrefix(NamespacePrefix.get(), indent, encoding);
	}

	@Override
	public byte[] buildMessageWithPrefix(String prefix, String indent, String encoding) {
		return writeTransform(prefix, indent, encoding, null);
	}
}
