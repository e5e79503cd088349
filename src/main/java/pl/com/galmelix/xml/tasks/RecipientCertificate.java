package pl.com.galmelix.xml.tasks;

import java.net.URLEncoder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class RecipientCertificate extends DataObject {

   public static final String elementName;
   private static final String[] strings;

   public byte[] encodeXML(String prefix, String namespace) {
      return this.encodeXML(strings[1], prefix, namespace);
   }

   public static RecipientCertificate decode(Node node) throws XmlException {
      String sessionKey = DataObject.getSessionKey();
      RecipientCertificate certificate = new RecipientCertificate();
      certificate.setNode(node);
      NodeList childNodes = node.getChildNodes();
      int index = 0;

      // Stops at the first URI or Base64Binary child
      while(index < childNodes.getLength() && sessionKey == null) {
         String localName = childNodes.item(index).getLocalName();
         if(localName != null) {
            try {
               if(localName.equals(strings[7])) {
                  URI uri = URI.decode(childNodes.item(index));
                  String address = URLEncoder.encode(uri.getValue(), strings[2]);
                  address = address.replaceAll(strings[6], "");
                  address = address.replaceAll(strings[0], "");
                  address = address.replaceAll(strings[10], "");
                  address = address.replaceAll(strings[3], "");
                  address = address.replaceAll(strings[11], "");
                  address = address.replaceAll(strings[9], "");
                  uri.setValue(address);
                  certificate.setURI(uri);
                  break;
               }
            } catch (Exception e) {
               throw new XmlException(e.getMessage(), e);
            }

            if(childNodes.item(index).getLocalName().equals(strings[5])) {
               Base64Binary binary = Base64Binary.decode(childNodes.item(index));
               certificate.setBase64Binary(binary);
               break;
            }
         }

         ++index;
      }

      if(childNodes.getLength() == 0) {
         throw new XmlException(strings[8]);
      }

      return certificate;
   }

   static {
      // Decodes the class's obfuscated string table, stored in two parts
      String[] decoded = new String[12];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u0003';
      int position = -1;
      int seed = 51;
      boolean secondPart = false;

      while(true) {
         ++position;
         if (encoded.isEmpty()) {
             strings = decoded;
             elementName = strings[4];
             break;
         }
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            chars[index] = (char)(chars[index] ^ seed ^ (index % 7 != 0?(index % 7 != 1?(index % 7 != 2?(index % 7 != 3?(index % 7 != 4?(index % 7 != 5?20:15):1):48):37):71):3));
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         position += chunkLength;
         if(position < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }

         if(secondPart) {
            strings = decoded;
            elementName = strings[4];
            break;
         }

         encoded = "";
         encodedLength = "".length();
         chunkLength = '\u0003';
         position = -1;
         seed = 110;
         secondPart = true;
      }
   }
}
