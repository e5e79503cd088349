/*
 * Represents one element that carries a GMTTime, a Range and an optional java.net.URI, and
 * converts it to and from XML. A static initializer decodes a private string table that supplies
 * the tag, the attribute and child names, and error message pieces. serialize writes the opening
 * tag, with the URI as an attribute when one is set, and then the time and range children. parse
 * reads the attribute and sends each child by local name to GMTTime.decode or Range.parse.
 */
package pl.com.galmelix.xml.elements;

import java.net.URI;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.GMTTime;

/**
 * A time element holding a time, a range and an optional URI.
 * 
 */
public class TimeElement extends AbstractXmlNode {
	/**
	 * Assigned from lookup entry 4 when the class loads; used for the opening and closing tags and
	 * inside the parse error message.
	 */
	public static String timeTag;
	
    private GMTTime time = null;
    private Range range = null;
	/**
	 * Held as java.net.URI and written with toASCIIString, so non-ASCII characters appear
	 * percent-encoded in the attribute.
	 */
	private URI uri = null;
	
    private static final String[] lookupStrings;
    
    /** Initialize static strings. */
    static {
        String[] stringArray = new String[6];
        int stringArray_i = 0;
        String packed = "";
        int length = "".length();
        // Length of the first part; each later part is preceded by its own length character.
        char partLength = '\u0018';
        int position = -1;
        int key = 110;
        boolean secondTable = false;
        /*
         * Every part after the first is preceded by its length character;
         * each character is XOR-ed with the key and a mask cycling over
         * seven values.
         */
        while (true) {
            if (packed.isEmpty()) {
                break;
            }
            // The pre-increment skips the length character, and the end index is computed from the
            // already advanced position.
            String string = packed.substring(++position, position + partLength);
            char[] chars = string.toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                case 0: {
                    mask = 75;
                    break;
                }
                case 1: {
                    mask = 104;
                    break;
                }
                case 2: {
                    mask = 88;
                    break;
                }
                case 3: {
                    mask = 7;
                    break;
                }
                case 4: {
                    mask = 77;
                    break;
                }
                case 5: {
                    mask = 100;
                    break;
                }
                default: {
                    mask = 84;
                }
                }
                // Each character is XOR-ed with key ^ mask, for example 110 ^ 75 = 37 when i % 7
                // is 0.
                chars[i] =
                    (char) (chars[i] ^ (key ^ mask));
                ++i;
            } while (i < chars.length);
            stringArray[stringArray_i++] = new String(chars).intern();
            if ((position += partLength) < length) {
                partLength = packed.charAt(position);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            length = "".length();
            // Second table: a new part length and key, and secondTable ends the loop after it.
            partLength = '\t';
            position = -1;
            key = 87;
            secondTable = true;
        }
        lookupStrings = stringArray;
        timeTag = lookupStrings[4];
    }
	
    public GMTTime getTime() {
    	return time;
    }
    
    public void setTime(GMTTime time) {
    	this.time = time;
    }
    
    public Range getRange() {
    	return range;
    }
    
    public void setRange(Range range) {
    	this.range = range;
    }
    
	public URI getUri() {
		return uri;
	}
	
	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * Time and range are written unconditionally, so both must be set first; if either is null,
	 * serialize throws NullPointerException.
	 */
	public byte[] serialize(String indent, String newline) {
		XmlWriter xml = new XmlWriter(indent, newline);
		xml.writeIndentedText(timeTag);
		if(getUri() != null) {
			xml.writeAttribute(lookupStrings[5], this.getUri().toASCIIString());
		}
		xml.writeEndTag(initialized);
		xml.writeRawBytes(this.getTime().encodeXML(indent + "", newline));
		xml.writeRawBytes(this.getRange().serialize(indent + "", newline));
		xml.writeElement(timeTag);
		return xml.toByteArray();
	}
	
	public static TimeElement parse(Node node) throws XmlException {
	    try {
	        TimeElement item = new TimeElement();
	        item.setNode(node);
	        NamedNodeMap attrs = node.getAttributes();
	        if(attrs.getNamedItem(lookupStrings[1]) != null)
	        	item.setUri(new URI(attrs.getNamedItem(lookupStrings[5]).getNodeValue()));
	        NodeList children = node.getChildNodes();
	        for (int i = 0; i < children.getLength(); i++) {
	        	// Non-element nodes are skipped and unknown names are ignored; if the time or
	        	// range child is absent, that field stays null and serialize cannot write it
	        	// later.
	        	if(children.item(i).getLocalName() == null)
	        		continue;
	        	if(children.item(i).getLocalName().equals(lookupStrings[2]))
	        		item.setTime(GMTTime.decode(children.item(i)));
	        	else if(children.item(i).getLocalName().equals(Range.rangeTag))
				    item.setRange(Range.parse(children.item(i)));
	        }
	        return item;
	    } catch(Exception e) {
	        // A URISyntaxException from new URI, or any failure in a child decoder, becomes an
	        // XmlException built from entries 0, timeTag and 3, and the cause is dropped.
	        throw new XmlException(lookupStrings[0] + timeTag + lookupStrings[3]);
	    }
	}
}
