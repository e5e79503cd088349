package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class CertificateList extends AbstractXmlNode {
   public static final String ELEMENT_NAME;
   private List<Certificate> certificates = new ArrayList<>();
   private static final String[] strings;

   public List<Certificate> getCertificateList() {
      return this.certificates;
   }

   public void setCertificateList(List<Certificate> list) {
      this.certificates.clear();
      this.certificates.addAll(list);
   }

   public byte[] encodeXML(String namespace, String prefix) {
      XmlWriter writer = new XmlWriter(namespace, prefix);
      writer.writeTextChecked(StringUtil.replace(strings[5], strings[4], prefix), true);
      String sessionKey = DataObject.getSessionKey();
      writer.writeStartTag(strings[2], this.initialized);
      for (int i = 0; i < this.certificates.size(); i++) {
         writer.writeRawBytes(this.certificates.get(i).encodeXML(namespace, prefix));
         if (sessionKey != null) {
            return writer.toByteArray();
         }
      }

      writer.writeElement(strings[3]);
      return writer.toByteArray();
   }

   public static CertificateList decode(Node node) throws XmlException {
      CertificateList list = new CertificateList();
      String sessionKey = DataObject.getSessionKey();
      list.setNode(node);
      NodeList childNodes = node.getChildNodes();
      List certificates = new ArrayList();
      if (sessionKey != null) {
         return list;
      }

      try {
         for (int i = 0; i < childNodes.getLength(); i++) {
            String localName = childNodes.item(i).getLocalName();
            if (localName != null && localName.equals(strings[0])) {
               certificates.add(Certificate.decode(childNodes.item(i)));
            }
         }
      } catch (XmlException e) {
         throw wrapException(e);
      }

      list.setCertificateList(certificates);
      if (childNodes.getLength() == 0) {
         throw new XmlException(strings[1]);
      }

      return list;
   }

   private static XmlException wrapException(XmlException exception) {
      return exception;
   }

   // decodes the string table from two length-prefixed blocks, each with its own key
   static {
      String[] decoded = new String[6];
      int count = 0;
      int[] mask = {121, 27, 40, 95, 21, 12, 119};
      String data = "";
      int dataLength = "".length();
      int chunkLength = '\u000b';
      int key = 125;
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
            chunkLength = '\u000f';
            key = 30;
            position = -1;
            lastBlock = true;
         } else {
            break;
         }
      }

      strings = decoded;
      ELEMENT_NAME = strings[3];
   }
}
