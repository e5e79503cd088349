/*
 * Builds a table of ten tag names at class load and uses it to read a signature-details element
 * from a DOM node and to write one back. decode wraps the element and sends each child, chosen by
 * local name, to the decoder for the result, the description, the digest or signature algorithm,
 * or one of the certificate readers. Each decoded value is stored through its setter. encode
 * writes the element named by table entry 8, not by elementName.
 */
package pl.com.galmelix.xml.tasks.details;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.tasks.AbstractResultType;
import pl.com.galmelix.xml.tasks.Description;
import pl.com.galmelix.xml.tasks.DigestAlgorithm;
import pl.com.galmelix.xml.tasks.Result;
import pl.com.galmelix.xml.tasks.SignatureAlgorithm;
import pl.com.galmelix.xml.tasks.SigningCertificate;
import pl.com.galmelix.xml.tasks.TimeStampingCertificate;

/**
 * Element SignatureDetails przenosi wynik i opis weryfikacji podpisu, 
 * algorytmy skrótu i podpisu oraz certyfikaty podpisu i znaczników czasu.
 */
public class SignatureDetails extends AbstractResultType implements Encoder {

	/**
	 * Taken from table entry 0; neither encode nor decode in this class reads it.
	 */
	public static final String elementName;
	/**
	 * Ten entries filled in order by the static block. decode picks child names and the error
	 * message from it by index.
	 */
	private static final String[] tagNames;
	
	static {
		String[] decoded = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 18;
		int offset = -1;
		int key = 97;
		boolean lastBlock = false;
		// dwa zaszyfrowane bloki; kazdy kolejny fragment poprzedzony jest znakiem z jego dlugoscia
		while (true) {
			offset++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 59;
					break;
				case 1:
					mask = 64;
					break;
				case 2:
					mask = 124;
					break;
				case 3:
					mask = 94;
					break;
				case 4:
					mask = 31;
					break;
				case 5:
					mask = 97;
					break;
				default:
					mask = 8;
				}
				// The mask cycles with position modulo seven, so pos 8 takes the case 1 mask (8 %
				// 7 = 1), and each mask is combined with the block's key by XOR.
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += partLength;
			if (offset < packedLength) {
				// The character after each part gives the next part's length; offset++ at the top
				// of the loop skips over it.
				partLength = packed.charAt(offset);
				continue;
			}
			if (lastBlock)
				break;
			// Starts the second block, whose first part is 18 characters long and which uses a
			// different key; lastBlock stops the loop after it.
			packed = "";
			packedLength = packed.length();
			partLength = 18;
			offset = -1;
			key = 32;
			lastBlock = true;
		}
		tagNames = decoded;
		elementName = tagNames[0];
	}
    
    public byte[] encode(String prefix, String uri) {
		return encodeXML(tagNames[8], prefix, uri);
	}
	
	public static SignatureDetails decode(Node elem) throws XmlException {
		AbstractXmlNode[] fArrayName = XmlTask.getNodes();
		
		SignatureDetails sa = new SignatureDetails();
		sa.setNode(elem);
		
		NodeList nodes = elem.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			// The child scan happens only when XmlTask.getNodes() returns null.
			if (fArrayName != null)
				break;
			String lname = nodes.item(i).getLocalName();
			if (lname != null) {
				// Non-element children such as text have a null local name and are skipped. Each
				// element child goes to the first branch whose table entry matches its local name,
				// and children with names that are not in the table are ignored.
				if (lname.equals(tagNames[9])) {
					sa.setResult(Result.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[7])) {
                    sa.setDescription(Description.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[1])) {
                    sa.setDigestAlgorithm(DigestAlgorithm.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[6])) {
                    sa.setSignatureAlgorithm(SignatureAlgorithm.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[2])) {
                    sa.setSigningCertificate(SigningCertificate.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[5])) {
                    sa.setTimeStampingCertificate(TimeStampingCertificate.decode(nodes.item(i)));
				} else if (nodes.item(i).getLocalName().equals(tagNames[3])) {
                    // This child is read with CertificateReader and stored as the data
                    // time-stamping certificate.
                    sa.setDataTimeStampingCertificate(CertificateReader.decode(nodes.item(i)));
				}	
			}	
		}	

		// Only an element with no child nodes at all throws, with table entry 4 as the message.
		// Children that match nothing do not cause an error.
		if (nodes.getLength()==0) {
			throw new XmlException(tagNames[4]);
		}
		
		return sa;
		
	}
}
