/*
 * Describes a software provider as an optional name plus any number of key files and key buffers,
 * and converts this to and from a SoftwareProvider element. toXml embeds the name's own element
 * bytes, then one KeyFile element per file path and one KeyBuffer element of Base64 text per
 * buffer, each list in the order added. parse walks the children of a DOM node and rebuilds the
 * same lists, so key order survives a round trip.
 */
package pl.com.galmelix.crypto.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.Base64Binary;

/**
 * Opis urządzenia programowego: nazwa i klucze (pliki PKCS#12 lub ich zawartość w Base64).
 */
public class SoftwareProviderConfig extends AbstractXmlNode {

	public static String softwareTagName = "SoftwareProvider";
	public static String keyFileTagName = "KeyFile";
	public static String keyBufferTagName = "KeyBuffer";

	private ProviderName name = null;
	private List<File> keyFiles = new ArrayList<File>();
	private List<Base64Binary> keyBuffers = new ArrayList<Base64Binary>();

	public ProviderName getName() {
		return name;
	}

	public void setName(ProviderName name) {
		this.name = name;
	}

	/**
	 * Returns a new array, so changing it does not change the stored list.
	 */
	public File[] getKeyFiles() {
		return keyFiles.toArray(new File[keyFiles.size()]);
	}

	public void addKeyFile(File file) {
		keyFiles.add(file);
	}

	public Base64Binary[] getKeyBuffers() {
		return keyBuffers.toArray(new Base64Binary[keyBuffers.size()]);
	}

	public void addKeyBuffer(byte[] buffer) {
		keyBuffers.add(new Base64Binary(buffer));
	}

	public byte[] toXml(String offset, String ns) {
		XmlWriter wr = new XmlWriter(offset, ns);
		wr.writeStartTag(softwareTagName, true);
		if (name != null) {
			wr.writeRawBytes(name.toXml(offset, ns));
		}
		for (File file : keyFiles) {
			wr.writeStartTag(keyFileTagName, false);
			wr.writeEscaped(file.getPath());
			wr.writeElement(keyFileTagName);
		}
		for (Base64Binary buffer : keyBuffers) {
			wr.writeStartTag(keyBufferTagName, false);
			// The basic encoder writes no line breaks; parse uses the MIME decoder, which also
			// accepts wrapped Base64.
			wr.writeText(Base64.getEncoder().encodeToString(buffer.getBinValue()));
			wr.writeElement(keyBufferTagName);
		}
		wr.writeElement(softwareTagName);
		return wr.toByteArray();
	}

	public static SoftwareProviderConfig parse(Node node) throws XmlException {
		SoftwareProviderConfig result = new SoftwareProviderConfig();
		result.setNode(node);
		NodeList lst = node.getChildNodes();
		for (int i = 0; i < lst.getLength(); i++) {
			String localName = lst.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(ProviderName.tagName)) {
				// A repeated Name element replaces the earlier one, while key elements accumulate.
				result.setName(ProviderName.parse(lst.item(i)));
			} else if (localName.equals(keyFileTagName)) {
				result.addKeyFile(new File(lst.item(i).getTextContent().trim()));
			} else if (localName.equals(keyBufferTagName)) {
				// Text that is not valid Base64 surfaces as an XmlException, so the caller sees
				// one failure type for bad input.
				try {
					result.addKeyBuffer(Base64.getMimeDecoder().decode(lst.item(i).getTextContent().trim()));
				} catch (IllegalArgumentException e) {
					throw new XmlException(e.getMessage(), e);
				}
			}
		}
		return result;
	}
}
