/*
 * Resolves XPath namespace prefixes from one map. The constructor binds the signature prefix,
 * without its trailing separator, to the signature namespace, and declare adds or replaces further
 * bindings. A lookup by prefix falls back to the empty namespace URI, while a lookup by URI scans
 * the whole map.
 */
package pl.com.galmelix.xml.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace bindings for the XPath expressions of the transforms: the signature prefix to the
 * signature namespace, and the prefixes declared where an expression was read.
 */
public class EnvelopeNamespaceContext implements NamespaceContext {

	private final Map<String, String> bindings = new HashMap<String, String>();

	public EnvelopeNamespaceContext() {
		String prefix = Environment.getPrefix();
		// The stored prefix ends in a separator, so its last character is dropped: "ds:" becomes
		// "ds". An empty prefix adds no binding at all.
		if (prefix.length() > 0)
			bindings.put(prefix.substring(0, prefix.length() - 1), Environment.NAMESPACE);
	}

	public void declare(String prefix, String uri) {
		bindings.put(prefix, uri);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null)
			throw new IllegalArgumentException();
		if (XMLConstants.XML_NS_PREFIX.equals(prefix))
			return XMLConstants.XML_NS_URI;
		String uri = bindings.get(prefix);
		// An unbound prefix gives the empty namespace URI, never null.
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : bindings.entrySet()) {
			if (entry.getValue().equals(namespaceURI))
				prefixes.add(entry.getKey());
		}
		return prefixes.iterator();
	}
}
