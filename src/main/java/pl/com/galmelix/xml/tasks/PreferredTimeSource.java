/*
 * Holds up to four preferred time sources and converts them to and from XML while keeping their
 * document order. decode walks a node's children and decodes each recognized one with the matching
 * type's decode. It stores the result in both its typed field and the next free slot of ordering.
 * encodeXML replays ordering to write those children back in the same order between a start tag
 * and the closing root element. Both methods stop early when DataObject reports a session key.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Preferred sources of time (signing, time stamp, user and system time),
 * kept in the order in which they were read.
 */
public class PreferredTimeSource extends AbstractXmlNode {

	/**
	 * Index 0 is the start tag and index 1 the message for a childless node. Indexes 2 to 5 are
	 * the child names for signing, time stamp, system and user time, and index 6 is the root
	 * element closed by encodeXML.
	 */
	private static final String[] elementNames;
	public static final String rootElement;
	static {
		String[] strings = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 19;
		int pos = -1;
		int base = 84;
		boolean secondPart = false;
		while (true) {
			pos++;
			if (encoded.isEmpty()) {
				break;
			}
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			// each character is xor-ed with the current base and a key chosen by its position
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 76;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 11;
					break;
				case 4:
					key = 105;
					break;
				case 5:
					key = 40;
					break;
				default:
					key = 103;
					break;
				}
				chars[index] = (char) (chars[index] ^ (base ^ key));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			pos += chunkLength;
			// When the first block is used up, the loop switches once to a second block with its
			// own chunk length and base, and its strings go into the same array. Running out of
			// the second block ends the loop.
			if (pos < encodedLength) {
				chunkLength = encoded.charAt(pos);
			} else if (!secondPart) {
				// continue with the second encoded block, which uses another base
				secondPart = true;
				encoded = "";
				encodedLength = encoded.length();
				chunkLength = 8;
				pos = -1;
				base = 123;
			} else {
				break;
			}
		}
		elementNames = strings;
		rootElement = elementNames[6];
	}

	private SystemTime systemTime = null;
	private UserTime userTime = null;
	private SigningTime signingTime = null;
	private TimeStampTime timeStampTime = null;

	/**
	 * This array holds the decoded children in document order. The setters never write to it, so
	 * an object given only through a setter is not encoded. Four slots hold one of each kind; a
	 * fifth recognized child makes k reach 4 and raises ArrayIndexOutOfBoundsException.
	 */
	private Object[] ordering = new Object[4];

	/**
	 * This returns the live array, so a caller's changes alter what encodeXML writes.
	 */
	public Object[] getOrdering() {
		return ordering;
	}

	public SigningTime getSigningTime() {
		return this.signingTime;
	}

	public void setSigningTime(SigningTime signingTime) {
		this.signingTime = signingTime;
	}

	public SystemTime getSystemTime() {
		return this.systemTime;
	}

	public void setSystemTime(SystemTime systemTime) {
		this.systemTime = systemTime;
	}

	public TimeStampTime getTimeStampTime() {
		return this.timeStampTime;
	}

	public void setTimeStampTime(TimeStampTime timeStampTime) {
		this.timeStampTime = timeStampTime;
	}

	public UserTime getUserTime() {
		return this.userTime;
	}

	public void setUserTime(UserTime userTime) {
		this.userTime = userTime;
	}

	public byte[] encodeXML(String version, String encoding) {
		XmlWriter writer = new XmlWriter(version, encoding);
		String sessionKey = DataObject.getSessionKey();
		writer.writeStartTag(elementNames[0], initialized);
		for (int i = 0; i < ordering.length; i++) {
			if (sessionKey != null) {
				return writer.toByteArray();
			}
			if (ordering[i] != null) {
				// Dispatch compares exact class names, so an instance of a subclass of any of the
				// four types matches nothing and is skipped.
				if (ordering[i].getClass().getName().equals(SystemTime.class.getName())) {
					writer.writeRawBytes(((SystemTime) ordering[i]).encodeXML(version, encoding));
				} else if (ordering[i].getClass().getName().equals(UserTime.class.getName())) {
					writer.writeRawBytes(((UserTime) ordering[i]).encodeXML(version, encoding));
				} else if (ordering[i].getClass().getName().equals(SigningTime.class.getName())) {
					writer.writeRawBytes(((SigningTime) ordering[i]).encodeXML(version, encoding));
				} else {
					String type = ordering[i].getClass().getName();
					boolean ret = type.equals(TimeStampTime.class.getName());
					if (ret) {
						writer.writeRawBytes(((TimeStampTime) ordering[i]).encodeXML(version, encoding));
					}
				}
			}
		}
		writer.writeElement(rootElement);
		return writer.toByteArray();
	}

	public static PreferredTimeSource decode(Node node) throws XmlException {
		PreferredTimeSource preferredTimeSource = new PreferredTimeSource();
		preferredTimeSource.setNode(node);
		String sessionKey = DataObject.getSessionKey();
		NodeList children = node.getChildNodes();
		// k advances only for recognized children, so text nodes (null local name) and unknown
		// elements leave no gaps in ordering.
		for (int i = 0, k = 0; i < children.getLength(); i++) {
			if (sessionKey != null) {
				break;
			}
			if (children.item(i).getLocalName() != null) {
				if (children.item(i).getLocalName().equals(elementNames[2])) {
					SigningTime signingTime = SigningTime.decode(children.item(i));
					preferredTimeSource.setSigningTime(signingTime);
					// Filling the field and the slot together keeps the getters and the encode
					// order in step. A repeated kind replaces the field but still takes a new
					// slot.
					preferredTimeSource.ordering[k++] = signingTime;
				} else if (children.item(i).getLocalName().equals(elementNames[3])) {
					TimeStampTime timeStampTime = TimeStampTime.decode(children.item(i));
					preferredTimeSource.setTimeStampTime(timeStampTime);
					preferredTimeSource.ordering[k++] = timeStampTime;
				} else if (children.item(i).getLocalName().equals(elementNames[5])) {
					UserTime userTime = UserTime.decode(children.item(i));
					preferredTimeSource.setUserTime(userTime);
					preferredTimeSource.ordering[k++] = userTime;
				} else if (children.item(i).getLocalName().equals(elementNames[4])) {
					SystemTime systemTime = SystemTime.decode(children.item(i));
					preferredTimeSource.setSystemTime(systemTime);
					preferredTimeSource.ordering[k++] = systemTime;
				}
			}
		}
		// The test counts all child nodes, so an element that holds only whitespace text returns
		// with ordering empty; only a node with no children at all throws.
		if (children.getLength() != 0) {
			return preferredTimeSource;
		} else {
			throw new XmlException(elementNames[1]);
		}
	}
}
