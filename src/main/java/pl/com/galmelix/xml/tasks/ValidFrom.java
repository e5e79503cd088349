/*
 * Represents a signature element holding a start value, either passed to the constructor or read
 * from a DOM node by decode. encodeXML writes it through the inherited serialize. A static
 * initializer fills a three-entry string table: entry 0 is the tag passed when writing, entry 1 is
 * elementName and the name checked when reading, and entry 2 is the error text.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class ValidFrom extends SignatureElement {

    public static final String elementName;
    private static final String[] encodedStrings;

    static {
      String[] strings = new String[3];
      int stringCount = 0;
      
      String encoded = "";
      int n = encoded.length();
      char chunkLength = 9;
      // Starts at -1 because position is incremented before each chunk, which also skips the
      // length char that follows the previous chunk.
      int position = -1;
      int key = 81;
      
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
            case 0: shift = 17; break;
            case 1: shift = 72; break;
            case 2: shift = 127; break;
            case 3: shift = 79; break;
            case 4: shift = 53; break;
            case 5: shift = 118; break;
            default: shift = 28; break;
          }
          // The XOR mask is key ^ shift, with shift picked by count % 7; at count 0 the mask is 81
          // ^ 17 = 64.
          chunkChars[count] = (char) (chunkChars[count] ^ (key ^ shift));
          count++;
        }
        while (count < chunkChars.length);
        // New chars
        strings[stringCount++] = new String(chunkChars).intern();
        position += chunkLength;
        // Length of the next chunk is stored as a char
        if (position < n) {
          // A chunk's length is the char stored right after the previous chunk, and the loop stops
          // when no text remains.
          chunkLength = encoded.charAt(position);
          continue;
        }
        break;
      }
      encodedStrings = strings;
      elementName = encodedStrings[1];
    }
    
    /**
     * Sets the inherited value field directly, so no node is attached. The no-argument form is the
     * one decode uses before calling setNode.
     */
    public ValidFrom(String startDate) {
        this.value = startDate;
    }

    public ValidFrom() {
    }

    public byte[] encodeXML(String keyId, String alias) {
        // Entry 0 goes, together with keyId and alias, to the inherited serialize, which builds
        // the returned bytes.
        return serialize(encodedStrings[0], keyId, alias);
    }

    public static ValidFrom decode(Node fromNode) throws XmlException {
        // Only a node whose local name equals entry 1 is accepted; any other node raises
        // XmlException with entry 2.
        if (fromNode.getLocalName().equals(encodedStrings[1])) {
            ValidFrom element = new ValidFrom();
            element.setNode(fromNode);
            // The value comes from the first child only, and a childless node leaves it as the
            // empty string.
            Node data = fromNode.getChildNodes().item(0);
            if (data != null) {
                element.setValue(XmlTransformer.identity(data.getNodeValue()));
            }
            else {
                element.setValue("");
            }
            return element;
        }
        throw new XmlException(encodedStrings[2]);
    }
}
