package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class VerificationProperties extends AbstractXmlNode {

	public static final String rootName;

	private TimeSource timeSource = null;
	private VerifyingCertificate verifyingCertificate = null;
	private VerifyOnCRL verifyOnCRL = null;

	private static final String[] constants;

	public VerificationProperties() {
		super();
	}

	/**
	 * @return Returns the timeSource.
	 */
	public TimeSource getTimeSource() {
		return timeSource;
	}

	/**
	 * @param timeSource
	 *            The timeSource to set.
	 */
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pl.com.galmelix.xml.AbstractXmlNode#encodeXML(java.lang.String,
	 *
	 * java.lang.String)
	 */
	public byte[] encodeXML(String prefix, String namespace) {
		XmlWriter writer = new XmlWriter(prefix, namespace);

		writer.writeStartTag(constants[1], initialized);

		writer.writeRawBytes(timeSource.encodeXML(prefix + "", namespace));

		if (verifyingCertificate != null) {
			writer.writeRawBytes(verifyingCertificate.encodeXML(prefix + "",
					namespace));
		}
		if (verifyOnCRL != null) {
			writer.writeRawBytes(verifyOnCRL.encodeXML(prefix + "", namespace));
		}
		writer.writeElement(rootName);

		return writer.toByteArray();
	}

	/**
	 * Decoding given node to java object
	 * 
	 * @param node
	 *            node to decode
	 * @return decoded object
	 * @throws XmlException
	 */
	public static VerificationProperties decode(Node node) throws XmlException {

		VerificationProperties vp = new VerificationProperties();
		vp.setNode(node);

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String name = children.item(i).getLocalName();
			if (name != null) {
				if (name.equals(constants[2]))
					vp.setTimeSource(TimeSource.decode(children.item(i)));
				else if (name.equals(constants[3]))
					vp.setVerifyingCertificate(VerifyingCertificate
							.decode(children.item(i)));
				else if (name.equals(constants[0]))
					vp.setVerifyOnCRL(VerifyOnCRL.decode(children.item(i)));
			}

		}

		if (children.getLength() == 0)
			throw new XmlException(constants[4]);

		return vp;
	}

	/**
	 * @return Returns the certificate.
	 */
	public VerifyingCertificate getVerifyingCertificate() {
		return verifyingCertificate;
	}

	/**
	 * @param verifyingCertificate
	 *            The certificate to set.
	 */
	public void setVerifyingCertificate(VerifyingCertificate verifyingCertificate) {
		this.verifyingCertificate = verifyingCertificate;
	}

	/**
	 * @return Returns the verifyOnCRL.
	 */
	public VerifyOnCRL getVerifyOnCRL() {
		return verifyOnCRL;
	}

	/**
	 * @param verifyOnCRL
	 *            The verifyOnCRL to set.
	 */
	public void setVerifyOnCRL(VerifyOnCRL verifyOnCRL) {
		this.verifyOnCRL = verifyOnCRL;
	}

	// Decodes the string table: each encoded block holds length-prefixed
	// parts, XOR-ed with a per-block key and a 7-value rotating mask.
	static {
		String[] tmp_array = new String[6];
		int tmp_count = 0;

		String str = "";
		int l = "".length();
		char cp = '\u000b';
		int i = -1;
		int key = 56;
		boolean lastBlock = false;
		while (true) {
			if (str.isEmpty()) {
				break;
			}
			char[] chs = str.substring(++i, i + cp).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 27;
					break;
				case 1:
					mask = 29;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 66;
					break;
				case 4:
					mask = 51;
					break;
				case 5:
					mask = 85;
					break;
				default:
					mask = 113;
					break;
				}
				chs[j] = (char) (chs[j] ^ (key ^ mask));
				j++;
			} while (j < chs.length);

			tmp_array[tmp_count++] = new String(chs).intern();
			if ((i += cp) < l) {
				cp = str.charAt(i);
				continue;
			}
			if (lastBlock)
				break;
			str = "";
			l = "".length();
			cp = '3';
			i = -1;
			key = 88;
			lastBlock = true;
		}
		constants = tmp_array;
		rootName = constants[5];
	}
}
