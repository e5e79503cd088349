// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.signature.engine.core.transforms;

import java.io.IOException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.transforms.Transform;
import org.w3c.dom.Element;

import pl.xml.signature.engine.core.exceptions.FormatException;
import pl.xml.signature.engine.core.input.XmlContent;

/**
 * A transform read from its element (the algorithm URI in its Algorithm attribute, parameters
 * in its children); Apache Santuario runs it.
 */
public class TransformContext {

	private final Transform transform;

	/**
	 * Registers the transform and canonicalization algorithms; call once before use.
	 */
	public static void initialize() {
		Init.init();
	}

	public TransformContext(Element element, String baseURI) throws FormatException {
		initialize();
		try {
			this.transform = new Transform(element, baseURI);
		} catch (XMLSecurityException e) {
			throw new FormatException(e.getMessage(), e);
		}
	}

	public String getURI() {
		return transform.getURI();
	}

	public XmlContent apply(XmlContent content) throws FormatException, IOException {
		try {
			return new XmlContent(transform.performTransform(content.getInput(), false));
		} catch (XMLSecurityException e) {
			throw new FormatException(e.getMessage(), e);
		}
	}
}
