/*
 * Encodes a signed-properties element like its parent but under the tag idPrefix, and writes it
 * without a production place. The constructor copies another instance's properties. A nested
 * counter signature is written only when the static state2 shared with the parent was non-null at
 * the start of encoding. Encoding can then replace state2 with a new array.
 */
package pl.com.galmelix.xml.elements;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

public class SignedDataPropertiesForSigning extends SignedDataProperties {

	/**
	 * Copies each property by reference through the parent's getters; productionPlace and
	 * counterSignature are not taken from sdp.
	 */
	public SignedDataPropertiesForSigning(SignedDataProperties sdp) {
		setFormat(sdp.getFormat());
		setCommitment(sdp.getCommitment());
		setSigningCertificate(sdp.getSigningCertificate());
		setSigningTime(sdp.getSigningTime());
		setRole(sdp.getRole());
		setIndex(sdp.getIndex());
		setNode(sdp.getNode());
	}

	@Override
	public byte[] encodeSignedProperties(String ind, String newl) {
		XmlWriter wr = new XmlWriter(ind, newl);
		wr.writeStartTag(idPrefix, initialized);
		// Commitment, format, signingTime and signingCertificate are used without null checks, so
		// all four must be set before encoding.
		wr.writeRawBytes(commitment.encodeSignedProperties(ind + "",
				newl));

		// The counter-signature check below uses this snapshot, not any array set while the
		// elements in between are encoded.
		int[] someState = getState2();
		wr.writeRawBytes(format.encodeXML(ind + "", newl));
		wr.writeRawBytes(signingTime.encodeXML(ind + "", newl));
		if (role != null)
			wr.writeRawBytes(role.encodeSignedProperties(ind + "", newl));
		wr.writeRawBytes(signingCertificate.encodeXML(ind + "", newl));
		if (someState != null) {
			if (counterSignature != null) {
				wr.writeRawBytes(counterSignature.encodeSignedProperties(ind
						+ "", newl));
			}
		}
		wr.writeElement(idPrefix);
		byte[] retval = wr.toByteArray();
		// A nonzero shared AbstractXmlNode state gives state2 a new non-null array, so later
		// encodings write their counter signatures.
		if(AbstractXmlNode.getState() != 0)
			setState2(new int[3]);
		return retval;
	}

	/**
	 * Used as both the start and the end tag here, and the parent's decode matches child names
	 * against it.
	 */
	public static String idPrefix;

	static {
		// The tag name is XOR-masked with a fixed key and a 7-entry rotating mask.
		char[] chars = "".toCharArray();
		int key = 47;
		int k = 0;
		while (k < chars.length) {
			int mask;
			switch (k % 7) {
				case 0 :
					mask = 69;
					break;
				case 1 :
					mask = 111;
					break;
				case 2 :
					mask = 101;
					break;
				case 3 :
					mask = 37;
					break;
				case 4 :
					mask = 40;
					break;
				case 5 :
					mask = 20;
					break;
				default :
					mask = 11;
					break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
			k++;
		}
		idPrefix = new String(chars).intern();
	}
}
