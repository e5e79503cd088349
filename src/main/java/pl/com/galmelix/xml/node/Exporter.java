package pl.com.galmelix.xml.node;

import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.Environment;
import pl.com.galmelix.xml.model.Part;

/**
 * Node that exports a list of model parts as XML.
 */
public class Exporter extends AbstractXmlNode {

   /**
    * List of model parts.
    */
   private List<Part> parts = new ArrayList<Part>();

   private static final String[] strings;

   static {
      String[] decoded = new String[8];
      int index = unpack("", '0', 50, decoded, 0);
      unpack("", '\u0005', 119, decoded, index);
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
            return 45;
         case 1:
            return 38;
         case 2:
            return 124;
         case 3:
            return 69;
         case 4:
            return 30;
         case 5:
            return 35;
         default:
            return 64;
      }
   }

   /**
    * @return the list of model parts
    */
   public List<Part> getParts() {
      return parts;
   }

   /**
    * @param parts the list of model parts to set
    */
   public void setParts(final List<Part> parts) {
      this.parts = parts;
   }

   /**
    * Builds XML using the name and the encoding for it's tags and attributes.
    *
    * @param name The name to be set to the XML element.
    * @param enc The encoding to be placed in header tag.
    * @return The built XML as an array of bytes.
    */
   public byte[] build(final String name, final String enc) {

      XmlWriter out = new XmlWriter(name, enc);
      out.writeTextChecked(StringUtil.replace(strings[0], strings[2], enc), true);
      out.writeIndentedText(strings[3]);
      String tail = strings[4];
      int len = Environment.getValue().length();
      if (len > 0) {
         tail+="" + strings[5].substring(0, strings[6].length() - 1);
      }
      out.writeAttribute(tail, strings[1]);
      out.writeEndTag(true);
      len = parts.size();
      if (len > 0) {
         for (int i = 0; i < parts.size(); i++) {
            out.writeRawBytes(parts.get(i).build(name + "", enc));
         }
      }

      out.writeElement(strings[7]);

      return out.toByteArray();
   }
}
