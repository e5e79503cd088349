/*
 * Builds nine string constants once, when the class is first loaded, by decoding two encoded
 * tables in a static block and copying slots into the fields. Each table holds consecutive parts,
 * and each part after the first is preceded by one character giving its length. Each character of
 * a part is XORed with the table key combined with a mask that cycles over seven values by
 * position in the part. The first table fills slots from index 0, and the second continues in the
 * same array.
 */
package pl.com.galmelix.io;

public class Constants {
    public static final String text6;
    public static final String text1;
    public static final String text4;
    public static final String text0;
    public static final String text3;
    public static final String text5;
    public static final String text8;
    public static final String text2;
    public static final String text7;

    // Decodes the two encoded string tables
    static {
        String[] texts = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // This is the length of the first part only; every later length is read from the character
        // just before its part.
        char partLength = '\u0010';
        int key = 62;
        boolean secondPart = false;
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
                // The mask depends on the position inside the part, not in the whole table, so
                // index 8 takes the mask for 8 % 7 = 1, which is 116.
                switch (index % 7) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 40;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            texts[count++] = new String(chars).intern();
            // After a 16-character part starting at 0, position becomes 16, which is the next
            // length character; the loop's position++ then starts that part at 17.
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Reset for the second table: a new key and first length, with count left as it is so
            // its parts follow the first table's in the same array.
            encoded = "";
            encodedLength = "".length();
            partLength = '\b';
            position = -1;
            key = 22;
            secondPart = true;
        }
        // Slot order and field order differ, so each field is assigned its slot explicitly.
        text3 = texts[3];
        text0 = texts[0];
        text7 = texts[7];
        text6 = texts[6];
        text8 = texts[8];
        text5 = texts[5];
        text1 = texts[1];
        text2 = texts[2];
        text4 = texts[4];
    }
}
