// Small stand-in for a class of an outside XML library that this project was built against;
// written for this project: only the members that the project calls.
package pl.commons.xml.dom.util.io;

import java.io.OutputStream;

import org.apache.xml.security.Init;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;

/**
 * DOM output helpers.
 */
public final class DomUtils {

	private DomUtils() {
	}

	/**
	 * Writes the document as it stands (Apache Santuario's physical canonical form), after an XML
	 * declaration for UTF-8 when <code>withDeclaration</code> is set.
	 */
	public static void writeTo(Document document, OutputStream out, boolean withDeclaration) {
		Init.init();
		XMLUtils.outputDOM(document, out, withDeclaration);
	}
}
