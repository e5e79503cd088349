/*
 * Scans SAX text events for file references and replaces each one with that file's contents. Text
 * inside an element that has a particular attribute value is gathered into a path, because SAX may
 * split one text node over several characters calls. Once the path has the required prefix and
 * suffix, it is parsed into a FileReference. The file's contents are then passed downstream as
 * character events, optionally deleting the file afterwards. All other text and elements pass
 * straight through, and when XmlNodeBase is disabled the substitution is skipped.
 */
package pl.com.galmelix.xml;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pl.com.galmelix.util.FileUtil;
import pl.com.galmelix.util.base64.Base64EncodeReader;

class IncludeHandler extends BaseXmlFilter {

    /**
     * Set when a matching element starts, and cleared only when an element whose name matches a
     * table entry ends.
     */
    private boolean inInclude = false;

    private boolean deleteAfterUse = false;

    /**
     * Holds the reference gathered so far across chunks; null means no reference is being
     * collected.
     */
    private String path = null;

    final ParseContext context;

    private static final String[] STRINGS;

    static {
        // Decodes the string table; every entry is preceded by its length
        int[] masks = {82, 60, 55, 1, 92, 37, 69};
        String[] strings = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int entryLength = 9;
        int key = 75;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            if (data.isEmpty()) {
                break;
            }
            char[] chars = data.substring(pos, pos + entryLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
            }
            strings[count++] = new String(chars).intern();
            pos += entryLength;
            if (pos < dataLength) {
                entryLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            dataLength = data.length();
            entryLength = 28;
            pos = -1;
            key = 35;
        }
        STRINGS = strings;
    }

    public IncludeHandler(ParseContext context, XMLReader xmlReader, boolean deleteAfterUse) {
        super(context, xmlReader);
        this.context = context;
        this.deleteAfterUse = deleteAfterUse;
    }

    @Override
    public void startElement(
            String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (XmlNodeBase.isDisabled()) {
            return;
        }

        // Include mode starts only if both the element name and this attribute's value match table
        // entries.
        String value = attributes.getValue(STRINGS[1]);
        if (STRINGS[0].equals(qName) && value != null && STRINGS[2].equals(value)) {
            inInclude = true;
        }

        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        try {
            if (XmlNodeBase.isDisabled()) {
                super.characters(chars, start, length);
                return;
            }

            if (inInclude) {
                String content = new String(chars, start, length).trim();

                // A new reference starts the path, other text continues an already started one
                if (content != "" && content.length() > 4 && (content.startsWith(STRINGS[4]) || STRINGS[3].startsWith(content))) {
                    path = ""+content;
                } else if (path != null) {
                    path = path + content;
                }

                // Only a path with both the table prefix and suffix is acted on; until then its
                // chunks are held back.
                if (path != null && path.startsWith(STRINGS[3]) && path.endsWith(STRINGS[5])) {
                    FileReference info = FileReference.parse(path);
                    if (info != null) {
                        // File content goes out in one event per read, so a 150000-char file gives
                        // events of 65536, 65536 and 18928 chars.
                        char[] array = new char[65536];
                        int read;
                        // A URL-type reference is read as text in the platform default charset;
                        // any other type is read as bytes and emitted base64-encoded.
                        try (Reader reader = info.getType() == FileReference.TYPE_URL ? new InputStreamReader(new FileInputStream(info.getFile()))
                                : new Base64EncodeReader(new FileInputStream(info.getFile())))
                        {
                            while ((read = reader.read(array)) > 0) {
                                super.characters(array, 0, read);
                            }
                        }
                        // Deletion runs only after try-with-resources has closed the reader.
                        if (deleteAfterUse) {
                            FileUtil.delete(info.getFile());
                        }
                        // Cleared so the next reference in the same element starts fresh.
                        path = null;
                    } else {
                        // If the path cannot be parsed, the current chunk is forwarded as ordinary
                        // text.
                        super.characters(chars, start, length);
                    }
                } else if (path == null) {
                    super.characters(chars, start, length);
                }
            } else {
                super.characters(chars, start, length);
            }

        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if (XmlNodeBase.isDisabled()) {
                super.endElement(uri, localName, qName);
                return;
            }

            if (inInclude) {
                // Other end tags inside the include leave include mode on.
                if (STRINGS[6].equals(qName)) {
                    inInclude = false;
                }
            }

            super.endElement(uri, localName, qName);
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }
}
