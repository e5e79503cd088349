/*
 * Carries a certificate's issuer, serial number and subject as strings, filled from a KeyCertInfo
 * or from an XML node, and writes them back out as XML bytes. Element names come from the tagNames
 * table built once in the static block; each instance copies three of them into subjectTag,
 * issuerTag and serialTag, and the two constructors pick different entries. Both toXmlBytes and
 * fromNode branch on whether Settings.getFlags() returns null.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlTransformer;
import pl.com.galmelix.xml.XmlWriter;

public class CertSettings {
   public String getIssuer() {
      return this.issuer;
   }

   public void setIssuer(String issuer2) {
      this.issuer = issuer2;
   }

   public String getSerial() {
      return this.serial;
   }

   public void setSerial(String serial2) {
      this.serial = serial2;
   }

   public String getSubject() {
      return this.subject;
   }

   public void setSubject(String subject2) {
      this.subject = subject2;
   }

   /**
    * Writes an outer start tag, then each present field as start tag, escaped text and
    * writeElement with the same name, and closes with tagNames[6], which is also NAME.
    */
   public byte[] toXmlBytes(String xmlEncoding) throws Exception {
      XmlWriter xw = new XmlWriter("", xmlEncoding);
      String[] b = Settings.getFlags();
      String value;
      try {
         xw.writeStartTag(tagNames[3], true);
         value = issuer;
         // When getFlags() is null the issuer and serial blocks are skipped and value still holds
         // issuer, so the subject element is written only if issuer is non-null.
         if (b != null) {
            if (issuer != null) {
               xw.writeStartTag(issuerTag, false);
               xw.writeEscaped(issuer);
               xw.writeElement(issuerTag);
            }
            value = serial;
         }
         if (b != null) {
            if (serial != null) {
               xw.writeStartTag(serialTag, false);
               xw.writeEscaped(serial);
               xw.writeElement(serialTag);
            }
            value = subject;
         }
         if (value != null) {
            xw.writeStartTag(subjectTag, false);
            xw.writeEscaped(subject);
            xw.writeElement(subjectTag);
         }
      } catch (Exception e) {
         throw e;
      }
      xw.writeElement(tagNames[6]);
      return xw.toByteArray();
   }

   public CertSettings() {
      subjectTag = tagNames[4];
      issuerTag = tagNames[5];
      serialTag = tagNames[0];
      subject = null;
      issuer = null;
      serial = null;
   }

   /**
    * Copies the basic issuer, basic subject and serial from kci through the setters; this instance
    * names its elements with tagNames entries 1, 2 and 7.
    */
   public CertSettings(KeyCertInfo kci) {
      subjectTag = tagNames[1];
      issuerTag = tagNames[2];
      serialTag = tagNames[7];
      subject = null;
      issuer = null;
      serial = null;
      setIssuer(kci.getBasicIssuer());
      setSubject(kci.getBasicSubject());
      setSerial(kci.getSerial());
   }

   /**
    * Parses into an instance made by the no-argument constructor, so children are matched against
    * tagNames entries 4, 5 and 0.
    */
   public static CertSettings fromNode(Node node) throws XmlException {
      String[] b = Settings.getFlags();
      CertSettings setting = new CertSettings();
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         String localName = children.item(i).getLocalName();
         // With null flags only the first child is checked: if it is the subject element its text
         // is stored as the issuer, and the loop stops.
         if (b == null) {
            if (localName.equals(setting.subjectTag)) {
               setting.setIssuer(XmlTransformer.identity(children.item(i).getChildNodes().item(0).getNodeValue()));
            }
            break;
         }
         // Text and comment children have no local name and are skipped.
         if (localName == null) {
            continue;
         }
         // Each field takes the value of its element's first child; a repeated element overwrites
         // the earlier value.
         if (localName.equals(setting.subjectTag)) {
            setting.setSubject(XmlTransformer.identity(children.item(i).getChildNodes().item(0).getNodeValue()));
         }
         if (children.item(i).getLocalName().equals(setting.serialTag)) {
            setting.setSerial(XmlTransformer.identity(children.item(i).getChildNodes().item(0).getNodeValue()));
         }
         if (children.item(i).getLocalName().equals(setting.issuerTag)) {
            setting.setIssuer(XmlTransformer.identity(children.item(i).getChildNodes().item(0).getNodeValue()));
         }
      }
      return setting;
   }

   private static final String[] tagNames;
   public static final String NAME;
   private String subjectTag;
   private String issuerTag;
   private String serialTag;
   private String subject;
   private String issuer;
   private String serial;
   // decodes the tag names from two length-prefixed blocks, each with its own key
   static {
      final String[] list = new String[8];
      int count = 0;
      String blob = "";
      int blobLength = "".length();
      int partLength = 6;
      int pos = -1;
      int key = 20;
      boolean secondBlob = false;
      while (true) {
         if (blob.isEmpty()) {
             break;
         }
         final char[] chars = blob.substring(++pos, pos + partLength).toCharArray();
         for (int j = 0; j < chars.length; j++)
            chars[j] = (char) (chars[j] ^ key ^ (j % 7 == 0 ? 84
                  : (j % 7 == 1 ? 125
                        : (j % 7 == 2 ? 5 : (j % 7 == 3 ? 54 : (j % 7 == 4 ? 3 : (j % 7 == 5 ? 40 : 63)))))));
         list[count++] = new String(chars).intern();
         pos += partLength;
         if (pos < blobLength) {
            partLength = blob.charAt(pos);
         } else if (!secondBlob) {
            secondBlob = true;
            blob = "";
            blobLength = "".length();
            partLength = 14;
            pos = -1;
            key = 125;
         } else {
            break;
         }
      }
      tagNames = list;
      NAME = tagNames[6];
   }
}
