/*
 * Wraps one XML element that holds a text value: decode checks a DOM node's local name against the
 * class's string table, keeps the node and copies its first child's text, and encodeXML serializes
 * the value under a given prefix and namespace. The static initializer fills the table and
 * elementName when the class loads.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class PreferredXAdESFormat extends SignatureElement {

   public static final String elementName;
   private static final String[] strings;

   public byte[] encodeXML(String prefix, String namespace) {
      return this.serialize(strings[1], prefix, namespace);
   }

   public static PreferredXAdESFormat decode(Node node) throws XmlException {
      String sessionKey = DataObject.getSessionKey();
      // Any other local name raises XmlException.
      if(node.getLocalName().equals(strings[2])) {
         PreferredXAdESFormat format = new PreferredXAdESFormat();
         format.setNode(node);
         Node child = node.getChildNodes().item(0);

         try {
            // Text is taken only when no session key is set and a child is present; otherwise the
            // value becomes the empty string.
            if(sessionKey == null && child != null) {
               format.setValue(XmlTransformer.identity(child.getNodeValue()));
               return format;
            }
         } catch (XmlException e) {
            throw unwrap(e);
         }

         format.setValue("");
         return format;
      } else {
         throw new XmlException(strings[0]);
      }
   }

   /**
    * Passes the exception through unchanged.
    */
   private static XmlException unwrap(XmlException exception) {
      return exception;
   }

   static {
      // Decodes the class's obfuscated string table
      String[] decoded = new String[3];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '1';
      int position = -1;
      int seed = 50;

      while(true) {
         ++position;
         if (encoded.isEmpty()) {
             strings = decoded;
             elementName = strings[2];
             break;
         }
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            // Each char is XORed with the seed and with one of seven keys, chosen by index modulo
            // 7.
            chars[index] = (char)(chars[index] ^ seed ^ (index % 7 != 0?(index % 7 != 1?(index % 7 != 2?(index % 7 != 3?(index % 7 != 4?(index % 7 != 5?98:49):83):35):41):101):34));
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         position += chunkLength;
         // The char after each chunk gives the length of the next chunk.
         if(position < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }

         strings = decoded;
         elementName = strings[2];
         break;
      }
   }
}
