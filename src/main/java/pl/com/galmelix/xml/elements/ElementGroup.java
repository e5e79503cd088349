/*
 * Holds a group of SignedDataProperties entries and BinaryElement entries in two raw lists and
 * converts the group to and from XML. A static initializer fills a private string table that
 * supplies the element tag, header text and error message pieces. parse walks the child nodes of a
 * DOM node and sends each one by local name to SignedDataProperties.decode or BinaryElement.parse.
 * serialize writes the header, the opening tag, every binary, every item and then the closing tag.
 */
package pl.com.galmelix.xml.elements;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.util.StringUtil;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * A group of {@link SignedDataProperties} items and {@link BinaryElement}
 * binaries.
 * 
 */
public class ElementGroup extends AbstractXmlNode {
    /**
     * Raw list that should hold only SignedDataProperties; parse appends to it through getItems,
     * and getItemArray copies it into a typed array, so any other element type makes that call
     * throw ArrayStoreException.
     */
    private ArrayList items = new ArrayList();
	/**
	 * Same rule for BinaryElement entries, read back through getBinaryArray.
	 */
	private ArrayList binaries = new ArrayList();
	public static String listTag;
	 
    private static final String[] lookupStrings;
    
    /** Initialize static strings. */
    static {
        String[] stringArray = new String[5];
        int stringArray_i = 0;
        String packed = "";
        int length = "".length();
        // Length of the first part; later parts carry their own length character in the packed
        // text.
        char partLength = '0';
        int position = -1;
        int key = 88;
        boolean secondTable = false;
        /*
         * Every part after the first is preceded by its length character;
         * each character is XOR-ed with the key and a mask cycling over
         * seven values.
         */
        while (true) {
            if (packed.isEmpty()) {
                break;
            }
            // The pre-increment skips the length character; Java evaluates the first argument
            // first, so the end index already uses the advanced position.
            String string = packed.substring(++position, position + partLength);
            char[] chars = string.toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                case 0: {
                    mask = 12;
                    break;
                }
                case 1: {
                    mask = 66;
                    break;
                }
                case 2: {
                    mask = 91;
                    break;
                }
                case 3: {
                    mask = 27;
                    break;
                }
                case 4: {
                    mask = 127;
                    break;
                }
                case 5: {
                    mask = 106;
                    break;
                }
                default: {
                    mask = 21;
                }
                }
                // Each character is XOR-ed with key ^ mask, for example 88 ^ 12 = 84 when i % 7 is
                // 0.
                chars[i] =
                    (char) (chars[i] ^ (key ^ mask));
                ++i;
            } while (i < chars.length);
            stringArray[stringArray_i++] = new String(chars).intern();
            // Position now points at the next part's length character, which the next ++position
            // steps over.
            if ((position += partLength) < length) {
                partLength = packed.charAt(position);
                continue;
            }
            if (secondTable) {
                break;
            }
            // Switches to the second table with a new key and part length; secondTable makes the
            // loop stop once that table is used up.
            packed = "";
            length = "".length();
            partLength = '\u0011';
            position = -1;
            key = 11;
            secondTable = true;
        }
        lookupStrings = stringArray;
        listTag = lookupStrings[3];
    }

    public ArrayList getItems() {
        return items;
    }
    
    /**
     * Copies the live list into a new typed array on each call, so later changes to the list do
     * not reach a returned array.
     */
    public SignedDataProperties[] getItemArray() {
        SignedDataProperties[] dummyTemp = new SignedDataProperties[items.size()];
        return (SignedDataProperties[])items.toArray(dummyTemp);
    }
    
    /**
     * Keeps the caller's list rather than copying it; a null list makes getItemArray, and with it
     * serialize, throw NullPointerException.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }
    
	public ArrayList getBinaries() {
		return binaries;
	}
	
	public BinaryElement[] getBinaryArray() {
		BinaryElement[] dummyTemp = new BinaryElement[binaries.size()];
	    return (BinaryElement[])binaries.toArray(dummyTemp);	
	}
	
	public void setBinaries(ArrayList binaries) {
		this.binaries = binaries;
	}

	public byte[] serialize(String indent, String newline) {
		XmlWriter xml = new XmlWriter(indent, newline);

		// Header text is built from lookup entries 0 and 2 and the caller's newline, and is
		// written before the opening tag.
		xml.writeTextChecked(StringUtil.replace(lookupStrings[0], 
				lookupStrings[2], newline), true);
		xml.writeStartTag(listTag, initialized);
		// Binaries are always written before items, whatever order the parsed input had, so a
		// parse and serialize round trip can reorder children; each loop rebuilds its array on
		// every pass.
		for(int i = 0; i < getBinaryArray().length; i++)
			xml.writeRawBytes(getBinaryArray()[i].serialize(indent + "", newline));
		for(int i = 0; i < getItemArray().length; i++)
			xml.writeRawBytes(getItemArray()[i].encodeSignedProperties(
					indent + "", newline));
		xml.writeElement(listTag);
		return xml.toByteArray();
	}
	
	public static ElementGroup parse(Node node) throws XmlException {
	    try {
	        ElementGroup item = new ElementGroup();
	        item.setNode(node);
	        NodeList children = node.getChildNodes();
	        for (int i = 0; i < children.getLength(); i++) {
	        	// Text, comment and other nodes with no local name are skipped, and elements with
	        	// any other name are ignored rather than rejected.
	        	if(children.item(i).getLocalName() == null)
	        		continue;
	        	if(children.item(i).getLocalName().equals(SignedDataProperties.xmlPrefix))
	            item.getItems().add(SignedDataProperties.decode(children.item(i)));
	        	else if(children.item(i).getLocalName().equals(BinaryElement.binaryTag))
	        		item.getBinaries().add(BinaryElement.parse(children.item(i)));
	        }
	        return item;
	    } catch(Exception e) {
	        // Any failure, including one from a child decoder, is replaced by an XmlException
	        // built from entries 4, listTag and 1, without the original exception attached.
	        throw new XmlException(lookupStrings[4] + listTag + lookupStrings[1]);
	    }
	}

}
