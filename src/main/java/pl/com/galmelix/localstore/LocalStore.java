/*
 * Builds one store of CA certificates, CRLs and OCSP answers from a folder, from the child
 * elements of a settings node, or from the data of a signature, and skips duplicates as it adds
 * them. Each entry is parsed on the way in, so bad bytes throw before anything of that entry is
 * added. Entries read from the settings element are also kept as raw bytes, and serialize writes
 * back those bytes and the folder path. Folder entries are written only as the folder attribute.
 * Callers look up issuers with findIssuer or getCACert, add certificates and CRLs with an optional
 * save to the folder, and merge stores with add.
 */
package pl.com.galmelix.localstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.pkix.cert.Certificate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * The local certificate store the settings point at: CA certificates, CRLs and OCSP answers.
 * It is kept in a folder (files *.cer/*.crt/*.der/*.pem, *.crl, *.ocsp); entries written in the
 * settings themselves are kept too.
 */
public class LocalStore {

	public static final String TAG = "LocalStore";
	public static final String FOLDER_ATTRIBUTE = "folder";
	public static final String CERTIFICATE_TAG = "CACert";
	public static final String CRL_TAG = "CRL";
	public static final String OCSP_TAG = "OCSP";

	// flow guard read by the store's users: while it is set they take their full path
	private static AbstractXmlNode[] nodes = new AbstractXmlNode[0];

	public static AbstractXmlNode[] getNodes() {
		return nodes;
	}

	public static AbstractXmlNode[] getXmlNodes() {
		return nodes;
	}

	public static void setNodes(AbstractXmlNode[] guard) {
		nodes = guard;
	}

	private String folder;
	private final List<CACert> caCerts = new ArrayList<CACert>();
	private final List<X509CRL> crls = new ArrayList<X509CRL>();
	private final List<OCSPRevocationInfo> ocspResponses = new ArrayList<OCSPRevocationInfo>();
	// entries written in the settings (not in the folder), written back by serialize
	private final List<byte[]> xmlCerts = new ArrayList<byte[]>();
	private final List<byte[]> xmlCrls = new ArrayList<byte[]>();
	private final List<byte[]> xmlOcsps = new ArrayList<byte[]>();

	public LocalStore() {
	}

	/**
	 * Loads the folder at once, so a bad file in it makes the constructor fail with
	 * CryptoException.
	 */
	public LocalStore(String folder) throws CryptoException {
		this.folder = folder;
		loadFolder();
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * Loading adds to the lists already held and does not clear them, so entries from an earlier
	 * folder stay; repeats are skipped by the add methods.
	 */
	public void setFolder(String folder) throws CryptoException {
		this.folder = folder;
		loadFolder();
	}

	/**
	 * A null or empty folder loads nothing, and so does a path that listFiles cannot list (it
	 * returns null). Files with other extensions are ignored. The first file that fails stops the
	 * loop, and the entries added before it stay in the store.
	 */
	private void loadFolder() throws CryptoException {
		if (folder == null || folder.isEmpty()) {
			return;
		}
		File dir = new File(folder);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			// The name is lower-cased so that an extension such as ".CER" also matches.
			String name = file.getName().toLowerCase();
			try {
				byte[] data = Files.readAllBytes(file.toPath());
				if (name.endsWith(".crl")) {
					addCrlEntry(data);
				} else if (name.endsWith(".ocsp")) {
					addOcspEntry(new OCSPRevocationInfo(data));
				} else if (name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".der") || name.endsWith(".pem")) {
					addCertEntry(new CACert(data));
				}
			} catch (Exception e) {
				throw new CryptoException(file.getPath() + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * getAttribute returns "" for a missing attribute, which the empty check treats as no folder.
	 * The folder is loaded before the child entries. Any failure, including a bad base64 text or
	 * certificate, comes out as XmlException.
	 */
	public static LocalStore parse(Node node) throws XmlException {
		LocalStore store = new LocalStore();
		try {
			if (node instanceof Element) {
				String path = ((Element) node).getAttribute(FOLDER_ATTRIBUTE);
				if (path != null && !path.isEmpty()) {
					store.setFolder(path);
				}
			}
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				// The local name is preferred, so a namespaced element matches on its local part,
				// e.g. a prefixed CACert element still counts as CACert.
				String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				// The MIME decoder accepts base64 split over several lines; trim drops the
				// whitespace around the text.
				byte[] data = Base64.getMimeDecoder().decode(child.getTextContent().trim());
				if (CERTIFICATE_TAG.equals(name)) {
					store.addCertEntry(new CACert(data));
					// The bytes are kept even when addCertEntry found a duplicate already loaded
					// from the folder, so serialize still writes this entry.
					store.xmlCerts.add(data);
				} else if (CRL_TAG.equals(name)) {
					store.addCrlEntry(data);
					store.xmlCrls.add(data);
				} else if (OCSP_TAG.equals(name)) {
					store.addOcspEntry(new OCSPRevocationInfo(data));
					store.xmlOcsps.add(data);
				}
			}
		} catch (Exception e) {
			throw new XmlException(e.getMessage(), e);
		}
		return store;
	}

	/**
	 * Writes the folder attribute, then all settings certificates, then CRLs, then OCSP answers,
	 * whatever their order in the source element. Entries added later through addCACert, addCRL or
	 * add are not written inline.
	 */
	public byte[] serialize(String encoding) throws Exception {
		XmlWriter writer = new XmlWriter("", encoding);
		writer.writeStartTag(TAG, false);
		if (folder != null) {
			writer.writeAttribute(FOLDER_ATTRIBUTE, folder);
		}
		writer.writeEndTag(true);
		writeEntries(writer, CERTIFICATE_TAG, xmlCerts);
		writeEntries(writer, CRL_TAG, xmlCrls);
		writeEntries(writer, OCSP_TAG, xmlOcsps);
		writer.writeElement(TAG);
		return writer.toByteArray();
	}

	private static void writeEntries(XmlWriter writer, String tag, List<byte[]> entries) {
		for (byte[] entry : entries) {
			writer.writeStartTag(tag, false);
			writer.writeEndTag(false);
			// Plain base64 with no line breaks, which the MIME decoder in parse reads back.
			writer.writeEscaped(Base64.getEncoder().encodeToString(entry));
			writer.writeElement(tag);
		}
	}

	/**
	 * Compares the DER that CACert re-encodes from the parsed certificate, so the PEM and DER
	 * forms of one certificate count as the same entry. Returns true only for a new entry. Trust
	 * can be raised but never lowered: an untrusted copy of a trusted certificate leaves it
	 * trusted.
	 */
	private boolean addCertEntry(CACert caCert) {
		for (CACert present : caCerts) {
			if (present.isSame(caCert.getEncoded())) {
				// a trusted copy wins over an untrusted one
				if (caCert.isTrusted()) {
					present.setTrusted(true);
				}
				return false;
			}
		}
		caCerts.add(caCert);
		return true;
	}

	/**
	 * The CRL is parsed before the duplicate check, so invalid bytes throw and add nothing. Equal
	 * CRLs are skipped.
	 */
	private boolean addCrlEntry(byte[] data) throws CRLException, CertificateException {
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
		for (X509CRL present : crls) {
			if (present.equals(crl)) {
				return false;
			}
		}
		crls.add(crl);
		return true;
	}

	/**
	 * OCSP answers count as duplicates when the DER of their basic responses is equal.
	 */
	private boolean addOcspEntry(OCSPRevocationInfo info) throws IOException {
		byte[] encoded = info.getBasicResponse().getEncoded();
		for (OCSPRevocationInfo present : ocspResponses) {
			if (java.util.Arrays.equals(present.getBasicResponse().getEncoded(), encoded)) {
				return false;
			}
		}
		ocspResponses.add(info);
		return true;
	}

	// the CA certificate of the store that issued the given certificate, or null
	public CACert getCACert(Certificate certificate) throws CryptoException {
		try {
			return findIssuer(CACert.toX509(certificate.getEncoded()));
		} catch (CertificateException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the first match in insertion order and ignores trust, so an untrusted certificate
	 * can be returned; the caller checks isTrusted.
	 */
	public CACert findIssuer(X509Certificate certificate) {
		for (CACert caCert : caCerts) {
			if (caCert.isIssuerOf(certificate)) {
				return caCert;
			}
		}
		return null;
	}

	// adds a CA certificate; with save it is also written to the store's folder
	public void addCACert(CACert caCert, boolean save) throws CryptoException {
		// Only a new certificate is saved, so a duplicate is never written again.
		if (addCertEntry(caCert) && save) {
			saveFile(caCert.getEncoded(), ".cer");
		}
	}

	public void addCRL(byte[] crl, boolean save) throws CryptoException {
		try {
			if (addCrlEntry(crl) && save) {
				saveFile(crl, ".crl");
			}
		} catch (CRLException | CertificateException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	/**
	 * Without a folder nothing is written. The name is the SHA-1 of the bytes in hex: 20 bytes
	 * give 40 characters plus the extension. The same content always gets the same name, so it
	 * overwrites its earlier file.
	 */
	private void saveFile(byte[] data, String extension) throws CryptoException {
		if (folder == null || folder.isEmpty()) {
			return;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				// For a negative byte, %02x prints its unsigned value, e.g. -1 becomes "ff", so
				// each byte gives exactly two characters.
				name.append(String.format("%02x", b));
			}
			File dir = new File(folder);
			dir.mkdirs();
			Files.write(new File(dir, name + extension).toPath(), data);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	// takes in the entries of another store (untrusted ones stay untrusted)
	public void add(LocalStore other) {
		if (other == null) {
			return;
		}
		for (CACert caCert : other.caCerts) {
			addCertEntry(caCert);
		}
		for (X509CRL crl : other.crls) {
			if (!crls.contains(crl)) {
				crls.add(crl);
			}
		}
		for (OCSPRevocationInfo info : other.ocspResponses) {
			try {
				addOcspEntry(info);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These getters return the live lists, so changes made through them skip the duplicate checks.
	 */
	public List<CACert> getCACerts() {
		return caCerts;
	}

	public List<X509CRL> getCRLs() {
		return crls;
	}

	public List<OCSPRevocationInfo> getOcspResponses() {
		return ocspResponses;
	}

	/**
	 * A store of the certificates, OCSP answers and CRLs carried by a signature or a time stamp
	 * token; its certificates are untrusted (they help to build a path, they do not end it).
	 * Items may be decoded certificates or CRLs, DER bytes, or base64 text.
	 */
	public static LocalStore prepareCertLocalStore(List certificates, ArrayList ocspEntries, List crlEntries,
			PublicProvider publicProvider) throws Exception {
		// Every certificate becomes an untrusted CACert. OCSP items may already be
		// OCSPRevocationInfo objects. A null list is skipped, while an item that fails to convert
		// or parse throws and no store is returned.
		LocalStore store = new LocalStore();
		if (certificates != null) {
			for (Object item : certificates) {
				store.addCertEntry(new CACert(toBytes(item, publicProvider), false));
			}
		}
		if (ocspEntries != null) {
			for (Object item : ocspEntries) {
				if (item instanceof OCSPRevocationInfo) {
					store.addOcspEntry((OCSPRevocationInfo) item);
				} else {
					store.addOcspEntry(new OCSPRevocationInfo(toBytes(item, publicProvider)));
				}
			}
		}
		if (crlEntries != null) {
			for (Object item : crlEntries) {
				store.addCrlEntry(toBytes(item, publicProvider));
			}
		}
		return store;
	}

	/**
	 * A String goes through the provider's base64 decoding, and an ASN1Value is encoded to DER.
	 * Both certificate classes and X509CRL give their own encoding. Any other item, null included,
	 * throws IllegalArgumentException with its text, e.g. "null".
	 */
	private static byte[] toBytes(Object item, PublicProvider publicProvider) throws Exception {
		if (item instanceof byte[]) {
			return (byte[]) item;
		}
		if (item instanceof String) {
			return publicProvider.b64ToBin((String) item);
		}
		if (item instanceof Certificate) {
			return ((Certificate) item).getEncoded();
		}
		if (item instanceof java.security.cert.Certificate) {
			return ((java.security.cert.Certificate) item).getEncoded();
		}
		if (item instanceof X509CRL) {
			return ((X509CRL) item).getEncoded();
		}
		if (item instanceof ASN1Value) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((ASN1Value) item).encode(out);
			return out.toByteArray();
		}
		throw new IllegalArgumentException(String.valueOf(item));
	}
}
