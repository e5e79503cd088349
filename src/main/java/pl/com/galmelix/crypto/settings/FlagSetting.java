/*
 * Wraps one on/off flag taken from an XML node's text, false until fromNode or setEnabled changes
 * it.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class FlagSetting {
   public boolean getEnabled() {
      return this.enabled;
   }

   public FlagSetting() {
   }

   public void setEnabled(boolean enabled2) {
      this.enabled = enabled2;
   }

   /**
    * Reads the first child node's value through XmlTransformer.identity; Boolean.parseBoolean maps
    * a null or non-"true" value to false.
    */
   public static FlagSetting fromNode(Node node) throws XmlException {
      FlagSetting setting = new FlagSetting();
      setting.setEnabled(Boolean.parseBoolean(XmlTransformer.identity(node.getChildNodes().item(0).getNodeValue())));
      return setting;
   }

   private boolean enabled = false;
   public static final String NAME;

   static {
      // NAME comes from XORing each literal char with 107 and a value picked by index mod 7, then
      // interning the result.
      final char[] k = "".toCharArray();
      final char[] j = new char[k.length];
      for (int i = 0, l = k.length, kk = 107; i < l; i++)
         j[i] = (char) (k[i] ^ kk ^ (i % 7 == 0 ? 1 : (i % 7 == 1 ? 53 : (i % 7 == 2 ? 37 : (i % 7 == 3 ? 89 : (i % 7 == 4 ? 23 : (i % 7 == 5 ? 120 : 111))))))); 
      NAME = new String(j).intern();
   }
}
