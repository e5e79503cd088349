// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.transforms;

import java.io.OutputStream;

import org.w3c.dom.Element;

import pl.common.xml.security.core.signature.XmlContent;

/**
 * A transform in its place: the element of the document that declares it (its children hold
 * the transform's parameters) and the algorithm that runs it.
 */
public class TransformContext {

	private final Element element;
	private final AbstractTransform transform;

	public TransformContext(Element element, AbstractTransform transform) {
		this.element = element;
		this.transform = transform;
	}

	/**
	 * @return the element of the document that declares the transform
	 */
	public Element getDocument() {
		return element;
	}

	public XmlContent apply(XmlContent xml) throws TransformException {
		return apply(xml, null);
	}

	public XmlContent apply(XmlContent xml, OutputStream out) throws TransformException {
		return transform.transform(xml, out, this);
	}
}
