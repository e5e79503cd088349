package pl.com.galmelix.xml.tasks;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.model.SignatureElement;

public class RSAForm extends SignatureElement {

   public static final String elementName;
   private static final String[] strings;


   public byte[] encodeXML(String prefix, String namespace) {
      return this.serialize(strings[2], prefix, namespace);
   }

   public RSAForm(String value) {
      this.value = value;
   }

   public RSAForm() {
   }

   public static RSAForm decode(Node node) throws XmlException {
      String sessionKey = DataObject.getSessionKey();
      if(node.getLocalName().equals(strings[0])) {
         RSAForm form = new RSAForm();
         form.setNode(node);
         Node child = node.getChildNodes().item(0);

         try {
            if(sessionKey == null && child != null) {
               form.setValue(XmlTransformer.identity(child.getNodeValue()));
               return form;
            }
         } catch (XmlException e) {
            throw unwrap(e);
         }

         form.setValue("");
         return form;
      } else {
         throw new XmlException(strings[1]);
      }
   }

   private static XmlException unwrap(XmlException exception) {
      return exception;
   }

   static {
      // Decodes the class's obfuscated string table
      String[] decoded = new String[3];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\u0007';
      int position = -1;
      int seed = 3;

      while(true) {
         ++position;
         if (encoded.isEmpty()) {
             strings = decoded;
             elementName = strings[0];
             break;
         }
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            chars[index] = (char)(chars[index] ^ seed ^ (index % 7 != 0?(index % 7 != 1?(index % 7 != 2?(index % 7 != 3?(index % 7 != 4?(index % 7 != 5?44:63):113):95):8):108):54));
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         position += chunkLength;
         if(position < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }

         strings = decoded;
         elementName = strings[0];
         break;
      }
   }
}
