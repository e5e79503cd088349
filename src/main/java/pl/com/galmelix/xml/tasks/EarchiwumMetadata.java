/*
 * Represents a metadata element whose only tracked content is an optional URI child. `decode`
 * reads the first matching child into a URI and rejects nodes that have no children. `encodeXML`
 * writes the start tag and, when no session key is present, the URI fragment and the closing
 * element. The element and child names come from a string table built once in the static
 * initializer.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class EarchiwumMetadata extends AbstractXmlNode {

	/**
	 * May stay null; encoding then emits an element with no URI inside.
	 */
	private URI uri = null;

    private static final String[] strings;
    public static final String elementName;

    static {
        String[] decoded = new String[4];
        int count = 0;
        String s = "";
        int length = s.length();
        int chunkLength = 37;
        int i = -1;
        int offset = 51;
        boolean lastPart = false;
        // Decodes the packed string table chunk by chunk; each chunk's length precedes it.
        while (true) {
            i++;
            if (s.isEmpty()) {
                break;
            }
            char[] array = s.substring(i, i + chunkLength).toCharArray();
            int k = 0;
            do {
                switch (k % 7) {
                case 0: array[k] ^= offset ^ 102; break;
                case 1: array[k] ^= offset ^ 121; break;
                case 2: array[k] ^= offset ^ 25; break;
                case 3: array[k] ^= offset ^ 68; break;
                case 4: array[k] ^= offset ^ 122; break;
                case 5: array[k] ^= offset ^ 118; break;
                default: array[k] ^= offset ^ 47;
                }
                k++;
            } while (k < array.length);
            String text = new String(array).intern();
            decoded[count++] = text;
            if ((i += chunkLength) < length) {
                chunkLength = s.charAt(i);
                continue;
            }
            if (lastPart) break;
            s = "";
            length = s.length();
            chunkLength = 8;
            i = -1;
            offset = 30;
            lastPart = true;
        }
        strings = decoded; elementName = decoded[3];
    }

	public URI getURI() {
		return uri;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	/**
	 * Uses an entry of the string table as the element name; the overload below lets a caller
	 * write the same content under a different name.
	 */
	public byte[] encodeXML(String header, String indent) {
		return encodeXML(strings[2], header, indent);
	}

	public byte[] encodeXML(String elementName, String header, String indent) {
		XmlWriter writer = new XmlWriter(header, indent);
		// When a session key is present, only the start tag is written, and neither the URI nor
		// the closing element is emitted.
		boolean fl = DataObject.getSessionKey() != null;
		writer.writeStartTag(elementName, initialized);
		if (!fl) {
			if (uri != null)
				writer.writeRawBytes(uri.encodeXML(header, indent));
			writer.writeElement(elementName);
		}
		return writer.toByteArray();
	}

	/**
	 * Without a session key, children are scanned for the URI element; with one, the scan is
	 * skipped and only the child-count check still applies.
	 */
	public static EarchiwumMetadata decode(Node node) throws XmlException {
        boolean fl = DataObject.getSessionKey() != null;
    	EarchiwumMetadata metadata = new EarchiwumMetadata();
        metadata.setNode(node);
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; !fl && i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getLocalName() == null) continue;
            if (nodeList.item(i).getLocalName().equals(strings[1])) {
                // Only the first matching child is used
                metadata.setURI(URI.decode(nodeList.item(i)));
                break;
            }
        }
        // Text nodes count as children, so an element holding only whitespace is accepted with a
        // null URI.
        if (nodeList.getLength() == 0) {
        	throw new XmlException(strings[0]);
        }
        return metadata;
    }
}
