// Stand-in for the renamed JSS fork's SignedData: CMS signed data (digest algorithms, encapsulated
// content, [0] certificates, [1] revocation data, signer infos). Written for this project;
// element parsing is backed by BouncyCastle.
package org.mozilla.jss.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.mozilla.jss.asn1.ASN1Header;
import org.mozilla.jss.asn1.ASN1Template;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.SequenceTemplate;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;

public class SignedData implements ASN1Value {

	/*
	 * The elements of the certificates and crls sets are the project's own CMS classes; they are
	 * found by name so that these stand-ins compile on their own. Each is read with the class's
	 * static getTemplate() when it has one; a certificate otherwise becomes new CertificateChoice(0, cert).
	 */
	private static final String CERTIFICATE_CHOICE = "pl.com.galmelix.asn1.CertificateChoice";
	private static final String REVOCATION_ENTRY = "pl.com.galmelix.asn1.RevocationEntry";

	private static final ASN1Template TEMPLATE = new ASN1Template() {
		@Override
		public boolean tagMatch(Tag tag) {
			return Tag.SEQUENCE.equals(tag);
		}

		@Override
		public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
			return decode(Tag.SEQUENCE, istream);
		}

		@Override
		public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
			SequenceTemplate fields = new SequenceTemplate();
			fields.addElement(INTEGER.getTemplate());
			fields.addElement(new SET.OF_Template(AlgorithmIdentifier.getTemplate()));
			fields.addElement(ContentInfo.getTemplate());
			fields.addOptionalElement(new Tag(0L), new SET.OF_Template(elementTemplate(CERTIFICATE_CHOICE, true)));
			fields.addOptionalElement(new Tag(1L), new SET.OF_Template(elementTemplate(REVOCATION_ENTRY, false)));
			fields.addElement(new SET.OF_Template(SignerInfo.getTemplate()));
			SEQUENCE seq = (SEQUENCE) fields.decode(implicitTag, istream);
			SignedData data = new SignedData((SET) seq.elementAt(1), (ContentInfo) seq.elementAt(2), (SET) seq.elementAt(3), (SET) seq.elementAt(4), (SET) seq.elementAt(5));
			data.version = (INTEGER) seq.elementAt(0);
			return data;
		}
	};

	private INTEGER version;
	private final SET digestAlgorithms;
	private final ContentInfo contentInfo;
	private SET certificates;
	private SET crls;
	private final SET signerInfos;

	public SignedData(SET digestAlgorithms, ContentInfo contentInfo, SET certificates, SET crls, SET signerInfos) {
		this.digestAlgorithms = digestAlgorithms;
		this.contentInfo = contentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
		for (int k = 0; k < this.signerInfos.size(); k++) {
			if (this.signerInfos.elementAt(k) instanceof SignerInfo) {
				((SignerInfo) this.signerInfos.elementAt(k)).setSignedData(this);
			}
		}
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	/** The certificates; an empty set that can be added to when there are none. */
	public SET getCertificates() {
		if (certificates == null) {
			certificates = new SET();
		}
		return certificates;
	}

	/** The revocation data, or null when there is none. */
	public SET getCrls() {
		return crls;
	}

	public void setCrls(SET crls) {
		this.crls = crls;
	}

	public SET getSignerInfos() {
		return signerInfos;
	}

	@Override
	public Tag getTag() {
		return Tag.SEQUENCE;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(getTag(), ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		// version 1 for plain data content, 3 for any other encapsulated content type
		seq.addElement(version != null ? version : new INTEGER(ContentInfo.DATA.equals(contentInfo.getContentType().toDottedString()) ? 1 : 3));
		seq.addElement(digestAlgorithms);
		seq.addElement(contentInfo);
		if (certificates != null && certificates.size() > 0) {
			seq.addElement(new Tag(0L), certificates);
		}
		if (crls != null && crls.size() > 0) {
			seq.addElement(new Tag(1L), crls);
		}
		seq.addElement(signerInfos);
		seq.encode(implicitTag, ostream);
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}

	private static ASN1Template elementTemplate(String className, boolean certificateChoice) {
		Class<?> type;
		try {
			type = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			type = null;
		}
		if (type != null) {
			try {
				Method getTemplate = type.getMethod("getTemplate");
				return (ASN1Template) getTemplate.invoke(null);
			} catch (ReflectiveOperationException | ClassCastException ex) {
				// no template of its own: handled below
			}
		}
		if (!certificateChoice) {
			return ANY.getTemplate();
		}
		final Class<?> choiceType = type;
		return new ASN1Template() {
			@Override
			public boolean tagMatch(Tag tag) {
				return true;
			}

			@Override
			public ASN1Value decode(InputStream istream) throws InvalidBERException, IOException {
				ASN1Header header = ASN1Header.read(istream);
				if (!header.getTag().equals(Tag.SEQUENCE)) {
					return new ANY(header.getEncoded());
				}
				Certificate cert = (Certificate) Certificate.getTemplate().decode(new ByteArrayInputStream(header.getEncoded()));
				if (choiceType == null) {
					return cert;
				}
				try {
					return (ASN1Value) choiceType.getConstructor(int.class, Certificate.class).newInstance(0, cert);
				} catch (ReflectiveOperationException | ClassCastException ex) {
					throw new InvalidBERException("Cannot build " + className + ": " + ex, ex);
				}
			}

			@Override
			public ASN1Value decode(Tag implicitTag, InputStream istream) throws InvalidBERException, IOException {
				return decode(istream);
			}
		};
	}
}
