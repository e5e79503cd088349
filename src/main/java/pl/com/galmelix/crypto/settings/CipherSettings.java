/*
 * Holds a cipher transformation name and a provider name as two optional strings, and maps them to
 * and from a small XML fragment. serialize writes the caller's wrapper tag with Algorithm and
 * Provider children, each only when its field is non-null. fromNode reads those children back from
 * a DOM element, trimming their text. An element with neither child gives settings with both
 * fields null.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlWriter;

/**
 * Ustawienia szyfrowania: nazwa przekształcenia (np. AES/CBC/PKCS5Padding) i dostawca JCE.
 */
public class CipherSettings {

	public static final String algorithmTag = "Algorithm";
	public static final String providerTag = "Provider";

	private String algorithm;
	private String provider;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * Zapisuje ustawienia jako element o podanej nazwie.
	 */
	public byte[] serialize(String tag, String encoding) {
		// The indent is empty and the enclosing element name comes from the caller, so the same
		// settings can be written under different tags.
		XmlWriter writer = new XmlWriter("", encoding);
		writer.writeStartTag(tag, true);
		// A null field is left out rather than written as an empty element, so reading the output
		// back leaves that field null.
		if (algorithm != null) {
			writer.writeStartTag(algorithmTag, false);
			writer.writeEscaped(algorithm);
			writer.writeElement(algorithmTag);
		}
		if (provider != null) {
			writer.writeStartTag(providerTag, false);
			writer.writeEscaped(provider);
			writer.writeElement(providerTag);
		}
		writer.writeElement(tag);
		return writer.toByteArray();
	}

	public static CipherSettings fromNode(Node node) {
		CipherSettings settings = new CipherSettings();
		NodeList children = node.getChildNodes();
		// Children without a local name, such as text nodes between elements, are skipped, and
		// unknown element names are ignored. If a tag repeats, the last one read wins.
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(algorithmTag)) {
				settings.setAlgorithm(children.item(i).getTextContent().trim());
			} else if (localName.equals(providerTag)) {
				settings.setProvider(children.item(i).getTextContent().trim());
			}
		}
		return settings;
	}
}
