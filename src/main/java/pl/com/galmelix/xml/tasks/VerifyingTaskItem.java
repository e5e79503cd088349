/*
 * Represents one verification item: a single SignatureContainer and a list of Signature objects.
 * encodeXML writes the container first and then the signatures. decode fills both from the child
 * elements of a DOM node. As in VerifyingTask, a non-null DataObject.getSessionKey() cuts encoding
 * short and skips parsing children. Tag names come from a table built in the static initializer.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class VerifyingTaskItem extends AbstractXmlNode
{
	private static final long serialVersionUID = -3621910850605219451L;
	public final static String rootTag;
	private SignatureContainer signatureContainer = null;
	/**
	 * Raw list; anything added through getSignatureList must be a Signature, since getSignatures
	 * copies into a Signature array.
	 */
	private ArrayList signatureList = new ArrayList();
	private static final String[] tagNames;

	public ArrayList getSignatureList() {
		return signatureList;
	}

	public SignatureContainer getSignatureContainer() {
		return signatureContainer;
	}

	public void setSignatureContainer(SignatureContainer signatureContainer) {
		this.signatureContainer = signatureContainer;
	}

	public Signature[] getSignatures() {
		Signature[] sigs = new Signature[signatureList.size()];
		return (Signature[]) signatureList.toArray(sigs);
	}

	public void addSignature(Signature signature) {
		this.signatureList.add(signature);
	}

	/**
	 * signatureContainer must be set before this call, because it is encoded without a null check.
	 */
	public byte[] encodeXML(String prefix, String enc) {
		
		String sessionKey=DataObject.getSessionKey();
		
		XmlWriter w = new XmlWriter(prefix, enc);
		
		w.writeStartTag(tagNames[1], super.initialized);
		w.writeRawBytes(signatureContainer.encodeXML(prefix + "", enc));
		Signature[] sigs = getSignatures();
		for (int i = 0; i < sigs.length; i++){
			w.writeRawBytes(sigs[i].encodeXML(prefix + "", enc));	    
			// with a session key only the first signature is written and the element is left open
			if(sessionKey!=null)
				return w.toByteArray();
		}
		// Reached without a session key, or when there are no signatures.
		w.writeElement(tagNames[3]);
		return w.toByteArray();
	}

	/**
	 * The container is optional here and may stay null; if it repeats, the last one wins.
	 * Signatures are appended in document order. No minimum number of signatures is enforced.
	 */
	public static VerifyingTaskItem decode(Node node) throws XmlException {
		
		String sessionKey=DataObject.getSessionKey();
		
		VerifyingTaskItem verifyingTaskItem = new VerifyingTaskItem();
		verifyingTaskItem.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			if(sessionKey!=null)
				break;

			String localName = children.item(i).getLocalName();
			if (localName == null)
				continue;
			
						if (localName.equals(tagNames[4])) {
							Signature signature = Signature.decode(children.item(i));
							verifyingTaskItem.signatureList.add(signature);
						}
						    else if (children.item(i).getLocalName().equals(tagNames[0])) {
							SignatureContainer signatureContainer = SignatureContainer.decode(children.item(i));
							verifyingTaskItem.setSignatureContainer(signatureContainer);
						    }
		}
		// Whitespace text nodes count as children, so only a node with no child nodes at all is
		// rejected.
		if (children.getLength() == 0)
			throw new XmlException(tagNames[2]);
		return verifyingTaskItem;
	}

	// unscrambles the tag names: each chunk is XORed with a key and a 7-step mask
	static {
		// Five slots, matching indexes 0 to 4.
		String[] unscrambled = new String[5];
		int position = 0;
		String s = "";
		int stringSize = ""
				.length();
		int chunkSize = 18;
		int cxorNum = -1;
		label:
		while(true) {
			// The first chunk of each outer pass uses key 90; follow-up chunks use 107.
			int key = 90;
			++cxorNum;
			if (s.isEmpty()) {
				tagNames = unscrambled;
				rootTag = VerifyingTaskItem.tagNames[3];
				break;
			}
			String chunk = s.substring(cxorNum, cxorNum + chunkSize);
			int cxor = -1;
			while (true) {
				char[] tempCharArray = chunk.toCharArray();
				int size = tempCharArray.length;
				int k = 0;
				do {
					int mask;
					switch (k % 7) {
					case 0:
						mask = 96;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 110;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 103;
						break;
					case 5:
						mask = 16;
						break;
					default:
						mask = 86;
						break;
					}
					// For example, at k=0 with key 90 and mask 96, the XOR factor is 90^96=58; the
					// mask repeats every 7 characters.
					tempCharArray[k] = (char) (tempCharArray[k] ^ (key ^ mask));
					k++;
				} while (k < size);
				String decoded = new String(tempCharArray).intern();
				switch (cxor) {

				case 0:
					unscrambled[position++] = decoded;
					cxorNum += chunkSize;
					if(cxorNum < stringSize) {
						chunkSize = s.charAt(cxorNum);
						break;
					}
					tagNames = unscrambled;
					rootTag = VerifyingTaskItem.tagNames[3];
					break label;
				
				default:
					unscrambled[position++] = decoded;
					cxorNum += chunkSize;
					if(cxorNum < stringSize) {
						chunkSize = s.charAt(cxorNum);
						continue label;
					}
					s = "";
					stringSize = "".length();
					chunkSize = 17;
					cxorNum = -1;
					break;

				}
				
				key = 107;
				++cxorNum;
				if (s.isEmpty()) {
					break;
				}
				chunk = s.substring(cxorNum, cxorNum + chunkSize);
				cxor = 0;
			}
		}
	}
}
