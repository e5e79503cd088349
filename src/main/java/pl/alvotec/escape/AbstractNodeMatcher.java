/*
 * Gives NodeMatcher2 implementations a shared name check: a DOM node matches only when its
 * namespace URI and local name equal the requested ones.
 */
package pl.alvotec.escape;

import java.util.Objects;

import org.w3c.dom.Node;

public abstract class AbstractNodeMatcher implements NodeMatcher2 {

    @Override
    public boolean matches(Node elementNode, String localName, String namespaceUri) {
        if (elementNode != null) {
            // Objects.equals lets a null namespace argument match a node that has no namespace.
            return Objects.equals(namespaceUri, elementNode.getNamespaceURI())
                && elementNode.getLocalName().equals(localName);
        }
        return false;
    }
}
