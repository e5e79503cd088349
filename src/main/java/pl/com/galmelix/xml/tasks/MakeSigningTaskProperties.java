/*
 * Holds the properties block of a signing task: a signature format plus an optional data embedding
 * and an optional signature directory. decode fills the three fields from the element's child
 * elements by local name. encodeXML writes them back between the start tag and the closing rootTag
 * element, in format, embedding, directory order. Both methods read DataObject.getSessionKey()
 * first. A non-null key makes decode skip every child and makes encodeXML omit the data embedding.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class MakeSigningTaskProperties extends AbstractXmlNode {

	public static final String rootTag;
	private SignatureFormat signatureFormat = null;
	private DataEmbedding dataEmbedding = null;
    private SignatureDirectory signatureDirectory = null;
	private static final String[] lookupNames;

	public MakeSigningTaskProperties() {}

	public DataEmbedding getDataEmbedding() {
		return dataEmbedding;
	}

	public void setDataEmbedding(DataEmbedding dataEmbedding) {
		this.dataEmbedding = dataEmbedding;
	}

	public SignatureDirectory getSignatureDirectory() {
		return signatureDirectory;
	}

	public void setSignatureDirectory(SignatureDirectory signatureDirectory) {
		this.signatureDirectory = signatureDirectory;
	}

	public SignatureFormat getSignatureFormat() {
		return signatureFormat;
	}

	public void setSignatureFormat(SignatureFormat signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	/**
	 * signatureFormat is encoded with no null check, so it must be set; the other two fields are
	 * each written only when present.
	 */
	public byte[] encodeXML(String namespacePrefix, String prefix) {
		XmlWriter writer = new XmlWriter(namespacePrefix, prefix);
		writer.writeStartTag(lookupNames[5], initialized);
		String sessionKey = DataObject.getSessionKey();
		writer.writeRawBytes(signatureFormat.encodeXML(namespacePrefix + "", prefix));
		// The embedding is left out whenever a session key exists, even if it is set; the
		// directory below does not depend on the key.
		if (sessionKey == null && dataEmbedding != null) {
			writer.writeRawBytes(dataEmbedding.encodeXML(namespacePrefix + "", prefix));
		}
		if (signatureDirectory != null) {
			writer.writeRawBytes(signatureDirectory.encodeXML(namespacePrefix + "", prefix));
		}
		writer.writeElement(rootTag);
		return writer.toByteArray();
	}

	/**
	 * Each recognised child overwrites its field, so with duplicates the last one wins; unknown
	 * names are ignored and absent ones leave their field null.
	 */
	public static MakeSigningTaskProperties decode(Node aNode) throws XmlException {
		MakeSigningTaskProperties signingTaskProperties = new MakeSigningTaskProperties();
		String sessionKey = DataObject.getSessionKey();
		signingTaskProperties.setNode(aNode);
		NodeList nodeList = aNode.getChildNodes();
		int i = 0;
		while (i < nodeList.getLength()) {
			// A non-null key stops the loop before the first child, leaving all three fields null.
			if (sessionKey != null) {
				break;
			}
			String shortName = nodeList.item(i).getLocalName();
			if (shortName == null) {
				// nodes without a local name (e.g. text) are skipped
				i++;
				continue;
			}
			if (shortName.equals(lookupNames[3])) {
				SignatureFormat subVal0 = SignatureFormat.decode(nodeList.item(i));
				signingTaskProperties.setSignatureFormat(subVal0);
			}  else if (shortName.equals(lookupNames[0])) {
				DataEmbedding subVal1 = DataEmbedding.decode(nodeList.item(i));
				signingTaskProperties.setDataEmbedding(subVal1);
			} else if (shortName.equals(lookupNames[4])) {
				SignatureDirectory subVal2 = SignatureDirectory.decode(nodeList.item(i));
				signingTaskProperties.setSignatureDirectory(subVal2);
			}
			i++;
		}
		// Only an element with no child nodes at all fails; whitespace-only text children count,
		// so such an element decodes to an object whose fields are null.
		if (nodeList.getLength() == 0) {
			throw new XmlException(lookupNames[2]);
		}
		return signingTaskProperties;
	}

	// decodes the packed tag names
	static {
		String[] strArr = new String[6];
		int count = 0;
		String packed = "";
		int length = "".length();
		char segmentLength = 13;
		int pos = -1;
		// Same segment scheme as the task class, but with its own key and masks, and first-segment
		// lengths of 13 for the first pass and 18 for the second.
		int key = 123;
		boolean secondPart = false;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 106;
						break;
					case 1:
						mask = 113;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 33;
						break;
					case 5:
						mask = 55;
						break;
					default:
						mask = 115;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			strArr[count++] = new String(chars).intern();
			pos += segmentLength;
			// A following length character means another segment remains in this pass; otherwise
			// the second pass begins, or the loop ends if it has already run.
			if (pos < length) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			length = "".length();
			segmentLength = 18;
			pos = -1;
			key = 43;
			secondPart = true;
		}
		lookupNames = strArr;
		// Slot indexes differ from the task class: slot 1 is the closing element here while slot 5
		// opens it in encodeXML.
		rootTag = lookupNames[1];
	}
}
