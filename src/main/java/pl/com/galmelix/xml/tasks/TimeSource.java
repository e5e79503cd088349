/*
 * Models an element that holds one of four alternative time values (user, system, timestamp or
 * signing time) and records the chosen one in type. Setters store a value and switch type.
 * encodeXML writes the chosen value's bytes inside a start tag, and decode builds an instance from
 * the first DOM child whose local name matches an alternative. Both methods, and two setters, act
 * differently when DataObject.getSessionKey() returns non-null. Tag and message strings come from
 * STRINGS, which the static initializer fills.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class TimeSource extends AbstractXmlNode {
	/**
	 * The four constants are the values type takes and select which field encodeXML writes;
	 * setType accepts any int, and any other value makes encodeXML write no child.
	 */
	public static final int USER_TIME_TYPE = 0;
	public static final int SYSTEM_TIME_TYPE = 1;
	public static final int TIMESTAMP_TIME_TYPE = 2;
	public static final int SIGNING_TIME_TYPE = 3;
	private UserTime userTime = null;
	private SystemTime systemTime = null;
	private TimeStampTime timeStampTime = null;
	private SigningTime signingTime = null;
	/**
	 * A fresh instance that no setter has touched therefore encodes userTime.
	 */
	private int type = USER_TIME_TYPE;
	/**
	 * Filled once by the static initializer and read by index in TAG_NAME, encodeXML and decode.
	 */
	private static final String[] STRINGS;
	
	static {
		// Decodes the string table, stored as two blobs of length-prefixed chunks
		String[] strings = new String[7];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\n';
		int pos = -1;
		int seed = 111;
		boolean lastBlob = false;
		while (true) {
			pos++;
			if (blob.isEmpty()) {
				break;
			}
			// pos was advanced past the chunk's length char at the loop top, so the chunk starts
			// right after it.
			char[] buffer = blob.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				switch (k % 7) {
					case 0:
						key = 109;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 12;
						break;
					case 3:
						key = 75;
						break;
					case 4:
						key = 52;
						break;
					case 5:
						key = 104;
						break;
					default:
						key = 4;
				}
				// Each char is XORed with seed ^ key, where key cycles through seven constants by
				// k % 7.
				buffer[k] = (char) (buffer[k] ^ (seed ^ key));
				k++;
			} while (k < buffer.length);
			strings[count++] = new String(buffer).intern();
			pos += chunkLength;
			// The char at pos gives the next chunk's length; at the blob end the second blob is
			// loaded with its own seed, and after that the loop ends.
			if (pos < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob)
				break;
			blob = "";
			blobLength = "".length();
			chunkLength = '\n';
			pos = -1;
			seed = 108;
			lastBlob = true;
		}
		STRINGS = strings;
	}
	
	/**
	 * Static initializers run in text order, so STRINGS is already filled here.
	 */
	public static final String TAG_NAME = STRINGS[1];
	
	public SystemTime getSystemTime() {
		return systemTime;
	}
	
	public void setSystemTime(SystemTime systemTime) {
		this.systemTime = systemTime;
		// type switches even when systemTime is null.
		this.type = SYSTEM_TIME_TYPE;
	}
	
	public TimeStampTime getTimeStampTime() {
		return timeStampTime;
	}
	
	public void setTimeStampTime(TimeStampTime timeStampTime) {
		String sessionKey = DataObject.getSessionKey();
		// With no session key the value is stored, and a null value leaves type unchanged; with a
		// session key the field is kept but type still becomes TIMESTAMP_TIME_TYPE.
		if (sessionKey == null) {
			this.timeStampTime = timeStampTime;
			if (timeStampTime == null)
				return;
		}
		this.type = TIMESTAMP_TIME_TYPE;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public UserTime getUserTime() {
		return userTime;
	}
	
	public void setUserTime(UserTime userTime) {
		String sessionKey = DataObject.getSessionKey();
		// Same rule as setTimeStampTime, for userTime.
		if (sessionKey == null) {
			this.userTime = userTime;
			if (userTime == null)
				return;
		}
		this.type = USER_TIME_TYPE;
	}
	
	public byte[] encodeXML(String depth, String aEncoding) {
		String sessionKey = DataObject.getSessionKey();
		XmlWriter writer = new XmlWriter(depth, aEncoding);
		writer.writeStartTag(STRINGS[0],initialized);
		// With a session key only the start tag is written.
		if (sessionKey == null) {
			switch (this.getType()) {
				case SYSTEM_TIME_TYPE:
					// depth + "" passes the same depth, and the child's encoded bytes are spliced
					// in raw.
					writer.writeRawBytes(
						systemTime.encodeXML(depth + "", aEncoding));
					break;
				case TIMESTAMP_TIME_TYPE:
					writer.writeRawBytes(
						timeStampTime.encodeXML(depth + "", aEncoding));
					break;
				case SIGNING_TIME_TYPE:
					writer.writeRawBytes(
						signingTime.encodeXML(depth + "", aEncoding));
					break;
				case USER_TIME_TYPE:
					writer.writeRawBytes(
						userTime.encodeXML(depth + "", aEncoding));
					break;
				default:
					break;
			}
			writer.writeElement(STRINGS[1]);
		}
		return writer.toByteArray();
	}
	
	public static TimeSource decode(Node node) throws XmlException {
		TimeSource result = new TimeSource();
		result.setNode(node);
		NodeList childNodes = node.getChildNodes();
		String sessionKey = DataObject.getSessionKey();
		// Only the first recognised child element is decoded
		for (int i = 0; i<childNodes.getLength(); i++) {
			if (sessionKey != null)
				break;
			// Children without a local name, such as text nodes, are skipped.
			String localName = childNodes.item(i).getLocalName();
			if (localName == null)
				continue;
			
			boolean result2 = localName.equals(STRINGS[5]);
			if (result2) {
				SystemTime value = SystemTime.decode(childNodes.item(i));
				result.setSystemTime(value);
				result.setType(SYSTEM_TIME_TYPE);
				break;
			}
			
			boolean result1 = childNodes.item(i).getLocalName().
				equals(STRINGS[6]);
			if (result1) {
				UserTime value = UserTime.decode(childNodes.item(i));
				result.setUserTime(value);
				// Needed because setUserTime leaves type unchanged when value is null.
				result.setType(USER_TIME_TYPE);
				break;
			}
			
			boolean result0 = childNodes.item(i).getLocalName().
				equals(STRINGS[4]);
			if (result0) {
				TimeStampTime value = TimeStampTime.decode(childNodes.item(i));
				result.setTimeStampTime(value);
				result.setType(TIMESTAMP_TIME_TYPE);
				break;
			}
			
			boolean result3 = childNodes.item(i).getLocalName().
				equals(STRINGS[3]);
			if (result3) {
				SigningTime value = SigningTime.decode(childNodes.item(i));
				result.setSigningTime(value);
				result.setType(SIGNING_TIME_TYPE);
				break;
			}
		}
		// Only the raw child count is checked, so a node holding just text decodes with no
		// alternative set and type USER_TIME_TYPE.
		if (childNodes.getLength() == 0)
			throw new XmlException(STRINGS[2]);
		return result;
	}

	public SigningTime getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(SigningTime signingTime) {
		this.signingTime = signingTime;
		// Unlike setUserTime, type switches without any session-key check.
		this.type = SIGNING_TIME_TYPE;
	}
}
