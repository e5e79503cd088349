package pl.com.galmelix.xml.tasks.request;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.AbstractSigningItem;
import pl.com.galmelix.xml.tasks.DataTimeStampToAttach;
import pl.com.galmelix.xml.tasks.SigningResult;

/**
 * 
 * 
 *         Kontener jednego obiektu z kolekcji podpisanej
 */
public class SigningItem extends AbstractSigningItem {

	private static final long serialVersionUID = -8665451621654089573L;
	public static final String tagName;
	private String signatureId = null;
	/**
	 * identyfikator 
	 */
	private SignedReference reference = null;
	private DataTimeStampToAttach timestamp = null;
	private SignatureProperties properties = null;

	private Request keyInfo = null;

	private static final String[] strings;

	static {
		String[] t = new String[10];
		int n = decodeStrings("", '\u000e', 79, t, 0);
		decodeStrings("", '\u0016', 74, t, n);
		strings = t;
		tagName = strings[5];
	}

	// Odczytuje zakodowana tablice napisow; kazdy fragment poprzedza znak z jego dlugoscia
	private static int decodeStrings(String blob, char len, int key, String[] out, int n) {
		int pos = -1;
		while (pos < blob.length()) {
			pos++;
			if (blob.isEmpty()) {
				break;
			}
			char[] z = blob.substring(pos, pos + len).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 95;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 82;
					break;
				case 3:
					mask = 59;
					break;
				case 4:
					mask = 30;
					break;
				case 5:
					mask = 8;
					break;
				default:
					mask = 126;
					break;
				}
				z[k] = (char) (z[k] ^ (key ^ mask));
				k++;
			} while (k < z.length);
			out[n++] = new String(z).intern();
			pos += len;
			if (pos < blob.length()) {
				len = blob.charAt(pos);
			}
		}
		return n;
	}

	public SigningItem() {
		super();
	}

	public String getSignatureId() {
		return signatureId;
	}

	public void setSignatureId(String signatureId) {
		this.signatureId = signatureId;
	}

	public SignedReference getReference() {
		return reference;
	}

	public void setReference(SignedReference reference) {
		this.reference = reference;
	}

	public DataTimeStampToAttach getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(DataTimeStampToAttach timestamp) {
		this.timestamp = timestamp;
	}

	public SignatureProperties getProperties() {
		return properties;
	}

	public void setProperties(SignatureProperties props) {
		this.properties = props;
	}

	public Request getKeyInfo() {
		return keyInfo;
	}

	public void setKeyInfo(Request kinfo) {
		this.keyInfo = kinfo;
	}

	/**
	 * Enkoduje element kontenera w tagi xml
	 * 
	 * @param encoding
	 *           - kodowanie
	 * @param indent
	 *           - wciecie
	 * @return - elementy XML
	 */
	public byte[] encodeSignature(String encoding, String indent) {
		XmlWriter w = new XmlWriter(encoding, indent);
		String text = strings[8];
		w.writeIndentedText(text);
		if (this.signatureId != null) {
			text = strings[6];
			w.writeAttribute(text, this.signatureId);
		}
		w.writeEndTag(initialized);
		Object ref = this.reference;
		ref = ((SignedReference) ref).encode(encoding + "", indent);
		w.writeRawBytes((byte[]) ref);
		if (this.timestamp != null) {
			w.writeRawBytes(this.timestamp.encodeXML(encoding + "", indent));
		}
		w.writeRawBytes(this.properties.encode(encoding + "", indent));
		w.writeRawBytes(this.keyInfo.encode(encoding + "", indent));
		if (this.uri != null) {
			w.writeRawBytes(this.uri.encodeXML(encoding + "", indent));
		}
		w.writeElement(strings[5]);
		byte[] raw = w.toByteArray();
		return raw;
	}

	public static SigningItem decode(Node node) throws XmlException {
		SigningItem si = new SigningItem();
		si.setNode(node);
		NamedNodeMap map = node.getAttributes();
		if (map.getNamedItem(strings[9]) != null) {
			si.setSignatureId(map.getNamedItem(strings[9]).getNodeValue());
		}
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			String localName = nl.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(strings[2])) {
				SignedReference ref = SignedReference.parse(nl.item(i));
				si.setReference(ref);
			} else if (nl.item(i).getLocalName().equals(strings[7])) {
				DataTimeStampToAttach dt = DataTimeStampToAttach.decode(nl.item(i));
				si.setTimestamp(dt);
			} else if (nl.item(i).getLocalName().equals(strings[4])) {
				SigningResult r = SigningResult.decode(nl.item(i));
				si.setSigningResult(r);
			} else if (nl.item(i).getLocalName().equals(strings[1])) {
				SignatureProperties prop = SignatureProperties.parse(nl.item(i));
				si.setProperties(prop);
			} else if (nl.item(i).getLocalName().equals(strings[0])) {
				si.setKeyInfo(Request.parse(nl.item(i)));
			}
		}
		if (nl.getLength() == 0) {
			throw new XmlException(strings[3]);
		}
		return si;
	}
}
