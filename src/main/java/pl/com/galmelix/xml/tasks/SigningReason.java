/*
 * Represents a signing-reason element holding one text value. A static initializer decodes the
 * names array once; encodeXML serializes under names[1], while decode checks the node's local name
 * against names[2], keeps the node and reads the value from its first child.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

/**
 * Signing reason element holding a text value.<br>
 * 
 */
public class SigningReason extends SignatureElement
{
	public static final String elementName;
	private static final String [] names;

    static {
        // the names are kept encoded, xor-ed with a fixed key
        String [] decoded = new String[3];
        int nameCount = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Chunk lengths are stored as chars just before each chunk; this holds the first length.
        char bootStrapBytes = '*';
        int offset = -1;
        int mask = 124;
        while(true) {
            offset++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chunk = encoded.substring(offset, offset + bootStrapBytes).toCharArray();
            int encodeIndex = 0;
            do {
                // Each char is xor-ed with mask combined with a key that cycles every seven
                // positions.
                chunk[encodeIndex] = (char) (chunk[encodeIndex] ^ (mask ^ ((encodeIndex % 7 == 0) ? 106 : (encodeIndex % 7 == 1) ? 96 : (encodeIndex % 7 == 2) ? 64 : (encodeIndex % 7 == 3) ? 4 : (encodeIndex % 7 == 4) ? 125 : (encodeIndex % 7 == 5) ? 80 : 75)));
                encodeIndex++;
            } while (encodeIndex < chunk.length);
            decoded[nameCount++] = new String(chunk).intern();
            // Step past the chunk; a char found there gives the next chunk's length, otherwise
            // decoding ends.
            if ((offset += bootStrapBytes) < encodedLength) {
                bootStrapBytes = encoded.charAt(offset);
            } else {
                break;
            }
        }
        names = decoded;
        elementName = names[1];
    }

	public byte[] encodeXML(String namespace, String prefix) {
		return serialize(names[1], namespace, prefix);
	}
	
		
	public SigningReason()
	{}
	
	/** Creates the entity with a value */
	public SigningReason(String value)
	{ this.value = value; }
	
	
	// decode - reads the required selectors
	public static SigningReason decode(Node node)
	throws XmlException 
	{
		// check local name
		String localName = node.getLocalName();
		// A mismatching element name fails with names[0] as the message.
		if (!localName.equals(names[2]))
			throw new XmlException(names[0]);
		// prepare
		SigningReason result = new SigningReason();
		result.setNode(node);
		// value
		Node item = node.getChildNodes().item(0);
		// Only the first child is read; an element with no children gets an empty value, not null.
		if (item!=null)
			result.setValue(XmlTransformer.identity(item.getNodeValue()));
		else result.setValue("");
		return result;
	}
}
