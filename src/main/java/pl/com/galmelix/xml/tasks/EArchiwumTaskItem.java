/*
 * Wraps one item element of an XML task, holding its signed data, signature, metadata, an attached
 * archive file, an id and a result. `decode` builds an item from a DOM node by dispatching child
 * elements to the matching `decode` of each part. `encodeXML` writes the parts back as nested byte
 * fragments in a fixed order. Both `decode` and `getResult` change behaviour depending on whether
 * `DataObject.getSessionKey()` returns a value, so that shared state decides how an item is read
 * and reported.
 */
package pl.com.galmelix.xml.tasks;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.archive.ArchiveFile;
import pl.com.galmelix.crypto.library.archive.FileStatus;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;

public class EArchiwumTaskItem extends AbstractXmlNode {

    private EArchiwumSignedData signedData = null;
    private EArchiwumSignature signature = null;
    private EarchiwumMetadata metadata = null;
    /**
     * Source of the status reported by `getResult`; it is left null unless `setEArchiwumFile` is
     * called.
     */
    private ArchiveFile file = null;
    private String itemId = null;
    /**
     * Cached result; without a session key, a value set here is returned unchanged by `getResult`.
     */
    private Result result = null;
    
    /**
     * Lookup table filled once by the static initializer; element and attribute names used below
     * are taken from it by index, and `elementName` is its first entry.
     */
    private static final String[] strings;
    public static final String elementName;
    
    static {
    	String[] decoded = new String[9];
    	int count = 0;
    	String s = "";
    	int length = s.length();
    	int chunkLength = 17;
    	int i = -1;
    	int offset = 36;
    	boolean lastPart = false;
    	// Decodes the packed string table chunk by chunk; each chunk's length precedes it.
    	while (true) {
    	    i++;
    	    if (s.isEmpty()) {
    	    	break;
    	    }
    	    char[] array = s.substring(i, i + chunkLength).toCharArray();
    	    int k = 0;
    	    do {
    	        // Each character is XORed with a key picked by its position modulo 7, combined
    	        // with the offset of the current part.
    	        switch (k % 7) {
    	        case 0: array[k] ^= offset ^ 80; break;
    	        case 1: array[k] ^= offset ^ 106; break;
    	        case 2: array[k] ^= offset ^ 109; break;
    	        case 3: array[k] ^= offset ^ 104; break;
    	        case 4: array[k] ^= offset ^ 47; break;
    	        case 5: array[k] ^= offset ^ 10; break;
    	        default: array[k] ^= offset ^ 104;
    	        }
    	        k++;
    	    } while (k < array.length);
    	    String text = new String(array).intern();
    	    decoded[count++] = text;
    	    // After a chunk, the next character, if any, gives the length of the following chunk;
    	    // when a part is used up, the loop switches once to the second part with its own
    	    // offset, and `lastPart` ends the loop after that.
    	    if ((i += chunkLength) < length) {
    	        chunkLength = s.charAt(i);
    	        continue;
    	    }
    	    if (lastPart) break;
    	    s = "";
    	    length = s.length();
    	    chunkLength = 8;
    	    i = -1;
    	    offset = 84;
    	    lastPart = true;
    	}
    	strings = decoded; elementName = decoded[0];
    }

	public String getId() {
		return itemId;
	}

	public void setId(String id) {
		this.itemId = id;
	}

	/**
	 * Without a session key, the result is built lazily on the first call and then cached. For
	 * example, with no file attached, the first call yields status code `NONE` and later calls
	 * return that same object. With a session key, the result is rebuilt from the file's status on
	 * every call.
	 */
	public Result getResult() {
	    String sessionKey = DataObject.getSessionKey();
	    if (sessionKey != null || result == null) {
            if (sessionKey == null && file == null) {
                // No file attached: report an empty status
                result = new Result(
                    strings[6],
                    FileStatus.NONE.getCode()
                );
            } else {
    			result = new Result(
					file.getStatus().getDescription(),
					file.getStatus().getCode()
				);
            }
		}

		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public void setEArchiwumFile(ArchiveFile file) {
		this.file = file;
	}

	public EArchiwumSignedData getEArchiwumSignedData() {
		return signedData;
	}

	public void setEArchiwumSignedData(EArchiwumSignedData signedData) {
		this.signedData = signedData;
	}

	public EArchiwumSignature getEArchiwumSignature() {
		return signature;
	}

	public void setEArchiwumSignature(EArchiwumSignature signature) {
		this.signature = signature;
	}

	public EarchiwumMetadata getEArchiwumMetadata() {
		return metadata;
	}

	public void setEArchiwumMetadata(EarchiwumMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * The session key selects the mode. Without one, the id is taken only when the attribute
	 * looked up first is present, and element children are routed by local name. With one, the
	 * loop is skipped and the child list comes from that attribute node.
	 */
	public static EArchiwumTaskItem decode(Node node) throws XmlException {
        boolean fl = DataObject.getSessionKey() != null;
        EArchiwumTaskItem item = new EArchiwumTaskItem();
        item.setNode(node);

        NamedNodeMap attributes = node.getAttributes();
        Node attribute = attributes.getNamedItem(strings[8]);

        if (!fl && attribute != null) {
            item.setId(attributes.getNamedItem(strings[3]).getNodeValue());
        }
        NodeList nodeList = (fl ? attribute : node).getChildNodes();
        for (int i = 0; !fl && i < nodeList.getLength(); i++) {
            // Nodes without a local name, such as text nodes, are skipped before names are
            // compared.
            if (nodeList.item(i).getLocalName() == null) continue;
            if (nodeList.item(i).getLocalName().equals(strings[2])) {
            	item.setEArchiwumSignature(EArchiwumSignature.decode(nodeList.item(i)));
            } else if (nodeList.item(i).getLocalName().equals(strings[4])) {
            	item.setEArchiwumSignedData(EArchiwumSignedData.decode(nodeList.item(i)));
            } else if (nodeList.item(i).getLocalName().equals(strings[7])) {
                item.setEArchiwumMetadata(EarchiwumMetadata.decode(nodeList.item(i)));
            }
        }
        // Rejects a node with no children at all; whitespace text children still count, so an
        // element containing only whitespace passes.
        if (nodeList.getLength() == 0) {
            throw new XmlException(strings[5]);
        }
        return item;
    }

	/**
	 * Writes the start tag with the id attribute, then the signed data, signature, metadata and
	 * result fragments in that order, and then the closing element. The first three parts must
	 * have been set beforehand.
	 */
	public byte[] encodeXML(String header, String indent) {
		XmlWriter writer = new XmlWriter(header, indent);
		writer.writeIndentedText(strings[1]);
		writer.writeAttribute(strings[3], itemId);
		writer.writeEndTag(initialized);
		writer.writeRawBytes(signedData.encodeXML(new StringBuilder().append(header).toString(), indent));
		writer.writeRawBytes(signature.encodeXML(new StringBuilder().append(header).toString(), indent));
		writer.writeRawBytes(metadata.encodeXML(new StringBuilder().append(header).toString(), indent));
		// Goes through `getResult` rather than the field, so the result may be built or rebuilt
		// here.
		writer.writeRawBytes(getResult().encodeXML(new StringBuilder().append(header).toString(), indent));
		writer.writeElement(strings[0]);
		return writer.toByteArray();
	}
}
