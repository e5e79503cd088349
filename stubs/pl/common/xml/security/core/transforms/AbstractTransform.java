// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.common.xml.security.core.transforms;

import java.io.OutputStream;

import pl.common.xml.security.core.signature.XmlContent;

/**
 * One transform algorithm. A {@link TransformContext} holds the transform's element and runs it.
 */
public abstract class AbstractTransform {

	/**
	 * Transforms the content; a node-set transform narrows the content's node set and hands
	 * the same content on.
	 */
	protected abstract XmlContent transform(XmlContent xml, OutputStream out, TransformContext context)
			throws TransformException;
}
