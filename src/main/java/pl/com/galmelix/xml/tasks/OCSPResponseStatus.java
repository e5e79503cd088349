/*
 * Wraps a single text-valued OCSP response status element on top of SignatureElement. decode
 * accepts only a node whose local name is tagNames[1] and keeps that node plus its first child's
 * text. encodeXML hands tagNames[0] to the inherited serialize. The static initializer builds all
 * three names before either method can run.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class OCSPResponseStatus extends SignatureElement {

 public static final String elementName ;

	private static final String[] tagNames;

	public OCSPResponseStatus()
	{
		super();
	}

	public OCSPResponseStatus(String val)
	{
		this.value = val;
	}

	/**
	 * Throws XmlException with tagNames[2] on a name mismatch. With a session key set or no child
	 * node, the value is "" rather than null.
	 */
	public static OCSPResponseStatus decode(Node node) throws XmlException {

		String sessionKey = DataObject.getSessionKey();		if(node.getLocalName().equals(tagNames[1]))
		{
			OCSPResponseStatus x = new OCSPResponseStatus();
			x.setNode(node);
			// Only the first child is read, so text split across several child nodes keeps only
			// its first piece.
			node = node.getChildNodes().item(0);
			if(sessionKey == null && node != null)
				x.setValue(XmlTransformer.identity(node.getNodeValue()));
			else
				x.setValue("");
			return x;
		}
		else		
			throw new XmlException(tagNames[2]);
	}

	public byte[] encodeXML(String namespace, String prefix) {
		return serialize(tagNames[0],namespace, prefix); 
	}
	static {
		// Same segment scheme as the other element classes: first length 18, el 0x7A and its own
		// seven masks. elementName receives tagNames[1], the name decode accepts.
		String[] arr_s;
		arr_s = new String[3];
		int i = 0;
		String ch_0 =  "";
		int el = 0x7A;
		int m =  ch_0.length(); int n = 18; int k = -1;
		while(true){ 
			k++; 
			if (ch_0.isEmpty()) {
				break;
			}
			String sd = ch_0.substring(k, k+n); 
			char[] tabarr = sd.toCharArray();
			int q = 0 ;
			do{
				int mask;
				switch(q % 7){
					case 0: mask = 68; break;
					case 1: mask = 117; break;
					case 2: mask = 88; break;
					case 3: mask = 9; break;
					case 4: mask = 110; break;
					case 5: mask = 49; break;
					default: mask = 51; break;
				}
				tabarr[q] = (char) (tabarr[q] ^ (el ^ mask));
				q++;
			}while(q < tabarr.length);
			String st = new String(tabarr).intern();
			arr_s[i]= st;
			i++;
			k = k + n;
			if(k < m){ n = ch_0.charAt(k); continue;}
			break;
		}
		tagNames = arr_s;
		elementName = tagNames[1] ;
	}
}
