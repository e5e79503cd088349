/*
 * Holds the optional signed signature properties of a signature and converts them to and from XML.
 * serialize writes a start tag, then each part that is set in a fixed order: signing time, signing
 * certificate, policy identifier, production place, signer role. Each part writes its own bytes,
 * which are copied in raw, before the end tag closes the element. parse walks the children of a
 * DOM element, picks each part by local name and hands that child to the part's own parser, so the
 * result can be written again with serialize.
 */
package pl.com.galmelix.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.elements.SignatureProductionPlace;

/**
 * The signed signature properties: signing time, signing certificate, signature policy,
 * production place and signer role.
 */
public class SignedSignatureProperties extends AdditionalProperties {
	// element names are kept hidden: unknown here, the entries stay null
	private static final String[] names = new String[4];

	/**
	 * Every part stays null until it is set or read; a null part is simply left out of the
	 * serialize output.
	 */
	private SigningTime signingTime = null;
	private SettingList signingCertificate = null;
	private SignaturePolicyIdentifier signaturePolicyIdentifier = null;
	private SignatureProductionPlace signatureProductionPlace = null;
	private SignerRole signerRole = null;

	public SigningTime getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(SigningTime signingTime) {
		this.signingTime = signingTime;
	}

	public SettingList getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(SettingList signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	public void setSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
		this.signaturePolicyIdentifier = signaturePolicyIdentifier;
	}

	public SignatureProductionPlace getSignatureProductionPlace() {
		return signatureProductionPlace;
	}

	public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) {
		this.signatureProductionPlace = signatureProductionPlace;
	}

	public SignerRole getSignerRole() {
		return signerRole;
	}

	public void setSignerRole(SignerRole signerRole) {
		this.signerRole = signerRole;
	}

	@Override
	public byte[] serialize(String prefix, String indent, String encoding) {
		XmlWriter xmlWriter = new XmlWriter(indent, encoding);
		xmlWriter.writeStartTag(prefix + names[0], initialized);
		if (signingTime != null) {
			// Each part serializes itself with the same prefix, indent and encoding, and its bytes
			// are copied into this writer unchanged, so the nesting is built by concatenation.
			xmlWriter.writeRawBytes(signingTime.serialize(prefix, indent + "", encoding));
		}
		if (signingCertificate != null) {
			// The signing certificate list is written through pack, not serialize.
			xmlWriter.writeRawBytes(signingCertificate.pack(prefix, indent + "", encoding));
		}
		if (signaturePolicyIdentifier != null) {
			xmlWriter.writeRawBytes(signaturePolicyIdentifier.serialize(prefix, indent + "", encoding));
		}
		if (signatureProductionPlace != null) {
			xmlWriter.writeRawBytes(signatureProductionPlace.serialize(prefix, indent + "", encoding));
		}
		if (signerRole != null) {
			xmlWriter.writeRawBytes(signerRole.serialize(prefix, indent + "", encoding));
		}
		xmlWriter.writeElement(prefix + names[0]);
		return xmlWriter.toByteArray();
	}

	/**
	 * The index is passed on to every child parser except the production place, whose decode takes
	 * only the node.
	 */
	public static SignedSignatureProperties parse(Node node, int index) throws XmlException {
		SignedSignatureProperties properties = new SignedSignatureProperties();
		properties.setNode(node);
		properties.setIndex(index);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			// getLocalName is null for text, comment and other non-element children, so they are
			// skipped before any name comparison.
			if (localName == null) {
				continue;
			}
			// If a part's element appears more than once, each later match replaces the earlier
			// one, so the last occurrence wins.
			if (localName.equals(names[1])) {
				properties.setSigningTime(SigningTime.parse(children.item(i), index));
			} else if (localName.equals(SettingList.elementName)) {
				properties.setSigningCertificate(SettingList.parse(children.item(i), index));
			} else if (localName.equals(names[2])) {
				properties.setSignaturePolicyIdentifier(SignaturePolicyIdentifier.parse(children.item(i), index));
			} else if (localName.equals(names[3])) {
				properties.setSignatureProductionPlace(SignatureProductionPlace.decode(children.item(i)));
			} else if (localName.equals(pl.com.galmelix.xml.elements.SignerRole.signerRoleTag)) {
				properties.setSignerRole(SignerRole.parse(children.item(i), index));
			}
		}
		return properties;
	}
}
