package pl.com.galmelix.trust;

import pl.com.galmelix.xml.model.SignatureElement;

public class ValueElement
extends SignatureElement {
    public static final String labelName;
    private static final String[] keys;

    public ValueElement(String value) {
        this.setValue(value);
    }

    public byte[] readBytes(String first, String second) {
        return this.serialize(keys[0], first, second);
    }

    // Decodes the encoded string table
    static {
        String[] texts = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u000b';
        int position = -1;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (3 ^ mask));
                index++;
            } while (index < chars.length);
            texts[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        keys = texts;
        labelName = ValueElement.keys[1];
    }
}
