/*
 * Checks that a DOM element carries the namespace URI and local name an XmlNode expects, and
 * throws FormatException on mismatch; the node matching itself comes from AbstractNodeMatcher.
 */
package pl.alvotec.escape;

import org.w3c.dom.Element;

import pl.alvotec.error.FormatException;

public class ElementNameValidator extends AbstractNodeMatcher {

    private static final String messageFormat = "".intern();

    @Override
    public void validate(XmlNode xmlNode, Element xmlElement) throws FormatException {
        String expectedLocalName = xmlNode.getLocalName();
        String expectedNamespaceURI = xmlNode.getNamespaceURI();
        String localName = xmlElement.getLocalName();
        String namespaceURI = xmlElement.getNamespaceURI();
        // A mismatch in either part fails; expectedNamespaceURI must be non-null because equals is
        // called on it, while a null actual URI just fails the check.
        if (!expectedNamespaceURI.equals(namespaceURI) || !expectedLocalName.equals(localName)) {
            // Arguments are the actual name first, then the expected one, each joined from
            // namespace URI and local name.
            throw new FormatException(messageFormat, new Object[] {namespaceURI + "" + localName,
                    expectedNamespaceURI + "" + expectedLocalName});
        }
    }
}
