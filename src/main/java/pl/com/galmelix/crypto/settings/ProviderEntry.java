/*
 * Keeps a provider's name and library path and writes them as a ProviderEntry element with Name
 * and Library children, which parse reads back from a DOM node; null fields are left out of the
 * output.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlWriter;

/**
 * Wpis dostawcy kryptograficznego: nazwa i biblioteka (ścieżka modułu).
 */
public class ProviderEntry {

	public static final String xmlTag = "ProviderEntry";
	public static final String nameTag = "Name";
	public static final String libraryTag = "Library";

	private String name;
	private String library;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public byte[] serialize(String encoding) {
		XmlWriter writer = new XmlWriter("", encoding);
		writer.writeStartTag(xmlTag, true);
		if (name != null) {
			writer.writeStartTag(nameTag, false);
			writer.writeEscaped(name);
			writer.writeElement(nameTag);
		}
		if (library != null) {
			writer.writeStartTag(libraryTag, false);
			writer.writeEscaped(library);
			writer.writeElement(libraryTag);
		}
		writer.writeElement(xmlTag);
		return writer.toByteArray();
	}

	public static ProviderEntry parse(Node node) {
		ProviderEntry entry = new ProviderEntry();
		NodeList children = node.getChildNodes();
		// DOM gives a null local name to text and comment nodes and to elements from a parse
		// without namespace awareness; all of them are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(nameTag)) {
				// Text is trimmed, so whitespace around the value in the file is dropped; a
				// repeated element keeps the last value.
				entry.setName(children.item(i).getTextContent().trim());
			} else if (localName.equals(libraryTag)) {
				entry.setLibrary(children.item(i).getTextContent().trim());
			}
		}
		return entry;
	}
}
