/*
 * Filters file names by matching each one, lowercased, against a single regular expression that
 * the static block rebuilds by XOR when the class loads; accept never uses the directory argument.
 */
package pl.com.galmelix.crypto.provider;

import java.io.File;
import java.io.FilenameFilter;

final class PatternFileFilter implements FilenameFilter {
    private static final String pattern;

    static {
        // Dekodowanie wzorca zapisanego w postaci zakodowanej (XOR).
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 114;
                    break;
                case 4:
                    key = 45;
                    break;
                case 5:
                    key = 39;
                    break;
                default:
                    key = 24;
                    break;
            }
            // Each character is XORed with 23 and with a key chosen by its position modulo 7, so
            // the key sequence repeats every seven characters.
            chars[index] = (char) (chars[index] ^ (23 ^ key));
            index++;
        }
        pattern = new String(chars).intern();
    }
    public boolean accept(File dir, String name)
    {
        // Upper-case letters in the name never reach the match, and String.matches requires the
        // whole name, not just a part of it, to fit the pattern.
        name = name.toLowerCase();
        return name.matches(pattern);
    }
}
