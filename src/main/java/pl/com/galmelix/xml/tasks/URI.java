/*
 * Represents a signature element whose value is a URI string. decode builds it from a DOM node,
 * and encodeXML writes it back through the inherited serialize. A static initializer fills a
 * seven-entry string table that supplies the element name, the error text, a file-path pattern,
 * scheme names and a separator, and elementName is taken from entry 5 of that table. toURI turns
 * the value into a java.net.URI, and toPathString builds a path string from that URI.
 */
package pl.com.galmelix.xml.tasks;

import java.io.File;
import java.net.URISyntaxException;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.model.SignatureElement;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class URI extends SignatureElement {
    
    public static final String elementName;
    private static final String[] encodedStrings;

    static {
      String[] strings = new String[7];
      int stringCount = 0;
      
      String encoded = "";
      int n = encoded.length();
      char chunkLength = 5;
      // Starts at -1 because each pass increments position first. After a chunk, position lands on
      // that chunk's length char, and the next increment steps past it.
      int position = -1;
      int key = 91;
      boolean secondPart = false;
      
      while (true) {
        position++;
        if (encoded.isEmpty()) {
            break;
        }
        // The first chunk length is fixed at 5, and every later length is read from the text
        // itself.
        char[] chunkChars = encoded.substring(position, position + chunkLength).toCharArray();
        int count = 0;
        // Decoding
        do {
          int shift;
          switch (count % 7) {
            case 0: shift = 116; break;
            case 1: shift = 88; break;
            case 2: shift = 81; break;
            case 3: shift = 109; break;
            case 4: shift = 45; break;
            case 5: shift = 19; break;
            default: shift = 50; break;
          }
          // Each char is XORed with key ^ shift, where shift cycles over seven values by count %
          // 7; for example, at count 8, 8 % 7 = 1 gives shift 88, and 91 ^ 88 = 3.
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
        // The second string is decoded with key 70 and a first chunk length of 3, and secondPart
        // ends the loop once that string is used up.
        if (secondPart) {
          break;
        }
        // Second encoded string, decoded with its own key
        encoded = "";
        n = encoded.length();
        chunkLength = 3;
        position = -1;
        key = 70;
        secondPart = true;
      }
      encodedStrings = strings;
      elementName = encodedStrings[5];
    }
    
    public byte[] encodeXML(String keyId, String alias) {
        return serialize(encodedStrings[2], keyId, alias);
    }

    public java.net.URI toURI() throws URISyntaxException {
        String uriStr = getValue();
        // A value matching the pattern in entry 6 is treated as a file path, so File.toURI makes
        // it an absolute file URI. Any other value must parse as a URI, or URISyntaxException is
        // thrown.
        if (uriStr.matches(encodedStrings[6])) {
            return new File(uriStr).toURI();
        }
        java.net.URI uri = new java.net.URI(uriStr);
        return uri;
    }

    public String toPathString() throws URISyntaxException {
        String pathString = "";
        java.net.URI uri = toURI();
        // The scheme, the separator in entry 3 and the authority are kept in front of the path
        // only for schemes equal, ignoring case, to entry 4 or entry 0. Any other scheme yields
        // the path alone.
        if (uri.getScheme() != null
                && (uri.getScheme().equalsIgnoreCase(encodedStrings[4]) || uri.getScheme().equalsIgnoreCase(encodedStrings[0]))) {
            pathString = uri.getScheme() + encodedStrings[3] + uri.getAuthority();
        }
        pathString = pathString + toURI().getPath();
        // Every string starts with the empty prefix, so this branch always runs and the first
        // character is removed.
        if (pathString.startsWith("")) {
            return pathString.substring(1, pathString.length());
        }
        return pathString;
    }

    public static URI decode(Node fromNode) throws XmlException {
        // The node's local name must equal entry 5, the same string as elementName. Otherwise the
        // XmlException carries entry 1.
        if (fromNode.getLocalName().equals(encodedStrings[5])) {
            URI element = new URI();
            element.setNode(fromNode);
            // Only the first child node supplies the value, and a node with no children gets the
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
        throw new XmlException(encodedStrings[1]);
    }
}
