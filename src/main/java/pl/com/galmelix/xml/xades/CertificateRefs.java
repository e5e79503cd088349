/*
 * Models a list of certificate references and converts it between objects and XML bytes. serialize
 * nests TAG, CERT_REFS and one CERT per reference under the XAdES prefix, with digest value,
 * issuer name and serial number under Environment.getPrefix(). parse reads them back by local name
 * in any namespace, so input prefixes do not matter.
 */
package pl.com.galmelix.xml.xades;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.dom.Footer;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.Environment;

/**
 * The complete certificate references of a XAdES signature: for each certificate of the path,
 * the digest of the certificate and its issuer and serial number.
 */
public class CertificateRefs extends Footer {

	public static final String TAG = "CompleteCertificateRefs";
	public static final String CERT_REFS = "CertRefs";
	public static final String CERT = "Cert";
	public static final String CERT_DIGEST = "CertDigest";
	public static final String ISSUER_SERIAL = "IssuerSerial";
	public static final String ISSUER_NAME = "X509IssuerName";
	public static final String SERIAL_NUMBER = "X509SerialNumber";
	public static final String DIGEST_VALUE = "DigestValue";

	/** One certificate reference. */
	public static class Cert {
		/**
		 * Any field may be null: parse stores null for a missing element, and serialize then
		 * writes an empty element.
		 */
		private String digestAlgorithm;
		private String digestValue;
		private String issuerName;
		private String serialNumber;

		public Cert(String digestAlgorithm, String digestValue, String issuerName, String serialNumber) {
			this.digestAlgorithm = digestAlgorithm;
			this.digestValue = digestValue;
			this.issuerName = issuerName;
			this.serialNumber = serialNumber;
		}

		public String getDigestAlgorithm() {
			return digestAlgorithm;
		}

		public String getDigestValue() {
			return digestValue;
		}

		public String getIssuerName() {
			return issuerName;
		}

		public String getSerialNumber() {
			return serialNumber;
		}
	}

	/**
	 * The prefix is prepended verbatim, so it must carry its own colon: "xades:" gives
	 * "xades:Cert", while the default empty string writes unprefixed names.
	 */
	private String prefix = "";
	private final List<Cert> certs = new ArrayList<Cert>();

	/**
	 * This is the live list, not a copy: references added here are the ones serialize writes.
	 */
	public List<Cert> getCerts() {
		return certs;
	}

	/** @param prefix the XAdES prefix the element is written under */
	public void setPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	@Override
	protected String getElementName() {
		return TAG;
	}

	// as the other unsigned properties: written under the given XAdES prefix
	@Override
	public byte[] serialize(String prefix, String indent, String encoding) {
		// The prefix stays set afterwards, so later calls to the two-argument serialize reuse it.
		setPrefix(prefix);
		return serialize(indent, encoding);
	}

	public byte[] serialize(String indent, String encoding) {
		String ds = Environment.getPrefix();
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(prefix + TAG, initialized);
		writer.writeStartTag(prefix + CERT_REFS, initialized);
		// With no references, the output is TAG holding an empty CERT_REFS.
		for (Cert cert : certs) {
			writer.writeStartTag(prefix + CERT, initialized);
			writer.writeStartTag(prefix + CERT_DIGEST, initialized);
			// A fresh DigestMethod per reference carries only its algorithm and is written inside
			// CERT_DIGEST before the digest value.
			DigestMethod method = new DigestMethod();
			method.setAlgorithm(cert.digestAlgorithm);
			writer.writeRawBytes(method.serialize(indent + "", encoding));
			text(writer, ds + DIGEST_VALUE, cert.digestValue);
			writer.writeElement(prefix + CERT_DIGEST);
			writer.writeStartTag(prefix + ISSUER_SERIAL, initialized);
			text(writer, ds + ISSUER_NAME, cert.issuerName);
			text(writer, ds + SERIAL_NUMBER, cert.serialNumber);
			writer.writeElement(prefix + ISSUER_SERIAL);
			writer.writeElement(prefix + CERT);
		}
		writer.writeElement(prefix + CERT_REFS);
		writer.writeElement(prefix + TAG);
		return writer.toByteArray();
	}

	/**
	 * Start and end tags are written even for a null value, so a missing field yields an empty
	 * element rather than none.
	 */
	private void text(XmlWriter writer, String name, String value) {
		writer.writeStartTag(name, initialized);
		if (value != null)
			writer.writeEscaped(value);
		writer.writeElement(name);
	}

	public static CertificateRefs parse(Node node) {
		CertificateRefs refs = new CertificateRefs();
		refs.setNode(node);
		// With "*" as the namespace, this matches every descendant named CERT in document order,
		// not only direct children.
		NodeList certs = ((Element) node).getElementsByTagNameNS("*", CERT);
		for (int i = 0; i < certs.getLength(); i++) {
			Element cert = (Element) certs.item(i);
			Element method = first(cert, DigestMethod.TAG);
			// getAttribute returns "" for a present DigestMethod lacking the attribute, and the
			// ternary gives null when the element is missing.
			refs.certs.add(new Cert(method == null ? null : method.getAttribute(DigestMethod.ALGORITHM),
					textOf(cert, DIGEST_VALUE), textOf(cert, ISSUER_NAME), textOf(cert, SERIAL_NUMBER)));
		}
		return refs;
	}

	static Element first(Element parent, String localName) {
		NodeList found = parent.getElementsByTagNameNS("*", localName);
		return found.getLength() == 0 ? null : (Element) found.item(0);
	}

	static String textOf(Element parent, String localName) {
		Element el = first(parent, localName);
		// getTextContent joins all descendant text, so trim drops surrounding whitespace from
		// pretty-printed input.
		return el == null ? null : el.getTextContent().trim();
	}
}
