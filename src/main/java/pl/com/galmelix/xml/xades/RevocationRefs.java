/*
 * Holds the digests of CRLs and OCSP responses as a list of Ref entries. parse reads them from a
 * DOM element and serialize writes them back as XML bytes. parse adds every CRL entry before every
 * OCSP entry. serialize walks the list once per kind, so CRL entries are always written before
 * OCSP entries, whatever the list order. The prefix set by setPrefix or by the three-argument
 * serialize stays in the object and is used for the XAdES element names on later writes.
 */
package pl.com.galmelix.xml.xades;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.dom.CrlRevocationRefs;
import pl.com.galmelix.xml.model.DigestMethod;
import pl.com.galmelix.xml.model.Environment;

/**
 * The complete revocation references of a XAdES signature: the digests of the CRLs and OCSP
 * responses used to validate the certificate path.
 */
public class RevocationRefs extends CrlRevocationRefs {

	public static final String TAG = "CompleteRevocationRefs";
	public static final String CRL_REFS = "CRLRefs";
	public static final String CRL_REF = "CRLRef";
	public static final String OCSP_REFS = "OCSPRefs";
	public static final String OCSP_REF = "OCSPRef";
	public static final String DIGEST_ALG_AND_VALUE = "DigestAlgAndValue";
	public static final String DIGEST_VALUE = "DigestValue";

	/** The digest of one CRL or OCSP response. */
	public static class Ref {
		/**
		 * True for an OCSP response digest and false for a CRL; writeGroup uses it to choose the
		 * group the entry is written into.
		 */
		private final boolean ocsp;
		private final String digestAlgorithm;
		private final String digestValue;

		public Ref(boolean ocsp, String digestAlgorithm, String digestValue) {
			this.ocsp = ocsp;
			this.digestAlgorithm = digestAlgorithm;
			this.digestValue = digestValue;
		}

		public String getDigestAlgorithm() {
			return digestAlgorithm;
		}

		public String getDigestValue() {
			return digestValue;
		}
	}

	private String prefix = "";
	/**
	 * Kept in parse order and handed out as the live list by getRefs, so entries a caller adds
	 * there are written by the next serialize.
	 */
	private final List<Ref> refs = new ArrayList<Ref>();

	public List<Ref> getRefs() {
		return refs;
	}

	/** @param prefix the XAdES prefix the element is written under */
	public void setPrefix(String prefix) {
		// Null becomes an empty string, so the tag names built below never contain the text null.
		this.prefix = prefix == null ? "" : prefix;
	}

	@Override
	protected String getElementName() {
		return TAG;
	}

	// as the other unsigned properties: written under the given XAdES prefix
	@Override
	public byte[] serialize(String prefix, String indent, String encoding) {
		// The prefix is stored, not only used, so a later two-argument serialize reuses it.
		setPrefix(prefix);
		return serialize(indent, encoding);
	}

	public byte[] serialize(String indent, String encoding) {
		XmlWriter writer = new XmlWriter(indent, encoding);
		writer.writeStartTag(prefix + TAG, initialized);
		writeGroup(writer, false, CRL_REFS, CRL_REF, indent, encoding);
		writeGroup(writer, true, OCSP_REFS, OCSP_REF, indent, encoding);
		writer.writeElement(prefix + TAG);
		return writer.toByteArray();
	}

	private void writeGroup(XmlWriter writer, boolean ocsp, String group, String item, String indent, String encoding) {
		// The group element is opened only at the first matching entry, so a kind with no entries
		// writes no empty CRLRefs or OCSPRefs element.
		boolean opened = false;
		for (Ref ref : refs) {
			if (ref.ocsp != ocsp)
				continue;
			if (!opened) {
				writer.writeStartTag(prefix + group, initialized);
				opened = true;
			}
			writer.writeStartTag(prefix + item, initialized);
			writer.writeStartTag(prefix + DIGEST_ALG_AND_VALUE, initialized);
			DigestMethod method = new DigestMethod();
			method.setAlgorithm(ref.digestAlgorithm);
			writer.writeRawBytes(method.serialize(indent + "", encoding));
			// DigestValue takes its prefix from Environment, not from the XAdES prefix used for
			// its parent.
			writer.writeStartTag(Environment.getPrefix() + DIGEST_VALUE, initialized);
			// A null digest still writes the DigestValue element, with no text in it.
			if (ref.digestValue != null)
				writer.writeEscaped(ref.digestValue);
			writer.writeElement(Environment.getPrefix() + DIGEST_VALUE);
			writer.writeElement(prefix + DIGEST_ALG_AND_VALUE);
			writer.writeElement(prefix + item);
		}
		if (opened)
			writer.writeElement(prefix + group);
	}

	public static RevocationRefs parse(Node node) {
		RevocationRefs refs = new RevocationRefs();
		refs.setNode(node);
		read(refs, (Element) node, CRL_REF, false);
		read(refs, (Element) node, OCSP_REF, true);
		return refs;
	}

	private static void read(RevocationRefs refs, Element node, String item, boolean ocsp) {
		// The wildcard matches the local name in any namespace, among all descendants and in
		// document order.
		NodeList found = node.getElementsByTagNameNS("*", item);
		for (int i = 0; i < found.getLength(); i++) {
			Element ref = (Element) found.item(i);
			// With no DigestMethod child, the entry keeps a null algorithm.
			Element method = CertificateRefs.first(ref, DigestMethod.TAG);
			refs.refs.add(new Ref(ocsp, method == null ? null : method.getAttribute(DigestMethod.ALGORITHM),
					CertificateRefs.textOf(ref, DIGEST_VALUE)));
		}
	}
}
