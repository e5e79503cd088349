package pl.com.galmelix.xml.elements;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.Format;
import pl.com.galmelix.xml.tasks.SigningCertificate;
import pl.com.galmelix.xml.tasks.SigningTime;

public class SignedDataProperties extends AbstractXmlNode {
	CommitmentTypeIndication commitment = null;
	SigningTime signingTime = null;
	SigningCertificate signingCertificate = null;
	SignedDataProperties counterSignature = null;
	SignatureProductionPlace productionPlace = null;
	SignerRole role = null;

	public SignerRole getRole() {
		return role;
	}

	public void setRole(SignerRole role) {
		this.role = role;
	}

	Format format = null;

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format f2) {
		format = f2;
	}

	public CommitmentTypeIndication getCommitment() {
		return commitment;
	}

	public void setCommitment(CommitmentTypeIndication commitment) {
		this.commitment = commitment;
	}

	public SigningTime getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(SigningTime signingTime) {
		this.signingTime = signingTime;
	}

	public SigningCertificate getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(SigningCertificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	public SignedDataProperties getCounterSignature() {
		return counterSignature;
	}

	public void setCounterSignature(
			SignedDataPropertiesForSigning counterSignature) {
		this.counterSignature = counterSignature;
	}

	public SignatureProductionPlace getProductionPlace() {
		return productionPlace;
	}

	public void setProductionPlace(SignatureProductionPlace countryCity) {
		this.productionPlace = countryCity;
	}

	public byte[] encodeSignedProperties(String ind, String newl) {
		XmlWriter wr = new XmlWriter(ind, newl);
		wr.writeStartTag(xmlPrefix, initialized);

		wr.writeRawBytes(commitment.encodeSignedProperties(ind + "",
				newl));
		if (productionPlace != null)
			wr.writeRawBytes(productionPlace.encodeSignedProperties(ind + "",
					newl));
		wr.writeRawBytes(format.encodeXML(ind + "", newl));
		wr.writeRawBytes(signingTime.encodeXML(ind + "", newl));
		if (role != null)
			wr.writeRawBytes(role.encodeSignedProperties(ind + "", newl));
		wr.writeRawBytes(signingCertificate.encodeXML(ind + "", newl));
		if (counterSignature != null) {
			wr.writeRawBytes(counterSignature.encodeSignedProperties(ind + "",
					newl));
		}
		wr.writeElement(xmlPrefix);

		byte[] retval = wr.toByteArray();
		if(getState2() == null)
			AbstractXmlNode.setState(AbstractXmlNode.getState()+1);
		return retval;
	}

	public static SignedDataProperties decode(Node xml) throws XmlException {
		SignedDataProperties sdp = null;
		try {
			sdp = new SignedDataProperties();
			sdp.setNode(xml);
			NodeList nodes = xml.getChildNodes();
			int i = 0;

			while (i < nodes.getLength()) {
				String localName = nodes.item(i).getLocalName();
				while (localName != null) {
					if (localName.equals(tokens[1])) {
						CommitmentTypeIndication commitment = CommitmentTypeIndication
								.decode(nodes.item(i));
						sdp.setCommitment(commitment);
						break;
					}
					if (nodes.item(i).getLocalName()
							.equals(tokens[6])) {
						SignatureProductionPlace productionPlace = SignatureProductionPlace
								.decode(nodes.item(i));
						sdp.setProductionPlace(productionPlace);
						break;
					}
					if (nodes.item(i).getLocalName().equals(tokens[2])) {
						Format format = Format.decode(nodes.item(i));
						sdp.setFormat(format);
						break;
					}
					if (nodes.item(i).getLocalName().equals(tokens[0])) {
						SigningTime st = SigningTime.decode(nodes.item(i));
						sdp.setSigningTime(st);
						break;
					}
					if (nodes.item(i).getLocalName().equals(SignerRole.signerRoleTag)) {
						SignerRole sr = SignerRole
								.decode(nodes.item(i));
						sdp.setRole(sr);
						break;
					}
					if (nodes.item(i).getLocalName().equals(tokens[4])) {
						SigningCertificate sc = SigningCertificate.decode(nodes
								.item(i));
						sdp.setSigningCertificate(sc);
						break;
					}
					if (nodes.item(i).getLocalName().equals(SignedDataPropertiesForSigning.idPrefix)) {
						SignedDataPropertiesForSigning sdps = new SignedDataPropertiesForSigning(SignedDataPropertiesForSigning
								.decode(nodes.item(i)));
						sdp.setCounterSignature(sdps);
						break;
					}
					break;
				}

				i++;
			}

		}
		catch (Exception ex) {
			throw new XmlException(
					tokens[5] + xmlPrefix + tokens[7]);
		}
		return sdp;
	}

	public static String xmlPrefix;
	private static final String[] tokens = new String[8];
	private static int[] state2;

	static { // Token Init
		// Each packed string holds length-prefixed segments, XOR-masked with a
		// per-string key and a 7-entry rotating mask.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = '\u000b';
		setState2(new int[4]);
		int pos = -1;
		int key = 86;
		boolean lastPart = false;
		while (true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
					case 0 :
						mask = 48;
						break;
					case 1 :
						mask = 61;
						break;
					case 2 :
						mask = 82;
						break;
					case 3 :
						mask = 33;
						break;
					case 4 :
						mask = 12;
						break;
					case 5 :
						mask = 34;
						break;
					default :
						mask = 44;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			tokens[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			segmentLength = '\u0012';
			pos = -1;
			key = 8;
			lastPart = true;
		}
		xmlPrefix = tokens[3];
	}

	public static void setState2(int[] currentState) {
		state2 = currentState;
	}

	public static int[] getState2() {
		return state2;
	}
}
