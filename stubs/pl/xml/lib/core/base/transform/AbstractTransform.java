// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.xml.lib.core.base.transform;

import java.io.IOException;
import java.io.OutputStream;

import pl.xml.lib.core.base.model.XmlContent;

/**
 * One transform algorithm. A {@link TransformContext} holds the transform's element and runs it.
 */
public abstract class AbstractTransform {

	/** Whether the results of this transform are marked as HTML. */
	protected boolean isHtml;

	public void setHtml(boolean html) {
		this.isHtml = html;
	}

	/**
	 * Transforms the source; with an output stream the result is written there.
	 */
	protected abstract XmlContent transform2(XmlContent source, OutputStream output, TransformContext context)
			throws IOException, TransformException;
}
