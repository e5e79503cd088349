/*
 * Converts a DOM element into a CommitmentTypeIndication that holds the text of the element's
 * first child, and writes it back out through the inherited serialize call. decode compares the
 * node's local name with a table entry and throws XmlException if they differ. When they match, it
 * records the node and sets the value from the first child's node value, or to the empty string.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class CommitmentTypeIndication extends SignatureElement {
   public static final String ELEMENT_NAME;
   private static final String[] strings;

   public byte[] encodeXML(String namespace, String prefix) {
      return this.serialize(strings[2], namespace, prefix);
   }

   /**
    * Only the first child node is read. An element with no children, or a non-null session key,
    * gives an empty value rather than an error.
    */
   public static CommitmentTypeIndication decode(Node node) throws XmlException {
      String sessionKey = DataObject.getSessionKey();
      if (node.getLocalName().equals(strings[1])) {
         CommitmentTypeIndication indication = new CommitmentTypeIndication();
         indication.setNode(node);
         Node child = node.getChildNodes().item(0);

         if (sessionKey == null && child != null) {
            try {
               indication.setValue(XmlTransformer.identity(child.getNodeValue()));
            } catch (XmlException e) {
               // wrapException returns its argument unchanged, so transformer failures propagate
               // as the same XmlException.
               throw wrapException(e);
            }
         } else {
            indication.setValue("");
         }

         return indication;
      } else {
         throw new XmlException(strings[0]);
      }
   }

   private static XmlException wrapException(XmlException exception) {
      return exception;
   }

   // decodes the string table from a length-prefixed block
   static {
      String[] decoded = new String[3];
      int count = 0;
      int[] mask = {6, 22, 75, 119, 58, 22, 52};
      String data = "";
      int dataLength = "".length();
      int chunkLength = '5';
      int key = 78;
      int position = -1;

      while (true) {
         position++;
         if (data.isEmpty()) {
             break;
         }
         char[] chars = data.substring(position, position + chunkLength).toCharArray();
         int index = 0;
         do {
            chars[index] ^= key ^ mask[index % 7];
            index++;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         if ((position += chunkLength) < dataLength) {
            chunkLength = data.charAt(position);
         } else {
            break;
         }
      }

      strings = decoded;
      // ELEMENT_NAME is the same table entry that encodeXML passes to serialize as the element
      // name.
      ELEMENT_NAME = strings[2];
   }
}
