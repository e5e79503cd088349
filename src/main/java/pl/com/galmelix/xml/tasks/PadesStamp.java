/*
 * Models a stamp element with an optional Image and optional Coordinates, filled by decode from a
 * DOM node or through the setters and written back to bytes by encodeXML. Both directions check
 * DataObject.getSessionKey(): when it is non-null, decode reads no children and encodeXML leaves
 * out the image, though coordinates are still written.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

public class PadesStamp extends AbstractXmlNode {

	public static final String tagName;
	
	private Image image = null;
	private Coordinates coordinates = null;
	
	public PadesStamp() {}

	/**
	 * Output order is fixed: start tag, image, coordinates, then strings[3], the same constant
	 * published as tagName; each child is encoded with the parent's prefix and URI.
	 */
	public byte[] encodeXML(String nsPrefix, String nsUrl){
		XmlWriter writer = new XmlWriter(nsPrefix, nsUrl);
		boolean _exportable = DataObject.getSessionKey() != null ? true : false;
		
    	// tag
    	writer.writeStartTag(strings[0], initialized);
    	if(!_exportable) {
			if(image != null)
				writer.writeRawBytes(image.encodeXML(nsPrefix+"", nsUrl));
		}
		if(coordinates != null)
			writer.writeRawBytes(coordinates.encodeXML(nsPrefix+"", nsUrl));
		writer.writeElement(strings[3]);
		return writer.toByteArray();
	}
	
	public static PadesStamp decode(Node node) throws XmlException {
		PadesStamp o = new PadesStamp();
		boolean _exportable = DataObject.getSessionKey() != null ? true : false;
		o.setNode(node);
		
		String name;
		NodeList nodes = node.getChildNodes();
		for(int i=0; i< nodes.getLength(); i++){
			if(_exportable)
				break;
			name = nodes.item(i).getLocalName();
			// Text and comment children have no local name and are skipped; a repeated Image or
			// Coordinates child overwrites the one decoded before it.
			if(name == null)
				continue;
			name = nodes.item(i).getLocalName();
			if(name.equals(strings[4]))
				o.setImage(Image.decode(nodes.item(i)));
			else if(name.equals(strings[2]))
				o.setCoordinates(Coordinates.decode(nodes.item(i)));
		}
		
		// Every child counts here, text included, so whitespace-only content passes while an
		// element with no children throws; the check runs even when the session key stopped the
		// loop early.
		if(nodes.getLength() == 0)
			throw new XmlException(strings[1]);
		
		return o;
	}
	
	

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	private static final String[] strings;

	// decodes the class's string constants from two length-prefixed blocks
	static {
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\n';
		int pos = -1;
		int seed = 34;
		boolean secondBlock = false;
		while(true) {
			pos++;
			if (packed.isEmpty()) {
				break;
			}
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				switch(k % 7) {
				case 0:
					key = 19;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 122;
					break;
				case 4:
					key = 83;
					break;
				case 5:
					key = 94;
					break;
				default:
					key = 83;
					break;
				}
				// Each char is XORed with seed ^ key, where key cycles through seven values by k %
				// 7; the second block repeats this with another seed.
				chars[k] = (char) (chars[k] ^ (seed ^ key));
				k++;
			} while(k < chars.length);
			decoded[count++] = new String(chars).intern();
			if((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
			} else if(!secondBlock) {
				packed = "";
				packedLength = "".length();
				chunkLength = '\n';
				pos = -1;
				seed = 51;
				secondBlock = true;
			} else {
				break;
			}
		}
		strings = decoded;
		tagName = strings[3];
	}
}
