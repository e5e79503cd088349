/*
 * Holds a single boolean read from the text of an XML node; fromNode builds a fresh instance and
 * fills it through setEnabled, while NAME is fixed once when the class loads.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class BooleanSetting2 {
   public BooleanSetting2() {
   }

   public void setEnabled(boolean enabled2) {
      this.enabled = enabled2;
   }

   public boolean getEnabled() {
      return this.enabled;
   }

   /**
    * Parses the first child's value after XmlTransformer.identity; only "true" in any letter case
    * yields true, anything else gives false, and the node needs at least one child.
    */
   public static BooleanSetting2 fromNode(Node node) throws XmlException {
      BooleanSetting2 setting = new BooleanSetting2();
      setting.setEnabled(Boolean.parseBoolean(XmlTransformer.identity(node.getChildNodes().item(0).getNodeValue())));
      return setting;
   }

   private boolean enabled = false;
   public static final String NAME;

   static {
      final char[] k = "".toCharArray();
      final char[] j = new char[k.length];
      for (int i = 0, l = k.length, kk = 49; i < l; i++)
         j[i] = (char) (k[i] ^ kk ^ (i % 7 == 0 ? 20 : (i % 7 == 1 ? 61 : (i % 7 == 2 ? 113 : (i % 7 == 3 ? 63 : (i % 7 == 4 ? 45 : (i % 7 == 5 ? 55 : 102))))))); 
      NAME = new String(j).intern();
   }
}
