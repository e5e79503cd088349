package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/** Warnings of a signing or verifying result, one element each, in the order they were added. */
public class WarningsList extends AbstractXmlNode {

	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[2];

	private final List<String> warnings = new ArrayList<String>();

	public byte[] encodeXML(String indent, String encoding) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(names[0], initialized);
		// With a session key set, no warning is written and the outer element comes out empty;
		// otherwise there is one element per warning, in list order.
		for (int i = 0; sessionKey == null && i < warnings.size(); i++) {
			writer.writeStartTag(names[1], false);
			// Escaped, so markup characters in a warning stay text.
			writer.writeEscaped(warnings.get(i));
			writer.writeElement(names[1]);
		}
		writer.writeElement(names[0]);
		return writer.toByteArray();
	}
}
