/*
 * Represents a signature element whose value is the text of a DOM node, read by decode and written
 * by encodeXML through the inherited serialize. A static initializer fills a three-entry string
 * table that supplies the tag passed when writing, the error text and the name checked when
 * reading, and elementName is entry 2 of that table.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class UserTime extends SignatureElement {

    public static final String elementName;
    private static final String[] encodedStrings;

    static {
      String[] strings = new String[3];
      int stringCount = 0;
      
      String encoded = "";
      int n = encoded.length();
      char chunkLength = 8;
      // Starts at -1 because each pass increments position before taking a chunk, which also steps
      // past the length char after the previous chunk.
      int position = -1;
      int key = 34;
      
      while (true) {
        position++;
        if (encoded.isEmpty()) {
            break;
        }
        char[] chunkChars = encoded.substring(position, position + chunkLength).toCharArray();
        int count = 0;
        // Decoding
        do {
          int shift;
          switch (count % 7) {
            case 0: shift = 76; break;
            case 1: shift = 13; break;
            case 2: shift = 9; break;
            case 3: shift = 96; break;
            case 4: shift = 124; break;
            case 5: shift = 103; break;
            default: shift = 32; break;
          }
          // The XOR mask is key ^ shift, with shift chosen by count % 7; at count 0 the mask is 34
          // ^ 76 = 110.
          chunkChars[count] = (char) (chunkChars[count] ^ (key ^ shift));
          count++;
        }
        while (count < chunkChars.length);
        // New chars
        strings[stringCount++] = new String(chunkChars).intern();
        position += chunkLength;
        // Length of the next chunk is stored as a char
        if (position < n) {
          chunkLength = encoded.charAt(position);
          continue;
        }
        break;
      }
      encodedStrings = strings;
      elementName = encodedStrings[2];
    }
    
    public byte[] encodeXML(String keyId, String alias) {
        // Entry 0 is passed, together with keyId and alias, to the inherited serialize, which
        // produces the returned bytes.
        return serialize(encodedStrings[0], keyId, alias);
    }

    public static UserTime decode(Node fromNode) throws XmlException {
        // Accepts only a node whose local name equals entry 2, the same string as elementName; any
        // other node raises XmlException with entry 1.
        if (fromNode.getLocalName().equals(encodedStrings[2])) {
            UserTime element = new UserTime();
            element.setNode(fromNode);
            // Only the first child is read, and with no children the value becomes the empty
            // string, so the value is set on every successful path.
            Node data = fromNode.getChildNodes().item(0);
            if (data != null) {
                element.setValue(XmlTransformer.identity(data.getNodeValue()));
            }
            else {
                element.setValue("");
            }
            return element;
        }
        throw new XmlException(encodedStrings[1]);
    }
}
