/*
 * Builds a TimeStampingCertificate from a DOM node and encodes it back to XML, with tag and
 * attribute names taken from a static string table filled when the class loads. decode attaches
 * the node and checks DataObject's session key. Only when that key is null does it read the
 * certificate type and walk the node's own children, passing each recognised child to the matching
 * part decoder. encodeXML passes table entry 0 as the tag name to the inherited three-argument
 * encoder.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;

public class TimeStampingCertificate
  extends AbstractCertificateType
{
  public static final String constantText;
  private static final String[] decodedStrings;
  
  public byte[] encodeXML(String paramString1, String paramString2)
  {
    return encodeXML(decodedStrings[0], paramString1, paramString2);
  }
  
  /**
   * Unknown child names are ignored, and a repeated child name calls its setter once per
   * occurrence, in document order.
   */
  public static TimeStampingCertificate decode(Node paramNode)
    throws XmlException
  {
    TimeStampingCertificate localTimeStampingCertificate = new TimeStampingCertificate();
    
    localTimeStampingCertificate.setNode(paramNode);
    NamedNodeMap localNamedNodeMap = paramNode.getAttributes();
    String sessionKey = DataObject.getSessionKey();
    
    Node localNode = localNamedNodeMap.getNamedItem(decodedStrings[10]);
    // With no session key, the type is read from the attribute named by entry 6 only if the
    // attribute named by entry 10 exists, and children are then read from paramNode itself.
    if (sessionKey == null)
    {
      if (localNode != null) {
        localTimeStampingCertificate.setCertificateType(localNamedNodeMap.getNamedItem(decodedStrings[6]).getNodeValue());
      }
      localNode = paramNode;
    }
    NodeList localNodeList = localNode.getChildNodes();
    // child elements are only read when no session key is set
    if (sessionKey == null) {
      for (int i = 0; i < localNodeList.getLength(); i++)
      {
        String localName = localNodeList.item(i).getLocalName();
        // Text, comment and other nodes that have no local name return null and are skipped.
        if (localName == null) {
          continue;
        }
        if (localName.equals(decodedStrings[3])) {
          localTimeStampingCertificate.setSubject(Subject.decode(localNodeList.item(i)));
        } else if (localName.equals(decodedStrings[7])) {
          localTimeStampingCertificate.setIssuer(Issuer.decode(localNodeList.item(i)));
        } else if (localName.equals(decodedStrings[8])) {
          localTimeStampingCertificate.setSerial(Serial.decode(localNodeList.item(i)));
        } else if (localName.equals(decodedStrings[1])) {
          localTimeStampingCertificate.setValidFrom(ValidFrom.decode(localNodeList.item(i)));
        } else if (localName.equals(decodedStrings[4])) {
          localTimeStampingCertificate.setValidTo(ValidTo.decode(localNodeList.item(i)));
        } else if (localName.equals(decodedStrings[2])) {
          localTimeStampingCertificate.setBase64Binary(Base64Binary.decode(localNodeList.item(i)));
        }
      }
    }
    // This counts every child node, not only recognised elements, so whitespace text alone is
    // enough to pass.
    if (localNodeList.getLength() == 0) {
      throw new XmlException(decodedStrings[5]);
    }
    return localTimeStampingCertificate;
  }
  
  private static XmlException passThroughException(XmlException paramXmlException)
  {
    return paramXmlException;
  }
  
  static
  {
    String[] arrayOfString = new String[11];
    int k = 0;
    String str = "";
    int key = 113;
    // two passes of length-prefixed encrypted chunks, each with its own key
    for (int pass = 0; pass < 2; pass++)
    {
      int n = str.length();
      char c = '\027';
      int m = 0;
      for (;;)
      {
        if (str.isEmpty()) {
            break;
        }
        // The first chunk is 23 chars long; every later chunk's length is the char just before it,
        // and m skips that char.
        char[] arrayOfChar = str.substring(m, m + c).toCharArray();
        int i4 = 0;
        do
        {
          int mask;
          switch (i4 % 7)
          {
          case 0: 
            mask = 23;
            break;
          case 1: 
            mask = 96;
            break;
          case 2: 
            mask = 96;
            break;
          case 3: 
            mask = 55;
            break;
          case 4: 
            mask = 85;
            break;
          case 5: 
            mask = 103;
            break;
          default: 
            mask = 71;
            break;
          }
          // The mask cycles by position mod 7; for example, position 8 gives mask 96, and with key
          // 113 the char is XORed with 17.
          arrayOfChar[i4] = ((char)(arrayOfChar[i4] ^ (key ^ mask)));
          i4++;
        } while (i4 < arrayOfChar.length);
        arrayOfString[k++] = new String(arrayOfChar).intern();
        if ((m += c) >= n) {
          break;
        }
        c = str.charAt(m);
        m++;
      }
      str = "";
      key = 60;
    }
    decodedStrings = arrayOfString;
    constantText = decodedStrings[9];
  }
}
