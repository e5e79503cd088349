// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.transform;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

import pl.xml.lib.core.base.model.XmlContent;

/**
 * A transform in its place: the element that declares it (whose children hold its parameters)
 * and the algorithm that runs it.
 */
public class TransformContext {

	private final Element node;
	private final AbstractTransform transform;

	public TransformContext(Element node, AbstractTransform transform) {
		this.node = node;
		this.transform = transform;
	}

	/**
	 * @return the element that declares the transform
	 */
	public Element getNode() {
		return node;
	}

	public XmlContent apply(XmlContent source) throws IOException, TransformException {
		return apply(source, null);
	}

	public XmlContent apply(XmlContent source, OutputStream output) throws IOException, TransformException {
		return transform.transform2(source, output, this);
	}
}
