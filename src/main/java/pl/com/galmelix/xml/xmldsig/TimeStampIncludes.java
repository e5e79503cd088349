/*
 * Holds the optional uri attribute of one HashDataInfo element. The value is read from a DOM
 * element and written back as XML bytes under a prefix the caller gives.
 */
package pl.com.galmelix.xml.xmldsig;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The pointer of a time stamp to the element it covers.
 */
public class TimeStampIncludes extends AbstractXmlNode {

	public static final String TAG = "HashDataInfo";
	public static final String URI = "uri";

	private String uri = null;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter writer = new XmlWriter(indent, encoding);
		// The attribute has to come after the tag name and before writeEndTag closes the start
		// tag.
		writer.writeIndentedText(prefix + TAG);
		if (uri != null)
			writer.writeAttribute(URI, uri);
		writer.writeEndTag(initialized);
		writer.writeElement(prefix + TAG);
		return writer.toByteArray();
	}

	public static TimeStampIncludes parse(Node node, int index) {
		TimeStampIncludes includes = new TimeStampIncludes();
		includes.setNode(node);
		includes.setIndex(index);
		// DOM getAttribute returns an empty string for an absent attribute, so this check keeps
		// uri null, and serialize then leaves the attribute out.
		if (((Element) node).hasAttribute(URI))
			includes.setUri(((Element) node).getAttribute(URI));
		return includes;
	}
}
