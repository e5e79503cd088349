/*
 * Builds a content-reference object from a DOM element's children and writes it back as bytes,
 * holding either a Base64 payload or a URI, followed by cipher info. Serializing also touches
 * state shared with SignedItem: when the AbstractXmlNode state is nonzero, it swaps SignedItem's
 * static pool for a fresh four-slot array.
 */
package pl.com.galmelix.xml.tasks.signing;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.Base64Binary;
import pl.com.galmelix.xml.tasks.DataObject;
import pl.com.galmelix.xml.tasks.URI;

public class ContentReference
  extends DataObject
{
  private CipherInfo cipherInfo = null;
  /**
   * Set from the third decoded string once the static initializer ends, the same entry
   * serializeContent passes to writeElement.
   */
  public static final String ENCODED_TYPE;
  
  public CipherInfo getCipherInfo()
  {
    return this.cipherInfo;
  }
  
  public void setCipherInfo(CipherInfo cipherInfo)
  {
    this.cipherInfo = cipherInfo;
  }
  
  /**
   * Expects cipherInfo to be set, and uri whenever base64Binary is null; if both payloads are
   * present only the Base64 one is written.
   */
  public byte[] serializeContent(String encoding, String indent)
  {
    XmlWriter writer = new XmlWriter(encoding, indent);
    writer.writeStartTag(strings[0], initialized);
    if (this.base64Binary != null) {
      writer.writeRawBytes(this.base64Binary.encodeXML(encoding + "", indent));
    } else {
      writer.writeRawBytes(this.uri.encodeXML(encoding + "", indent));
    }
    writer.writeRawBytes(this.cipherInfo.serializeCipherInfo(encoding + "", indent));
    writer.writeElement(strings[2]);
    byte[] result = writer.toByteArray();
    // Runs after the bytes are taken, so the pool swap never changes this output, only later
    // SignedItem serialization.
    if (AbstractXmlNode.getState() != 0) {
      SignedItem.setPool(new AbstractXmlNode[4]);
    }
    return result;
  }
  
  public static ContentReference parseContentReference(Node id)
    throws XmlException
  {
    ContentReference contentReference = new ContentReference();
    contentReference.setNode(id);
    NodeList nodeList = id.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      String localName = nodeList.item(i).getLocalName();
      // Nodes without a local name, such as text, are skipped; a later child with an already seen
      // name replaces the earlier value.
      if (localName == null) {
        continue;
      }
      if (localName.equals(strings[5]))
      {
        URI uri = URI.decode(nodeList.item(i));
        contentReference.setURI(uri);
      }
      else if (nodeList.item(i).getLocalName().equals(strings[1]))
      {
        Base64Binary base64Binary = Base64Binary.decode(nodeList.item(i));
        contentReference.setBase64Binary(base64Binary);
      }
      else if (nodeList.item(i).getLocalName().equals(strings[3]))
      {
        CipherInfo cipherInfo = CipherInfo.parseCipherInfo(nodeList.item(i));
        contentReference.setCipherInfo(cipherInfo);
      }
    }
    // Tests only the raw child count after the loop, so an element holding just whitespace or
    // unrecognised children still parses, with fields left unset.
    if (nodeList.getLength() == 0) {
      throw new XmlException(strings[4]);
    }
    return contentReference;
  }
  
  private static final String[] strings;
  
  // decodes the obfuscated string table: two encoded parts, each split into
  // length-prefixed segments and masked with a part key and a position value
  static
  {
    String[] decoded = new String[6];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // '\021' is 17, the first segment's length; each later segment is preceded by a one-char
    // length that the offset++ at the loop top steps past.
    char partLength = '\021';
    int offset = -1;
    int key = 52;
    boolean secondPart = false;
    for (;;)
    {
      offset++;
      if (encoded.isEmpty()) {
          break;
      }
      char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
      int pos = 0;
      do
      {
        int m;
        // The mask is key ^ m, with m picked by position modulo 7; with key 52 at position 8, 8 %
        // 7 is 1, m is 57 and the mask is 52 ^ 57 = 13.
        switch (pos % 7)
        {
        case 0: 
          m = 38;
          break;
        case 1: 
          m = 57;
          break;
        case 2: 
          m = 64;
          break;
        case 3: 
          m = 86;
          break;
        case 4: 
          m = 84;
          break;
        case 5: 
          m = 52;
          break;
        default: 
          m = 124;
        }
        chars[pos] = ((char)(chars[pos] ^ (key ^ m)));
        pos++;
      } while (pos < chars.length);
      decoded[(count++)] = new String(chars).intern();
      offset += partLength;
      if (offset < encodedLength)
      {
        partLength = encoded.charAt(offset);
        continue;
      }
      if (secondPart) {
        break;
      }
      // The second part restarts with first length '.' (46) and key 75; exhausting it ends
      // decoding.
      encoded = "";
      encodedLength = "".length();
      partLength = '.';
      offset = -1;
      key = 75;
      secondPart = true;
    }
    strings = decoded;
    ENCODED_TYPE = strings[2];
  }
}
