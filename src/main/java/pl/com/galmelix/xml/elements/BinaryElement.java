package pl.com.galmelix.xml.elements;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.Base64Binary;
import pl.com.galmelix.xml.tasks.URI;

/**
 * A binary element with an optional label and URI.
 * 
 */
public class BinaryElement extends AbstractXmlNode {
    public static String binaryTag;
    
    private String label = null;
    private URI uri = null;
    private Base64Binary binaryData = null;
    
    private static final String[] lookupStrings;
    
    /** Initialize static strings. */
    static {
        String[] stringArray = new String[7];
        int stringArray_i = 0;
        String packed = "";
        int length = "".length();
        char partLength = '\u0003';
        int position = -1;
        int key = 82;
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
            String string = packed.substring(++position, position + partLength);
            char[] chars = string.toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                case 0: {
                    mask = 59;
                    break;
                }
                case 1: {
                    mask = 124;
                    break;
                }
                case 2: {
                    mask = 16;
                    break;
                }
                case 3: {
                    mask = 125;
                    break;
                }
                case 4: {
                    mask = 16;
                    break;
                }
                case 5: {
                    mask = 98;
                    break;
                }
                default: {
                    mask = 111;
                }
                }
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
            partLength = '\u0002';
            position = -1;
            key = 122;
            secondTable = true;
        }
        lookupStrings = stringArray;
        binaryTag = lookupStrings[3];
    }

    public Base64Binary getBinaryData() {
        return binaryData;
    }
    
    public void setBinaryData(Base64Binary binaryData) {
        this.binaryData = binaryData;
    }

    public String getLabel() {
    	return label;
    }
    
    public void setLabel(String label) {
    	this.label = label;
    }
    
	public URI getUri() {
		return uri;
	}
	
	public void setUri(URI uri) {
		this.uri = uri;
	}

	public byte[] serialize(String indent, String newline) {
		XmlWriter xml = new XmlWriter(indent, newline);
		xml.writeIndentedText(binaryTag);
		if(getLabel() != null) {
			xml.writeAttribute(lookupStrings[5], getLabel());
		}
		xml.writeEndTag(initialized);
		if(getUri() != null)
			xml.writeRawBytes(this.getUri().encodeXML(
					indent + "", newline));
		if(getBinaryData() != null) {
			xml.writeRawBytes(this.getBinaryData().encodeXML(
					indent + "", newline));
		}
		xml.writeElement(binaryTag);
		return xml.toByteArray();
	}
	
	public static BinaryElement parse(Node node) throws XmlException {
	    try {
	        BinaryElement item = new BinaryElement();
	        item.setNode(node);
	        NamedNodeMap attrs = node.getAttributes();
	        if(attrs.getNamedItem(lookupStrings[2]) != null)
	        	item.setLabel(attrs.getNamedItem(lookupStrings[2]).getNodeValue());
	        NodeList children = node.getChildNodes();
	        for (int i = 0; i < children.getLength(); i++) {
	        	if(children.item(i).getLocalName() == null)
	        		continue;
	        	if(children.item(i).getLocalName().equals(lookupStrings[0]))
				    item.setUri(URI.decode(children.item(i)));
	        	else if(children.item(i).getLocalName().equals(lookupStrings[4]))
				    item.setBinaryData(Base64Binary.decode(children.item(i)));
	        }
	        return item;
	    } catch(Exception e) {
	        throw new XmlException(lookupStrings[1] + binaryTag + lookupStrings[6]);
	    }
	}
}
