/*
 * Represents a verifying task as optional XAdES, PKCS7, SMIME and RSA form objects plus a list of
 * VerifyingTaskItem children. encodeXML serializes the task to bytes through XmlWriter, and decode
 * builds one from a DOM node by matching each child's local name. Both methods read
 * DataObject.getSessionKey() once and change what they do when it is non-null. All element names
 * and error messages come from the tagNames table, which the static initializer builds at class
 * load.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.pkcs7.PKCS7Form;

public class VerifyingTask extends AbstractXmlNode
{
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned from tagNames[3], the same entry encodeXML writes as the closing element.
	 */
	public final static String rootTag;
	private XAdESForm xadesForm = null;
	private PKCS7Form pkcs7Form = null;
	private SMIMEForm smimeForm = null;
	private RSAForm rsaForm = null;
	/**
	 * The getter returns this live list, so anything callers add or remove changes what encodeXML
	 * writes.
	 */
	private ArrayList<VerifyingTaskItem> verifyingTaskItemList = new ArrayList<VerifyingTaskItem>();
	/**
	 * Index roles as used below: 0 item child, 2 start tag, 3 closing element, 4 PKCS7, 5 RSA, 6
	 * XAdES, 7 SMIME; 1 and 8 are exception messages.
	 */
	private static final String[] tagNames;

	public ArrayList<VerifyingTaskItem> getVerifyingTaskItemList() {
		return verifyingTaskItemList;
	}

	public PKCS7Form getPKCS7Form() {
		return pkcs7Form;
	}

	public void setPKCS7Form(PKCS7Form form) {
		this.pkcs7Form = form;
	}
	
	public XAdESForm getXAdESForm() {
		return xadesForm;
	}

	public void setXAdESForm(XAdESForm form) {
		this.xadesForm = form;
	}

	public RSAForm getRsaForm() {
		return rsaForm;
	}

	public void setRsaForm(RSAForm rsaForm) {
		this.rsaForm = rsaForm;
	}	

	/**
	 * Returns a snapshot, so items added to the list afterwards do not appear in an array already
	 * returned.
	 */
	public VerifyingTaskItem[] getVerifyingTaskItems() {
		VerifyingTaskItem[] vtis = new VerifyingTaskItem[verifyingTaskItemList.size()];
		return verifyingTaskItemList.toArray(vtis);
	}

	public void addVerifyingTaskItem(VerifyingTaskItem verifyingTaskItem) {
		this.verifyingTaskItemList.add(verifyingTaskItem);
	}

	/**
	 * Output order is fixed: start tag, then the XAdES, PKCS7, SMIME and RSA forms, then the
	 * items, then the closing element. Each nested encoding gets the same prefix and encoding, and
	 * its bytes are spliced in unchanged.
	 */
	public byte[] encodeXML(String prefix, String enc) {
		XmlWriter w = new XmlWriter(prefix, enc);

		String sessionKey=DataObject.getSessionKey(); 	
		
		w.writeStartTag(tagNames[2], super.initialized);		    		    
		if (xadesForm != null)
			w.writeRawBytes(xadesForm.encodeXML(prefix + "", enc));
		if (pkcs7Form != null)
			w.writeRawBytes(pkcs7Form.encodeXML(prefix + "", enc));	
		// With a session key, the SMIME and RSA forms are left out even when they are set.
		if(sessionKey==null) {		
			if (smimeForm != null)
				w.writeRawBytes(smimeForm.encodeXML(prefix + "", enc));
		}
		if(sessionKey==null){
			if (rsaForm != null)
				w.writeRawBytes(rsaForm.encodeXML(prefix + "", enc));
		}
		VerifyingTaskItem[] verifyingTaskItems = getVerifyingTaskItems();
		for (int i = 0; i < verifyingTaskItems.length; i++){
			w.writeRawBytes(verifyingTaskItems[i].encodeXML(prefix + "", enc));
			// with a session key only the first item is written and the element is left open
			if(sessionKey!=null)
				return w.toByteArray();
		}
		// Reached when there is no session key, or when the item list is empty; with a session key
		// and zero items, the closing element is still written.
		w.writeElement(tagNames[3]);
		return w.toByteArray();
	}

	public static VerifyingTask decode(Node node) throws XmlException {

		VerifyingTask verifyingTask = new VerifyingTask();

		String sessionKey=DataObject.getSessionKey();
		
		verifyingTask.setNode(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			// With a session key the loop exits on the first child, so nothing is parsed and all
			// forms and items stay empty.
			if(sessionKey!=null)
				break;

			String localName = children.item(i).getLocalName();
			// DOM returns null here for text and comment nodes, so whitespace between elements is
			// skipped.
			if (localName == null)
				continue;

						// Unknown names are ignored. Repeated form elements overwrite each other,
						// so the last one wins. Every item element is appended in document order.
						if (localName.equals(tagNames[0])) {
							VerifyingTaskItem verifyingTaskItem = VerifyingTaskItem.decode(children.item(i));
							verifyingTask.verifyingTaskItemList.add(verifyingTaskItem);
						} else if (children.item(i).getLocalName().equals(tagNames[6])) {
							XAdESForm xadesForm = XAdESForm.decode(children.item(i));
							verifyingTask.setXAdESForm(xadesForm);
						} else if (children.item(i).getLocalName().equals(tagNames[4])) {
							PKCS7Form pkcs7Form = PKCS7Form.decode(children.item(i));
							verifyingTask.setPKCS7Form(pkcs7Form);
						} else if (children.item(i).getLocalName().equals(tagNames[7])) {
							SMIMEForm smimeForm = SMIMEForm.decode(children.item(i));
							verifyingTask.setSMIMEForm(smimeForm);
						} else if (children.item(i).getLocalName().equals(tagNames[5])) {
							RSAForm rsaForm = RSAForm.decode(children.item(i));
							verifyingTask.setRsaForm(rsaForm);
						} 
		}
		// The missing-items check comes first, so without a session key an empty node fails with
		// tagNames[8], not tagNames[1].
		if (sessionKey == null && verifyingTask.verifyingTaskItemList.size() == 0)
			throw new XmlException(tagNames[8]);
		if (children.getLength() == 0)
			throw new XmlException(tagNames[1]);
		return verifyingTask;
	}

	public SMIMEForm getSMIMEForm() {
		return smimeForm;
	}

	public void setSMIMEForm(SMIMEForm form) {
		this.smimeForm = form;
	}

	// unscrambles the tag names: each chunk is XORed with a key and a 7-step mask
	static {
		// Nine slots, matching indexes 0 to 8 used above.
		String[] unscrambled = new String[9];
		int position = 0;
		String s = "";
		int stringSize = ""
				.length();
		int chunkSize = 17;
		int cxorNum = -1;
		label:
		while(true) {
			int key = 9;
			++cxorNum;
			if (s.isEmpty()) {
				tagNames = unscrambled;
				rootTag = VerifyingTask.tagNames[3];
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
						mask = 100;
						break;
					case 1:
						mask = 84;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 17;
						break;
					case 4:
						mask = 70;
						break;
					case 5:
						mask = 115;
						break;
					default:
						mask = 99;
						break;
					}
					// The character is XORed with key^mask, and XOR undoes itself. For example, at
					// k=0 with key 9 and mask 100, the factor is 9^100=109.
					tempCharArray[k] = (char) (tempCharArray[k] ^ (key ^ mask));
					k++;
				} while (k < size);
				String decoded = new String(tempCharArray).intern();
				// cxor is -1 for the first chunk of an outer pass (default branch) and 0 for
				// follow-ups in the inner loop.
				switch (cxor) {

				case 0:
					unscrambled[position++] = decoded;
					cxorNum += chunkSize;
					if(cxorNum < stringSize) {
						chunkSize = s.charAt(cxorNum);
						break;
					}
					// Because the fields are static final, every exit path must assign tagNames
					// and rootTag exactly once.
					tagNames = unscrambled;
					rootTag = VerifyingTask.tagNames[3];
					break label;
				
				default:
					unscrambled[position++] = decoded;
					cxorNum += chunkSize;
					if(cxorNum < stringSize) {
						chunkSize = s.charAt(cxorNum);
						continue label;
					}
					// Clearing the source makes the inner loop stop at its next check; the outer
					// loop then assigns the fields and exits.
					s = "";
					stringSize = ""
							.length();
					chunkSize = 9;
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
