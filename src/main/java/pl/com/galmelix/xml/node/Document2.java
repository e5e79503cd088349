package pl.com.galmelix.xml.node;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

/**
 * XML node holding an optional info element and a list of links.
 */
public class Document2 extends AbstractXmlNode {
   /**
    * Info element of this node.
    */
   private Info info = null;

   /**
    * Link elements of this node.
    */
   private List<Link> links = new ArrayList<Link>();

   private static int[] flags;

   private static final String[] strings;

   static {
      setFlags(new int[3]);
      String[] decoded = new String[3];
      unpack("", '\f', 35, decoded, 0);
      strings = decoded;
   }

   /**
    * Decodes the packed string table into {@code out}, starting at {@code index}.
    * Each entry after the first is prefixed by a character holding its length.
    *
    * @return the next free index in {@code out}
    */
   private static int unpack(String data, int firstLength, int seed, String[] out, int index) {
      int length = data.length();
      int chunkLength = firstLength;
      int pos = 0;
      while (true) {
         if (data.isEmpty()) {
             return index;
         }
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int n = 0;
         do {
            chars[n] = (char) (chars[n] ^ (seed ^ mask(n)));
            n++;
         } while (n < chars.length);
         out[index++] = new String(chars).intern();
         pos += chunkLength;
         if (pos >= length) {
            return index;
         }
         chunkLength = data.charAt(pos);
         pos++;
      }
   }

   private static int mask(int n) {
      switch (n % 7) {
         case 0:
            return 6;
         case 1:
            return 8;
         case 2:
            return 86;
         case 3:
            return 40;
         case 4:
            return 84;
         case 5:
            return 3;
         default:
            return 111;
      }
   }

   /**
    * @return info
    */
   public Info getInfo() {
      return info;
   }

   /**
    * @param info the info element to set
    */
   public void setInfo(Info info) {
      this.info = info;
   }

   /**
    * @return links
    */
   public List<Link> getLinks() {
      return links;
   }

   /**
    * @param links the link elements to set
    */
   public void setLinks(List<Link> links) {
      this.links = links;
   }

   /**
    * Builds the node from its DOM representation.
    *
    * @param node the DOM node
    * @return the parsed node
    */
   public static Document2 parse(final Node node) throws XmlException {
      Document2 document = new Document2();
      document.setNode(node);
      final NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         String localName = children.item(i).getLocalName();
         if (localName == null) {
            continue;
         }
         if (localName.equals(strings[2])) {
            Link link = Link.parse(children.item(i));
            document.links.add(link);
         }
         if (children.item(i).getLocalName().equals(strings[0])) {
            document.setInfo(Info.parse(children.item(i)));
         }
      }
      if (children.getLength() == 0) throw new XmlException(strings[1]);
      return document;
   }

   public static void setFlags(int[] flags) {
      Document2.flags = flags;
   }

   public static int[] getFlags() {
      return flags;
   }
}
