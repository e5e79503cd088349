/*
 * Keeps a boolean toggle parsed from an XML node; callers either use the implicit no-argument
 * constructor with setEnabled, or call fromNode.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;

public class ToggleSetting {
   public boolean getEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled2) {
      this.enabled = enabled2;
   }

   /**
    * Takes item(0) of the node's children, so the text must be the first child; "True" or "TRUE"
    * also enable the toggle.
    */
   public static ToggleSetting fromNode(Node node) throws XmlException {
      ToggleSetting setting = new ToggleSetting();
      setting.setEnabled(Boolean.parseBoolean(XmlTransformer.identity(node.getChildNodes().item(0).getNodeValue())));
      return setting;
   }

   private boolean enabled = false;
   public static final String NAME;

   static {
      final char[] k = "".toCharArray();
      final char[] j = new char[k.length];
      for (int i = 0, l = k.length, kk = 42; i < l; i++)
         j[i] = (char) (k[i] ^ kk ^ (i % 7 == 0 ? 97 : (i % 7 == 1 ? 119 : (i % 7 == 2 ? 12 : (i % 7 == 3 ? 91 : (i % 7 == 4 ? 101 : (i % 7 == 5 ? 21 : 111))))))); 
      NAME = new String(j).intern();
   }
}
