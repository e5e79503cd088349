package pl.com.galmelix.xml.config;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;

public class Layout2 extends AbstractXmlNode
{
    public static final String label;

    protected AttributeValue header;
    protected NumberValue footer;
    protected StringValue sidebar;
    protected Title title;
    protected BinaryValue menu;
    protected DataElement banner;

    public static Layout2 parse(Node node, int index)
            throws pl.com.galmelix.xml.XmlException {
        String[] stringTable = BinaryValue.getStringTable();
        if (!node.getLocalName().equals(tagNames[0]))
            throw new pl.com.galmelix.xml.XmlException(tagNames[1]);
        Layout2 layoutNode = new Layout2();
        layoutNode.setNode(node);
        layoutNode.setIndex(index);
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < (childNodes.getLength()); i++) {
            String localName = childNodes.item(i).getLocalName();
            if (stringTable == null) {
                // without the string table only the first child is looked at
                if (localName.equals(tagNames[5])) {
                    layoutNode.setBanner(DataElement.parse(childNodes.item(i), index));
                }
                break;
            }
            if (localName == null) {
                continue;
            }
            if (localName.equals(tagNames[5])) {
                AttributeValue header = AttributeValue.parse(childNodes.item(i),
                        index);
                layoutNode.setHeader(header);
            } else if (childNodes.item(i).getLocalName()
                                                  .equals(tagNames[7])) {
                NumberValue footer = NumberValue.parse(childNodes.item(i), index);
                layoutNode.setFooter(footer);
            } else if (childNodes.item(i).getLocalName()
                                                  .equals(tagNames[6])) {
                StringValue sidebar = StringValue.parse(childNodes.item(i),
                        index);
                layoutNode.setSidebar(sidebar);
            } else if (childNodes.item(i).getLocalName()
                                                  .equals(tagNames[8])) {
                Title title = Title.parse(childNodes.item(i), index);
                layoutNode.setTitle(title);
            } else if (childNodes.item(i).getLocalName()
                                                  .equals(tagNames[2])) {
                BinaryValue menu = BinaryValue.parse(childNodes.item(i), index);
                layoutNode.setMenu(menu);
            } else if (childNodes.item(i).getLocalName()
                                                  .equals(tagNames[4])) {
                layoutNode.setBanner(DataElement.parse(childNodes.item(i), index));
            }
        }
        return layoutNode;
    }

    public AttributeValue getHeader() {
        return header;
    }

    public void setHeader(AttributeValue header) {
        this.header = header;
    }

    public NumberValue getFooter() {
        return footer;
    }

    public void setFooter(NumberValue footer) {
        this.footer = footer;
    }

    public StringValue getSidebar() {
        return sidebar;
    }

    public void setSidebar(StringValue sidebar) {
        this.sidebar = sidebar;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public BinaryValue getMenu() {
        return menu;
    }

    public void setMenu(BinaryValue menu) {
        this.menu = menu;
    }

    public DataElement getBanner() {
        return banner;
    }

    public void setBanner(DataElement banner) {
        this.banner = banner;
    }

    private static final String[] tagNames;

    static {
        String[] array = new String[9];
        int n = decodeSegments(array, 0, "", '\u0014', 103);
        decodeSegments(array, n, "", '\u0004', 83);
        tagNames = array;
        label = tagNames[3];
    }

    // Decodes the length-prefixed segments of data into array, starting at
    // slot n; the length of the first segment is passed in. Returns the next
    // free slot.
    private static int decodeSegments(String[] array, int n, String data,
            int length, int key) {
        int i = -1;
        while (true) {
            i++;
            if (data.isEmpty()) {
                return n;
            }
            char[] charArray = data.substring(i, i + length).toCharArray();
            int j = 0;
            do {
                int n4 = key;
                switch (j % 7) {
                case 0:
                    n4 ^= 90;
                    break;

                case 1:
                    n4 ^= 103;
                    break;

                case 2:
                    n4 ^= 49;
                    break;

                case 3:
                    n4 ^= 59;
                    break;

                case 4:
                    n4 ^= 118;
                    break;

                case 5:
                    n4 ^= 42;
                    break;

                default:
                    n4 ^= 27;
                }
                charArray[j] = ((char) (charArray[j] ^ n4));
                j++;
            } while (j < charArray.length);
            array[n++] = new String(charArray).intern();
            i += length;
            if (i >= data.length()) {
                return n;
            }
            length = data.charAt(i);
        }
    }
}
