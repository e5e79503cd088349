/*
 * Models an encrypting task with a list of EncryptingTaskItem children, an optional RecipientList
 * and optional EncryptingProperties, and converts it to and from XML. decode sends each recognised
 * child element to its type's decode and collects the results. encodeXML writes the items, then
 * the recipient list, then the properties, between a start tag and a closing element. Both methods
 * first read DataObject.getSessionKey(), and a non-null key changes what they process.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;

public class EncryptingTask extends AbstractXmlNode {
    private EncryptingProperties encryptingProperties;

    private List<EncryptingTaskItem> items;
    private RecipientList recipientList;
    {
        // The list starts empty so decode can append to it at once; a new task encodes with no
        // items and skips the null recipient list and properties.
        this.items = new ArrayList<>();
        this.recipientList = null;
        this.encryptingProperties = null;

    }
    public EncryptingProperties getEncryptingProperties() {
        return encryptingProperties;
    }

    public void setEncryptingProperties(
            EncryptingProperties encryptingProperties) {
        this.encryptingProperties = encryptingProperties;
    }    
    
    public byte[] encodeXML(String indent, String elementName) {
        String sessionKey = DataObject.getSessionKey();
        XmlWriter textWriter = new XmlWriter(indent, elementName);
        textWriter.writeStartTag(strings[3], initialized);
        
        for (EncryptingTaskItem o : items) {
            textWriter.writeRawBytes(o.encodeXML(indent + "", elementName));
            // With a session key set, encoding returns after the first item, without the recipient
            // list, properties or closing element; with no items this return is never reached.
            if(sessionKey!=null)return textWriter.toByteArray();
        }
        if(recipientList != null)
        {
            textWriter.writeRawBytes(recipientList.encodeXML(indent, elementName));
        }
        if(encryptingProperties != null)
        {
            textWriter.writeRawBytes(encryptingProperties.encodeXML(indent, elementName));
        }
        // strings[5] is also the value of elementName, so the closing element always uses the
        // static name.
        textWriter.writeElement(strings[5]);
        return textWriter.toByteArray();
    }

    public static EncryptingTask decode(Node node) throws XmlException {
        String sessionKey = DataObject.getSessionKey();
        EncryptingTask encryptingTask = new EncryptingTask();
        encryptingTask.setNode(node);

        NodeList childList = node.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            // Children are handled only when no session key is set and the child has a local name,
            // so with a key the task keeps an empty item list.
            if ((sessionKey == null) && (childList.item(i).getLocalName() != null)) {
                String ln;
                ln=childList.item(i).getLocalName();

                if (ln.equals(strings[0])) {
                    EncryptingTaskItem encryptingTaskItem = EncryptingTaskItem.decode(childList.item(i));
                    // Items are appended in document order, while the recipient list and
                    // properties keep their last match.
                    encryptingTask.items.add(encryptingTaskItem);
                }

                else if (childList.item(i).getLocalName().equals(strings[4])) {
                    RecipientList tmpRL=RecipientList.decode(childList.item(i));
                    encryptingTask.setRecipientList(
                            tmpRL
                    );
                }
                else if (childList.item(i).getLocalName().equals(strings[1])) {
                    encryptingTask.
                            setEncryptingProperties(EncryptingProperties.
                            decode(childList.item(i)));
                }
            }
        }
        
        // As in EncryptingProperties, only a node with no children throws.
        if(!(childList.getLength()!=0)){
            throw new XmlException(strings[2]);
        }
        return encryptingTask;
    }
    public List<EncryptingTaskItem> getEncryptingTaskItems() {
        // This returns the list itself, so changes a caller makes show up in the next encodeXML.
        return items;
    }

    public RecipientList getRecipientList() {
        return recipientList;
    }

    public void setEncryptingTaskItems(List<EncryptingTaskItem> items) {
        // A null list makes encodeXML throw NullPointerException in its for-each loop.
        this.items = items;
    }

    public void setRecipientList(RecipientList recipientList) {
        this.recipientList = recipientList;
    }

	public static final String elementName;
	private static final String[] strings;

	static {
		// Each table holds length-prefixed chunks, XOR-masked with a per-table key and a 7-entry mask.
		String[] decoded = new String[6];
		int count = 0;
		// The layout matches EncryptingProperties, but with six slots; in table 0 the first char
		// of a chunk is XORed with 90 ^ 24 = 66.
		String[] tables = { "", "" };
		int[] firstLengths = { 18, 13 };
		int[] keys = { 90, 105 };
		int[] mask = { 24, 26, 115, 55, 38, 121, 40 };
		for (int table = 0; table < tables.length; table++) {
			String data = tables[table];
			int chunkLength = firstLengths[table];
			int pos = 0;
			while (true) {
				if (data.isEmpty()) {
					break;
				}
				char[] ch = data.substring(pos, pos + chunkLength).toCharArray();
				for (int k = 0; k < ch.length; k++) {
					ch[k] = (char) (ch[k] ^ (keys[table] ^ mask[k % 7]));
				}
				decoded[count++] = new String(ch).intern();
				pos += chunkLength;
				if (pos >= data.length()) {
					break;
				}
				chunkLength = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
		elementName = strings[5];
	}

}
