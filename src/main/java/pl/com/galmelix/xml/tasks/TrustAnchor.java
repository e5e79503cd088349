/*
 * Holds an optional TrustedList and writes it as XML inside an element whose names come from a
 * two-entry static string table. encodeXML opens the tag from entry 1 with the inherited
 * initialized value. Only when DataObject reports no session key does it embed the list's own XML
 * bytes and pass entry 0 to writeElement; otherwise it writes only the start tag.
 */
package pl.com.galmelix.xml.tasks;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.trustedlist.TrustedList;

public class TrustAnchor
  extends AbstractXmlNode
{
  public static final String constantText;
  private TrustedList trustedList;
  private static final String[] decodedStrings;
  
  public TrustedList getTrustedList()
  {
    return trustedList;
  }
  
  public void setTrustedList(TrustedList paramTrustedList)
  {
    trustedList = paramTrustedList;
  }
  
  public byte[] encodeXML(String paramString1, String paramString2)
  {
    String sessionKey = DataObject.getSessionKey();
    
    XmlWriter localXmlWriter = new XmlWriter(paramString1, paramString2);
    
    localXmlWriter.writeStartTag(decodedStrings[1], initialized);
    if (sessionKey == null)
    {
      if (trustedList != null) {
        // The list receives the same two arguments the outer writer was built with.
        localXmlWriter.writeRawBytes(trustedList.toXml(paramString1 + "", paramString2));
      }
      localXmlWriter.writeElement(decodedStrings[0]);
    }
    return localXmlWriter.toByteArray();
  }
  
  static
  {
    String[] arrayOfString = new String[2];
    int i = 0;
    String str = "";
    int n = str.length();
    // The first chunk is 11 chars long, and later lengths come from a prefix char; each char is
    // XORed with 11 ^ mask, so position 0 uses 11 ^ 94 = 85.
    char c = '\013';
    int j = 0;
    // length-prefixed encrypted chunks
    for (;;)
    {
      if (str.isEmpty()) {
          break;
      }
      char[] arrayOfChar = str.substring(j, j + c).toCharArray();
      int k = 0;
      do
      {
        int mask;
        switch (k % 7)
        {
        case 0: 
          mask = 94;
          break;
        case 1: 
          mask = 65;
          break;
        case 2: 
          mask = 59;
          break;
        case 3: 
          mask = 108;
          break;
        case 4: 
          mask = 16;
          break;
        case 5: 
          mask = 91;
          break;
        default: 
          mask = 87;
          break;
        }
        arrayOfChar[k] = ((char)(arrayOfChar[k] ^ (11 ^ mask)));
        k++;
      } while (k < arrayOfChar.length);
      arrayOfString[i++] = new String(arrayOfChar).intern();
      if ((j += c) >= n) {
        break;
      }
      c = str.charAt(j);
      j++;
    }
    decodedStrings = arrayOfString;
    constantText = decodedStrings[0];
  }
}
