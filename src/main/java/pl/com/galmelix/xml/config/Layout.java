/*
 * Builds a Layout from a DOM element by checking the element's local name against an entry of the
 * static labels table, then walking its child nodes and handing matching ones to DataElement.parse
 * and ValueElement.parse, which become header and footer. The accepted names and the error message
 * both come from labels, which the static block fills during class initialization, before any
 * parse call can run.
 */
package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;

public class Layout extends AbstractXmlNode
{
  public static final String NAME;
  protected DataElement header;
  protected ValueElement footer;
  private static final String[] labels;

  /**
   * The same index given here is passed unchanged to each child parser. A child whose name matches
   * neither entry is ignored, and if a matching name appears more than once, the later child
   * replaces the earlier one through the setter.
   */
  public static Layout parse(Node node, int index)
    throws XmlException
  {
    if (node.getLocalName().equals(labels[2])) {
      Layout obj = new Layout();
      obj.setNode(node);
      obj.setIndex(index);
      NodeList childNodes = node.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); ++i) {
        // children without a local name (text, comments) are skipped
        if (childNodes.item(i).getLocalName() == null)
          continue;
        if (childNodes.item(i).getLocalName().equals(labels[3]))
          obj.setHeader(DataElement.parse(childNodes.item(i), index));
        else if (childNodes.item(i).getLocalName().equals(labels[1]))
          obj.setFooter(ValueElement.parse(childNodes.item(i), index));
      }
      return obj;
    }
    // Reached only when the element's own name does not match, so no Layout is built.
    throw new XmlException(labels[0]);
  }

  public DataElement getHeader()
  {
    return this.header;
  }

  public void setHeader(DataElement header) {
    this.header = header;
  }

  public ValueElement getFooter() {
    return this.footer;
  }

  public void setFooter(ValueElement footer) {
    this.footer = footer;
  }
  static {
    // decodes the element names and the error message into labels
    String sourceString = "";
    String[] result = new String[5];
    int count = 0;
    int sourceLength = sourceString.length();
    int segmentLength = 40;
    int startChar = -1;
    int key = 110;
    boolean secondSource = false;
    // startChar begins at -1 and is raised at the top of each pass, because after a segment it
    // points at a length character that must be skipped. With a first segment of 40, for example,
    // characters 0 to 39 are read, charAt(40) gives the next segment's length, and reading resumes
    // at 41.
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
          mask = 77; break;
        case 1:
          mask = 119; break;
        case 2:
          mask = 40; break;
        case 3:
          mask = 121; break;
        case 4:
          mask = 24; break;
        case 5:
          mask = 1; break;
        default:
          mask = 24;
        }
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
      secondSource = true;
      sourceString = "";
      sourceLength = sourceString.length();
      segmentLength = 23;
      startChar = -1;
      key = 15;
    }
    labels = result;
    NAME = labels[4];
  }
}
