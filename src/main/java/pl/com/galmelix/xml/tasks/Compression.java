package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.XmlFlagElement;

public class Compression extends XmlFlagElement {
   public static final String ELEMENT_NAME;
   private boolean enabled = false;
   private static final String[] strings;

   public boolean isTrue() {
      return this.enabled;
   }

   public byte[] encodeXML(String namespace, String prefix) {
      return this.serialize(strings[1], namespace, prefix);
   }

   public static Compression decode(Node node) throws XmlException {
      String sessionKey = DataObject.getSessionKey();
      if (node.getLocalName().equals(strings[0])) {
         Compression compression = new Compression();
         compression.setNode(node);
         Node child = node.getChildNodes().item(0);

         try {
            if (sessionKey != null || child != null) {
               String value = XmlTransformer.identity(child.getNodeValue());
               if (sessionKey == null) {
                  compression.setRawValue(value);
                  compression.enabled = value.equalsIgnoreCase(strings[2]);
                  return compression;
               }

               compression.enabled = false;
            }
         } catch (XmlException e) {
            throw wrapException(e);
         }

         compression.setRawValue(strings[3]);
         return compression;
      } else {
         throw new XmlException(strings[4]);
      }
   }

   private static XmlException wrapException(XmlException exception) {
      return exception;
   }

   // decodes the string table from two length-prefixed blocks, each with its own key
   static {
      String[] decoded = new String[5];
      int count = 0;
      int[] mask = {94, 15, 90, 117, 42, 118, 22};
      String data = "";
      int dataLength = "".length();
      int chunkLength = '\u000b';
      int key = 88;
      boolean lastBlock = false;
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
         } else if (!lastBlock) {
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            key = 67;
            position = -1;
            lastBlock = true;
         } else {
            break;
         }
      }

      strings = decoded;
      ELEMENT_NAME = strings[0];
   }
}
