/*
 * Keeps a signature's time stamps, reads them from a DOM node and writes them back as XML bytes.
 * Plain stamps live in the inherited element list and archive stamps in a separate list. decode
 * sorts the child elements by local name into TimeStamp.decode or ArchiveTimeStamp.decode.
 * encodeXML writes a start tag, then the raw bytes of every plain stamp and then every archive
 * stamp, then a closing element. Both directions read DataObject.getSessionKey(): when it is set,
 * decode adds nothing and encodeXML writes at most one stamp of each kind.
 */
package pl.com.galmelix.xml.tasks;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ElementList;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

/**
 * Lista pieczęci czasowych i pieczęci czasowych z archiwum.
 * 
 */

public class TimeStampList extends ElementList<AbstractTimeStamp> {

    /**
     * Set to names[0] in the static block; encodeXML writes the same string as its closing
     * element.
     */
    public static final String TAG_NAME;

    public TimeStampList() {
        super(new AbstractTimeStamp());
    }
    /**
     * Archive stamps are kept apart from the inherited elements, in insertion order, and encodeXML
     * writes them after all plain stamps.
     */
    private ArrayList<ArchiveTimeStamp> archiveTimeStamps = new ArrayList<ArchiveTimeStamp>();
    private static final String[] names;

    // Odczytanie zakodowanych nazw elementów (dwie części o różnych kluczach).
    static {
        // The array holds five names, and later members index into it.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 13;
        int offset = -1;
        int key = 102;
        boolean lastPart = false;
        // Each pass takes segmentLength chars after offset and XORs each one with key ^ mask,
        // where mask cycles with pos % 7 (key 102, pos 0: 102 ^ 4 = 98; pos 1: 102 ^ 51 = 85). The
        // char right after a segment gives the next segment's length. When the first packed part
        // runs out, the second part is read with key 27 and first length 9, and lastPart stops the
        // loop after it.
        while (true) {
            // Offset starts at -1 so that the first segment begins at 0; later increments skip the
            // length char.
            offset++;
            if (packed.isEmpty()) {
                break;
            }
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 32;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = 9;
            offset = -1;
            key = 27;
            lastPart = true;
        }
        names = decoded;
        TAG_NAME = names[0];
    }

    /**
     * Zwraca tablicę pieczęci czasowych.
     * 
     * @return tablica pieczęci czasowych.
     */
    public TimeStamp[] getTimeStamps() {
        // toArray fills a presized array, so the result has exactly one slot per stored element.
        TimeStamp[] tab = new TimeStamp[this.elements.size()];
        return this.elements.toArray(tab);
    }

    /**
     * Zwraca tablicę pieczęci czasowych z archiwum.
     * 
     * @return tablica pieczęci czasowych z archiwum.
     */
    public ArchiveTimeStamp[] getArchiveTimeStamps() {
        ArchiveTimeStamp[] tab = new ArchiveTimeStamp[this.archiveTimeStamps.size()];
        return this.archiveTimeStamps.toArray(tab);
    }

    /**
     * Dodaje kolejną pieczątkę czasową do ArrayListy.
     * 
     * @param tst
     *            pieczątka z archiwum.
     */
    public void addArchiveTimeStamp(ArchiveTimeStamp tst) {
        // Duplicates and null are not rejected here.
        this.archiveTimeStamps.add(tst);
    }

    public byte[] encodeXML(String id, String algorithm) {
        XmlWriter xmlWriter = new XmlWriter(id, algorithm);
        // Read once, so both loops use the same session key.
        String sessionKey = DataObject.getSessionKey();
        xmlWriter.writeStartTag(names[4], initialized);
        for (TimeStamp ts : getTimeStamps()) {
            // id + "" hands on the string form of id, so a null id becomes the text "null".
            byte[] out = ts.encodeXML(id + "", algorithm);
            xmlWriter.writeRawBytes(out);
            if (sessionKey != null) {
                break;
            }
        }
        for (ArchiveTimeStamp archiveTimeStamp : getArchiveTimeStamps()) {
            byte[] out = archiveTimeStamp.encodeXML(id + "", algorithm);
            xmlWriter.writeRawBytes(out);
            if (sessionKey != null) {
                // przy ustawionym kluczu sesji znacznik zamykający nie jest zapisywany
                return xmlWriter.toByteArray();
            }
        }
        // Reached only when the archive loop ends without returning: either no session key is set
        // or the archive list is empty.
        xmlWriter.writeElement(names[0]);
        return xmlWriter.toByteArray();
    }

    public static TimeStampList decode(Node node) throws XmlException {
        TimeStampList tsl = new TimeStampList();
        tsl.setNode(node);
        String sessionKey = DataObject.getSessionKey();
        NodeList nl = node.getChildNodes();
        for (int index = 0; index < nl.getLength(); index++) {
            // The check sits inside the loop, so with a session key set no child is decoded and
            // the list stays empty.
            if (sessionKey != null) {
                break;
            }
            String localName = nl.item(index).getLocalName();
            // Text and comment children have no local name and are skipped.
            if (localName == null) {
                continue;
            }
            localName = nl.item(index).getLocalName();
            if (localName.equals(names[3])) {
                tsl.addElement(TimeStamp.decode(nl.item(index)));
            }
            // This check does not depend on the one above, so a name matching both would be
            // decoded twice.
            if (nl.item(index).getLocalName().equals(names[1])) {
                tsl.addArchiveTimeStamp(ArchiveTimeStamp.decode(nl.item(index)));
            }
        }
        // Throws only when the node has no children at all; a node holding only whitespace text
        // gives an empty list.
        if (nl.getLength() == 0) {
            throw new XmlException(names[2]);
        }
        return tsl;
    }
}
