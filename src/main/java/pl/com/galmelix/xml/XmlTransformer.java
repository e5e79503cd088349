/*
 * Turns DOM content into bytes. The Node path runs a JAXP transform into an in-memory buffer, but
 * only when the shared XmlNodeBase flag is enabled; otherwise it returns an empty array. The
 * Document path hands the writing to DomUtils. The optional output property's name and value come
 * from a table decoded at class load.
 */
package pl.com.galmelix.xml;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pl.commons.xml.dom.util.io.DomUtils;

public class XmlTransformer {

	public static String identity(String xml) throws XmlException {
		return xml;
	}

	public static byte[] serialize(Document doc)
			throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DomUtils.writeTo(doc, out, true);
		return out.toByteArray();
	}

	public static byte[] serialize(Node node) throws XmlException {
		// Passes false, so the decoded output property is never applied on this path.
		return XmlTransformer.transform(node, false);
	}

	public static byte[] transform(Node node, boolean withOutputProperty) throws XmlException {

		boolean isEnabled = XmlNodeBase.isEnabled();

		try {
			DOMSource domSource = new DOMSource(node);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(out);

			TransformerFactory tf = TransformerFactory.newInstance();
			// A transformer made without a stylesheet copies the source tree unchanged into the
			// result.
			Transformer transformer = tf.newTransformer();

			if (isEnabled) {
				// Index 1 supplies the property name and index 0 its value.
				if (withOutputProperty)
					transformer.setOutputProperty(TRANSFORM_OPTIONS[1],
							TRANSFORM_OPTIONS[0]);

				transformer.transform(domSource, result);
			}

			// When the flag is off, nothing was written, so the array is empty.
			return out.toByteArray();
		} catch (Exception ex) {
			// Any failure, including a factory configuration error, is rethrown with its message
			// and cause kept.
			throw new XmlException(ex.getMessage(), ex);
		}
	}

	private static final String[] TRANSFORM_OPTIONS;

	// Decodes a run of length-prefixed XOR-encoded segments
	static {
		String[] strings = new String[2];
		int count = 0;

		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 3;
		int key = 58;
		int pos = -1;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] cs = packed.substring(pos, pos + segmentLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 54;
					break;
				case 1:
					mask = 24;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 77;
					break;
				case 4:
					mask = 66;
					break;
				case 5:
					mask = 69;
					break;
				default:
					mask = 55;
					break;
				}
				cs[j] = (char) (cs[j] ^ (key ^ mask));
				j++;
			} while (j < cs.length);
			strings[count++] = new String(cs).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			// Only one packed part is decoded here, so the loop ends the first time it reaches the
			// end of the data.
			break;
		}
		TRANSFORM_OPTIONS = strings;
	}
}
