package pl.com.galmelix.xml.dom;

import java.net.URI;

import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.DigestValue;

/**
 * A certificate of the signing certificate list made for a new signature: the digest of the
 * certificate and its issuer and serial number.
 */
public class CertificateEntry extends Row {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[6];

	private URI uri = null;
	private DigestMethod digestMethod = null;
	private DigestValue digestValue = null;
	private String issuerName = null;
	private String serialNumber = null;

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public DigestMethod getDigestMethod() {
		return digestMethod;
	}

	public void setDigestMethod(DigestMethod digestMethod) {
		this.digestMethod = digestMethod;
	}

	public DigestValue getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(DigestValue digestValue) {
		this.digestValue = digestValue;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * The attribute is left out when no URI is set. toASCIIString percent-encodes non-ASCII
	 * characters, so the attribute stays ASCII.
	 */
	@Override
	protected void writeAttributes(XmlWriter xmlWriter) {
		if (uri != null) {
			xmlWriter.writeAttribute(names[0], uri.toASCIIString());
		}
	}

	/**
	 * Writes two blocks in fixed order: first the digest block (method, then value), then the
	 * issuer and serial block. Both blocks are written even when all their fields are null.
	 */
	@Override
	protected void writeContent(XmlWriter xmlWriter, String prefix, String indent, String encoding) {
		xmlWriter.writeStartTag(prefix + names[1], initialized);
		// the digest method and value are XMLDSig elements, written with their own prefix
		if (digestMethod != null) {
			xmlWriter.writeRawBytes(digestMethod.serialize(indent + "", encoding));
		}
		if (digestValue != null) {
			xmlWriter.writeRawBytes(digestValue.serializeWithNamespace(indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[1]);
		xmlWriter.writeStartTag(prefix + names[2], initialized);
		writeText(xmlWriter, names[3], issuerName);
		writeText(xmlWriter, names[4], serialNumber);
		xmlWriter.writeElement(prefix + names[2]);
	}

	/**
	 * Null text drops the whole element, not just its content. The name is prefixed with names[5],
	 * not with the caller's prefix.
	 */
	private void writeText(XmlWriter xmlWriter, String name, String text) {
		if (text == null) {
			return;
		}
		xmlWriter.writeStartTag(names[5] + name, initialized);
		xmlWriter.writeEscaped(text);
		xmlWriter.writeElement(names[5] + name);
	}
}
