package pl.com.galmelix.xml.tasks.details;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.SignatureToCreate;

public class SignatureTask extends XmlTask {

    public static final String tagName;

    private String text = null;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private Encoder encoder = null;
    private SignatureToCreate signature = null;

    public SignatureToCreate getSignature() {
        return signature;
    }

    public void setSignature(SignatureToCreate signature) {
        this.signature = signature;
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    private static final String[] strings;
    static
    {
        // Decodes the string table: two packed strings, each a run of length-prefixed
        // segments XOR-ed with a key of its own.
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int len = packed.length();
        char segmentLength = '\u0002';
        int pos = -1;
        int key = 125;
        boolean second = false;
        while (true) {
            pos++;
            if (packed.isEmpty()) {
                break;
            }
            char[] ca = packed.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                ca[k] ^= (char) (key ^ (k % 7 == 0 ? 4 : (k % 7 == 1 ? 109 : (k % 7 == 2 ? 58 : (k % 7 == 3 ? 87 : (k % 7 == 4 ? 91 : (k % 7 == 5 ? 100 : 89)))))));
                k++;
            } while (k < ca.length);
            decoded[count++] = new String(ca).intern();
            pos += segmentLength;
            if (pos < len) {
                segmentLength = packed.charAt(pos);
            } else if (!second) {
                packed = "";
                len = packed.length();
                segmentLength = '\u0002';
                pos = -1;
                key = 48;
                second = true;
            } else {
                break;
            }
        }
        strings = decoded;
        tagName = strings[3];
    }

    public byte[] encode(String prefix, String defaultNS) {
        XmlWriter xmlWriter = new XmlWriter(prefix, defaultNS);
        AbstractXmlNode[] nodes = XmlTask.getNodes();
        String[] names = strings;
        xmlWriter.writeIndentedText(names[6]);
        xmlWriter.writeAttribute(names[5], this.text);
        xmlWriter.writeEndTag(initialized);
        // A non-null shared node table leaves out the encoder and the signature.
        if (nodes == null) {
            if (this.encoder != null) {
                xmlWriter.writeRawBytes(this.encoder.encode(prefix + "", defaultNS));
            }
            if (this.signature != null) {
                xmlWriter.writeRawBytes(this.signature.encodeXML(prefix + "", defaultNS));
            }
        }
        if (this.reference != null) {
            xmlWriter.writeRawBytes(this.reference.encode(prefix + "", defaultNS));
        }
        xmlWriter.writeElement(strings[3]);
        byte[] ba = xmlWriter.toByteArray();
        if (AbstractXmlNode.isReady() == 0) {
            XmlTask.setNodes(new AbstractXmlNode[3]);
        }
        return ba;
    }

    public static SignatureTask decode(Node node) throws XmlException {
        AbstractXmlNode[] nodes = XmlTask.getNodes();
        SignatureTask signatureTask = new SignatureTask();
        signatureTask.setNode(node);
        NamedNodeMap attributes = node.getAttributes();
        Node attr = attributes.getNamedItem(strings[5]);
        if (nodes == null) {
            if (attr != null) {
                signatureTask.setText(attributes.getNamedItem(strings[5]).getNodeValue());
            }
            attr = node;
        }
        NodeList children = attr.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // A non-null shared node table skips the child elements.
            if (nodes != null) {
                break;
            }
            String localName = children.item(i).getLocalName();
            if (localName == null) {
                continue;
            }
            if (localName.equals(Encoder.tagName)) {
                Encoder encoder = Encoder.decode(children.item(i));
                signatureTask.setEncoder(encoder);
            } else if (children.item(i).getLocalName().equals(strings[2])) {
                SignatureToCreate signature = SignatureToCreate.decode(children.item(i));
                signatureTask.setSignature(signature);
            } else if (children.item(i).getLocalName().equals(strings[4])) {
                SignatureDetails signature2 = SignatureDetails.decode(children.item(i));
                signatureTask.setEncoder(signature2);
            }
        }
        if (children.getLength() == 0) {
            throw new XmlException(strings[1]);
        }
        return signatureTask;
    }
}
