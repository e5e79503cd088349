/*
 * Builds a signed-item object from a DOM element and writes it back as bytes: an optional id
 * attribute, then optional signed data and key info, a required content reference, and an optional
 * signing result. parseSignedItem fills fields by matching child local names, and
 * serializeSignedItem writes them in that fixed order, handing each part to its own serializer. A
 * static pool array and the AbstractXmlNode state are shared with ContentReference: this class
 * installs a five-slot pool at class load and bumps the state only when a serialization starts
 * without a pool, while ContentReference.serializeContent replaces the pool whenever the state is
 * nonzero.
 */
package pl.com.galmelix.xml.tasks.signing;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.AbstractSigningItem;
import pl.com.galmelix.xml.tasks.SignedData;
import pl.com.galmelix.xml.tasks.SigningResult;

public class SignedItem
  extends AbstractSigningItem
{
  private String signatureId = null;
  private SignatureInfo keyInfo = null;
  private ContentReference content = null;
  private SignedData signedData = null;
  /**
   * Holds the third decoded string, the same entry serializeSignedItem uses when closing the
   * element.
   */
  public static final String NAMESPACE;
  
  public ContentReference getContent()
  {
    return this.content;
  }
  
  public void setContent(ContentReference content)
  {
    this.content = content;
  }
  
  public SignatureInfo getKeyInfo()
  {
    return this.keyInfo;
  }
  
  public void setKeyInfo(SignatureInfo keyInfo)
  {
    this.keyInfo = keyInfo;
  }
  
  public String getSignatureId()
  {
    return this.signatureId;
  }
  
  public void setSignatureId(String signatureId)
  {
    this.signatureId = signatureId;
  }
  
  /**
   * Expects content to be set, since it is written unconditionally; the other parts appear only
   * when non-null.
   */
  public byte[] serializeSignedItem(String encoding, String indent)
  {
    // Captured before any child is written, so a pool that ContentReference.serializeContent
    // installs mid-call does not change whether this call bumps the state.
    AbstractXmlNode[] currentPool = getPool();
    XmlWriter writer = new XmlWriter(encoding, indent);
    writer.writeIndentedText(strings[7]);
    if (this.signatureId != null) {
      writer.writeAttribute(strings[4], this.signatureId);
    }
    writer.writeEndTag(initialized);
    if (this.signedData != null) {
      writer.writeRawBytes(this.signedData.encodeXML(encoding + "", indent));
    }
    if (this.keyInfo != null) {
      writer.writeRawBytes(this.keyInfo.serializeSignatureInfo(encoding + "", indent));
    }
    writer.writeRawBytes(this.content.serializeContent(encoding + "", indent));
    if (this.signingResult != null) {
      writer.writeRawBytes(this.signingResult.encodeXML(encoding + "", indent));
    }
    writer.writeElement(strings[2]);
    byte[] result = writer.toByteArray();
    // The static initializer starts the pool as a five-slot array, so this branch runs only after
    // setPool(null).
    if (currentPool == null)
    {
      int count = AbstractXmlNode.getState();
      count++;
      AbstractXmlNode.setState(count);
    }
    return result;
  }
  
  public static SignedItem parseSignedItem(Node signedItemNode)
    throws XmlException
  {
    SignedItem signedItem = new SignedItem();
    signedItem.setNode(signedItemNode);
    
    // DOM returns attributes only for element nodes, so the argument must be an element.
    NamedNodeMap attributes = signedItemNode.getAttributes();
    Node idNode = attributes.getNamedItem(strings[8]);
    if (idNode != null) {
      signedItem.setSignatureId(attributes.getNamedItem(strings[8]).getNodeValue());
    }
    NodeList nodeList = signedItemNode.getChildNodes();
    // Nodes without a local name are skipped; children match by local name alone, and a repeated
    // name overwrites the earlier value.
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      String localName = nodeList.item(i).getLocalName();
      if (localName == null) {
        continue;
      }
      if (localName.equals(strings[1]))
      {
        SignedData signedData = SignedData.decode(nodeList.item(i));
        signedItem.setSignedData(signedData);
      }
      else if (nodeList.item(i).getLocalName().equals(strings[0]))
      {
        SignatureInfo keyInfo = SignatureInfo.parseSignatureInfo(nodeList.item(i));
        signedItem.setKeyInfo(keyInfo);
      }
      else if (nodeList.item(i).getLocalName().equals(strings[3]))
      {
        SigningResult signingResult = SigningResult.decode(nodeList.item(i));
        signedItem.setSigningResult(signingResult);
      }
      else if (nodeList.item(i).getLocalName().equals(strings[6]))
      {
        ContentReference contentReference = ContentReference.parseContentReference(nodeList.item(i));
        signedItem.setContent(contentReference);
      }
    }
    // Only an element with no child nodes fails; one lacking a content child still parses with
    // content null, which serializeSignedItem cannot write.
    if (nodeList.getLength() == 0) {
      throw new XmlException(strings[5]);
    }
    return signedItem;
  }
  
  public SignedData getSignedData()
  {
    return this.signedData;
  }
  
  public void setSignedData(SignedData signedData)
  {
    this.signedData = signedData;
  }
  
  public static void setPool(AbstractXmlNode[] newPool)
  {
    pool = newPool;
  }
  
  public static AbstractXmlNode[] getPool()
  {
    return pool;
  }
  
  private static final String[] strings;
  private static AbstractXmlNode[] pool;
  
  // decodes the obfuscated string table: two encoded parts, each split into
  // length-prefixed segments and masked with a part key and a position value
  static
  {
    String[] decoded = new String[9];
    // Installed as the pool before decoding, so getPool returns a non-null array from class load
    // on.
    AbstractXmlNode[] initialPool = new AbstractXmlNode[5];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    // '\021' is 17, the first segment's length; each later segment is preceded by a one-char
    // length that the offset++ at the loop top skips.
    char partLength = '\021';
    int offset = -1;
    setPool(initialPool);
    int key = 6;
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
        // Each char is XORed with key ^ m, m chosen by position modulo 7; with key 6 at position
        // 0, m is 95 and the mask is 6 ^ 95 = 89.
        switch (pos % 7)
        {
        case 0: 
          m = 95;
          break;
        case 1: 
          m = 6;
          break;
        case 2: 
          m = 80;
          break;
        case 3: 
          m = 7;
          break;
        case 4: 
          m = 4;
          break;
        case 5: 
          m = 79;
          break;
        default: 
          m = 77;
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
      // The second part begins with segment length '\027' (23) and key 98; running out of it ends
      // the loop.
      encoded = "";
      encodedLength = "".length();
      partLength = '\027';
      offset = -1;
      key = 98;
      secondPart = true;
    }
    strings = decoded;
    NAMESPACE = strings[2];
  }
}
