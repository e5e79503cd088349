/*
 * Holds OCSP response data (version, responder ID, production time and a list of single responses)
 * and converts it to and from XML. encodeXML splices in the raw bytes of each non-null child's own
 * encodeXML, and wraps the single responses in a container element. decode builds a fresh instance
 * from a DOM node and stops after the first child it recognises. Both methods read
 * DataObject.getSessionKey() first: when it is non-null, encoding leaves out the scalar children
 * and stops at the first response, and decoding returns before reading any child. All tag names
 * come from tagNames, which the static initializer fills.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class OCSPResponseData extends AbstractXmlNode {

	/**Definicja odpowiedzi zwracana przez usługę OCSP.
	 * <br> DEFINICJA:
	 * <br> OCSPResponseData(ocspResponseDataVersion,responderID,producedAt,responses)
	 */
 public static final String rootTag ;
 public static final String responsesTag ;
 private OCSPVersion ocspResponseDataVersion; //OCSPVersion
 private	OCSPResponderID responderID; //OCSPResponderID
 private OCSPProducedAt producedAt; //OCSPProducedAt
 private	ArrayList<OCSPSingleResponse> responses; //responses Type: OCSPSingleResponse
	/**
	 * Index use: 0 produced-at, 1 single response, 2 responses container (decode), 3 empty-node
	 * error text, 4 responses wrapper (encode), 5 start tag, 6 version, 7 responder ID, 8 root.
	 */
	private static final String[] tagNames;

	public OCSPResponseData()
	{
		super();
	}


	public byte[] encodeXML(String namespace, String prefix) {

		XmlWriter xs = new XmlWriter(namespace, prefix);
		String sessionKey = DataObject.getSessionKey();
 
		xs.writeStartTag(tagNames[5],initialized); 

		if(sessionKey == null)
			if(ocspResponseDataVersion != null)
				xs.writeRawBytes(ocspResponseDataVersion.encodeXML(namespace,prefix));
		
		if(sessionKey == null)
			if(responderID != null)
				xs.writeRawBytes(responderID.encodeXML(namespace,prefix));
		
		if(sessionKey == null)
			if(producedAt != null)
				xs.writeRawBytes(producedAt.encodeXML(namespace,prefix));


		// A null list leaves out the wrapper entirely, while an empty list still writes the
		// wrapper with nothing inside it.
		if(responses != null){
			xs.writeStartTag(tagNames[4],initialized); 
			// With a session key, the bytes written so far are returned and the wrapper and root
			// writeElement calls never run.
			for(int i = 0; i < responses.size(); i++) {if(sessionKey != null){ return xs.toByteArray();}
				if(responses.get(i) != null)
				xs.writeRawBytes(responses.get(i).encodeXML(namespace,prefix));
			}
			xs.writeElement(tagNames[4]);
		}
		xs.writeElement(tagNames[8]);
		return xs.toByteArray();
	}
