/*
 * Holds a signing task read from a DOM element and writes it back out as XML bytes. decode walks
 * the element's children and matches each named child by its local name. The match goes to the
 * properties decoder, the DataToSign decoder or the Attachments decoder, and the result lands in
 * the matching field. encodeXML writes these parts in a fixed order: properties, each DataToSign,
 * attachments when present, then the closing rootTag element. Both methods read
 * DataObject.getSessionKey() first, and a non-null key cuts their work short.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class MakeSigningTask extends AbstractXmlNode {

	public static final String rootTag;
	private MakeSigningTaskProperties properties = null;
	/**
	 * Raw list kept in child order; decode appends to it through getDataToSignList and
	 * getDataToSigns copies it into a typed array.
	 */
	private ArrayList dataToSignList = new ArrayList();
	private Attachments attachments = null;
	private static final String[] lookupNames;

	public MakeSigningTask() {}

	public ArrayList getDataToSignList() {
		return dataToSignList;
	}

	public MakeSigningTaskProperties getMakeSigningTaskProperties() {
		return properties;
	}

	public void setMakeSigningTaskProperties(MakeSigningTaskProperties arg) {
		this.properties = arg;
	}

	/**
	 * Sizing the array to the list lets toArray fill it in place; an empty list yields a
	 * zero-length array.
	 */
	public DataToSign[] getDataToSigns() {
		DataToSign[] signArray = new DataToSign[dataToSignList.size()];
		return (DataToSign[]) dataToSignList.toArray(signArray);
	}

	public Attachments getAttachments() {
		return attachments;
	}

	public void setAttachments(Attachments file) {
		this.attachments = file;
	}

	/**
	 * properties is encoded with no null check, so it must be set before calling; attachments may
	 * be null and is then left out.
	 */
	public byte[] encodeXML(String namespacePrefix, String prefix) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter writer = new XmlWriter(namespacePrefix, prefix);
		writer.writeStartTag(lookupNames[1], initialized);
		writer.writeRawBytes(properties.encodeXML(namespacePrefix + "", prefix));
		DataToSign[] iter = getDataToSigns();
		int i = 0;
		while (i < iter.length) {
			DataToSign sign = iter[i];
			writer.writeRawBytes(sign.encodeXML(namespacePrefix + "", prefix));
			i++;
			if (sessionKey != null) {
				// stops after the first entry without attachments or closing tag
				return writer.toByteArray();
			}
		}
		if (attachments != null) {
			writer.writeRawBytes(attachments.encodeXML(namespacePrefix + "", prefix));
		}
		writer.writeElement(rootTag);
		return writer.toByteArray();
	}

	/**
	 * Children are handled in document order: a repeated properties or attachments child
	 * overwrites the earlier one, each DataToSign is appended, and names matching none of the
	 * three are ignored.
	 */
	public static MakeSigningTask decode(Node aNode) throws XmlException {
		MakeSigningTask signingTask = new MakeSigningTask();
		signingTask.setNode(aNode);
		String sessionKey = DataObject.getSessionKey();
		NodeList nodeList = aNode.getChildNodes();
		int i = 0;
		while (i < nodeList.getLength()) {
			// With a non-null session key the loop ends before any child is read, so the returned
			// task carries only its node.
			if (sessionKey != null) {
				break;
			}
			String shortName = nodeList.item(i).getLocalName();
			if (shortName == null) {
				// nodes without a local name (e.g. text) are skipped
				i++;
				continue;
			}
			if (shortName.equals(lookupNames[2])) {
				MakeSigningTaskProperties subVal0 = MakeSigningTaskProperties.decode(nodeList.item(i));
				signingTask.setMakeSigningTaskProperties(subVal0);
			}  else if (shortName.equals(lookupNames[3])) {
				DataToSign subVal1 = DataToSign.decode(nodeList.item(i));
				signingTask.getDataToSignList().add(subVal1);
			} else if (shortName.equals(lookupNames[4])) {
				Attachments subVal2 = Attachments.decode(nodeList.item(i));
				signingTask.setAttachments(subVal2);
			}
			i++;
		}
		// The count includes text nodes, so an element holding only whitespace passes, while one
		// with no child nodes at all raises XmlException.
		if (nodeList.getLength() == 0) {
			throw new XmlException(lookupNames[0]);
		}
		return signingTask;
	}

	// decodes the packed tag names
	static {
		String[] strArr = new String[6];
		int count = 0;
		String packed = "";
		int length = "".length();
		char segmentLength = 44;
		int pos = -1;
		// Each segment is restored by XORing every character with key combined with a mask chosen
		// by the character's position modulo 7; the result is interned into the next slot of
		// strArr.
		int key = 69;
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
						mask = 33;
						break;
					case 1:
						mask = 25;
						break;
					case 2:
						mask = 60;
						break;
					case 3:
						mask = 71;
						break;
					case 4:
						mask = 108;
						break;
					case 5:
						mask = 119;
						break;
					default:
						mask = 54;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			strArr[count++] = new String(chars).intern();
			pos += segmentLength;
			// The character after a segment gives the next segment's length, and the pos++ at the
			// loop top steps past it; when the text runs out, a second pass starts with its own
			// text, length and key, and the loop ends after that pass.
			if (pos < length) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			length = "".length();
			segmentLength = 11;
			pos = -1;
			key = 12;
			secondPart = true;
		}
		// rootTag is taken from slot 5 and is what encodeXML writes as the closing element.
		lookupNames = strArr;
		rootTag = lookupNames[5];
	}
}
