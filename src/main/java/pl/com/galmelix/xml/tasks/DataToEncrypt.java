/*
 * Builds a data object from a DOM element and writes it back out. A static string table supplies
 * the element name, the two child names that `decode` looks for, the name passed to the inherited
 * three-argument `encodeXML`, and the exception message. `decode` stores the node, then matches
 * each child element's local name: one name goes to `URI.decode` and the other to
 * `Base64Binary.decode`.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class DataToEncrypt extends DataObject {

	public static final String elementName;

	private static final String[] strings;

	// Decodes the string table in two parts, each made of length-prefixed chunks.
	static {
		// Five slots: each decoded chunk is interned and stored at the next index, and indexes 0
		// to 4 are read below.
		String[] decoded = new String[5];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = 13;
		int pos = -1;
		int key = 65;
		boolean secondPart = false;
		for(;;) {
			pos += 1;
			if (encoded.isEmpty()) {
				break;
			}
			char[] chars = encoded.substring( pos, pos + chunkLength ).toCharArray();
			int q = 0;
			do {
				int mask;
				switch ( q % 7 ) {
					case 0:
						mask = 24;
						break;
					case 1:
						mask = 43;
						break;
					case 2:
						mask = 20;
						break;
					case 3:
						mask = 109;
						break;
					case 4:
						mask = 38;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 94;
						break;
				}
				// Each char is XORed with the part's key combined with a mask that repeats every
				// seven positions, so position 7 reuses the mask of position 0.
				chars[q] = (char) ( chars[q] ^ ( key ^ mask ) );
				q += 1;
			} while ( q < chars.length );
			decoded[count++] = new String( chars ).intern();
			pos += chunkLength;
			if ( pos < length ) {
				// The char right after a chunk holds the next chunk's length, and the `pos += 1`
				// at the loop top steps over it.
				chunkLength = encoded.charAt( pos );
				continue;
			}
			// Once the first part runs out, the loop restarts on the second part with its own key
			// and first chunk length; after the second part it stops.
			if ( secondPart ) break;
			encoded = "";
			length = encoded.length();
			chunkLength = 13;
			pos = -1;
			key = 34;
			secondPart = true;
		}
		strings = decoded;
		elementName = strings[0];
	}

	public byte[] encodeXML( String namespace, String prefix ) {
		return encodeXML( strings[3], namespace, prefix );
	}

	public static DataToEncrypt decode( Node node ) throws XmlException {
		DataToEncrypt result = new DataToEncrypt();
		String nodeName;
		result.setNode( node );
		NodeList children = node.getChildNodes();
		for( int j = 0; j < children.getLength(); j++ ) {
			nodeName = children.item( j ).getLocalName();
			// Children without a local name, such as text nodes, are skipped.
			if ( nodeName == null ) continue;
			if ( nodeName.equals( strings[4] ) ) result.setURI (
					URI.decode( children.item( j ) ) );
			else if ( children.item( j ).getLocalName().equals( strings[1] )
					) result.setBase64Binary ( Base64Binary.decode
					( children.item( j ) ) );
		}
		// This runs only after the loop and counts nodes of any kind, so a lone text child avoids
		// it.
		if ( children.getLength() == 0 ) throw
		new XmlException( strings[2] );
		return result;
	}

}
