package pl.com.galmelix.xml.tasks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

/**
 * Logging parameters of a task list: the URI that the log goes to (the element's {@code uri}
 * attribute) and the values written with each record (one child element each, its name and text).
 */
public class LogParams {

	private URI logURI;

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public URI getLogURI() {
		return logURI;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public static LogParams decode(Node node) throws XmlException {
		LogParams res = new LogParams();
		// The uri attribute is required, and its value is trimmed before parsing. A malformed URI
		// becomes an XmlException carrying the cause.
		Node uri = node.getAttributes() == null ? null : node.getAttributes().getNamedItem("uri");
		if (uri == null)
			throw new XmlException("uri");
		try {
			res.logURI = new URI(uri.getNodeValue().trim());
		} catch (URISyntaxException e) {
			throw new XmlException(e.getMessage(), e);
		}
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			// Only element children count. The local name falls back to the node name for DOMs
			// built without namespaces. A repeated name keeps its last text in the place of its
			// first occurrence.
			if (child.getNodeType() == Node.ELEMENT_NODE)
				res.params.put(child.getLocalName() != null ? child.getLocalName() : child.getNodeName(), child.getTextContent().trim());
		}
		return res;
	}
}
