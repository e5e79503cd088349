/*
 * Reads and writes an XML element named NAME that may hold one nested CipherSettings entry, the
 * child named tagNames[1]. fromNode scans the children and hands the matching one to
 * CipherSettings.fromNode, while serialize emits the wrapper and splices in the bytes
 * CipherSettings.serialize returns for that child name. Both names are set once by the static
 * block.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class NestedSettings {
   public NestedSettings() {
   }

   public CipherSettings getProvider() {
      return this.provider;
   }

   /**
    * When Settings.getFlags() is non-null, children without a local name are skipped and the first
    * matching child wins; when it is null, only the first child is looked at. With no match
    * provider stays null.
    */
   public static NestedSettings fromNode(Node node) throws XmlException {
      NestedSettings setting = new NestedSettings();
      String[] b = Settings.getFlags();
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         String localName = children.item(i).getLocalName();
         if (b != null && localName == null) {
            continue;
         }
         if (localName.equals(tagNames[1])) {
            setting.provider = CipherSettings.fromNode(children.item(i));
            if (b != null) {
               break;
            }
         }
         if (b == null) {
            break;
         }
      }
      return setting;
   }

   public byte[] serialize(String encoding) {
      XmlWriter writer = new XmlWriter("", encoding);
      writer.writeStartTag(NAME, true);
      // A null provider leaves the NAME element empty.
      if (provider != null) {
         writer.writeRawBytes(provider.serialize(tagNames[1], encoding));
      }
      writer.writeElement(NAME);
      return writer.toByteArray();
   }

   CipherSettings provider = null;
   private static final String[] tagNames;
   public static final String NAME;
   // decodes the tag names from a length-prefixed block
   static {
      final String[] list = new String[2];
      int count = 0;
      final String blob = "";
      final int blobLength = "".length();
      int partLength = 9;
      int pos = -1;
      while (true) {
         if (blob.isEmpty()) {
             break;
         }
         final char[] chars = blob.substring(++pos, pos + partLength).toCharArray();
         for (int j = 0; j < chars.length; j++)
            chars[j] = (char) (chars[j] ^ 48 ^ (j % 7 == 0 ? 86
                  : (j % 7 == 1 ? 126
                        : (j % 7 == 2 ? 98 : (j % 7 == 3 ? 50 : (j % 7 == 4 ? 115 : (j % 7 == 5 ? 23 : 117)))))));
         list[count++] = new String(chars).intern();
         pos += partLength;
         if (pos >= blobLength) {
            break;
         }
         partLength = blob.charAt(pos);
      }
      tagNames = list;
      NAME = tagNames[0];
   }
}
