/*
 * Builds a Panel from a DOM element: parse accepts only an element whose local name equals
 * labels[1], then walks its child nodes, sending matching ones to BinaryValue.parse and
 * NameElement.parse and storing them as row and summary. The names, the error message and NAME are
 * all read from labels, which the static block fills during class initialization, so every check
 * in parse relies on that block having run first.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

public class Panel extends AbstractXmlNode
{
  public static final String NAME;
  protected BinaryValue row;
  protected NameElement summary;
  private static final String[] labels;

  /**
   * Rejects any element whose local name differs from labels[1], throwing XmlException with
   * labels[4] as its message.
   */
  public static Panel parse(Node node, int index)
    throws XmlException
  {
    if (node.getLocalName().equals(labels[1])) {
      Panel obj = new Panel();
      obj.setNode(node);
      obj.setIndex(index);
      NodeList childNodes = node.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); ++i) {
        // children without a local name (text, comments) are skipped
        if (childNodes.item(i).getLocalName() == null)
          continue;
        // If several children share a matching name, each setter call overwrites the previous
        // value, so the last such child is the one kept.
        if (childNodes.item(i).getLocalName().equals(labels[2]))
          obj.setRow(BinaryValue.parse(childNodes.item(i), index));
        else if (childNodes.item(i).getLocalName().equals(labels[0]))
          obj.setSummary(NameElement.parse(childNodes.item(i), index));
      }
      return obj;
    }
    throw new XmlException(labels[4]);
  }

  public BinaryValue getRow() {
    return this.row;
  }

  public void setRow(BinaryValue row) {
    this.row = row;
  }

  public NameElement getSummary() {
    return this.summary;
  }

  public void setSummary(NameElement summary) {
    this.summary = summary;
  }
  static {
    // decodes the element names and the error message into labels
    String sourceString = "";
    String[] result = new String[5];
    int count = 0;
    int sourceLength = sourceString.length();
    int segmentLength = 23;
    int startChar = -1;
    int key = 19;
    boolean secondSource = false;
    while (true) {
      startChar++;
      if (sourceString.isEmpty()) {
          break;
      }
      char[] charArray = sourceString.substring(startChar, startChar + segmentLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7) {
        case 0:
          mask = 114; break;
        case 1:
          mask = 34; break;
        case 2:
          mask = 113; break;
        case 3:
          mask = 91; break;
        case 4:
          mask = 34; break;
        case 5:
          mask = 42; break;
        default:
          mask = 43;
        }
        // Each character is XORed with key ^ mask, where mask cycles through seven fixed values by
        // position modulo 7; applying the same XOR again gives back the input.
        charArray[j] = (char)(charArray[j] ^ (key ^ mask));
        j++;
      } while (j < charArray.length);

      result[count++] = new String(charArray).intern();
      startChar += segmentLength;
      if (startChar < sourceLength) {
        segmentLength = sourceString.charAt(startChar);
        continue;
      }
      if (secondSource) {
        break;
      }
      // Once the first source is used up, the loop switches once to a second source with its own
      // first segment length and key; secondSource makes the next exhaustion end the loop instead
      // of switching again.
      secondSource = true;
      sourceString = "";
      sourceLength = sourceString.length();
      segmentLength = 17;
      startChar = -1;
      key = 105;
    }
    labels = result;
    NAME = labels[3];
  }
}