/**
	 * Dekoduje obiekt z pierwszego rozpoznanego elementu potomnego.
	 * @param node element, który zawiera dane do deserializacji
	 * @return OCSPResponseData zdeserializowany obiekt.
	 * @throws XmlException
	 */
	public static OCSPResponseData decode(Node	node)throws XmlException	{

		String sessionKey = DataObject.getSessionKey();		OCSPResponseData x = new OCSPResponseData(); 
		NodeList nl= node.getChildNodes();


	// The empty-children check runs only without a session key, so with a key set no child is ever
	// read and the fresh instance is returned as it is.
	if(sessionKey == null)
		if(nl.getLength() == 0)
			throw new XmlException(tagNames[3]);
	if(sessionKey == null){
		x.setNode( node ); 
	}
		int i = 0 ;
		// The do-while body runs before its bound is checked, but nl.item(0) is still never
		// reached on an empty list: without a key the list was already rejected, and with a key
		// this line returns.
		do 		{if(sessionKey != null){ return x;}
			// nodes without a local name (e.g. text) are skipped
			if(nl.item(i).getLocalName() == null){
				i++;
				continue;
			}

		// Every recognised branch returns at once, so a node holding version, responder ID and
		// responses yields an object with only whichever of these appears first.
		if(nl.item(i).getLocalName().equals(tagNames[6])){
			OCSPVersion version;
			version = OCSPVersion.decode(nl.item(i));
			x.setOcspResponseDataVersion(version);
			return x;
		}

		if(nl.item(i).getLocalName().equals(tagNames[7])){
			OCSPResponderID id;
			id = OCSPResponderID.decode(nl.item(i));
			x.setResponderID(id);
			return x;
		}

		if(nl.item(i).getLocalName().equals(tagNames[0])){
			OCSPProducedAt at;
			at = OCSPProducedAt.decode(nl.item(i));
			x.setProducedAt(at);
			return x;
		}

		if(nl.item(i).getLocalName().equals(tagNames[2]))
		{
			ArrayList<OCSPSingleResponse> arrl = new ArrayList<OCSPSingleResponse>(); 
			// x was created in this call, so getResponses() is null here and arrl always starts
			// empty.
			if(x.getResponses() != null) 
				arrl.addAll(x.getResponses()); 
			{
			NodeList nl2 = nl.item(i).getChildNodes();
			int j = 0;
			// The break keeps only the first child named tagNames[1]; a container holding three
			// single responses gives a list of size 1.
			while(j < nl2.getLength())
			{
				if(nl2.item(j).getLocalName() != null && nl2.item(j).getLocalName().equals(tagNames[1])){
					OCSPSingleResponse oCSPSingleResponse;
					oCSPSingleResponse = OCSPSingleResponse.decode(nl2.item(j));
					arrl.add(oCSPSingleResponse); 
					break;
				}
				j++;
			}
			}
				// If no child matched, this stores an empty list rather than null, so encodeXML
				// will still write the wrapper.
				x.setResponses(arrl);
				return x;
		}

			i++;

		} while(i < nl.getLength());
		// Reached only when no child of node carried a recognised local name.
		return x;

	}


	/**Getters & Setters**/		

	/**
	* @return the OCSPVersion<br/> 
	*/
	public OCSPVersion getOcspResponseDataVersion() { return  ocspResponseDataVersion; }
	/**
	* @param p the OCSPVersion <br/> 
	*/
	public  void setOcspResponseDataVersion(OCSPVersion	p ) { ocspResponseDataVersion =  p ; }
	/**
	* @return the OCSPResponderID<br/> 
	*/
	public OCSPResponderID getResponderID() { return  responderID; }
	/**
	* @param p the OCSPResponderID <br/> 
	*/
	public  void setResponderID(OCSPResponderID	p ) { responderID =  p ; }
	/**
	* @return the OCSPProducedAt<br/> 
	*/
	public OCSPProducedAt getProducedAt() { return  producedAt; }
	/**
	* @param p the OCSPProducedAt <br/> 
	*/
	public  void setProducedAt(OCSPProducedAt	p ) { producedAt =  p ; }
	/**
	* @return the ArrayList<OCSPSingleResponse><br/> 
	*/
	public ArrayList<OCSPSingleResponse> getResponses() { return  responses; }
	/**
	* @param p the ArrayList<OCSPSingleResponse> <br/> 
	*/
	public  void setResponses(ArrayList<OCSPSingleResponse>	p ) { responses =  p ; }

	static {
		// Builds the nine names from length-prefixed segments of ch_0, starting with a 14-char
		// segment. Each char is XORed with el combined with a mask that cycles over seven values
		// by position.
		String[] arr_s;
		arr_s = new String[9];
		int i = 0;
		String ch_0 =  "";
		int el = 0x7C;
		boolean secondBlock = false;
		int m =  ch_0.length(); int n = 14; int k = -1;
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
					case 0: mask = 99; break;
					case 1: mask = 36; break;
					case 2: mask = 2; break;
					case 3: mask = 1; break;
					case 4: mask = 14; break;
					case 5: mask = 116; break;
					default: mask = 56; break;
				}
				// For q = 0 in the first block, the key is 0x7C ^ 99 = 0x1F.
				tabarr[q] = (char) (tabarr[q] ^ (el ^ mask));
				q++;
			}while(q < tabarr.length);
			// Interning makes each name the canonical String instance for its text.
			String st = new String(tabarr).intern();
			arr_s[i]= st;
			i++;
			k = k + n;
			// k now points at the char holding the next segment's length; continue increments k
			// past it before the next substring.
			if(k < m){ n = ch_0.charAt(k); continue;}
			// The first block switches once to a second block with length 15 and el 0x48; running
			// out of the second block ends the loop.
			if(secondBlock){
				break;
			}
			// the remaining names come from a second block with its own key
			secondBlock = true;
			ch_0 = "";
			m = ch_0.length(); n = 15; k = -1; el = 0x48;
		}
		tagNames = arr_s;
		rootTag = tagNames[8] ;
		responsesTag = tagNames[4] ;
	}
}
