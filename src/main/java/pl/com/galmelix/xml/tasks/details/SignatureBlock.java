/*
 * Models a signature block element that holds two ordered lists, entries and tasks, and converts
 * it to and from XML. encode builds the element with an XmlWriter and appends the bytes that each
 * child's own encode returns. The static decode walks a DOM node's children and hands each one to
 * the matching child type's decode, chosen by local name. Both methods read the shared node table
 * from XmlTask, and when that table is non-null they skip the child lists. Element and message
 * names come from a string table built once in the static initializer.
 */
package pl.com.galmelix.xml.tasks.details;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class SignatureBlock extends AbstractXmlNode {

    public static final String tagName;

    public SignatureBlock() {
    }

    /**
     * getEntries returns this live list, so anything a caller adds to it is written by the next
     * encode; getEntryArray instead returns a new array.
     */
    private ArrayList entries = new ArrayList();
    public Reference2[] getEntryArray() {
        return (Reference2[])entries.toArray(new Reference2[entries.size()]);
    }
    public ArrayList getEntries() {
        return entries;
    }

    /**
     * getTasks exposes this list live, and getTaskArray returns a new array of its contents.
     */
    private ArrayList tasks = new ArrayList();
    public SignatureTask[] getTaskArray() {
        return (SignatureTask[])tasks.toArray(new SignatureTask[tasks.size()]);
    }
    public ArrayList getTasks() {
        return tasks;
    }

    private static final String[] strings;
    static
    {
        // Decodes the string table: two packed strings, each a run of length-prefixed
        // segments XOR-ed with a key of its own.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int len = packed.length();
        char segmentLength = '\u0010';
        int pos = -1;
        int key = 75;
        boolean second = false;
        while (true) {
            pos++;
            if (packed.isEmpty()) {
                break;
            }
            char[] ca = packed.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                ca[k] ^= (char) (key ^ (k % 7 == 0 ? 50 : (k % 7 == 1 ? 125 : (k % 7 == 2 ? 107 : (k % 7 == 3 ? 44 : (k % 7 == 4 ? 24 : (k % 7 == 5 ? 68 : 11)))))));
                k++;
            } while (k < ca.length);
            decoded[count++] = new String(ca).intern();
            pos += segmentLength;
            if (pos < len) {
                segmentLength = packed.charAt(pos);
            } else if (!second) {
                packed = "";
                len = packed.length();
                segmentLength = '\u0010';
                pos = -1;
                key = 115;
                second = true;
            } else {
                break;
            }
        }
        strings = decoded;
        // tagName comes from the same table slot that encode writes as the closing element.
        tagName = strings[3];
    }

    public byte[] encode(String prefix, String defaultNS) {
        AbstractXmlNode[] nodes = XmlTask.getNodes();
        XmlWriter xmlWriter = new XmlWriter(prefix, defaultNS);
        xmlWriter.writeStartTag(strings[0], initialized);
        // size starts as the entry count. When the node table is null, size is replaced by the
        // task count, so the number of tasks alone decides whether the task loop runs.
        int size = getEntries().size();
        // A non-null shared node table skips the entries and only checks their count.
        if (nodes == null) {
            if (size > 0) {
                Reference2[] references = getEntryArray();
                for (int i = 0; i < references.length; i++) {
                    xmlWriter.writeRawBytes(references[i].encode(prefix + "", defaultNS));
                }
            }
            size = getTasks().size();
        }
        // With no tasks, the element is closed at once. For example, two entries and zero tasks
        // write both entries and then the closing element.
        if (size <= 0) {
            xmlWriter.writeElement(strings[3]);
            return xmlWriter.toByteArray();
        }
        SignatureTask[] signatureTasks = getTaskArray();
        for (int i = 0; i < signatureTasks.length; i++) {
            xmlWriter.writeRawBytes(signatureTasks[i].encode(prefix + "", defaultNS));
            // Under a shared table, only the first task is written, and the bytes are returned
            // without the closing element.
            if (nodes != null) {
                return xmlWriter.toByteArray();
            }
        }
        xmlWriter.writeElement(strings[3]);
        return xmlWriter.toByteArray();
    }

    public static SignatureBlock decode(Node node) throws XmlException {
        SignatureBlock signatureBlock = new SignatureBlock();
        AbstractXmlNode[] nodes = XmlTask.getNodes();
        // The DOM node is kept on the result before its children are parsed.
        signatureBlock.setNode(node);
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // A non-null shared node table skips the child elements.
            if (nodes != null) {
                break;
            }
            String nodeName = children.item(i).getLocalName();
            // Children without a local name, such as text nodes, are skipped.
            if (nodeName == null) {
                continue;
            }
            // Children with any other name are ignored, and entries and tasks keep their document
            // order.
            if (nodeName.equals(strings[2])) {
                Reference2 entry = Reference2.decode(children.item(i));
                signatureBlock.entries.add(entry);
            } else if (children.item(i).getLocalName().equals(strings[1])) {
                SignatureTask task = SignatureTask.decode(children.item(i));
                signatureBlock.tasks.add(task);
            }
        }
        // This counts every child node, including whitespace text. So only an element with no
        // children at all is rejected, and only after the loop has run.
        if (children.getLength() == 0) {
            throw new XmlException(strings[4]);
        }
        return signatureBlock;
    }
}
