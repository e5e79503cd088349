package pl.alvotec.escape;

import org.w3c.dom.Node;

public abstract class AbstractNodeMatcher implements NodeMatcher2 {

    @Override
    public boolean matches(Node elementNode, String localName, String namespaceUri) {
        if (elementNode != null) {
            // namespace URIs are compared by reference
            return namespaceUri == elementNode.getNamespaceURI()
                && elementNode.getLocalName().equals(localName);
        }
        return false;
    }
}
