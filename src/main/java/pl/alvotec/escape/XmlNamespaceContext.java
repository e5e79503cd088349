/*
 * Answers JAXP namespace queries from the declarations found on a DOM node and all its ancestors,
 * gathered once in the constructor into a prefix-to-URI map. Each lookup reads only that map, so
 * later changes to the document are not seen.
 */
package pl.alvotec.escape;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlNamespaceContext implements NamespaceContext {

    /**
     * Keys are prefixes, values namespace URIs; a prefix declared again lower in the tree
     * overwrites the outer entry.
     */
    private Map<String, String> prefixMap = new HashMap<String, String>();
    private static final String namespacePrefix= "".intern();

    public XmlNamespaceContext(Node node) {
        this.collectNamespaces(node);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        return this.prefixMap.get(prefix);
    }

    @Override
    public String getPrefix(String namespace) {
        // If several prefixes share a URI, the first in HashMap iteration order is returned; an
        // unknown or null namespace gives null.
        Iterator prefixes = this.prefixMap.keySet().iterator();
        while (prefixes.hasNext()) {
            String prefix = (String)prefixes.next();
            String uri = prefixMap.get(prefix);
            if (uri.equals(namespace)) return prefix;
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespace) {
        // Returns every known prefix whatever the namespace argument.
        return prefixMap.keySet().iterator();
    }

    private void collectNamespaces(Node node) {
        // Recursing to the root first means ancestor declarations are stored before this node's,
        // so the nearest declaration wins.
        if (node.getParentNode() != null) {
            this.collectNamespaces(node.getParentNode());
        }
        if (node instanceof Element) {
            NamedNodeMap attributes = ((Element)node).getAttributes();
            for (int i = 0; i < attributes.getLength(); ++i) {
                Attr attr = (Attr)attributes.item(i);
                // Only attributes whose prefix equals namespacePrefix count; the attribute's local
                // name becomes the prefix key and its value the URI.
                if (!namespacePrefix.equals(attr.getPrefix())) continue;
                this.prefixMap.put(attr.getLocalName(), attr.getValue());
            }
        }
    }

}
