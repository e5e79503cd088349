/*
 * Models a task that holds a list of items plus an optional result and description, and converts
 * it from and to XML. decode builds the task from a DOM node by collecting matching child elements
 * through EArchiwumTaskItem.decode. encodeXML writes a start tag, then each item's own encoded
 * bytes, then one more element. Both methods check DataObject.getSessionKey(): when it is
 * non-null, decode collects no items and encodeXML writes only the start tag. Element names and
 * error messages come from the strings table, which is filled once at class initialization.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class EArchiwumTask extends AbstractXmlNode {
    /**
     * Raw list of task items, kept in the order they were decoded or added; encodeXML writes them
     * in this order.
     */
    private ArrayList items = new ArrayList();
    private Result result = null;
    private Description description = null;
    public static final String elementName;
    private static final String[] strings;

    public Description getDescription() {
        return this.description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Result getResult() {
        return this.result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Returns the live backing list, so changes made by callers show up in later encoding.
     */
    public ArrayList<EArchiwumTaskItem> geteArchiwumTaskItemList() {
        return this.items;
    }

    public EArchiwumTaskItem[] geteArchiwumTaskItems() {
        // Because the array is sized exactly, toArray fills and returns it instead of allocating
        // another one.
        EArchiwumTaskItem[] taskItems = new EArchiwumTaskItem[this.items.size()];
        return (EArchiwumTaskItem[])this.items.toArray(taskItems);
    }

    public void addeArchiwumTaskItem(EArchiwumTaskItem item) {
        this.items.add(item);
    }

    public static EArchiwumTask decode(Node node) throws XmlException {
        EArchiwumTask task = new EArchiwumTask();
        task.setNode(node);
        NodeList childNodes = node.getChildNodes();
        String sessionKey = DataObject.getSessionKey();

        for (int i = 0; i < childNodes.getLength(); ++i) {
            // When a session key is present, the loop ends on its first pass, so no children are
            // read.
            if (sessionKey != null) {
                break;
            }

            String localName = childNodes.item(i).getLocalName();
            // Nodes without a local name, such as text nodes, are skipped.
            if (localName == null) {
                continue;
            }

            localName = childNodes.item(i).getLocalName();
            if (localName.equals(strings[4])) {
                EArchiwumTaskItem item = EArchiwumTaskItem.decode(childNodes.item(i));
                task.items.add(item);
            }
        }

        try {
            // The order of the checks decides which message is thrown: a node with no children and
            // no session key fails here with strings[3], before the empty-children check below is
            // reached.
            if (sessionKey == null && task.items.size() == 0) {
                throw new XmlException(strings[3]);
            }
        } catch (XmlException e) {
            // passThrough returns the same exception, so it is rethrown unchanged.
            throw passThrough(e);
        }

        try {
            // An empty child list reaches this check only when a session key is set, since the
            // item check above already fails otherwise.
            if (childNodes.getLength() == 0) {
                throw new XmlException(strings[0]);
            }

            return task;
        } catch (XmlException e) {
            throw passThrough(e);
        }
    }

    // Decodes the class's string table from its two encoded parts.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '*';
        int position = -1;
        int seed = 45;
        boolean secondPart = false;

        while (true) {
            ++position;
            if (encoded.isEmpty()) {
                break;
            }
            // Each chunk's length comes from the character just before it, and its chars are XORed
            // with seed ^ mask, where the mask cycles over seven values by index.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;

            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 115;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 40;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                ++index;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }

            if (secondPart) {
                break;
            }
            // Once the first part is done, the second part is read with its own seed and starting
            // chunk length.
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '1';
            position = -1;
            seed = 41;
        }

        strings = decoded;
        elementName = strings[2];
    }

    public byte[] encodeXML(String prefix, String initial) {
        String sessionKey = DataObject.getSessionKey();
        XmlWriter writer = new XmlWriter(prefix, initial);
        // super.initialized is passed along with the start tag name.
        writer.writeStartTag(strings[1], super.initialized);
        if (sessionKey == null) {
            if (this.geteArchiwumTaskItemList().size() > 0) {
                EArchiwumTaskItem[] taskItems = this.geteArchiwumTaskItems();

                for (int i = 0; i < taskItems.length; ++i) {
                    // Each item encodes itself with the same prefix and initial values, and its
                    // bytes are inserted as they are.
                    writer.writeRawBytes(taskItems[i].encodeXML(prefix + "", initial));
                }
            }

            // strings[2] is also the value of elementName, the public name for this element.
            writer.writeElement(strings[2]);
        }

        return writer.toByteArray();
    }

    private static XmlException passThrough(XmlException exception) {
        return exception;
    }
}
