package pl.com.galmelix.asn1.envelope;

import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SEQUENCE;

import pl.com.galmelix.xml.AbstractXmlNode;

public class SignedEnvelope implements ASN1Value {
	public static final Tag TAG;

	private SEQUENCE encodedContent;

	private SEQUENCE certificate;
	private TimeInterval startRange;
	private TimeInterval endRange;
	private static final String[] strings;

	/**
	 * constructor of {@link SignedEnvelope}
	 */
	public SignedEnvelope(SEQUENCE certificate, TimeInterval startRange, TimeInterval endRange)
 {
		AbstractXmlNode[] nodes = TimeIntervalTemplate.getNodes();
		this.certificate = certificate;
		this.startRange = startRange;
		this.endRange = endRange;

		encodedContent = new SEQUENCE();
		encodedContent.addElement(certificate);

		// without the node table only the end range is written, and only when a start range is given
		TimeInterval range = startRange;
		if (nodes != null) {
			if (range != null)
				encodedContent.addElement(new Tag(0L), startRange);
			range = endRange;
		}

		if (range != null)
			encodedContent.addElement(new Tag(1L), endRange);
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encodedContent.encode(ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream)
			throws IOException {
		encodedContent.encode(implicitTag, ostream);
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	/**
	 * @return the certificate
	 */
	public SEQUENCE getCertificate() {
		return certificate;
	}

	/**
	 * @return the startRange
	 */
	public TimeInterval getStartRange() {
		return startRange;
	}

	/**
	 * @return the endRange
	 */
	public TimeInterval getEndRange() {
		return endRange;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		AbstractXmlNode[] nodes = TimeIntervalTemplate.getNodes();

		sb.append(strings[1]);
		if (nodes != null && certificate != null) {
			sb.append(strings[2]);
			sb.append(certificate);
			sb.append(strings[4]);
		}
		TimeInterval range = startRange;
		if (nodes != null) {
			if (range != null) {
				sb.append(strings[0]);
				sb.append(startRange);
				sb.append(strings[6]);
			}
			range = endRange;
		}
		if (range != null) {
			sb.append(strings[5]);
			sb.append(endRange);
		}
		sb.append(strings[3]);

		return sb.toString();
	}

	// strings are stored xor-masked
	private static String decodeString(String encoded, int key) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 91;
				break;
			case 1:
				mask = 33;
				break;
			case 2:
				mask = 114;
				break;
			case 3:
				mask = 7;
				break;
			case 4:
				mask = 52;
				break;
			case 5:
				mask = 112;
				break;
			default:
				mask = 67;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		}
		return new String(chars).intern();
	}

	static {
		String[] decoded = new String[7];
		int count = 0;

		// two packed blocks: every entry after the first is preceded by its length
		String packed = "";
		int length = packed.length();
		int entryLength = 10;
		int pos = -1;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decodeString(packed.substring(pos, pos + entryLength), 127);
			pos += entryLength;
			if (pos >= length)
				break;
			entryLength = packed.charAt(pos);
		}

		packed = "";
		length = packed.length();
		entryLength = 9;
		pos = -1;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			decoded[count++] = decodeString(packed.substring(pos, pos + entryLength), 101);
			pos += entryLength;
			if (pos >= length)
				break;
			entryLength = packed.charAt(pos);
		}

	    strings = decoded;

	    TAG = SEQUENCE.TAG;
	}

}
